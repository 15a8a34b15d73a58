/*
 * Stand-in for the tethered PC (a host this machine lacks): the program on a PC that the app sends photos to, an HTTP
 * server on 127.0.0.4:8080. GET /tetherping answers OK; GET /tetherinfo?<name> notes the WeyeFeye address that
 * TetherActivity sends and answers OK while its folder can keep files (FAIL otherwise); POST /upload takes the
 * multipart upload (field "file") that CommandUtils.uploadToTether and the gallery's tether upload send, and keeps
 * the file in its folder under the name sent.
 * Run on its own: java stubs/tether/TetherPc.java [folder]   (files go to target/tether-uploads by default)
 */
package tether;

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

public class TetherPc {
    public static final String HOST = "127.0.0.4";
    public static final int PORT = 8080;

    public final List<File> received = new CopyOnWriteArrayList<>();
    /** What the last /tetherinfo named: the WeyeFeye that uploads here. */
    public volatile String weyeFeye;
    private final HttpServer mServer;
    private final File mDir;

    public TetherPc(File dir) throws IOException {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        mServer.createContext("/tetherping", ex -> reply(ex, 200, "OK"));
        mServer.createContext("/tetherinfo", ex -> {
            weyeFeye = ex.getRequestURI().getRawQuery();
            reply(ex, 200, mDir.isDirectory() || mDir.mkdirs() ? "OK " + mDir : "FAIL");
        });
        mServer.createContext("/upload", this::upload);
        mServer.start();
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int head = text.indexOf("\r\n\r\n");
        int end = type.contains("boundary=") && head > 0
                ? text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), head) : -1;
        Matcher name = Pattern.compile("filename=\"(?:[^\"]*[/\\\\])?([^\"/\\\\]+)\"").matcher(text.substring(0, Math.max(head, 0)));
        if (!"POST".equals(ex.getRequestMethod()) || end < 0 || !name.find() || !(mDir.isDirectory() || mDir.mkdirs())) {
            reply(ex, 400, "FAIL");
            return;
        }
        File file = new File(mDir, name.group(1));
        Files.write(file.toPath(), Arrays.copyOfRange(body, head + 4, end));
        received.add(file);
        reply(ex, 200, "OK " + file.length());
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "target/tether-uploads");
        new TetherPc(dir);
        System.out.println("tethered PC stand-in on http://" + HOST + ":" + PORT + ", keeping uploads in " + dir);
    }
}
