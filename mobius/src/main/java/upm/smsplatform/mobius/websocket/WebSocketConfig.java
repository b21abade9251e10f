package upm.smsplatform.mobius.websocket;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * Конфигурация WebSocket для системы.
 * Настраивает STOMP-протокол, маршруты и брокеры сообщений.
 * Использует кастомный перехватчик для обработки входящих сообщений.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {
    public static final String STOMP_BASE_PATH = "/stomp";
    public static final String STOMP_APP_PATH = "/app";
    /**
     * InboundChannelInterceptor splits subscribe destinations on this prefix plus "/". Changing it
     * changes which destinations are accepted and which queue ids are extracted.
     */
    public static final String CONVERSATION_QUEUE_PATH = "/conversation/queue";

    @Autowired
    private InboundChannelInterceptor channelInterceptor;

    /**
     * Регистрация STOMP-эндпоинтов.
     * Устанавливает базовый путь для подключения клиентов.
     *
     * @param registry Реестр STOMP-эндпоинтов.
     */
    @Override
    public void registerStompEndpoints(@NonNull StompEndpointRegistry registry) {
        registry.addEndpoint(STOMP_BASE_PATH)
                .setAllowedOrigins("*");
    }

    /**
     * Настраивает брокер сообщений.
     * - Включает простой брокер для очереди событий разговоров.
     * - Устанавливает префикс для адресов приложения.
     *
     * @param config Реестр конфигурации брокера.
     */
    @Override
    public void configureMessageBroker(@NonNull MessageBrokerRegistry config) {
        // The simple in-memory broker delivers only to destinations under this prefix.
        config.enableSimpleBroker(CONVERSATION_QUEUE_PATH);

        // For example, a frame sent to "/app/subscribe" reaches MessageController.handleSubscribe.
        config.setApplicationDestinationPrefixes(STOMP_APP_PATH); // for messages processed with annotated methods
    }

    /**
     * Настраивает канал для обработки входящих сообщений.
     * Подключает перехватчик для обработки сообщений от клиентов.
     *
     * @param registration Реестр регистрации канала.
     */
    @Override
    public void configureClientInboundChannel(@NonNull ChannelRegistration registration) {
        // Every inbound client frame passes through this interceptor, which is where CONNECT and
        // SUBSCRIBE are checked.
        registration.interceptors(channelInterceptor);
    }
}
