/*
 * Stand-in for the WeyeFeye statistics server (the real one cannot be had), which the agent com.iv.ant syncs to:
 * GET /service/info (reachability, with its SystemLatency: the ms its last upload took to store),
 * GET /service/servers (its route list: Role, Ip, Port, Country) and POST /service/upload, the multipart upload
 * (field "file") that AntNetUtils.uploadToServer makes; it keeps each file it receives in its folder.
 * Listens on 127.0.0.2:8080, where the setting weyefeye.ant.servers points the app.
 * Run on its own: java stubs/stats/StatsServer.java [folder] [role,ip,port,country ...]
 */
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatsServer {
    /** Role, Ip, Port, Country of each route it hands out; itself first, as master for ALL. */
    public final List<String[]> routes = new CopyOnWriteArrayList<>();
    public final List<File> received = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;
    private final File mDir;
    private volatile long mLatencyMs;

    public StatsServer(String host, int port, File dir) throws IOException {
        mDir = dir;
        routes.add(new String[] {"master", host, String.valueOf(port), "ALL"});
        mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        mServer.createContext("/service/info", ex -> reply(ex, 200,
                "{\"Code\":0,\"SystemLatency\":" + mLatencyMs + ",\"Uploads\":" + received.size() + "}"));
        mServer.createContext("/service/servers", ex -> reply(ex, 200, "{\"Code\":0,\"Route\":[" + routeList() + "]}"));
        mServer.createContext("/service/upload", this::upload);
        mServer.start();
    }

    private String routeList() {
        StringBuilder list = new StringBuilder();
        for (String[] r : routes) {
            list.append(list.length() == 0 ? "" : ",").append(String.format(
                    "{\"Role\":\"%s\",\"Ip\":\"%s\",\"Port\":%s,\"Country\":\"%s\"}", (Object[]) r));
        }
        return list.toString();
    }

    private void upload(HttpExchange ex) throws IOException {
        long start = System.currentTimeMillis();
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int head = text.indexOf("\r\n\r\n");
        int end = type.contains("boundary=") && head > 0
                ? text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), head) : -1;
        Matcher name = Pattern.compile("filename=\"([^\"/\\\\]+)\"").matcher(text.substring(0, Math.max(head, 0)));
        if (!"POST".equals(ex.getRequestMethod()) || end < 0 || !name.find()) {
            reply(ex, 400, "{\"Code\":1,\"Error\":\"a multipart POST with a file is expected\"}");
            return;
        }
        mDir.mkdirs();
        File file = new File(mDir, received.size() + "_" + name.group(1));
        Files.write(file.toPath(), Arrays.copyOfRange(body, head + 4, end));
        received.add(file);
        mLatencyMs = System.currentTimeMillis() - start;
        reply(ex, 200, "{\"Code\":0,\"Size\":" + file.length() + "}");
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "target/stats-uploads");
        StatsServer server = new StatsServer("127.0.0.2", 8080, dir);
        for (int i = 1; i < args.length; i++) {
            server.routes.add(args[i].split(","));
        }
        System.out.println("statistics server stand-in on http://127.0.0.2:8080, keeping uploads in " + dir);
    }
}
