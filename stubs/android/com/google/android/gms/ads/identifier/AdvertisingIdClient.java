/*
 * Stand-in for Play services' advertising id client, for tests only: just what AnalyticsHelper
 * reads by reflection. A test makes the service unavailable by setting available to false.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static boolean available = true;
    public static String id = "test-ad-id";

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (!available) {
            throw new IOException("advertising id service unavailable");
        }
        return new Info(id);
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
