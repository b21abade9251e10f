package upm.smsplatform.mobius.websocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.lang.NonNull;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

import upm.smsplatform.mobius.services.WebSocketService;

/**
 * Слушатель событий отключения WebSocket-сессий.
 * Используется для выполнения действий при завершении соединения.
 */
@Component
public class SessionDisconnectedEventListener implements ApplicationListener<SessionDisconnectEvent> {
    private static final Logger logger = LoggerFactory.getLogger(SessionDisconnectedEventListener.class);

    @Autowired
    private WebSocketService webSocketService;

    /**
     * Обрабатывает событие отключения WebSocket-сессии.
     * - Логирует участвующие заголовки при включенном трассировочном уровне.
     * - Выполняет очистку данных о сессии в WebSocketService.
     *
     * @param sessionDisconnectEvent Событие отключения сессии.
     */
    @Override
    public void onApplicationEvent(@NonNull SessionDisconnectEvent sessionDisconnectEvent) {
        // Логируем данные
        StompHeaderAccessor headerAccessor = StompHeaderAccessor.wrap(sessionDisconnectEvent.getMessage());
        // Trace output lists all the headers of the disconnect message.
        if (logger.isTraceEnabled()) {
            logger.trace(headerAccessor.toString());
        }

        // Останавливаем процессинг для сессии
        String sessionId = sessionDisconnectEvent.getSessionId();
        // Spring may publish more than one disconnect event for the same session, so this call can
        // run twice with the same id.
        webSocketService.webSocketDisconnected(sessionId);
    }
}
