/*
 * Gives each campaign status a fixed integer code, and valueOf(int) maps a code back to its
 * constant. The codes skip 10, 11, 13 and 14.
 */
package upm.smsplatform.mobius.entities;

public enum CampaignStatus {
    STOPPED(0),
    STARTING(1),
    RUNNING(2),
    SCHEDULED(3),
    STOPPING(4),
    COMPLETE(5),
    ARCHIVED(6),
    SUSPENDED(7),
    CANCELLING(8),
    CANCELLED(9),
    PROCESSING_SCHEDULED(12),
    QUEUED(15);

    private final int value;

    CampaignStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans values() one by one: valueOf(4) returns STOPPING, while valueOf(10) throws a
     * RuntimeException naming the enum class. It adds an int overload next to the built-in
     * valueOf(String).
     */
    public static CampaignStatus valueOf(int value) {
        for (CampaignStatus item : CampaignStatus.values()) {
            if (value == item.value)
                return item;
        }
        throw new RuntimeException(String.format("Value provided is out of %s enumeration.",
                CampaignStatus.class.getName()));
    }
}
