/*
 * Immutable record of the capacity used for one country on one connection; all three values are
 * set by the constructor and only read afterwards.
 */
package upm.smsplatform.mobius.entities;

public class CountryConnectionStat {
    private final int countryId;
    private final int connectionId;
    private final int usedCapacity;

    public CountryConnectionStat(int countryId, int connectionId, int usedCapacity) {
        this.countryId = countryId;
        this.connectionId = connectionId;
        this.usedCapacity = usedCapacity;
    }

    public int getCountryId() {
        return countryId;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public int getUsedCapacity() {
        return usedCapacity;
    }
}
