/*
 * Shortens a link through a remote HTTP API. makeRequest builds an authenticated JSON POST to
 * apiUrl + "/v4/shorten" with the long URL, a fixed domain and the configured group.
 * makeThirdPartyLink sends it with the inherited client and extracts the "id" field. Non-200
 * statuses, network errors and unparsable replies are logged and yield an empty Optional.
 */
package upm.smsplatform.mobius.api.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BitlyApiClient extends ApiClient {
    final Logger logger = LogManager.getLogger(getClass().getName());

    ObjectMapper mapper = new ObjectMapper();
    String apiUrl;
    String bearer;
    String groupGuid;

    public BitlyApiClient(String apiUrl, String bearer, String groupGuid) {
        this.apiUrl = apiUrl;
        this.bearer = bearer;
        this.groupGuid = groupGuid;
    }

    @Override
    HttpRequest makeRequest(String link) {

        // Map.of rejects null values, so a null link or groupGuid throws NullPointerException
        // before any request is built.
        Map<String, String> jsonBudy = Map.of("long_url", link, "domain", "bit.ly", "group_guid", groupGuid);

        String jsoString;
        try {
            jsoString = mapper.writeValueAsString(jsonBudy);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        // The two-minute timeout bounds how long send waits for this response.
        return HttpRequest.newBuilder().uri(
                URI.create(apiUrl + "/v4/shorten"))
                .header("Authorization", "Bearer " + bearer)
                .header("Content-Type", "application/json")
                .timeout(Duration.ofMinutes(2))
                .POST(HttpRequest.BodyPublishers.ofString(jsoString))
                .build();
    }

    @Override
    public Optional<String> makeThirdPartyLink(String link) {

        var request = makeRequest(link);

        try {
            HttpResponse<String> resp = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Only 200 counts as success; any other status, including other 2xx codes, gives an
            // empty result.
            if (resp.statusCode() != 200) {
                logger.error("Cannot get third party link. Status code: " + resp.statusCode());
                return Optional.empty();
            }

            String data = resp.body();
            Map json = mapper.readValue(data, Map.class);

            // The shortened link is read from the "id" field; a missing field is logged and falls
            // through to empty.
            Object shortLink = json.get("id");

            if (shortLink != null) {
                return Optional.of(shortLink.toString());
            } else {
                logger.error("No link generated. Response: {}", data);
            }

        } catch (InterruptedException | IOException ex) {
            logger.error("Api client error.", ex);
        }

        return Optional.empty();
    }
}
