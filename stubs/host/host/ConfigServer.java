// Stand-in for the game's ad config server (a game's server is not rebuilt here): serves one JSON
// file at /download/config over HTTP on 127.0.0.1, and points the app's "config_url" setting at it.
package host;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigServer {
    public static final Path CONFIG = Paths.get("stubs", "config.json");
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer mServer;

    public ConfigServer(final Path file) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/download/config", exchange -> {
            requests.incrementAndGet();
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    /** Points the app at path on this server; /download/config is the config. */
    public void pointAt(Context app, String path) {
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("config_url", url).commit();
    }

    public void stop() {
        mServer.stop(0);
    }
}
