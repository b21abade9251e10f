package upm.smsplatform.mobius.entities;

import java.time.Instant;

/**
 * A customer_pl_rate row in force now. The rate is kept as the text the database returns for
 * the numeric fees column.
 */
public class PlatformRate {
    private final int rateId;
    private final int customerId;
    private final String rate;
    private final String currencyId;
    private final Instant startDate;
    private final Instant endDate;

    public PlatformRate(int rateId, int customerId, String rate, String currencyId, Instant startDate, Instant endDate) {
        this.rateId = rateId;
        this.customerId = customerId;
        this.rate = rate;
        this.currencyId = currencyId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public int getRateId() {
        return rateId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getRate() {
        return rate;
    }

    /**
     * Inclusive.
     */
    public Instant getStartDate() {
        return startDate;
    }

    /**
     * Exclusive.
     */
    public Instant getEndDate() {
        return endDate;
    }
}
