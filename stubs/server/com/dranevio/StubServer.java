/*
 * A small stand-in for the web services the app talks to, which can't be had here: the
 * background-removal service and the feedback service. JDK only (com.sun.net.httpserver, javax.imageio).
 *
 *   POST /process/removebg   multipart part "image"  -> PNG mask of the same size, computed from the
 *                            uploaded image: pixels close to the average colour of its border are
 *                            background (black), the others subject (white); 415 if it is not an image.
 *   POST /feedback           JSON FeedbackApiModel
 *   POST /feedback/file      multipart: "feedback" (JSON FeedbackApiModel) + "file"
 *                            -> both append the fields (and the file's name and size) to
 *                            <dataDir>/feedback.log, print them and answer 200 "{}".
 *
 * Run: java stubs/server/com/dranevio/StubServer.java [port, default 8099] [dataDir, default ./stub-data]
 * Tests start it in-process on port 0, as com.dranevio.StubServer.
 */

package com.dranevio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    /** Colour distance (RGB, 0..441) below which a pixel counts as the border's colour. */
    private static final double MIN_TOLERANCE = 60;

    private final int requestedPort;
    private final File dataDir;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(int port, File dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> handle(exchange, () -> answer(exchange, 404, "text/plain", bytes("not found"))));
        server.createContext("/process/", exchange -> handle(exchange, () -> process(exchange)));
        server.createContext("/feedback", exchange -> handle(exchange, () -> feedback(exchange, false)));
        server.createContext("/feedback/file", exchange -> handle(exchange, () -> feedback(exchange, true)));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] a) {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8099;
        File dataDir = new File(a.length > 1 ? a[1] : "stub-data");
        StubServer stub = new StubServer(port, dataDir);
        stub.start();
        System.out.println("Stub server on http://127.0.0.1:" + stub.getPort() + "/ , feedback in "
                + new File(dataDir, "feedback.log").getAbsolutePath());
    }

    /**
     * The mask rule: the average colour of the image's outer ring of pixels is the background
     * colour; a pixel within the tolerance of it (or mostly transparent) is background (opaque
     * black), any other pixel is subject (opaque white). The tolerance grows with how uneven the
     * border is.
     */
    private static BufferedImage mask(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        List<Integer> border = new ArrayList<>();
        for (int x = 0; x < w; x++) {
            border.add(image.getRGB(x, 0));
            if (h > 1) border.add(image.getRGB(x, h - 1));
        }
        for (int y = 1; y < h - 1; y++) {
            border.add(image.getRGB(0, y));
            if (w > 1) border.add(image.getRGB(w - 1, y));
        }
        double r = 0, g = 0, b = 0;
        for (int c : border) {
            r += (c >> 16) & 0xff;
            g += (c >> 8) & 0xff;
            b += c & 0xff;
        }
        r /= border.size();
        g /= border.size();
        b /= border.size();
        double spread = 0;
        for (int c : border) spread += distance(c, r, g, b);
        double tolerance = Math.max(MIN_TOLERANCE, 2 * spread / border.size());

        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = image.getRGB(x, y);
                boolean background = ((c >>> 24) < 128) || distance(c, r, g, b) < tolerance;
                mask.setRGB(x, y, background ? 0xff000000 : 0xffffffff);
            }
        }
        return mask;
    }

    private static double distance(int c, double r, double g, double b) {
        double dr = ((c >> 16) & 0xff) - r;
        double dg = ((c >> 8) & 0xff) - g;
        double db = (c & 0xff) - b;
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    // ---- endpoints ----

    private void process(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "text/plain", bytes("POST only"));
            return;
        }
        String op = exchange.getRequestURI().getPath().substring("/process/".length());
        if (!"removebg".equals(op)) {
            answer(exchange, 404, "text/plain", bytes("unknown operation " + op));
            return;
        }
        Part image = parts(exchange).get("image");
        if (image == null) {
            answer(exchange, 400, "text/plain", bytes("multipart part \"image\" missing"));
            return;
        }
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image.data));
        if (picture == null) {
            answer(exchange, 415, "text/plain", bytes("not an image"));
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(mask(picture), "png", png);
        System.out.println("process/removebg: " + image.fileName + " " + picture.getWidth() + "x" + picture.getHeight());
        answer(exchange, 200, "image/png", png.toByteArray());
    }

    private void feedback(HttpExchange exchange, boolean withFile) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals(withFile ? "/feedback/file" : "/feedback")) {
            answer(exchange, 404, "text/plain", bytes("not found"));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "text/plain", bytes("POST only"));
            return;
        }
        String json;
        String attachment = "";
        if (withFile) {
            Map<String, Part> parts = parts(exchange);
            Part model = parts.get("feedback");
            Part file = parts.get("file");
            if (model == null || file == null) {
                answer(exchange, 400, "text/plain", bytes("multipart parts \"feedback\" and \"file\" expected"));
                return;
            }
            json = new String(model.data, StandardCharsets.UTF_8);
            attachment = " file=" + file.fileName + " (" + file.data.length + " bytes)";
        } else {
            json = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        }
        StringBuilder line = new StringBuilder(LocalDateTime.now().toString()).append(" feedback:");
        for (Map.Entry<String, String> field : jsonFields(json).entrySet()) {
            line.append(' ').append(field.getKey()).append('=').append(field.getValue());
        }
        line.append(attachment);
        synchronized (this) {
            dataDir.mkdirs();
            try (OutputStream log = new FileOutputStream(new File(dataDir, "feedback.log"), true)) {
                log.write(bytes(line + "\n"));
            }
        }
        System.out.println(line);
        answer(exchange, 200, "application/json", bytes("{}"));
    }

    // ---- HTTP helpers ----

    private interface Action {
        void run() throws IOException;
    }

    private static void handle(HttpExchange exchange, Action action) {
        try {
            action.run();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                answer(exchange, 500, "text/plain", bytes(String.valueOf(e)));
            } catch (IOException ignored) {
                // the answer may already have been started
            }
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    // ---- multipart/form-data ----

    private static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]+)\"|[^;\\s]+)");
    private static final Pattern DISPOSITION_NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_FILE = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"");

    /** The parts of a multipart body by name; empty when the request is not multipart. */
    private static Map<String, Part> parts(HttpExchange exchange) throws IOException {
        Map<String, Part> parts = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher m = type == null ? null : BOUNDARY.matcher(type);
        byte[] body = readAll(exchange.getRequestBody());
        if (m == null || !type.toLowerCase().startsWith("multipart/") || !m.find()) return parts;
        byte[] delimiter = bytes("--" + (m.group(2) != null ? m.group(2) : m.group(1)));
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int headersStart = start + 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, bytes("\r\n\r\n"), headersStart);
            if (headersEnd < 0) break;
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, dataEnd - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            Matcher name = DISPOSITION_NAME.matcher(headers);
            if (name.find()) {
                Matcher file = DISPOSITION_FILE.matcher(headers);
                parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, data));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- flat JSON object fields (what Gson writes for FeedbackApiModel) ----

    private static final Pattern JSON_FIELD =
            Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    /** Field name to value; string values are unescaped and shown quoted, with line breaks as \n. */
    private static Map<String, String> jsonFields(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = JSON_FIELD.matcher(json);
        while (m.find()) {
            String value = m.group(3) != null
                    ? "\"" + unescape(m.group(3)).replace("\n", "\\n") + "\""
                    : m.group(2);
            fields.put(unescape(m.group(1)), value);
        }
        return fields;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default: out.append(e);
            }
        }
        return out.toString();
    }
}
