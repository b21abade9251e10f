package upm.smsplatform.mobius.entities;

import java.sql.Timestamp;

import upm.commons.jdbc.annotation.Column;

/**
 * Row of route_cooldown_info, mapped through the column annotations and built through the
 * no-argument constructor. route_key is the key the DAO upserts by.
 */
public class RouteCooldownInfo {
    @Column(name="route_key")
    String routeKey;
    @Column(name="last_cooldown_start_time")
    Timestamp lastCooldownStartTime;
    @Column(name="used_domains_count")
    int usedDomainsCount;
    @Column(name="last_update")
    Timestamp lastUpdate;

    public String getRouteKey() {
        return routeKey;
    }

    public Timestamp getLastCooldownStartTime() {
        return lastCooldownStartTime;
    }

    public int getUsedDomainsCount() {
        return usedDomainsCount;
    }

    public Timestamp getLastUpdate() {
        return lastUpdate;
    }
}
