/*
 * Stand-in for the SDK's server, for runs and tests on this machine only (loopback).
 * Run: java stubs/StubServer.java PORT SETTINGS_FILE
 *
 * SETTINGS_FILE is a properties file, read again on every request:
 *   config.status (OK/ERR, default OK), config.errorCode, config.<name>=<value> for each value of
 *   the config answer's data (true/false and numbers go out as JSON literals, the rest as strings);
 *   upload.status (default OK), upload.canUploadVideo (default true), upload.failures (the number
 *   of upload requests answered 500 before the others are accepted; default 0).
 * Paths: POST api/getClientConfigs, api/uploadSessionV2 (meta.stream files: one JSON event a line),
 * api/uploadVideo (screens.bin files: 8-byte time, 4-byte length, image), api/uploadAppIcon (JSON with
 * iconBase64), and GET report: what it received, as JSON.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private final String settingsFile;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, List<String>> events = new LinkedHashMap<>();
    private final Map<String, List<String>> frames = new LinkedHashMap<>();
    private final List<String> icons = new ArrayList<>();
    private int uploadFailuresAnswered = 0;

    StubServer(String settingsFile) {
        this.settingsFile = settingsFile;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("stub server listening on " + server.getAddress().getPort());
    }

    private Properties settings() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            p.load(in);
        }
        return p;
    }

    private synchronized void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Properties s = settings();
            String answer;
            int code = 200;
            if (path.equals("/report")) {
                answer = report();
            } else {
                requests.add(path);
                String stream = String.valueOf(ex.getRequestHeaders().getFirst("StreamName"));
                if (path.endsWith("/api/getClientConfigs")) {
                    answer = answer(s.getProperty("config.status", "OK"), s.getProperty("config.errorCode"), configData(s));
                } else if (path.endsWith("/api/uploadAppIcon")) {
                    icons.add(icon(new String(body, StandardCharsets.UTF_8)));
                    answer = answer("OK", null, null);
                } else if (path.endsWith("/api/uploadSessionV2") || path.endsWith("/api/uploadVideo")) {
                    if (uploadFailuresAnswered < Integer.parseInt(s.getProperty("upload.failures", "0"))) {
                        uploadFailuresAnswered++;
                        code = 500;
                        answer = "";
                    } else {
                        String status = s.getProperty("upload.status", "OK");
                        if (status.equals("OK")) {
                            if (path.endsWith("/api/uploadVideo")) {
                                frames.computeIfAbsent(stream, k -> new ArrayList<>()).addAll(splitFrames(body));
                            } else {
                                for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                                    if (!line.isBlank()) {
                                        events.computeIfAbsent(stream, k -> new ArrayList<>()).add(line);
                                    }
                                }
                            }
                        }
                        answer = answer(status, s.getProperty("upload.errorCode"),
                                "{\"canUploadVideo\":" + s.getProperty("upload.canUploadVideo", "true") + "}");
                    }
                } else {
                    code = 404;
                    answer = "";
                }
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    private static String answer(String status, String errorCode, String data) {
        return "{\"status\":\"" + status + "\"" + (errorCode == null ? "" : ",\"errorCode\":\"" + errorCode + "\"")
                + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    private static String configData(Properties s) {
        StringBuilder data = new StringBuilder("{");
        for (String key : s.stringPropertyNames()) {
            if (!key.startsWith("config.") || key.equals("config.status") || key.equals("config.errorCode")) {
                continue;
            }
            String value = s.getProperty(key);
            boolean literal = value.equals("true") || value.equals("false") || value.matches("-?\\d+(\\.\\d+)?");
            data.append(data.length() > 1 ? "," : "").append('"').append(key.substring(7)).append("\":")
                    .append(literal ? value : "\"" + value + "\"");
        }
        return data.append('}').toString();
    }

    /**
     * Each record: 8-byte time, 4-byte length, the image. Reported as {"time", "bytes", "format"}.
     */
    private static List<String> splitFrames(byte[] body) {
        List<String> result = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(body);
        while (buffer.remaining() >= 12) {
            long time = buffer.getLong();
            int length = buffer.getInt();
            byte[] image = new byte[Math.min(length, buffer.remaining())];
            buffer.get(image);
            String format = image.length > 12 && new String(image, 8, 4, StandardCharsets.US_ASCII).equals("WEBP") ? "WEBP"
                    : image.length > 4 && new String(image, 1, 3, StandardCharsets.US_ASCII).equals("PNG") ? "PNG" : "?";
            result.add("{\"time\":" + time + ",\"bytes\":" + length + ",\"format\":\"" + format + "\"}");
        }
        return result;
    }

    private static String icon(String json) {
        Matcher m = Pattern.compile("\"iconBase64\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        byte[] png = m.find() ? Base64.getMimeDecoder().decode(m.group(1).replace("\\n", "").replace("\\/", "/")) : new byte[0];
        boolean isPng = png.length > 8 && (png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        return "{\"bytes\":" + png.length + ",\"png\":" + isPng + "}";
    }

    private String report() {
        StringBuilder r = new StringBuilder("{\"requests\":[");
        for (int i = 0; i < requests.size(); i++) {
            r.append(i > 0 ? "," : "").append('"').append(requests.get(i)).append('"');
        }
        r.append("],\"streams\":{");
        List<String> names = new ArrayList<>(events.keySet());
        for (String name : frames.keySet()) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            r.append(i > 0 ? "," : "").append('"').append(name).append("\":{\"events\":[")
                    .append(String.join(",", events.getOrDefault(name, List.of()))).append("],\"frames\":[")
                    .append(String.join(",", frames.getOrDefault(name, List.of()))).append("]}");
        }
        return r.append("},\"icons\":[").append(String.join(",", icons)).append("]}").toString();
    }
}
