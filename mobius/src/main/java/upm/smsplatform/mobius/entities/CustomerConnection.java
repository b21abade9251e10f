/*
 * Immutable pairing of a customer id with one of its connection ids and a flag read through
 * isBillCampaignsOnDelivery; the constructor alone sets all three.
 */
package upm.smsplatform.mobius.entities;

public class CustomerConnection {
    private final int customerId;
    private final int customerConnId;
    private final boolean billCampaignsOnDelivery;

    public CustomerConnection(int customerId, int customerConnId, boolean billCampaignsOnDelivery) {
        this.customerId = customerId;
        this.customerConnId = customerConnId;
        this.billCampaignsOnDelivery = billCampaignsOnDelivery;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getCustomerConnId() {
        return customerConnId;
    }

    public boolean isBillCampaignsOnDelivery() {
        return billCampaignsOnDelivery;
    }

    /**
     * Lists all three fields in brackets, e.g. CustomerConnection [customerId=7,
     * customerConnId=12, billCampaignsOnDelivery=true].
     */
    @Override
    public String toString() {
        return "CustomerConnection [customerId=" + customerId + ", customerConnId=" + customerConnId
                + ", billCampaignsOnDelivery=" + billCampaignsOnDelivery + "]";
    }
}
