package upm.smsplatform.mobius.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.completion.chat.ChatMessageRole;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

import upm.smsplatform.mobius.services.ConfigurationService;

/**
 * Класс реализует взаимодействие с сервисом YandexGPT через HTTP API для
 * генерации текста на основе заданных сообщений и токенов доступа.
 */
public class YandexGptClient implements GptClient {
    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    /**
     * Settings are read through the getters on each request. Only the connect timeout and the
     * proxy are fixed when the client is built.
     */
    private final ConfigurationService.ChatGPTConfig config;
    private final HttpClient client;

    /**
     * Конструктор YandexGptClient.
     * Инициализирует HTTP-клиент с настройками таймаута и прокси.
     *
     * @param config Конфигурация ChatGPT, содержащая параметры подключения (ключи, таймауты, прокси).
     */
    public YandexGptClient(ConfigurationService.ChatGPTConfig config) {
        this.config = config;

        // Настройка HTTP-клиента
        HttpClient.Builder clientBuilder = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(config.getChatGptTimeout()));

        // Настройка proxy для HTTP-клиента.
        // Формат значения прокси в конфиге : "proxy1.example:8081"
        // или  "user:password@proxy2.example:8082"
        if (!config.getChatGptProxy().isBlank()) {
            try {
                URL url = new URL(String.format("http://%s", config.getChatGptProxy()));
                clientBuilder.proxy(ProxySelector.of(new InetSocketAddress(url.getHost(), url.getPort())));

                if (Strings.isNotBlank(url.getUserInfo())) {
                    // The password is all after the first ':', and empty without one.
                    String[] user_password = url.getUserInfo().split(":", 2);
                    // This answers proxy authentication challenges. The user and password are
                    // taken from the config value when the client is built.
                    clientBuilder.authenticator(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(user_password[0], (user_password.length > 1 ? user_password[1] : "").toCharArray());
                        }
                    });
                }
            } catch (Exception ex) {
                // A malformed proxy value does not stop construction. The client is then built
                // without a proxy.
                logger.error("YandexGPT: Incorrect proxy configuration: {}. Ignoring it.", config.getChatGptProxy(), ex);
            }
        }

        // One client is built here and reused for both the token call and the completion call.
        client = clientBuilder.build();
    }

    /**
     * Исключение, возникающее при ошибках работы с GPT API.
     */
    public class GptException extends Exception {
        /**
         * This is an inner, non-static class, so an instance needs an enclosing YandexGptClient.
         * It carries only a message and no cause.
         */
        public GptException(String message) {
            super(message);
        }
    }

    /**
     * Получает IAM-токен для доступа к API Yandex GPT.
     *
     * @return IAM-токен.
     * @throws GptException Если токен не удалось получить.
     */
    private String getIamToken() throws GptException {
        // This stays null until a 200 response arrives, so the log below shows null for transport
        // errors and for non-200 statuses.
        String responseData = null;
        String requestData = null;
        try {
            // Формируем JSON запрос
            JsonNodeFactory factory = new JsonNodeFactory(false);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode requestRootNode = factory.objectNode();

            requestRootNode.put("yandexPassportOauthToken", config.getChatGptKey());

            requestData = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(requestRootNode);

            // A new IAM token is requested on every gptRequest call and never cached, so each
            // completion costs two HTTP round trips.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(config.getChatGptYandexIamUrl()))
                    .timeout(Duration.ofSeconds(config.getChatGptTimeout()))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(requestData))
                    .build();

            HttpResponse<String> resp = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Проверка кода ответа
            if (resp.statusCode() != 200) {
                // Any non-200 status is turned into an exception so that the single catch below
                // maps it to GptException.
                throw new Exception("HTTP status " + resp.statusCode());
            }

            // Получение тела ответа
            responseData = resp.body();
            mapper = new ObjectMapper();
            JsonNode responseRootNode = mapper.readTree(responseData);
            // If "iamToken" is absent, get returns null and asText throws, which also ends as
            // GptException.
            JsonNode iamTokenNode = responseRootNode.get("iamToken");
            return iamTokenNode.asText();
        } catch (Exception ex) {
            // Тело запроса содержит OAuth-токен, поэтому в лог не пишется
            logger.error("Yandex GPT: Failed to get IAM token, response {} ", responseData, ex);
            // The cause is logged here and not chained, so callers see only this message.
            throw new GptException("Failed to get IAM token");
        }
    }

    /**
     * Выполняет запрос к Yandex GPT.
     *
     * @param messages Список сообщений для генерации ответа.
     * @return Ответ от модели GPT или пустой Optional в случае ошибки.
     */
    private Optional<String> gptRequest(List<ChatMessage> messages) {
        // These stay null until they are built, so the logs show null when the failure happens
        // earlier, for example while getting the token.
        String responseData = null;
        String requestData = null;
        try {
            // Получение ключа
            String token = getIamToken();

            // Формируем JSON запрос
            JsonNodeFactory factory = new JsonNodeFactory(false);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode requestRootNode = factory.objectNode();

            requestRootNode.put("modelUri", String.format("gpt://%s/%s", config.getChatGptFolder(), config.getChatGptModel()));
            ObjectNode completionOptionsNode = requestRootNode.putObject("completionOptions");
            // Answer length is capped at a fixed 500 tokens. Only the temperature comes from
            // config.
            completionOptionsNode.put("maxTokens", 500);
            completionOptionsNode.put("temperature", config.getChatGptTemperature());
            ArrayNode messagesNode = requestRootNode.putArray("messages");
            // Messages keep list order. The role strings are ChatMessageRole values such as
            // "system" and "user".
            for (ChatMessage m : messages) {
                ObjectNode message = factory.objectNode();
                message.put("role", m.getRole());
                message.put("text", m.getContent());
                messagesNode.add(message);
            }

            requestData = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(requestRootNode);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(config.getChatGptYandexCompletionUrl()))
                    .timeout(Duration.ofSeconds(config.getChatGptTimeout()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + token)
                    .header("x-folder-id", config.getChatGptFolder())
                    .POST(HttpRequest.BodyPublishers.ofString(requestData))
                    .build();

            HttpResponse<String> resp = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Проверка кода ответа
            if (resp.statusCode() != 200) {
                // A GptException is logged by its message alone, without a stack trace or the
                // response body.
                throw new GptException("HTTP status " + resp.statusCode());
            }

            // Получение тела ответа
            responseData = resp.body();
            mapper = new ObjectMapper();
            JsonNode responseRootNode = mapper.readTree(responseData);
            // This expects result.alternatives[0].message.text. A missing node causes a
            // NullPointerException, which the generic catch logs together with the raw response.
            JsonNode resultNode = responseRootNode.get("result");
            JsonNode alternativesNode = resultNode.get("alternatives");
            JsonNode messageNode = alternativesNode.get(0).get("message");
            String result = messageNode.get("text").asText();
            return Optional.of(result);
        } catch (GptException ex) {
            logger.error("YandexGPT: request [{}] failed error {}", requestData, ex.getMessage());
        } catch (Exception ex) {
            logger.error("YandexGPT: request [{}] failed response [{}] ", requestData, responseData, ex);
        }
        // Every failure ends as an empty Optional, so this method never throws to its callers.
        return Optional.empty();
    }

    /**
     * Генерация текста на основе входной строки.
     *
     * @param originalTemplate Исходный шаблон сообщения.
     * @return Optional с сгенерированным текстом или пустой Optional в случае ошибки.
     */
    @Override
    public Optional<String> generateTemplate(String originalTemplate) {
        // The system instruction goes first, then the template as the only user message.
        return gptRequest(List.of(
                new ChatMessage(ChatMessageRole.SYSTEM.value(), config.getChatGptInstruction()),
                new ChatMessage(ChatMessageRole.USER.value(), originalTemplate)));
    }

    /**
     * Проверяет ответ на опрос, используя заданный вопрос и настроечный шаблон.
     *
     * @param question Вопрос, связанный с ответом.
     * @param answer   Ответ на проверяемый опрос.
     * @return Optional с проверенным ответом или пустой Optional в случае ошибки.
     */
    @Override
    public Optional<String> checkPollAnswer(String question, String answer) {
        // The question and the answer go as two separate user messages. Each config template is a
        // String.format pattern, so "Q: %s" with "Why?" gives "Q: Why?".
        return gptRequest(List.of(
                new ChatMessage(ChatMessageRole.SYSTEM.value(), config.getChatGptInstruction()),
                new ChatMessage(ChatMessageRole.USER.value(), String.format(config.getChatGptQuestionTemplate(), question)),
                new ChatMessage(ChatMessageRole.USER.value(), String.format(config.getChatGptAnswerTemplate(), answer))));
    }
}
