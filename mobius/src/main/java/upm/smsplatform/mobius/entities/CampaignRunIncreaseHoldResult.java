/*
 * Immutable pair of an error code and a BigDecimal hold amount, both set once in the constructor
 * and read through getters.
 */
package upm.smsplatform.mobius.entities;

import java.math.BigDecimal;

public class CampaignRunIncreaseHoldResult {
    private final String errorCode;
    private final BigDecimal holdAmount;

    public CampaignRunIncreaseHoldResult(String errorCode, BigDecimal holdAmount) {
        this.errorCode = errorCode;
        this.holdAmount = holdAmount;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public BigDecimal getHoldAmount() {
        return holdAmount;
    }
}
