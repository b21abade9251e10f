package upm.smsplatform.mobius.websocket;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.services.WebSocketService;

/**
 * Перехватчик для входящих сообщений WebSocket.
 * Реализует авторизацию при подключении и проверку разрешений на подписку.
 * Логика авторизации основана на токенах, переданных через заголовки сообщений.
 */
@Component
public class InboundChannelInterceptor implements ChannelInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(InboundChannelInterceptor.class);

    @Autowired
    private WebSocketAuthenticationService webSocketAuthenticationService;

    @Autowired
    private WebSocketService webSocketService;

    /**
     * Обработка входящего сообщения перед его отправкой в канал.
     * - Проверяет токены авторизации при подключении.
     * - Валидирует доступ к подпискам на основе прав пользователя.
     *
     * @param message Входящее сообщение WebSocket.
     * @param channel Канал, через который проходит сообщение.
     * @return Сообщение, если проверка успешна.
     * @throws WebSocketAccessError если авторизация не успешна или доступ запрещен.
     */
    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
        if (logger.isTraceEnabled()) {
            logger.trace(accessor.toString());
        }

        // Авторизация при подключении; STOMP is the other command a client may open the session with
        if (accessor.getCommand() == StompCommand.CONNECT || accessor.getCommand() == StompCommand.STOMP) {
            // Токен и идентификатор беседы читаются из заголовков сообщения CONNECT
            String token = accessor.getFirstNativeHeader("authenticate");

            // A CONNECT without an "authenticate" header is rejected before any token check.
            // Throwing from preSend stops the frame.
            if (token == null) {
                throw new WebSocketAccessError("No authentication token.");
            }

            Optional<WebSocketAuthenticationService.AuthenticationInfo> authInfoOpt = webSocketAuthenticationService.authenticate(token);
            if (authInfoOpt.isEmpty()) {
                throw new WebSocketAccessError("Not authenticated.");
            }

            // When the header is absent this is null, and it is passed on as null.
            String conversationQueueId = accessor.getFirstNativeHeader("session-id");
            String sessionId = accessor.getSessionId();
            WebSocketAuthenticationService.AuthenticationInfo authInfo = authInfoOpt.get();
            // The session is registered here, before any SUBSCRIBE, because the subscribe check
            // below looks it up by this session id.
            webSocketService.webSocketConnected(sessionId, conversationQueueId, authInfo);
        } else if (accessor.getCommand() == StompCommand.SUBSCRIBE) {
            //Подписка. Проверяем, разрешена ли сессии подписка на очередь беседы
            String sessionId = accessor.getSessionId();
            String destination = accessor.getDestination();
            // The prefix must be followed by "/". For example, "/conversation/queue/abc" passes
            // but "/conversation/queueabc" does not.
            if (!destination.startsWith(WebSocketConfig.CONVERSATION_QUEUE_PATH + "/")) {
                throw new WebSocketAccessError("It is not allowed to subscribe this topic. Incorrect destination.");
            }
            // The queue id is the text after the prefix, so "/conversation/queue/abc" gives "abc".
            String conversationQueueId = destination.split(WebSocketConfig.CONVERSATION_QUEUE_PATH + "/")[1];

            if (!webSocketService.checkWebSocketSubscribe(sessionId, conversationQueueId)) {
                throw new WebSocketAccessError("It is not allowed to subscribe this topic.");
            }
        }

        // Other commands, such as SEND and DISCONNECT, pass through without checks here.
        return message;
    }
}
