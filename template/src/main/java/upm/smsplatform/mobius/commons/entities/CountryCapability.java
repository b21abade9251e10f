package upm.smsplatform.mobius.commons.entities;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Id;

/**
 * Row of country_capability, mapped through the column annotations: limits and schedule of a
 * country, for one connection or, with a NULL connection_id, for every connection of the country.
 */
public class CountryCapability {
    @Id
    @Column(name="country_capability_id")
    int id;
    @Column(name="country_id")
    int countryId;
    /**
     * null for the country-wide row. Being an Integer, compare it with equals rather than ==.
     */
    @Column(name="connection_id")
    Integer connectionId;
    @Column(name="max_number_of_running_campaigns")
    int maxNumberOfRunningCampaigns;
    @Column(name="schedule_times")
    String scheduleTimes;
    @Column(name="max_attachment_size")
    long maxAttachmentSize;

    public int getCountryId() {
        return countryId;
    }

    public Integer getConnectionId() {
        return connectionId;
    }

    public int getMaxNumberOfRunningCampaigns() {
        return maxNumberOfRunningCampaigns;
    }

    public String getScheduleTimes() {
        return scheduleTimes;
    }

    public long getMaxAttachmentSize() {
        return maxAttachmentSize;
    }
}
