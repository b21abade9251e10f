/*
 * Keeps the in-memory state of one conversation as it moves through a conversation template: a
 * current position in the question list, the campaign and message that started it, and the
 * outgoing items indexed by message id. Question navigation, position access and item addition
 * refresh lastUsed, so a holder can tell how long the context has sat idle. getNextQuestion steps
 * the position forward, getNextQuestionByKey jumps to a keyed question, and getCurrentQuestion
 * reads at the position without moving it.
 */
package upm.smsplatform.mobius.services.context;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.ConversationTemplate;

public class ConversationContext {

    private final ConversationTemplate conversationTemplate;
    private final Conversation conversation;
    /**
     * Index into the template's question list, which getCurrentQuestion and getNextQuestion use
     * directly.
     */
    private int conversationPosition = 0;
    private final Campaign initialCampaign;
    private CampaignMessage initialMessage;
    private Instant lastUsed = Instant.now();
    /**
     * Lets updateOutItemState find an outgoing item by its message id without scanning the
     * conversation's item list. The map is concurrent so puts and lookups may come from different
     * threads.
     */
    private final Map<String, Conversation.OutConversationItem> outConversationItems = new ConcurrentHashMap<>();

    public ConversationContext(ConversationTemplate conversationTemplate,
                               Conversation conversation,
                               Campaign initialCampaign) {
        this.conversationTemplate = conversationTemplate;
        this.conversation = conversation;
        this.initialCampaign = initialCampaign;

        // partir de la posición más alta entre los resultados existentes
        for (Conversation.ConversationResultItem item : conversation.getConversationResultItems()) {
            conversationPosition = Math.max(conversationPosition, item.getPosition());
        }
    }

    public ConversationTemplate getConversationTemplate() {
        lastUsed = Instant.now();
        return conversationTemplate;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public int getConversationPosition() {
        lastUsed = Instant.now();
        return conversationPosition;
    }

    public void setConversationPosition(int conversationPosition) {
        lastUsed = Instant.now();
        this.conversationPosition = conversationPosition;
    }

    public ConversationTemplate.ConversationTemplateItem getNextQuestion() {
        lastUsed = Instant.now();
        // The position only moves when a later question exists. With 5 questions, position 3
        // becomes 4 and index 4 is returned; at position 4 the method returns null and the
        // position stays 4.
        if (conversationPosition < conversationTemplate.getQuestions().size() - 1) {
            return conversationTemplate.getQuestions().get(++conversationPosition);
        }

        return null;
    }

    public ConversationTemplate.ConversationTemplateItem getNextQuestionByKey(String key) {
        lastUsed = Instant.now();
        ConversationTemplate.ConversationTemplateItem nextQuestion = conversationTemplate.getQuestionByKey(key);

        if (nextQuestion != null) {
            // Stores one less than the question's own position, so a question at position 4 leaves
            // conversationPosition at 3. An unknown key returns null and leaves the position
            // unchanged.
            conversationPosition = nextQuestion.getPosition() - 1;
            return nextQuestion;
        } else {
            return null;
        }
    }

    public ConversationTemplate.ConversationTemplateItem getCurrentQuestion() {
        lastUsed = Instant.now();
        // A position at or past the end of the list gives null instead of an index error.
        if (conversationPosition < conversationTemplate.getQuestions().size()) {
            return conversationTemplate.getQuestions().get(conversationPosition);
        }

        return null;
    }

    public Campaign getInitialCampaign() {
        return initialCampaign;
    }

    public Instant getLastUsed() {
        return lastUsed;
    }

    public void addConversationItem(Conversation.ConversationItem item) {
        lastUsed = Instant.now();

        // Only outgoing items with a non-null message id are indexed for later state updates.
        // Every item, of any kind, is still appended to the conversation list below.
        if (item instanceof Conversation.OutConversationItem outItem) {
            String mobiusMessageId = outItem.getMobiusMessageId();

            if (mobiusMessageId != null) {
                outConversationItems.put(mobiusMessageId, outItem);
            }
        }

        conversation.getConversationItemList().add(item);
    }

    /**
     * An id that was never indexed is ignored and lastUsed is left as it was.
     */
    public void updateOutItemState(String mobiusMessageId, Conversation.OutConversationItem.State state) {
        Conversation.OutConversationItem item = outConversationItems.get(mobiusMessageId);

        if (item != null) {
            lastUsed = Instant.now();
            item.setState(state);
        }
    }

    public CampaignMessage getInitialMessage() {
        return initialMessage;
    }

    /**
     * Unlike the navigation methods, this setter does not refresh lastUsed.
     */
    public void setInitialMessage(CampaignMessage initialMessage) {
        this.initialMessage = initialMessage;
    }
}
