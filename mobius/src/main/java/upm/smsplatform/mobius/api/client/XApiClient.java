package upm.smsplatform.mobius.api.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shortens links through a plain-HTTP service at host:port. The reply body itself is the short
 * link.
 */
public class XApiClient extends ApiClient {
    final Logger logger = LogManager.getLogger(getClass().getName());

    // A link the service keeps answering "FAILED" for is given up after this many tries.
    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 1000;

    private final String host;
    private final int port;

    public XApiClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    HttpRequest makeRequest(String link) {
        // The link is encoded into the query string, so its own query and spaces stay in it.
        return HttpRequest
                .newBuilder()
                .uri(URI.create(String.format("http://%s:%d/twitter/shorten?url=%s", host, port,
                        URLEncoder.encode(link, StandardCharsets.UTF_8))))
                .timeout(Duration.ofMinutes(2))
                .GET()
                .build();
    }

    @Override
    public Optional<String> makeThirdPartyLink(String link) {
        var request = makeRequest(link);
        // Loops only while the body is exactly "FAILED", at most MAX_ATTEMPTS times. Every other
        // outcome returns or breaks. The same request is resent a second after the last one.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                HttpResponse<String> resp = client.send(request, HttpResponse.BodyHandlers.ofString());

                // A non-200 status is not retried.
                if (resp.statusCode() != 200) {
                    logger.error("Cannot get third party link. Status code: " + resp.statusCode());
                    break;
                }

                String data = resp.body();

                // "FAILED" is transient and retried; "NO ACCOUNTS" gives up
                if (StringUtils.equals(data, "FAILED")) {
                    logger.warn("Third party link request failed, try again...");
                    Thread.sleep(RETRY_DELAY_MS);
                    continue;
                }

                // Any body other than the two markers is taken as the shortened link, including an
                // empty body.
                if (!StringUtils.equals(data, "NO ACCOUNTS")) {
                    return Optional.of(data);
                }

                logger.error("Third party link request failed: " + data);
                break;

            } catch (InterruptedException | IOException ex) {
                logger.error("Api client error.", ex);
                break;
            }
        }

        return Optional.empty();
    }
}
