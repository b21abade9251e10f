package upm.smsplatform.mobius.entities;

/**
 * Outcome of storing one campaign message: the batch it came in, its message id and, for a
 * repeat, the id of the message it duplicates (null otherwise).
 */
public class InsertCampaignMessageResult {
    private final Integer batchId;
    private final String messageId;
    private String duplicatedWithMessageId;

    public InsertCampaignMessageResult(Integer batchId, String messageId, String duplicatedWithMessageId) {
        this.batchId = batchId;
        this.messageId = messageId;
        this.duplicatedWithMessageId = duplicatedWithMessageId;
    }

    public Integer getBatchId() {
        return batchId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getDuplicatedWithMessageId() {
        return duplicatedWithMessageId;
    }

    public void setDuplicatedWithMessageId(String duplicatedWithMessageId) {
        this.duplicatedWithMessageId = duplicatedWithMessageId;
    }
}
