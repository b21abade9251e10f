package upm.smsplatform.mobius.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP server shared by the HTTP stand-ins: a JDK HttpServer on the given port whose paths
 * each stand-in adds, with the helpers they answer through.
 */
abstract class HttpStandIn {
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    HttpStandIn(int port) {
        this.port = port;
    }

    abstract void addContexts(HttpServer server);

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        addContexts(server);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    // The port is free when this returns.
    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return port;
    }

    // The token of an "Authorization: Bearer" header, or "" without one.
    static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return "";
        }
        return authorization.substring("Bearer ".length()).trim();
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
