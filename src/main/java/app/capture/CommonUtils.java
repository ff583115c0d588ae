/*
 * Small helpers used across the SDK: SHA-1 hex ids, big-endian encoding of numbers, list building
 * and joining, and the two device ids.
 */
package app.capture;

import android.content.Context;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class CommonUtils {

    /**
     * Hex SHA-1 of the bytes: equal frames give equal ids.
     */
    public static String hashBytes(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                // Each digest byte becomes two lowercase hex digits, so SHA-1's 20 bytes give a
                // 40-character id.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // If SHA-1 cannot be used, the id falls back to a decimal Arrays.hashCode, which has a
            // different format.
            return String.valueOf(Arrays.hashCode(bytes));
        }
    }

    /**
     * Big-endian, 8 bytes.
     */
    public static byte[] longToBytes(long value) {
        // For example, 1 gives seven zero bytes followed by 0x01.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * Big-endian, 4 bytes.
     */
    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * A mutable list, so callers may add to it.
     */
    public static List<String> toStringList(String[] items) {
        return new ArrayList<String>(Arrays.asList(items));
    }

    public static String join(List<String> items, String separator) {
        StringBuilder result = new StringBuilder();
        for (String item : items) {
            // The separator goes only between items: ["a", "b"] with "," gives "a,b", and an empty
            // list gives "".
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(item);
        }
        return result.toString();
    }

    public static int compareLongs(long lhs, long rhs) {
        return Long.compare(lhs, rhs);
    }

    public static String getDeviceId(Context context) {
        // Reads the system's ANDROID_ID setting.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Made once and kept in AccountStore.
     */
    public static String getDeviceIdV2() {
        String id = AccountStore.getDeviceIdV2();
        // The first call generates and stores a random UUID; later calls return the stored one.
        if (id == null) {
            id = UUID.randomUUID().toString();
            AccountStore.setDeviceIdV2(id);
        }
        return id;
    }
}
