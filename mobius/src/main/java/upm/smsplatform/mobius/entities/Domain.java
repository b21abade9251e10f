package upm.smsplatform.mobius.entities;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Id;
import upm.commons.jdbc.annotation.Transient;

/**
 * Short-link domain, mapped through the column annotations from the domain view over
 * shortlink_domain, with id as the key. hashTag is Transient: it is not a column and stays null
 * until setHashTag is called.
 */
public class Domain {
    @Id
    @Column(name="domain_id")
    int id;
    @Column(name="customer_id")
    int customerId;
    @Column(name="domain_name")
    String name;
    @Column(name="verify_result")
    boolean verifyResult;
    @Column(name="enabled")
    boolean enabled;
    @Transient
    String hashTag;

    /**
     * Used by the row mapper; every field keeps its default until the columns are set.
     */
    public Domain() {
    }

    /**
     * For a domain known only from a usage record. The flag sets enabled; verifyResult stays
     * false.
     */
    public Domain(int id, int customerId, String name, boolean enabled) {
        this.id = id;
        this.customerId = customerId;
        this.name = name;
        this.enabled = enabled;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getName() {
        return name;
    }

    public String getHashTag() {
        return hashTag;
    }

    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }
}
