package upm.smsplatform.mobius.websocket;

/**
 * Исключение для ошибок доступа к ресурсам WebSocket.
 * Используется для обработки случаев запрещенного доступа или некорректных запросов.
 */
public class WebSocketAccessError extends RuntimeException {
    /**
     * The exception is unchecked so it can be thrown from preSend, which declares no checked
     * exceptions.
     */
    public WebSocketAccessError(String message) {
        super(message);
    }
}
