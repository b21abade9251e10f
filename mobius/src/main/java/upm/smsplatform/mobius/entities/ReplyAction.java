package upm.smsplatform.mobius.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * What to do when a reply contains one of the keywords: the action kind and, for ordinary
 * replies, the text to answer with.
 */
public class ReplyAction {
    private final long id;
    private final KeywordAction action;
    private final String messageTemplate;
    /**
     * Starts empty; the DAO adds the keywords of the action row by row.
     */
    private final List<String> keywords = new ArrayList<>();

    public ReplyAction(long id, KeywordAction action, String messageTemplate) {
        this.id = id;
        this.action = action;
        this.messageTemplate = messageTemplate;
    }

    public long getId() {
        return id;
    }

    public KeywordAction getAction() {
        return action;
    }

    /**
     * The list itself, mutable.
     */
    public List<String> getKeywords() {
        return keywords;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public enum KeywordAction {
        NONE(0),
        STOP(1),
        CHAT(2),
        REPLY_ALL_EXCEPT(3);

        private final int value;

        KeywordAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search by code; an unknown code throws a RuntimeException and never returns
         * null.
         */
        public static KeywordAction valueOf(int value) {
            for (KeywordAction item : KeywordAction.values()) {
                if (value == item.value)
                    return item;
            }
            throw new RuntimeException(String.format("Value provided is out of %s enumeration.",
                    KeywordAction.class.getName()));
        }
    }
}
