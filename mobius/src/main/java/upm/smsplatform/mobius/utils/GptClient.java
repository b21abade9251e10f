package upm.smsplatform.mobius.utils;

import java.util.Optional;

import upm.smsplatform.mobius.services.ConfigurationService;

public interface GptClient {
    /**
     * A model name containing "yandexgpt" (case-sensitive) selects YandexGptClient. Any other name
     * selects ChatGptClient.
     */
    static GptClient create(ConfigurationService.ChatGPTConfig config) {
        if (config.getChatGptModel().contains("yandexgpt")) {
            return new YandexGptClient(config);
        } else {
            return new ChatGptClient(config);
        }
    }

    /**
     * Генерация шаблона на основе оригинального текста сообщения.
     *
     * @param originalTemplate Текст сообщения
     * @return Полученный от GPT шаблон
     */
    Optional<String> generateTemplate(String originalTemplate);

    /**
     * Определения отказа на вопрос абонента.
     *
     * @param question   Текст вопроса
     * @param textAnswer Ответ абонента
     * @return Строка с информацией о том, является ли ответ отказом
     */
    Optional<String> checkPollAnswer(String question, String textAnswer);
}
