package upm.smsplatform.mobius.api.client;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.Optional;

/**
 * Base of the third-party link shorteners. Each instance builds its HTTP client once and sends
 * every request through it.
 */
public abstract class ApiClient {
    final HttpClient client = HttpClient.newHttpClient();

    /**
     * Builds the shortener request for one long link.
     */
    abstract HttpRequest makeRequest(String link);

    /**
     * Returns the short link, or empty when none was made.
     */
    public abstract Optional<String> makeThirdPartyLink(String link);
}
