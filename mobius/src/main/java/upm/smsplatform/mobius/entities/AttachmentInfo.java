package upm.smsplatform.mobius.entities;

import java.time.Instant;

/**
 * An attachment row. A null created marks an image not yet stored: the upload saves the file
 * only then.
 */
public class AttachmentInfo {
    private final String id;
    private final int customerId;
    private final String name;
    private Instant created;
    private final Instant lastUsed;

    /**
     * created and lastUsed may be null.
     */
    public AttachmentInfo(String id, int customerId, String name, Instant created, Instant lastUsed) {
        this.id = id;
        this.customerId = customerId;
        this.name = name;
        this.created = created;
        this.lastUsed = lastUsed;
    }

    public String getId() {
        return id;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getName() {
        return name;
    }

    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    public Instant getLastUsed() {
        return lastUsed;
    }
}
