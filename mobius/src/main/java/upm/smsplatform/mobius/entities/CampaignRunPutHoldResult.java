/*
 * Immutable result made of an error code, a BigDecimal hold amount and a hold id, all fixed at
 * construction. The id is a boxed Long, so it can be null.
 */
package upm.smsplatform.mobius.entities;

import java.math.BigDecimal;

public class CampaignRunPutHoldResult {
    private final String errorCode;
    private final BigDecimal holdAmount;
    private final Long holdId;

    public CampaignRunPutHoldResult(String errorCode, BigDecimal holdAmount, Long holdId) {
        this.errorCode = errorCode;
        this.holdAmount = holdAmount;
        this.holdId = holdId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public BigDecimal getHoldAmount() {
        return holdAmount;
    }

    public Long getHoldId() {
        return holdId;
    }
}
