package upm.smsplatform.mobius.services;

import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.Domain;

/**
 * Rotates the customers' own short-link domains, read from the database whenever a run takes one.
 * A run keeps its domain until the domain has carried the configured number of messages; it then
 * takes a domain of the same customer that is under that number and was taken within the usage
 * window, or else one that the connection has not used since its cooldown began. Message counts
 * are written back once a minute, when usage rows older than the cooldown are also deleted, which
 * ends their cooldown.
 */
@Component("domains-management-service")
@Qualifier("domains-management-service")
@DependsOn({"dao", "configuration"})
public class DomainsManagementService {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    @Autowired
    @Qualifier("dao")
    private MobiusDAO dao;

    @Autowired
    @Qualifier("configuration")
    private Configuration configuration;

    /**
     * One row of shortlink_domain_usage_info: a domain taken by a campaign on a connection.
     */
    public static class DomainUsageInfo {
        private int id;
        private final Domain domain;
        private int campaignId;
        private final int connectionId;
        private final String routesGroup;
        private Instant startUseTime;
        private int numberOfMessagesSent;

        public DomainUsageInfo(int id, Domain domain, int campaignId, int connectionId, String routesGroup) {
            this.id = id;
            this.domain = domain;
            this.campaignId = campaignId;
            this.connectionId = connectionId;
            this.routesGroup = routesGroup;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public Domain getDomain() {
            return domain;
        }

        public int getCampaignId() {
            return campaignId;
        }

        public int getConnectionId() {
            return connectionId;
        }

        public String getRoutesGroup() {
            return routesGroup;
        }

        public Instant getStartUseTime() {
            return startUseTime;
        }

        public void setStartUseTime(Instant startUseTime) {
            this.startUseTime = startUseTime;
        }

        public synchronized int getNumberOfMessagesSent() {
            return numberOfMessagesSent;
        }

        public synchronized void setNumberOfMessagesSent(int numberOfMessagesSent) {
            this.numberOfMessagesSent = numberOfMessagesSent;
        }
    }

    // Usage rows in use, keyed by id; their counts are written back by the audit.
    private final Map<Integer, DomainUsageInfo> usages = new ConcurrentHashMap<>();
    private final ScheduledExecutorService auditExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Domains management audit.");
        thread.setDaemon(true);
        return thread;
    });

    @PostConstruct
    public void init() {
        logger.info("Initializing {}", this.getClass());
        auditExecutor.scheduleWithFixedDelay(this::audit, 60, 60, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void release() {
        auditExecutor.shutdown();
        audit();
    }

    // The customer's verified and enabled domains, each with the hashtag that groups it, if any.
    private List<Domain> loadDomains(int customerId) throws SQLException {
        Map<String, String> hashTags = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : dao.getShortlinkHashtags().entrySet()) {
            String hashTag = entry.getKey().substring(entry.getKey().indexOf(':') + 1);
            entry.getValue().forEach(customerDomain -> hashTags.put(customerDomain, hashTag));
        }
        List<Domain> list = dao.getDomains().stream().filter(d -> d.getCustomerId() == customerId)
                .sorted(Comparator.comparing(Domain::getName)).toList();
        list.forEach(d -> d.setHashTag(hashTags.get(d.getCustomerId() + ":" + d.getName())));
        return list;
    }

    private void audit() {
        try {
            dao.updateDomainUsageStat(usages.values());
            dao.auditDomainsCooldown(Instant.now().minus(configuration.getDomainCooldownMin(), ChronoUnit.MINUTES));
        } catch (Exception ex) {
            logger.error("Domains audit error.", ex);
        }
    }

    // Empty when the customer has no usable domain.
    public Optional<DomainUsageInfo> takeDomain(Campaign campaign) {
        int connectionId = campaign.getConnectionId() != null ? campaign.getConnectionId() : 0;
        try {
            List<Domain> customerDomains = loadDomains(campaign.getCustomerId());
            if (customerDomains.isEmpty()) {
                return Optional.empty();
            }
            List<String> names = customerDomains.stream().map(Domain::getName).toList();
            Optional<DomainUsageInfo> used = dao.findUsedDomain(names, campaign.getCustomerId(), campaign.getCampaignId(), null,
                    connectionId, configuration.getDomainMaxMessages(),
                    Instant.now().minus(configuration.getDomainUsageWindowMin(), ChronoUnit.MINUTES));
            if (used.isPresent()) {
                DomainUsageInfo found = used.get();
                Domain domain = customerDomains.get(names.indexOf(found.getDomain().getName()));
                DomainUsageInfo usage = new DomainUsageInfo(found.getId(), domain, campaign.getCampaignId(), connectionId, null);
                usage.setStartUseTime(found.getStartUseTime());
                usage.setNumberOfMessagesSent(found.getNumberOfMessagesSent());
                usages.put(usage.getId(), usage);
                return Optional.of(usage);
            }

            Set<String> free = dao.excludeCoolingdownDomains(names, campaign.getCustomerId(), null, connectionId);
            // When every domain is cooling down, the one sorted first is taken all the same.
            Domain domain = customerDomains.stream().filter(d -> free.contains(d.getName())).findFirst().orElse(customerDomains.get(0));
            DomainUsageInfo usage = new DomainUsageInfo(0, domain, campaign.getCampaignId(), connectionId, null);
            usage.setStartUseTime(Instant.now());
            dao.saveDomainUsageStat(usage);
            usages.put(usage.getId(), usage);
            return Optional.of(usage);
        } catch (Exception ex) {
            logger.error("(Campaign ID: {}): Cannot take a short link domain.", campaign.getCampaignId(), ex);
            return Optional.empty();
        }
    }

    // Counts one message on the domain; true while the domain may carry more.
    public boolean countMessage(DomainUsageInfo usage) {
        synchronized (usage) {
            usage.setNumberOfMessagesSent(usage.getNumberOfMessagesSent() + 1);
            return usage.getNumberOfMessagesSent() < configuration.getDomainMaxMessages();
        }
    }

    // The run no longer uses the domain; its count is written at the next audit.
    public void releaseDomain(DomainUsageInfo usage) {
        try {
            dao.updateDomainUsageStat(List.of(usage));
        } catch (Exception ex) {
            logger.error("Cannot save domain usage.", ex);
        }
        usages.remove(usage.getId());
    }
}
