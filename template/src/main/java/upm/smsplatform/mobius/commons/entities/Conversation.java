package upm.smsplatform.mobius.commons.entities;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A chat with one phone number started by a campaign: its messages in both directions (column
 * chat) and the answers collected so far (column "result"). Both are stored as JSON arrays:
 * chat items are {"direction": "in"|"out", "message", "timestamp"} plus "attachment_ids" for
 * incoming and "position", "mobius_message_id", "state" for outgoing items; result items are
 * {"position", "field_name", "question", "answer"}. Timestamps are ISO-8601 instants, states
 * are their numeric codes.
 */
public class Conversation {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Codes are stored in conversation.state.
     */
    public enum State {
        IN_PROGRESS(0),
        DISCARDED(1),
        EXPORTED(2),
        WARNING(3),
        TAKEN_OVER(4),
        COMPLETED(5),
        ABANDONED(6),
        ERROR(7),
        OPTED_OUT(8),
        TIMED_OUT(9);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search by code; an unknown code throws a RuntimeException and never returns null.
         */
        public static State valueOf(int value) {
            for (State item : State.values()) {
                if (value == item.value)
                    return item;
            }
            throw new RuntimeException(String.format("Value provided is out of %s enumeration.",
                    State.class.getName()));
        }
    }

    /**
     * One message of the chat. The timestamp is the time the item was created, or the stored
     * one when read back from JSON.
     */
    public static abstract class ConversationItem {
        final String message;
        final Instant timestamp;

        ConversationItem(String message, Instant timestamp) {
            this.message = message;
            this.timestamp = timestamp;
        }

        public String getMessage() {
            return message;
        }

        public Instant getTimestamp() {
            return timestamp;
        }
    }

    /**
     * A message from the subscriber. attachmentIds is the ';'-joined list of stored object ids,
     * "" without attachments.
     */
    public static class InConversationItem extends ConversationItem {
        final String attachmentIds;

        public InConversationItem(String message) {
            this(message, "");
        }

        public InConversationItem(String message, String attachmentIds) {
            this(message, attachmentIds, Instant.now());
        }

        InConversationItem(String message, String attachmentIds, Instant timestamp) {
            super(message, timestamp);
            this.attachmentIds = attachmentIds;
        }
    }

    /**
     * A message sent to the subscriber. position is the question's template position, 0 when the
     * message answers no question (final message, free text). The state starts as SENT unless
     * given and is moved by delivery receipts.
     */
    public static class OutConversationItem extends ConversationItem {

        public enum State {
            SENT(0),
            DELIVERED(1),
            FAILED(2);

            private final int value;

            State(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /**
             * Linear search by code; an unknown code throws a RuntimeException and never returns null.
             */
            public static State valueOf(int value) {
                for (State item : State.values()) {
                    if (value == item.value)
                        return item;
                }
                throw new RuntimeException(String.format("Value provided is out of %s enumeration.",
                        State.class.getName()));
            }
        }

        final int position;
        final String mobiusMessageId;
        State state;

        public OutConversationItem(String message, int position, String mobiusMessageId) {
            this(message, position, mobiusMessageId, State.SENT, Instant.now());
        }

        public OutConversationItem(String message, String mobiusMessageId) {
            this(message, 0, mobiusMessageId, State.SENT, Instant.now());
        }

        public OutConversationItem(String message, State state, String mobiusMessageId) {
            this(message, 0, mobiusMessageId, state, Instant.now());
        }

        OutConversationItem(String message, int position, String mobiusMessageId, State state, Instant timestamp) {
            super(message, timestamp);
            this.position = position;
            this.mobiusMessageId = mobiusMessageId;
            this.state = state;
        }

        public String getMobiusMessageId() {
            return mobiusMessageId;
        }

        public void setState(State state) {
            this.state = state;
        }
    }

    /**
     * The answer to the question at position (1-based).
     */
    public static class ConversationResultItem {
        int position;
        String fieldName;
        String question;
        String answer;

        public ConversationResultItem() {
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }
    }

    int id;
    final int campaignId;
    final String targetPhoneNumber;
    String systemPhoneNumber;
    State state;
    final Instant createTs;
    final LinkedList<ConversationItem> conversationItemList = new LinkedList<>();
    final List<ConversationResultItem> conversationResultItems = new ArrayList<>();

    /**
     * A new conversation; its id is assigned when it is inserted.
     */
    public Conversation(int campaignId, String targetPhoneNumber, String systemPhoneNumber, State state, Instant createTs) {
        this.campaignId = campaignId;
        this.targetPhoneNumber = targetPhoneNumber;
        this.systemPhoneNumber = systemPhoneNumber;
        this.state = state;
        this.createTs = createTs;
    }

    /**
     * A stored conversation: chat and result are the JSON texts written by getConversationJsonStr
     * and getConversationResultJsonStr (null reads as empty). JSON that does not fit throws a
     * RuntimeException.
     */
    public Conversation(int id, int campaignId, String phoneNumber, String systemPhoneNumber, State state,
                        Instant createTs, String chatJson, String resultJson) {
        this(campaignId, phoneNumber, systemPhoneNumber, state, createTs);
        this.id = id;
        try {
            if (chatJson != null) {
                for (JsonNode node : mapper.readTree(chatJson)) {
                    String message = node.path("message").asText(null);
                    Instant timestamp = Instant.parse(node.path("timestamp").asText());
                    if ("in".equals(node.path("direction").asText())) {
                        conversationItemList.add(new InConversationItem(message,
                                node.path("attachment_ids").asText(""), timestamp));
                    } else {
                        conversationItemList.add(new OutConversationItem(message,
                                node.path("position").asInt(),
                                node.path("mobius_message_id").asText(null),
                                OutConversationItem.State.valueOf(node.path("state").asInt()),
                                timestamp));
                    }
                }
            }
            if (resultJson != null) {
                for (JsonNode node : mapper.readTree(resultJson)) {
                    ConversationResultItem item = new ConversationResultItem();
                    item.position = node.path("position").asInt();
                    item.fieldName = node.path("field_name").asText(null);
                    item.question = node.path("question").asText(null);
                    item.answer = node.path("answer").asText(null);
                    conversationResultItems.add(item);
                }
            }
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(String.format("Conversation %d: invalid chat or result JSON.", id), ex);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getTargetPhoneNumber() {
        return targetPhoneNumber;
    }

    public String getSystemPhoneNumber() {
        return systemPhoneNumber;
    }

    public void setSystemPhoneNumber(String systemPhoneNumber) {
        this.systemPhoneNumber = systemPhoneNumber;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Instant getCreateTs() {
        return createTs;
    }

    /**
     * The live list: callers append to it.
     */
    public LinkedList<ConversationItem> getConversationItemList() {
        return conversationItemList;
    }

    public Iterable<ConversationResultItem> getConversationResultItems() {
        return conversationResultItems;
    }

    /**
     * An item with the same position replaces the stored one in place (a corrected answer or a
     * manual edit); otherwise the item is appended.
     */
    public void addResultItem(ConversationResultItem item) {
        for (int i = 0; i < conversationResultItems.size(); i++) {
            if (conversationResultItems.get(i).position == item.position) {
                conversationResultItems.set(i, item);
                return;
            }
        }
        conversationResultItems.add(item);
    }

    public String getConversationJsonStr() {
        ArrayNode chat = mapper.createArrayNode();
        for (ConversationItem item : conversationItemList) {
            ObjectNode node = chat.addObject();
            if (item instanceof InConversationItem inItem) {
                node.put("direction", "in");
                node.put("message", inItem.message);
                node.put("timestamp", inItem.timestamp.toString());
                node.put("attachment_ids", inItem.attachmentIds);
            } else {
                OutConversationItem outItem = (OutConversationItem) item;
                node.put("direction", "out");
                node.put("message", outItem.message);
                node.put("timestamp", outItem.timestamp.toString());
                node.put("position", outItem.position);
                node.put("mobius_message_id", outItem.mobiusMessageId);
                node.put("state", outItem.state.getValue());
            }
        }
        return toJson(chat);
    }

    public String getConversationResultJsonStr() {
        ArrayNode result = mapper.createArrayNode();
        for (ConversationResultItem item : conversationResultItems) {
            ObjectNode node = result.addObject();
            node.put("position", item.position);
            node.put("field_name", item.fieldName);
            node.put("question", item.question);
            node.put("answer", item.answer);
        }
        return toJson(result);
    }

    private static String toJson(JsonNode node) {
        try {
            return mapper.writeValueAsString(node);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        return "Conversation{" +
                "id=" + id +
                ", campaignId=" + campaignId +
                ", targetPhoneNumber='" + targetPhoneNumber + '\'' +
                ", systemPhoneNumber='" + systemPhoneNumber + '\'' +
                ", state=" + state +
                ", createTs=" + createTs +
                ", items=" + conversationItemList.size() +
                ", results=" + conversationResultItems.size() +
                '}';
    }
}
