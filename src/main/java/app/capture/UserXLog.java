/*
 * Wraps android.util.Log. logError and logInfo always write under TAG. The two Forced methods
 * always write under the caller's tag as given. Every other method taking a tag writes under TAG +
 * ":" + tag, and only when debug mode was on at class load. logDebugTagged writes at info level,
 * not debug.
 */
package app.capture;

import android.util.Log;

public abstract class UserXLog {
    private static final String TAG = "UserX";
    /**
     * Read once when the class initialises, so later changes to AccountStore's debug setting are
     * not seen.
     */
    private static final boolean debugEnabled = AccountStore.isDebug();

    public static void logError(String text) {
        Log.e(TAG, text);
    }

    public static void logInfoTagged(String tag, String text) {
        if (!debugEnabled) {
            return;
        }

        Log.i(TAG + ":" + tag, text);
    }

    public static void logErrorDetailed(String tag, String text, Throwable throwable) {
        if (debugEnabled) {
            Log.e(TAG + ":" + tag, text, throwable);
        }
    }

    public static void logException(String tag, Throwable throwable) {
        if (debugEnabled) {
            Log.e(TAG + ":" + tag, "", throwable);
        }
    }

    public static void logInfo(String text) {
        Log.i(TAG, text);
    }

    public static void logErrorTagged(String tag, String text) {
        if (debugEnabled) {
            Log.e(TAG + ":" + tag, text);
        }
    }

    public static void logErrorForcedDetailed(String tag, String text, Throwable throwable) {
        Log.e(tag, text, throwable);
    }

    public static void logErrorForced(String tag, String text) {
        Log.e(tag, text);
    }

    public static void logDebugTagged(String tag, String text) {
        if (debugEnabled) {
            Log.i(TAG + ":" + tag, text);
        }
    }

    public static void logWarningTagged(String tag, String text) {
        if (debugEnabled) {
            Log.w(TAG + ":" + tag, text);
        }
    }
}
