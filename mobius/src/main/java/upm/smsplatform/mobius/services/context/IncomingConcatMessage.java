/*
 * Gathers the parts of a concatenated incoming message, stored by one-based segment number, and
 * adds up the router rate of each accepted part. Callers add segments as they arrive, check
 * isAllSegmentsReceived, then read the joined text with getText.
 */
package upm.smsplatform.mobius.services.context;

import java.util.List;

import upm.smsplatform.mobius.entities.StoredObject;
import upm.smsplatform.mobius.utils.ComplexBilledAmount;

public class IncomingConcatMessage {

    private final int campaignId;
    private final String srcAddress;
    private final String dstAddress;
    private final String encodingName;
    private final int msgRefNumber;
    private final int totalSegments;
    private final String[] segments;
    /**
     * Package-private and not final, so code in the same package can replace the list.
     */
    List<StoredObject> storedObjects;

    private final ComplexBilledAmount routerRate;

    public IncomingConcatMessage(int campaignId, String srcAddress, String dstAddress, String encodingName, int msgRefNumber, int totalSegments, List<StoredObject> storedObjects) {
        this.campaignId = campaignId;
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        this.encodingName = encodingName;
        this.msgRefNumber = msgRefNumber;
        this.totalSegments = totalSegments;
        this.storedObjects = storedObjects;
        // A negative totalSegments gives an empty array, which isAllSegmentsReceived then reports
        // as complete.
        this.segments = new String[Math.max(totalSegments, 0)];

        routerRate = new ComplexBilledAmount();
    }

    public void addSegment(int segmentNumber, String segment, ComplexBilledAmount routerRate) {
        // Accepted numbers run from 1 to the segment count; with 3 segments, 0 and 4 are dropped
        // and their rate is not added.
        if (segmentNumber < 1 || segmentNumber > this.segments.length) {
            return;
        }
        // A repeated segment number overwrites the stored text, and its rate is added to the total
        // again.
        this.segments[segmentNumber - 1] = segment;
        this.routerRate.add(routerRate);
    }

    public boolean isAllSegmentsReceived() {
        // Any slot still null means that part has not arrived yet.
        for (String s : segments) {
            if (s == null) {
                return false;
            }
        }

        return true;
    }

    public String getText() {
        StringBuilder text = new StringBuilder();

        // Missing parts are skipped, so calling this early joins only the received parts, in
        // segment order.
        for (String s : segments) {
            if (s != null) {
                text.append(s);
            }
        }

        return text.toString();
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getSrcAddress() {
        return srcAddress;
    }

    public String getDstAddress() {
        return dstAddress;
    }

    public String getEncodingName() {
        return encodingName;
    }

    public int getMsgRefNumber() {
        return msgRefNumber;
    }

    public int getTotalSegments() {
        return totalSegments;
    }


    public ComplexBilledAmount getRouterRate() {
        return routerRate;
    }

    public List<StoredObject> getStoredObjects() {
        return storedObjects;
    }
}
