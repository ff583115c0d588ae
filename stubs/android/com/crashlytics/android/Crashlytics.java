/*
 * Stand-in for the Crashlytics SDK, for tests only: just the key setter AnalyticsHelper calls by
 * reflection. Like an SDK nobody started, it throws until a test calls start().
 */
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    public static final Map<String, String> keys = new HashMap<String, String>();
    public static boolean started = false;

    public static void start() {
        started = true;
    }

    public static void setString(String key, String value) {
        if (!started) {
            throw new IllegalStateException("Crashlytics is not started");
        }
        keys.put(key, value);
    }
}
