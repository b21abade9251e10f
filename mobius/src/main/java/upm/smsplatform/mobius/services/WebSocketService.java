package upm.smsplatform.mobius.services;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.websocket.NotificationMessage;
import upm.smsplatform.mobius.websocket.WebSocketAuthenticationService;
import upm.smsplatform.mobius.websocket.WebSocketConfig;

/**
 * Registry of the STOMP sessions and of the conversations they follow. A session connects with its
 * own queue id, may subscribe only to that queue, and then asks for the events of conversations
 * its customer owns; each change of such a conversation is sent to the queue of every session
 * that asked for it.
 */
@Component
public class WebSocketService {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    @Autowired
    @Qualifier("mobius-incoming-messages-service")
    private MobiusIncomingMessagesService mobiusIncomingMessagesService;

    private record WebSocketSession(String conversationQueueId, WebSocketAuthenticationService.AuthenticationInfo authenticationInfo) {
    }

    private final Map<String, WebSocketSession> sessions = new ConcurrentHashMap<>();
    // Keyed by "campaignId_conversationId_phoneNumber", the ids of the sessions that follow it.
    private final Map<String, Set<String>> conversationSubscriptions = new ConcurrentHashMap<>();

    private static String conversationKey(int campaignId, int conversationId, String phoneNumber) {
        return String.format("%d_%d_%s", campaignId, conversationId, phoneNumber);
    }

    public void webSocketConnected(String sessionId, String conversationQueueId, WebSocketAuthenticationService.AuthenticationInfo authenticationInfo) {
        sessions.put(sessionId, new WebSocketSession(conversationQueueId, authenticationInfo));
    }

    // Only the queue id given on CONNECT may be subscribed.
    public boolean checkWebSocketSubscribe(String sessionId, String conversationQueueId) {
        WebSocketSession session = sessions.get(sessionId);
        return session != null && session.conversationQueueId() != null
                && session.conversationQueueId().equals(conversationQueueId);
    }

    public WebSocketAuthenticationService.AuthenticationInfo getAuthenticationInfo(String sessionId) {
        return sessions.get(sessionId).authenticationInfo();
    }

    // A conversation the customer does not own is refused and only logged.
    public void conversationSubscribeForEvents(String sessionId, int customerId, int campaignId, int conversationId, String phoneNumber) {
        if (!mobiusIncomingMessagesService.isConversationExists(customerId, campaignId, conversationId, phoneNumber)) {
            logger.warn("(Session ID: {}, Customer ID: {}): No conversation (Campaign ID: {}, Conversation ID: {}) to subscribe.",
                    sessionId, customerId, campaignId, conversationId);
            return;
        }
        conversationSubscriptions.computeIfAbsent(conversationKey(campaignId, conversationId, phoneNumber),
                k -> ConcurrentHashMap.newKeySet()).add(sessionId);
    }

    public void webSocketDisconnected(String sessionId) {
        sessions.remove(sessionId);
        conversationSubscriptions.values().forEach(s -> s.remove(sessionId));
        conversationSubscriptions.values().removeIf(Set::isEmpty);
    }

    public void sendConversationNotification(int campaignId, int conversationId, String phoneNumber) {
        Set<String> sessionIds = conversationSubscriptions.get(conversationKey(campaignId, conversationId, phoneNumber));
        if (sessionIds == null) {
            return;
        }
        NotificationMessage notification = new NotificationMessage(campaignId, conversationId, phoneNumber);
        for (String sessionId : sessionIds) {
            WebSocketSession session = sessions.get(sessionId);
            if (session != null) {
                messagingTemplate.convertAndSend(WebSocketConfig.CONVERSATION_QUEUE_PATH + "/" + session.conversationQueueId(), notification);
            }
        }
    }
}
