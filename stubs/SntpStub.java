/*
 * Stand-in SNTP server (RFC 4330), for runs and tests on this machine only (loopback, UDP).
 * Run: java stubs/SntpStub.java PORT OFFSET_MS
 * Answers every request with this machine's clock plus OFFSET_MS.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SntpStub {

    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    public static void main(String[] args) throws Exception {
        long offset = Long.parseLong(args[1]);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])))) {
            System.out.println("sntp stub listening on " + socket.getLocalPort());
            while (true) {
                DatagramPacket request = new DatagramPacket(new byte[48], 48);
                socket.receive(request);
                long receive = System.currentTimeMillis() + offset;
                byte[] reply = new byte[48];
                reply[0] = 0x1c; // LI 0, version 3, mode 4 (server)
                reply[1] = 1;    // stratum 1
                // originate = the client's transmit time
                System.arraycopy(request.getData(), 40, reply, 24, 8);
                put(reply, 16, receive);
                put(reply, 32, receive);
                put(reply, 40, System.currentTimeMillis() + offset);
                socket.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
            }
        }
    }

    private static void put(byte[] data, int at, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            data[at + i] = (byte) seconds;
            data[at + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
