// A small working replacement of the app's vendor web service at R.string.app_url, for runs and
// tests (JDK only). The app reaches it through the JVM settings http.proxyHost=127.0.0.1 and
// http.proxyPort=PORT, so app_url stays as it is; requests then carry absolute URIs.
//   POST /APP/updateprogram.php, /APP/inquiry_save.php: the app's multipart form, checked by its
//        "mekey"; action "inquiry" appends to FOLDER/inquiries.txt, action "scanversion" answers
//        from FOLDER/version.properties (version, title, notes, v4, v5, v6, v8, apk, page).
//   GET  any other path: the file FOLDER + path (the APK, the agreement page), else 404.
// Run: java stubs/server/AppServer.java PORT FOLDER    In tests: AppServer.start(0, folder).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String folder = args.length > 1 ? args[1] : ".";
        HttpServer server = start(port, folder);
        System.out.println("AppServer listening on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ serving " + Paths.get(folder).toAbsolutePath());
    }

    public static HttpServer start(int port, String folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, Paths.get(folder).toAbsolutePath().normalize()));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && (path.equals("/APP/inquiry_save.php") || path.equals("/APP/updateprogram.php"))) {
                String boundary = boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] json = answer(readForm(body, boundary), folder).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(exchange, 200, json);
                return;
            }
            Path file = path == null ? null : folder.resolve(path.replaceFirst("^/+", "")).normalize();
            if (method.equals("GET") && file != null && file.startsWith(folder) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "404 Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The boundary from "multipart/form-data; BOUNDARY=..." (the parameter name in any case). */
    private static String boundary(String contentType) {
        if (contentType == null) return null;
        for (String param : contentType.split(";")) {
            String[] kv = param.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("boundary")) {
                return kv[1].trim().replaceAll("^\"|\"$", "");
            }
        }
        return null;
    }

    /** The text fields in body order; file parts are skipped. */
    private static Map<String, String> readForm(String body, String boundary) {
        Map<String, String> form = new LinkedHashMap<>();
        if (boundary == null || boundary.isEmpty()) return form;
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int blank = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || blank < 0) continue;
            String headers = part.substring(0, blank);
            Matcher name = NAME.matcher(headers);
            if (!name.find() || FILENAME.matcher(headers).find()) continue;
            String value = part.substring(blank + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            form.put(name.group(1), value);
        }
        return form;
    }

    private static String answer(Map<String, String> form, Path folder) throws IOException {
        StringBuilder mekey = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().equals("mekey")) continue;
            String value = field.getValue();
            mekey.append(value.length() > 2 ? value.substring(0, 2) : value);
        }
        if (!encode("YOUR_KEY_PREFIX" + mekey + "YOUR_KEY_SUFFIX").equals(form.get("mekey"))) {
            return json("N", "请求校验失败，请稍后再试");
        }
        String action = form.getOrDefault("action", "");
        if (action.equals("inquiry")) {
            String content = form.getOrDefault("Content", "").trim();
            if (content.isEmpty()) return json("N", "反馈内容不能为空");
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t"
                    + oneLine(form.getOrDefault("Name", "")) + "\t" + oneLine(content) + "\n";
            Files.createDirectories(folder);
            Files.write(folder.resolve("inquiries.txt"), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return json("Y", "提交成功，感谢您的反馈");
        }
        if (action.equals("scanversion")) {
            Path file = folder.resolve("version.properties");
            if (!Files.isRegularFile(file)) return json("N", "暂无版本信息");
            Properties p = new Properties();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(reader);
            }
            String v4 = p.getProperty("v4", ""), v5 = p.getProperty("v5", ""), v6 = p.getProperty("v6", "");
            return json("Y", p.getProperty("version", ""), p.getProperty("title", ""), p.getProperty("notes", ""),
                    v4, v5, v6, encode("YOUR_SALT_PREFIX" + v4 + v5 + v6 + "YOUR_SALT_SUFFIX"),
                    p.getProperty("v8", ""), p.getProperty("apk", ""), p.getProperty("page", ""));
        }
        return json("N", "未知的请求");
    }

    private static String oneLine(String s) {
        return s.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\\n").replace('\t', ' ');
    }

    /** Lower-case hex MD5 of the UTF-8 bytes, 32 characters. */
    public static String encode(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One row as the answer [[...]]. */
    private static String json(String... row) {
        StringBuilder sb = new StringBuilder("[[");
        for (int i = 0; i < row.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append('"');
            for (char c : row[i].toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
        return sb.append("]]").toString();
    }
}
