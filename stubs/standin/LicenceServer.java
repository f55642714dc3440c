package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the licence server the license/ services call through Volley (ApiRequest.BASE_URL):
 * an HTTP server on 127.0.0.1 that refuses every request. By default it refuses with HTTP 403;
 * after answerEmpty() it answers 200 with an empty answer instead (no licence, no "success", no
 * profile licences), which is a refusal too.
 */
public class LicenceServer {
    private final HttpServer server;
    private volatile boolean empty;
    public final List<String> paths = new ArrayList<>();

    private LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LicenceServer start() {
        try {
            return new LicenceServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base URL to put in ApiRequest.BASE_URL; the request paths start with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void answerEmpty() {
        empty = true;
    }

    public synchronized List<String> paths() {
        return new ArrayList<>(paths);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        synchronized (this) {
            paths.add(path);
        }
        int code = 403;
        String body = "refused";
        if (empty) {
            code = 200;
            if (path.startsWith("/authenticate/")) body = "{\"license\":\"\"}";
            else if (path.startsWith("/deviceprofilelicences/")) body = "[]";
            else body = "failed";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
