/*
 * Describes an account balance for JSON output through Jackson: credit limit, currency, posted
 * balance, held amount, available amount and a list of bonus entries. Each bonus has its own
 * posted, held and available figures and an expiration date string. Several fields are renamed to
 * snake_case keys. Null values are left out of the JSON at both levels, and the amounts are boxed
 * Doubles so that a missing amount (null) can be told apart from zero.
 */
package upm.smsplatform.mobius.entities;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * NON_NULL leaves out any field that is null instead of writing a null value; a balance with only
 * currency set serializes to an object with just the currency key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BalanceInfo {

    @JsonProperty("credit_limit")
    Double creditLimit;
    String currency;
    @JsonProperty("posted_balance")
    Double postedBalance;
    @JsonProperty("hold_amount")
    Double holdAmount;
    /**
     * Written under the key "available", which differs from both the field name and the
     * getAvailableAmount property; Jackson ties the annotation to the getter because both belong
     * to the same property.
     */
    @JsonProperty("available")
    Double availableAmount;
    /**
     * Has no rename, so the key is "bonuses"; a null list is left out, while an empty list is
     * written as an empty array.
     */
    List<BonusInfo> bonuses;

    /**
     * Static, so a bonus can be created without an enclosing BalanceInfo; NON_NULL applies to each
     * bonus on its own.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class BonusInfo {

        String description;
        @JsonProperty("posted_balance")
        Double postedBalance;
        @JsonProperty("hold_amount")
        Double holdAmount;
        @JsonProperty("available")
        Double availableAmount;
        /**
         * Kept as a plain string; no date parsing or format check is done here.
         */
        @JsonProperty("expiration_date")
        String expirationDate;

        /**
         * This all-arguments constructor is the only one, so Jackson cannot create a BonusInfo
         * from JSON unless it is configured further.
         */
        public BonusInfo(String description, Double postedBalance, Double holdAmount, Double availableAmount, String expirationDate) {
            this.description = description;
            this.postedBalance = postedBalance;
            this.holdAmount = holdAmount;
            this.availableAmount = availableAmount;
            this.expirationDate = expirationDate;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Double getPostedBalance() {
            return postedBalance;
        }

        public void setPostedBalance(Double postedBalance) {
            this.postedBalance = postedBalance;
        }

        public Double getHoldAmount() {
            return holdAmount;
        }

        public void setHoldAmount(Double holdAmount) {
            this.holdAmount = holdAmount;
        }

        public Double getAvailableAmount() {
            return availableAmount;
        }

        public void setAvailableAmount(Double availableAmount) {
            this.availableAmount = availableAmount;
        }

        public String getExpirationDate() {
            return expirationDate;
        }

        public void setExpirationDate(String expirationDate) {
            this.expirationDate = expirationDate;
        }

        @Override
        public String toString() {
            return "BonusInfo{" +
                    "description='" + description + '\'' +
                    ", postedBalance=" + postedBalance +
                    ", holdAmount=" + holdAmount +
                    ", availableAmount=" + availableAmount +
                    ", expirationDate='" + expirationDate + '\'' +
                    '}';
        }

    }

    public Double getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(Double creditLimit) {
        this.creditLimit = creditLimit;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Double getPostedBalance() {
        return postedBalance;
    }

    public void setPostedBalance(Double postedBalance) {
        this.postedBalance = postedBalance;
    }

    public Double getHoldAmount() {
        return holdAmount;
    }

    public void setHoldAmount(Double holdAmount) {
        this.holdAmount = holdAmount;
    }

    public Double getAvailableAmount() {
        return availableAmount;
    }

    public void setAvailableAmount(Double availableAmount) {
        this.availableAmount = availableAmount;
    }

    public List<BonusInfo> getBonuses() {
        return bonuses;
    }

    public void setBonuses(List<BonusInfo> bonuses) {
        this.bonuses = bonuses;
    }

    @Override
    public String toString() {
        // Includes the bonuses through List.toString, which calls BonusInfo.toString for each
        // entry, or prints null when there is no list.
        return "BalanceInfo{" +
                "creditLimit=" + creditLimit +
                ", currency='" + currency + '\'' +
                ", postedBalance=" + postedBalance +
                ", holdAmount=" + holdAmount +
                ", availableAmount=" + availableAmount +
                ", bonuses=" + bonuses +
                '}';
    }

}
