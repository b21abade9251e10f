/*
 * Immutable per-country count of used capacity, with no connection id; both values are set once in
 * the constructor.
 */
package upm.smsplatform.mobius.entities;

public class CountryStat {
    private final int countryId;
    private final int usedCapacity;

    public CountryStat(int countryId, int usedCapacity) {
        this.countryId = countryId;
        this.usedCapacity = usedCapacity;
    }

    public int getCountryId() {
        return countryId;
    }

    public int getUsedCapacity() {
        return usedCapacity;
    }
}
