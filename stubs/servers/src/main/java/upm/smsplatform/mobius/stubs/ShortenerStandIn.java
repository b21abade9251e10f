/*
 * Each shorten call, from either endpoint, takes a new code from one shared counter, so a repeated
 * long URL gets a new code, where Bitly returns the existing link; codes resolve only through GET
 * /<code> on this server.
 */
package upm.smsplatform.mobius.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;

/**
 * Stands in for the link shorteners: Bitly's v4 shorten (POST /v4/shorten) and the X shortener
 * (GET /twitter/shorten?url=...). Both shorten for real: each long URL gets a code, a counter in
 * base62, and GET /<code> redirects to it.
 */
public class ShortenerStandIn extends HttpStandIn {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    private final ObjectMapper mapper = new ObjectMapper();
    private final AtomicLong counter = new AtomicLong();
    private final Map<String, String> links = new ConcurrentHashMap<>();

    public ShortenerStandIn(int port) {
        super(port);
    }

    @Override
    void addContexts(HttpServer server) {
        server.createContext("/v4/shorten", exchange -> handle(exchange, this::bitly));
        server.createContext("/twitter/shorten", exchange -> handle(exchange, this::x));
        server.createContext("/", exchange -> handle(exchange, this::redirect));
    }

    /** Bitly answers 200 here, the only status the program accepts. */
    private void bitly(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "application/json", "");
            return;
        }
        // Any non-empty token passes here; Bitly rejects an unknown token with 403.
        if (bearer(exchange).isEmpty()) {
            send(exchange, 403, "application/json", "{\"message\":\"FORBIDDEN\"}");
            return;
        }
        JsonNode request;
        try {
            request = mapper.readTree(exchange.getRequestBody());
        } catch (IOException ex) {
            request = null;
        }
        if (request == null || request.path("long_url").asText().isEmpty()) {
            send(exchange, 400, "application/json", "{\"message\":\"INVALID_ARG_LONG_URL\"}");
            return;
        }
        String longUrl = request.path("long_url").asText();
        String domain = request.path("domain").asText("bit.ly");
        String code = shorten(longUrl);
        ObjectNode result = mapper.createObjectNode();
        result.put("id", domain + "/" + code);
        result.put("link", "https://" + domain + "/" + code);
        result.put("long_url", longUrl);
        // Always 200, whereas Bitly answers 201 when it creates a link and 200 only for one that
        // already existed.
        send(exchange, 200, "application/json", mapper.writeValueAsString(result));
    }

    /** The link comes URL-encoded as the only query parameter, url. */
    private void x(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (!"GET".equals(exchange.getRequestMethod()) || query == null || !query.startsWith("url=") || query.length() == 4) {
            send(exchange, 400, "text/plain", "");
            return;
        }
        send(exchange, 200, "text/plain", "x.co/" + shorten(URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8)));
    }

    private void redirect(HttpExchange exchange) throws IOException {
        String longUrl = links.get(exchange.getRequestURI().getPath().substring(1));
        if (!"GET".equals(exchange.getRequestMethod()) || longUrl == null) {
            send(exchange, 404, "text/plain", "");
            return;
        }
        exchange.getResponseHeaders().set("Location", longUrl);
        send(exchange, 301, "text/plain", "");
    }

    private String shorten(String longUrl) {
        String code = ShortLinkEncoderDecoder.shortLinkEncode(counter.incrementAndGet());
        links.put(code, longUrl);
        return code;
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private void handle(HttpExchange exchange, Handler handler) {
        try (exchange) {
            handler.handle(exchange);
        } catch (Exception ex) {
            logger.error("{} {} failed.", exchange.getRequestMethod(), exchange.getRequestURI(), ex);
        }
    }
}
