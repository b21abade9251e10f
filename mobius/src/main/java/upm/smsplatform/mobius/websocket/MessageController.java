package upm.smsplatform.mobius.websocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;

import upm.smsplatform.mobius.services.WebSocketService;

/**
 * Контроллер для обработки сообщений WebSocket.
 * Отвечает за обработку событий, связанных с подпиской клиентов на события разговоров.
 */
@Controller
public class MessageController {
    private static final Logger logger = LoggerFactory.getLogger(MessageController.class);

    @Autowired
    WebSocketService webSocketService;

    /**
     * Обработка сообщения о подписке клиента на события.
     * - Привязывает клиента к указанной кампании, разговору и номеру телефона.
     *
     * @param sessionId Идентификатор WebSocket-сессии, получаемый автоматически.
     * @param message   Сообщение о подписке, содержащее данные о кампании, разговоре и номере телефона.
     */
    @MessageMapping("/subscribe")
    public void handleSubscribe(@Header("simpSessionId") String sessionId, SubscribeMessage message) {
        // SubscribeMessage.toString masks the token, so the message can be written to the log.
        if (logger.isDebugEnabled()) {
            logger.debug("Subscribe received: SessionID: {}, message: {}", sessionId, message);
        }

        // The customer id comes from the authentication stored for this session when it connected.
        // The authenticate field of the message is not used.
        WebSocketAuthenticationService.AuthenticationInfo authInfo = webSocketService.getAuthenticationInfo(sessionId);
        webSocketService.conversationSubscribeForEvents(sessionId,
                authInfo.getCustomerId(),
                message.getCampaignId(),
                message.getConversationId(),
                message.getPhoneNumber());
    }
}
