/*
 * Stores long values under string keys, with a default for missing keys and clearing.
 */
package app.capture;

public interface TimeStore {

    void put(String key, long value);

    long get(String key, long defaultValue);

    void clear();
}
