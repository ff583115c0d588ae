package app.capture;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330). execute() asks the host once and keeps the server time, with the device
 * uptime and boot time of that moment, in PrefsTimeSyncStorage, where Clock reads it.
 */
public class TimeSync {

    private static final int NTP_PORT = 123;
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private static TimeStore store;

    private String host;
    private int readTimeout = 4000;
    private int connectTimeout = 3000;

    public static TimeSync builder() {
        return new TimeSync();
    }

    public TimeSync setHost(String host) {
        this.host = host;
        return this;
    }

    public TimeSync setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public TimeSync setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public TimeSync setContext(Context context) {
        if (context != null) {
            store = new PrefsTimeSyncStorage(context);
        }
        return this;
    }

    /**
     * Clears the stored sync, so Clock falls back to the device clock until the next success.
     */
    public static void reset() {
        if (store != null) {
            store.clear();
            Clock.update(store);
        }
    }

    /**
     * The host is "name" or "name:port". Throws when the server does not answer in time or the
     * answer is not a server reply.
     */
    public void execute() throws IOException {
        String name = host;
        int port = NTP_PORT;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            name = host.substring(0, colon);
            port = Integer.parseInt(host.substring(colon + 1));
        }
        // UDP has no connection: the address lookup and the answer share both timeouts.
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(connectTimeout + readTimeout);
            byte[] buffer = new byte[48];
            // LI 0, version 3, mode 3 (client)
            buffer[0] = 0x1b;
            long requestTime = System.currentTimeMillis();
            writeTimestamp(buffer, 40, requestTime);
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(name), port);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();
            byte[] data = response.getData();
            int mode = data[0] & 0x7;
            if (response.getLength() < 48 || (mode != 4 && mode != 5)) {
                throw new IOException("not an SNTP server reply");
            }
            long originate = readTimestamp(data, 24);
            long receive = readTimestamp(data, 32);
            long transmit = readTimestamp(data, 40);
            // Clock offset ((T2 - T1) + (T3 - T4)) / 2
            long clockOffset = ((receive - originate) + (transmit - responseTime)) / 2;
            long serverTime = responseTime + clockOffset;
            long uptime = SystemClock.elapsedRealtime();

            store.put("cached_boot_time", responseTime - uptime);
            store.put("cached_device_uptime", uptime);
            store.put("cached_sntp_time", serverTime);
            Clock.update(store);
            UserXLog.logDebugTagged("TimeSync", "synced, offset " + clockOffset + " ms");
        } finally {
            socket.close();
        }
    }

    private static long readTimestamp(byte[] data, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (data[offset + i] & 0xff);
            fraction = (fraction << 8) | (data[offset + 4 + i] & 0xff);
        }
        return (seconds - SECONDS_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
    }

    private static void writeTimestamp(byte[] data, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            data[offset + i] = (byte) (seconds & 0xff);
            data[offset + 4 + i] = (byte) (fraction & 0xff);
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
