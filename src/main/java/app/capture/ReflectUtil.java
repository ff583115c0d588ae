/*
 * Reflection helpers that find classes, fields and no-argument methods by name and cache hits in
 * three concurrent maps keyed by integer hashes. Exceptions during a lookup are swallowed and a
 * null result stands for not found, so callers such as LifecycleTracker fall back on null.
 * findField walks up the superclass chain; findMethodIn tries public methods first, then ones
 * declared on the class itself.
 */
package app.capture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ReflectUtil {

    private static Map fieldCache = new ConcurrentHashMap();
    private static Map classCache = new ConcurrentHashMap();
    private static Map methodCache = new ConcurrentHashMap();

    /**
     * Key is the class name's hash plus the member name's hash, so a lookup is cached under the
     * class it was asked for.
     */
    private static int cacheKey(String s, Class clazz) {
        return clazz.getName().hashCode() + s.hashCode();
    }

    public static Class findClass(String s) {
        Class result = null;
        int hashCode = s.hashCode();

        // A Class.forName failure is not cached, so a missing class is looked up again on every
        // call.
        result = (Class) classCache.get(hashCode);

        if (result == null) {
            try {
                result = Class.forName(s);
                classCache.put(hashCode, result);
            } catch (Exception exception) {
            }
        } // end of if
        return result;
    }

    public static Object invokeMethod(Object object, String name, Object... args) {
        Object result = null;
        Method method = null;

        method = findMethodOf(name, object);
        if (method == null) {
            return null;
        }
        try {
            // Any invocation error returns null; since only no-argument methods are found, args
            // must be empty for the call to work.
            result = method.invoke(object, args);
        } catch (Exception exception) {
        }

        return result;
    }

    public static Object getFieldValue(String name, Object object) {
        Object result = null;

        try {
            Field field = findField(name, object.getClass());
            if (field == null) {
                return null;
            }
            // Needed for private fields; if it throws, the catch leaves the result null.
            field.setAccessible(true);
            result = field.get(object);
        } catch (Exception exception) {
        }

        return result;
    }

    private static void cacheField(String name, Class clazz, Field field) {
        fieldCache.put(cacheKey(name, clazz), field);
    }

    public static int getIntField(String name, Object object) {
        int result = 0;

        try {
            Field field = findField(name, object.getClass());
            if (field != null) {
                field.setAccessible(true);
                Object r = field.get(object);
                // A missing field, null value or non-Integer value all yield 0, the same as a real
                // zero.
                if (r instanceof Integer) {
                    result = (Integer) r;
                }
            }
        } catch (Exception exception) {
        }

        return result;
    }

    public static Field findField(String name, Class clazz) {
        Field field = getCachedField(name, clazz);
        if (field != null) {
            return field;
        }
        // Walks from clazz up to but not including Object; the first match wins, so a subclass
        // field shadows a superclass one of the same name.
        for (Class c = clazz; c != Object.class; c = c.getSuperclass()) {
            Field[] members = c.getDeclaredFields();
            for (Field f : members) {
                if (name.equals(f.getName())) {
                    // Cached under the class that was asked for, not the class that declares the
                    // field.
                    cacheField(name, clazz, f);
                    return f;
                } // end of if
            } // end of for
        } // end of for

        return null;
    }

    private static Field getCachedField(String name, Class clazz) {
        return (Field) fieldCache.get(cacheKey(name, clazz));
    }

    public static Method findMethodOf(String name, Object object) {
        return findMethodIn(name, object.getClass());
    }

    public static Method findMethodIn(String name, Class clazz) {
        Method method = null;
        int hashCode = name.hashCode() + clazz.getName().hashCode();

        method = (Method) methodCache.get(hashCode);
        if (method != null) {
            return method;
        }

        try {
            // getMethod finds public no-argument methods, inherited ones included;
            // getDeclaredMethod then covers non-public ones declared on clazz itself only.
            method = clazz.getMethod(name);
            methodCache.put(hashCode, method);
        } catch (Exception exception) {
        }

        if (method == null) {
            try {
                method = clazz.getDeclaredMethod(name);
                methodCache.put(hashCode, method);
            } catch (Exception exception) {
            }
        } // end of if

        if (method != null) {
            try {
                // Only reached on a cache miss; the cached Method keeps this flag, so later hits
                // skip the call.
                method.setAccessible(true);
            } catch (Exception exception) {
            }
        } // end of if

        return method;
    }
}
