/*
 * Immutable record of one delivery report for a customer's message: its message, conversation,
 * transaction and client ids, a status code, the delivery instant, and the source and destination
 * addresses. The constructor fixes every field, and the getters only read them.
 */
package upm.smsplatform.mobius.entities;

import java.time.Instant;

public class DlrLog {
    private final int customerId;
    private final String messageId;
    private final String conversationId;
    private final String customerTransactionId;
    private final String clientMessageId;
    /**
     * Kept as a raw int; this class gives its values no meaning.
     */
    private final int deliveryStatus;
    private final Instant deliveryTs;
    private final String srcAddr;
    private final String dstAddr;

    /**
     * clientMessageId comes last, after the addresses, although it sits with the other ids among
     * the fields; srcAddr, dstAddr and clientMessageId are all Strings, so a call that swaps them
     * still compiles.
     */
    public DlrLog(int customerId, String messageId, String conversationId, String customerTransactionId, int deliveryStatus, Instant deliveryTs, String srcAddr, String dstAddr, String clientMessageId) {
        this.customerId = customerId;
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.customerTransactionId = customerTransactionId;
        this.deliveryStatus = deliveryStatus;
        this.deliveryTs = deliveryTs;
        this.srcAddr = srcAddr;
        this.dstAddr = dstAddr;
        this.clientMessageId = clientMessageId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public Instant getDeliveryTs() {
        return deliveryTs;
    }

    public String getSrcAddr() {
        return srcAddr;
    }

    public String getDstAddr() {
        return dstAddr;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getCustomerTransactionId() {
        return customerTransactionId;
    }

    public String getClientMessageId() {
        return clientMessageId;
    }
}
