/*
 * Builds an OpenAI-compatible chat client from configuration and uses it to send prompts that
 * rewrite message templates or judge poll answers. The constructor takes the library's default
 * HTTP client with the API key and timeout, and adds an optional HTTP proxy with basic
 * authentication. It then points Retrofit at the configured base URL and wraps the result in the
 * shared service. Both request methods send the configured system instruction, model and
 * temperature, and return the text of the first choice. Any failure in a request, or an empty
 * choice list, gives an empty Optional instead of an exception.
 */
package upm.smsplatform.mobius.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.theokanning.openai.OpenAiApi;
import com.theokanning.openai.completion.chat.ChatCompletionChoice;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.completion.chat.ChatMessageRole;
import com.theokanning.openai.service.OpenAiService;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

import retrofit2.Retrofit;

import upm.smsplatform.mobius.services.ConfigurationService;

/**
 * Сервис для взаимодействия с ChatGPT.
 */
public class ChatGptClient implements GptClient {
    final Logger logger = LogManager.getLogger(getClass().getName());
    private final ConfigurationService.ChatGPTConfig config;
    private final OpenAiService service;

    public ChatGptClient(ConfigurationService.ChatGPTConfig config) {
        this.config = config;

        ObjectMapper mapper = OpenAiService.defaultObjectMapper();
        // Copies the library's default client, which already carries the API key and a read
        // timeout in seconds, into a builder so that proxy settings can be added to it.
        OkHttpClient.Builder clientBuilder = OpenAiService.defaultClient(config.getChatGptKey(), Duration.of(config.getChatGptTimeout(), ChronoUnit.SECONDS)).newBuilder();

        if (!config.getChatGptProxy().isBlank()) {
            try {
                var url = new URL("http://%s".formatted(config.getChatGptProxy()));
                var proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(url.getHost(), url.getPort()));
                clientBuilder.proxy(proxy);
                if (Strings.isNotBlank(url.getUserInfo())) {
                    // The password is all after the first ':', and empty without one.
                    String[] user_password = url.getUserInfo().split(":", 2);
                    // OkHttp calls this when the proxy answers 407. It resends the request with a
                    // Basic Proxy-Authorization header built from the user info.
                    Authenticator proxyAuthenticator = (route, response) -> {
                        String credential = Credentials.basic(user_password[0], user_password.length > 1 ? user_password[1] : "");
                        return response.request().newBuilder()
                                .header("Proxy-Authorization", credential)
                                .build();
                    };
                    clientBuilder.proxyAuthenticator(proxyAuthenticator);
                }
            } catch (Exception ex) {
                // A malformed proxy setting only logs the error. Construction goes on, and the
                // client connects directly because the proxy was never set.
                logger.error("ChatGPT: Incorrect proxy configuration. Ignoring it.", ex);
            }
        }

        OkHttpClient client = clientBuilder.build();

        // Overriding the base URL lets the same code talk to any endpoint with the OpenAI API
        // shape. Retrofit rejects a base URL whose path does not end in '/', and that exception is
        // not caught here, so it leaves the constructor.
        Retrofit retrofit = OpenAiService.defaultRetrofit(client, mapper).newBuilder().baseUrl(config.getChatGptOpenAiUrl()).build();

        OpenAiApi api = retrofit.create(OpenAiApi.class);
        service = new OpenAiService(api);
    }

    @Override
    public Optional<String> generateTemplate(String originalTemplate) {

        try {
            // Two messages are sent: the configured instruction as the system role, then the
            // original text unchanged as the user message.
            ChatCompletionRequest chatCompletionRequest = ChatCompletionRequest.builder()
                    .messages(List.of(
                            new ChatMessage(ChatMessageRole.SYSTEM.value(), config.getChatGptInstruction()),
                            new ChatMessage(ChatMessageRole.USER.value(), originalTemplate)
                    ))
                    .temperature(config.getChatGptTemperature())
                    .model(config.getChatGptModel())
                    .build();

            // This is a blocking call, bounded by the timeout set on the HTTP client.
            List<ChatCompletionChoice> choices = service.createChatCompletion(chatCompletionRequest).getChoices();

            if (!choices.isEmpty()) {
                // Only the first choice is read, and any further choices are ignored.
                return Optional.of(choices.get(0).getMessage().getContent());
            }

        } catch (Exception ex) {
            // Network errors, HTTP errors and timeouts all end here. The caller sees an empty
            // Optional, the same result as a response with no choices.
            logger.error("Template generating error.", ex);
        }

        return Optional.empty();
    }

    @Override
    public Optional<String> checkPollAnswer(String question, String answer) {
        try {
            // The question and the answer each go through their own configured format template as
            // separate user messages. A template with more format specifiers than the one argument
            // throws, and the catch below turns that into an empty result.
            ChatCompletionRequest chatCompletionRequest = ChatCompletionRequest.builder()
                    .messages(List.of(
                            new ChatMessage(ChatMessageRole.SYSTEM.value(), config.getChatGptInstruction()),
                            new ChatMessage(ChatMessageRole.USER.value(), config.getChatGptQuestionTemplate().formatted(question)),
                            new ChatMessage(ChatMessageRole.USER.value(), config.getChatGptAnswerTemplate().formatted(answer))
                    ))
                    .temperature(config.getChatGptTemperature())
                    .model(config.getChatGptModel())
                    .build();

            List<ChatCompletionChoice> choices = service.createChatCompletion(chatCompletionRequest).getChoices();

            if (!choices.isEmpty()) {
                return Optional.of(choices.get(0).getMessage().getContent());
            }

        } catch (Exception ex) {
            logger.error("Answer checking error.", ex);
        }

        return Optional.empty();
    }
}
