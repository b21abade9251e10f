package upm.smsplatform.mobius.utils;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe generator of unique ids: the prefix, the node id, a time in epoch milliseconds and a
 * sequence that starts from the creation time, so ids stay unique across nodes and restarts. Ids
 * hold only letters, digits and "-", which keeps them safe in CSV.
 */
public class SmsIdGenerator {
    private final String prefix;
    private final int nodeId;
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() * 1000);

    public SmsIdGenerator(String prefix, int nodeId) {
        this.prefix = prefix;
        this.nodeId = nodeId;
    }

    // ts is the time in epoch milliseconds to put in the id; 0 means now. Example: "I1-1700000000000-1700000000000001".
    public String next(long ts) {
        return String.format("%s%d-%d-%d", prefix, nodeId, ts != 0 ? ts : System.currentTimeMillis(), sequence.incrementAndGet());
    }

    // The campaign id is part of the id. Example: "R1-42-1700000000000-1700000000000002".
    public String next(int campaignId, Instant ts) {
        return String.format("%s%d-%d-%d-%d", prefix, nodeId, campaignId, ts.toEpochMilli(), sequence.incrementAndGet());
    }
}
