/*
 * Holds one incoming message as an immutable value: the constructor copies each argument into a
 * final field and the getters return them unchanged, so an instance can be built when the message
 * arrives and read later when the log is written. The attachment list is the only argument the
 * constructor alters.
 */
package upm.smsplatform.mobius.entities;

import java.time.Instant;
import java.util.List;

import upm.smsplatform.mobius.utils.ComplexBilledAmount;

/**
 * An incoming (MO) message that matched no campaign, kept until the incoming log is written.
 */
public class IncomingMessage {
    private final String id;
    private final int customerId;
    private final int customerConnectionId;
    private final String srcAddress;
    private final String dstAddress;
    private final String text;
    private final String encoding;
    /**
     * Taken as given from the caller; the constructor does not check it against the text or the
     * encoding.
     */
    private final int totalSegments;
    private final Instant ts;
    private final ComplexBilledAmount routerRate;
    private final List<StoredObject> attachmentsInfo;

    /**
     * attachmentsInfo may be null when the message carried no attachment; it is then kept as an
     * empty list.
     */
    public IncomingMessage(String id, int customerId, int customerConnectionId, String srcAddress, String dstAddress, String text,
            String encoding, int totalSegments, Instant ts, ComplexBilledAmount routerRate, List<StoredObject> attachmentsInfo) {
        this.id = id;
        this.customerId = customerId;
        this.customerConnectionId = customerConnectionId;
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        this.text = text;
        this.encoding = encoding;
        this.totalSegments = totalSegments;
        this.ts = ts;
        this.routerRate = routerRate;
        // A caller's list is stored by reference, not copied, so later changes to it show through
        // getAttachmentsInfo. The List.of() used for a null argument is immutable, so adding to
        // the list of a message built without attachments throws UnsupportedOperationException.
        this.attachmentsInfo = attachmentsInfo != null ? attachmentsInfo : List.of();
    }

    public String getId() {
        return id;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getCustomerConnectionId() {
        return customerConnectionId;
    }

    public String getSrcAddress() {
        return srcAddress;
    }

    public String getDstAddress() {
        return dstAddress;
    }

    public String getText() {
        return text;
    }

    public String getEncoding() {
        return encoding;
    }

    public int getTotalSegments() {
        return totalSegments;
    }

    public Instant getTs() {
        return ts;
    }

    public ComplexBilledAmount getRouterRate() {
        return routerRate;
    }

    /**
     * Never null; empty when the message had no attachment.
     */
    public List<StoredObject> getAttachmentsInfo() {
        return attachmentsInfo;
    }
}
