/*
 * Stand-in for the update feed (https://updates.example/shore/api/), which can't be had here: an
 * HTTP server on 127.0.0.1 that serves the files of one folder under /shore/api/, such as a
 * release JSON named after its channel ("ui-feed", "ui-old1") and the APK files a release names.
 * The app reaches it through the system property UpdateNoticeService.FEED_SETTING.
 *
 * By hand: java stubs/UpdateFeed.java FOLDER [PORT]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateFeed {
    private static final String BASE = "/shore/api/";

    /**
     * Starts serving folder on the port (0 picks a free one); the feed's address is
     * "http://127.0.0.1:" + server.getAddress().getPort() + "/shore/api/".
     */
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(BASE.length());
            Path file = folder.resolve(name);
            // Only plain file names directly inside the folder are served.
            if (name.contains("/") || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Update feed: http://127.0.0.1:" + server.getAddress().getPort() + BASE);
    }
}
