/*
 * Stand-in for "the internet", which this machine cannot reach: an HTTP proxy on 127.0.0.3:3128, reached through
 * the JVM's http.proxyHost/http.proxyPort, that answers each absolute-URI GET itself, as the site would be up:
 * 200 with a small page naming the host asked. The statistics agent's internet check (its top web sites) uses it.
 * Run on its own: java stubs/internet/InternetProxy.java
 */
package internet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class InternetProxy implements Runnable {
    private final ServerSocket mSocket = new ServerSocket();
    private final Thread mThread = new Thread(this, "InternetProxy");

    public InternetProxy(String host, int port) throws IOException {
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress(host, port));
        mThread.start();
    }

    @Override
    public void run() {
        while (!mSocket.isClosed()) {
            try (Socket client = mSocket.accept()) {
                answer(client);
            } catch (IOException | RuntimeException e) {
                // closed, or a client gone: go on with the next
            }
        }
    }

    private static void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = String.valueOf(in.readLine()).split(" ");
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            // headers: not needed
        }
        String host = request.length == 3 && request[0].equals("GET") ? URI.create(request[1]).getHost() : null;
        String status = host != null ? "200 OK" : "400 Bad Request";
        String body = host != null ? "<html><head><title>" + host + "</title></head><body>" + host + "</body></html>\n"
                : "only absolute-URI GETs are answered\n";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    public void stop() throws IOException {
        mSocket.close();
    }

    public static void main(String[] args) throws Exception {
        new InternetProxy("127.0.0.3", 3128).mThread.join();
    }
}
