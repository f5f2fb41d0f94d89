/*
 * Stand-in for the SmartScore API server (not the real one): a small HTTP server on 127.0.0.1
 * that does the work the launcher's calls expect, on a data folder.
 *   java stubs/api/ApiStandIn.java PORT DATA_DIR
 * GET  /api/kiosk/update?deviceId&app&vc  newest DATA/apk/<app>-<versionCode>.apk above vc
 * GET  /files/<name>                       serves DATA/apk/<name>
 * POST /api/kiosk/report                   appends the JSON report to DATA/reports/<deviceId>.jsonl
 * POST /api/kiosk/diag?deviceId            appends the log lines to DATA/diag/<deviceId>.log
 * GET  /api/kiosk/mdm?deviceId             settings from DATA/mdm/<deviceId>.json plus the pending
 *                                          commands in DATA/mdm/<deviceId>.commands, each handed out once
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStandIn {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("API stand-in on http://127.0.0.1:" + args[0] + "/ data " + args[1]);
    }

    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, data);
            } catch (Exception e) {
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, File data) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " (" + body.length + " bytes)");
        File apks = new File(data, "apk");
        if (path.equals("/api/kiosk/update")) {
            int vc = Integer.parseInt(q.getOrDefault("vc", "0"));
            String best = null;
            int bestVc = vc;
            Pattern name = Pattern.compile(Pattern.quote(q.get("app")) + "-(\\d+)\\.apk");
            for (String f : list(apks)) {
                Matcher m = name.matcher(f);
                if (m.matches() && Integer.parseInt(m.group(1)) > bestVc) {
                    best = f;
                    bestVc = Integer.parseInt(m.group(1));
                }
            }
            json(ex, best == null ? "{\"update\":false}"
                    : "{\"update\":true,\"url\":\"/files/" + best + "\",\"versionCode\":" + bestVc + "}");
        } else if (path.startsWith("/files/") && new File(apks, path.substring(7)).isFile()) {
            reply(ex, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(new File(apks, path.substring(7)).toPath()));
        } else if (path.equals("/api/kiosk/report")) {
            Matcher m = Pattern.compile("\"deviceId\":\"([^\"]*)\"").matcher(new String(body, StandardCharsets.UTF_8));
            append(new File(data, "reports/" + safe(m.find() ? m.group(1) : "") + ".jsonl"), body, "\n");
            json(ex, "{\"ok\":true}");
        } else if (path.equals("/api/kiosk/diag")) {
            append(new File(data, "diag/" + safe(q.get("deviceId")) + ".log"), body, "");
            json(ex, "{\"ok\":true}");
        } else if (path.equals("/api/kiosk/mdm")) {
            String id = safe(q.get("deviceId"));
            File settings = new File(data, "mdm/" + id + ".json");
            File commands = new File(data, "mdm/" + id + ".commands");
            String s = settings.isFile() ? Files.readString(settings.toPath()).trim() : "{}";
            StringBuilder cmds = new StringBuilder();
            synchronized (ApiStandIn.class) {
                List<String> lines = commands.isFile() ? Files.readAllLines(commands.toPath()) : List.of();
                for (String c : lines) {
                    if (c.isBlank()) continue;
                    cmds.append(cmds.length() == 0 ? "" : ",").append('"').append(c.trim()).append('"');
                }
                if (commands.isFile()) Files.write(commands.toPath(), new byte[0]);
            }
            String inner = s.substring(1, s.length() - 1).trim();
            json(ex, "{" + inner + (inner.isEmpty() ? "" : ",") + "\"commands\":[" + cmds + "]}");
        } else {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String[] list(File dir) {
        String[] names = dir.list();
        return names == null ? new String[0] : names;
    }

    /** A device id as a file name: letters, digits, '-' and '_' only. */
    private static String safe(String id) {
        return id == null || id.isEmpty() ? "unknown" : id.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static synchronized void append(File f, byte[] body, String end) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (new String(body, StandardCharsets.UTF_8) + end).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void json(HttpExchange ex, String s) throws IOException {
        reply(ex, 200, "application/json", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
