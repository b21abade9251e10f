package upm.smsplatform.mobius.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stands in for the GPT HTTP APIs: OpenAI chat completions (POST /v1/chat/completions) and
 * YandexGPT (POST /iam/v1/tokens, POST /foundationModels/v1/completion). The answer is worked out
 * from the user messages. When the first of several user messages lists options ("A) Red",
 * "b. Blue"), the last one is the subscriber's answer: the option whose text, or else whose key,
 * occurs in it as a word is answered as "key": "option", no option as __INVALID__. Without options
 * the user text comes back unchanged.
 */
public class GptStandIn extends HttpStandIn {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    // An option starts with a one-letter or numeric key followed by ")" or "." at the start of a
    // line or after a blank or separator.
    private static final Pattern OPTION = Pattern.compile("(?:^|(?<=[\\s,;]))(\\p{L}|\\p{N}{1,2})[.)]\\s+");

    private final ObjectMapper mapper = new ObjectMapper();
    private final AtomicLong completionIds = new AtomicLong();
    private final Set<String> iamTokens = ConcurrentHashMap.newKeySet();

    public GptStandIn(int port) {
        super(port);
    }

    @Override
    void addContexts(HttpServer server) {
        server.createContext("/v1/chat/completions", post(this::openAiCompletion));
        server.createContext("/iam/v1/tokens", post(this::iamToken));
        server.createContext("/foundationModels/v1/completion", post(this::yandexCompletion));
    }

    private void openAiCompletion(HttpExchange exchange, JsonNode request) throws IOException {
        if (bearer(exchange).isEmpty()) {
            send(exchange, 401, "{\"error\":{\"message\":\"No API key provided.\",\"type\":\"invalid_request_error\"}}");
            return;
        }
        List<String> userTexts = new ArrayList<>();
        for (JsonNode message : request.path("messages")) {
            if ("user".equals(message.path("role").asText())) {
                userTexts.add(message.path("content").asText());
            }
        }
        ObjectNode result = mapper.createObjectNode();
        result.put("id", "chatcmpl-" + completionIds.incrementAndGet());
        result.put("object", "chat.completion");
        result.put("created", Instant.now().getEpochSecond());
        result.put("model", request.path("model").asText());
        ObjectNode choice = result.putArray("choices").addObject();
        choice.put("index", 0);
        choice.putObject("message").put("role", "assistant").put("content", answer(userTexts));
        choice.put("finish_reason", "stop");
        send(exchange, 200, mapper.writeValueAsString(result));
    }

    private void iamToken(HttpExchange exchange, JsonNode request) throws IOException {
        if (request.path("yandexPassportOauthToken").asText().isEmpty()) {
            send(exchange, 400, "{\"code\":3,\"message\":\"yandexPassportOauthToken is required\"}");
            return;
        }
        String token = "t1." + UUID.randomUUID();
        iamTokens.add(token);
        send(exchange, 200, mapper.writeValueAsString(mapper.createObjectNode().put("iamToken", token)));
    }

    private void yandexCompletion(HttpExchange exchange, JsonNode request) throws IOException {
        if (!iamTokens.contains(bearer(exchange))) {
            send(exchange, 401, "{\"error\":{\"httpCode\":401,\"message\":\"Unknown IAM token\"}}");
            return;
        }
        String folder = exchange.getRequestHeaders().getFirst("x-folder-id");
        if (folder == null || folder.isEmpty()) {
            send(exchange, 400, "{\"error\":{\"httpCode\":400,\"message\":\"x-folder-id is required\"}}");
            return;
        }
        List<String> userTexts = new ArrayList<>();
        for (JsonNode message : request.path("messages")) {
            if ("user".equals(message.path("role").asText())) {
                userTexts.add(message.path("text").asText());
            }
        }
        ObjectNode result = mapper.createObjectNode();
        ObjectNode alternative = result.putObject("result").putArray("alternatives").addObject();
        alternative.putObject("message").put("role", "assistant").put("text", answer(userTexts));
        alternative.put("status", "ALTERNATIVE_STATUS_FINAL");
        send(exchange, 200, mapper.writeValueAsString(result));
    }

    /**
     * Options are read from every user message but the last; the last is the answer. An option
     * found by its text wins over one found by its key, and the longest text wins among several.
     */
    private String answer(List<String> userTexts) {
        List<String[]> options = new ArrayList<>();
        for (int i = 0; i < userTexts.size() - 1; i++) {
            options.addAll(options(userTexts.get(i)));
        }
        if (options.isEmpty()) {
            return String.join("\n", userTexts);
        }
        String answer = userTexts.get(userTexts.size() - 1);
        String[] found = null;
        for (String[] option : options) {
            if (containsWord(answer, option[1]) && (found == null || option[1].length() > found[1].length())) {
                found = option;
            }
        }
        if (found == null) {
            for (String[] option : options) {
                if (containsWord(answer, option[0])) {
                    found = option;
                    break;
                }
            }
        }
        return found == null ? "__INVALID__" : "\"" + found[0] + "\": \"" + found[1] + "\"";
    }

    /** Pairs of key and option text; an option runs to the next option or to the end of its line. */
    private static List<String[]> options(String text) {
        List<String[]> options = new ArrayList<>();
        for (String line : text.split("\\R")) {
            Matcher m = OPTION.matcher(line);
            List<int[]> marks = new ArrayList<>();
            while (m.find()) {
                marks.add(new int[]{m.start(1), m.end(1), m.end()});
            }
            for (int i = 0; i < marks.size(); i++) {
                int end = i + 1 < marks.size() ? marks.get(i + 1)[0] : line.length();
                String option = line.substring(marks.get(i)[2], end).replaceAll("[\\s,;.\"]+$", "");
                if (!option.isEmpty()) {
                    options.add(new String[]{line.substring(marks.get(i)[0], marks.get(i)[1]), option});
                }
            }
        }
        return options;
    }

    private static boolean containsWord(String text, String word) {
        return Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}])",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find();
    }

    private interface JsonHandler {
        void handle(HttpExchange exchange, JsonNode request) throws IOException;
    }

    /** Accepts only POST with a JSON body. */
    private HttpHandler post(JsonHandler handler) {
        return exchange -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "");
                    return;
                }
                JsonNode request;
                try {
                    request = mapper.readTree(exchange.getRequestBody());
                    if (request == null || !request.isObject()) {
                        throw new IOException("No JSON object.");
                    }
                } catch (IOException ex) {
                    send(exchange, 400, "{\"error\":\"invalid JSON\"}");
                    return;
                }
                handler.handle(exchange, request);
            } catch (Exception ex) {
                logger.error("{} {} failed.", exchange.getRequestMethod(), exchange.getRequestURI(), ex);
            }
        };
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body);
    }
}
