package upm.smsplatform.mobius.websocket;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.Configuration;

/**
 * Сервис аутентификации для WebSocket-соединений.
 * Проверяет JWT-токены и извлекает информацию о клиенте.
 */
@Component
@DependsOn("configuration")
public class WebSocketAuthenticationService {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketAuthenticationService.class);

    @Autowired
    private Configuration configuration;

    /**
     * Информация об аутентификации клиента.
     * Содержит идентификатор клиента, извлеченный из токена.
     */
    public static class AuthenticationInfo {
        final int customerId;

        /**
         * Конструктор для создания информации об аутентификации.
         *
         * @param customerId Идентификатор клиента, извлеченный из токена.
         */
        public AuthenticationInfo(int customerId) {
            this.customerId = customerId;
        }

        /**
         * Получение идентификатора клиента.
         *
         * @return Идентификатор клиента.
         */
        public int getCustomerId() {
            return customerId;
        }
    }

    /**
     * Читает секрет для подписи и проверки JWT-токенов из файла.
     *
     * @param filePath Путь к файлу с секретом.
     * @return Секрет в виде строки или null в случае ошибки.
     */
    private String readSecretFromFile(String filePath) {
        try {
            // Указываем путь к файлу
            Path file = Path.of(filePath);

            // Читаем строку из файла
            return Files.readString(file);
        } catch (IOException ex) {
            logger.error("Cannot read secret from file {}", filePath, ex);
        }
        // On a read failure this returns null. authenticate then fails at secret.getBytes and
        // returns an empty result.
        return null;
    }

    /**
     * Аутентифицирует клиента на основе JWT-токена.
     * В случае успеха возвращает информацию об аутентификации, включая идентификатор клиента.
     *
     * @param token JWT-токен для проверки.
     * @return Optional<AuthenticationInfo> с данными клиента, если токен валиден, иначе пустой.
     */
    public Optional<AuthenticationInfo> authenticate(String token) {
        try {
            // The secret file is read on every authentication, so a changed file takes effect at
            // the next CONNECT. The whole file is the key, including any trailing newline.
            String secret = readSecretFromFile(configuration.getWebSocketSecret());
            // The signature is checked against the UTF-8 bytes of the secret. parseClaimsJws also
            // rejects expired tokens.
            Jws<Claims> jwt = Jwts.parser().setSigningKey(secret.getBytes(StandardCharsets.UTF_8)).parseClaimsJws(token);
            // The customerId claim must parse as an Integer. If it is missing, or too large and
            // parsed as Long, the result goes to the catch and an empty Optional is returned.
            return Optional.of(new AuthenticationInfo((Integer) jwt.getBody().get("customerId")));
        } catch (Exception e) {
            // Only the exception message is logged, not the token.
            logger.warn("JWT token is invalid: {}", e.getMessage());
            return Optional.empty();
        }
    }
}
