package upm.smsplatform.mobius.services.executor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.entities.CampaignMessage;

/**
 * Watches the short-link domains of one run. Per domain it counts sent, delivered and filtered
 * messages and the click weight. Once a domain has carried the configured minimum of messages, a
 * filtering rate above the maximum or a click rate below the minimum means the domain is being
 * blocked, and the run is told to take another one. A click also counts as an impression of the
 * clicked message.
 */
public class LossPrevention {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    private static class DomainStat {
        int sent;
        int delivered;
        int filtered;
        double clickWeight;
    }

    private final CampaignRunExecutor campaignRunExecutor;
    private final Map<String, DomainStat> domainStats = new ConcurrentHashMap<>();

    LossPrevention(CampaignRunExecutor campaignRunExecutor) {
        this.campaignRunExecutor = campaignRunExecutor;
    }

    private DomainStat stat(String shortlinkDomain) {
        return domainStats.computeIfAbsent(shortlinkDomain, k -> new DomainStat());
    }

    // Called when every segment of the message was accepted.
    public void processClickRateLossPrevention(Message message) {
        CampaignMessage campaignMessage = message.getCampaignMessage();
        if (campaignMessage.getShortlinkDomain() != null) {
            DomainStat stat = stat(campaignMessage.getShortlinkDomain());
            synchronized (stat) {
                stat.sent++;
            }
        }
    }

    // Called for a message SENT, or FILTERED by the router.
    public void processFilteringRate(Message message) {
        if (message.getMessageStatus() == Message.MessageStatus.FILTERED) {
            message.setFiltered(true);
            processFiltered(message.getCampaignMessage().getShortlinkDomain());
        }
    }

    public void processDrlFilteringRateLossPrevention(String messageId, String shortlinkDomain, Integer templateId) {
        processFiltered(shortlinkDomain);
    }

    public void processClickRateLossPreventionDlr(String messageId, boolean delivered, String shortlinkDomain, Integer templateId) {
        if (delivered && shortlinkDomain != null) {
            DomainStat stat = stat(shortlinkDomain);
            synchronized (stat) {
                stat.delivered++;
            }
            check(shortlinkDomain);
        }
    }

    public void processMessagesClicked(List<String> messageIds, String shortlinkDomain, double weight) {
        DomainStat stat = stat(shortlinkDomain);
        synchronized (stat) {
            stat.clickWeight += weight * messageIds.size();
        }
        for (String messageId : messageIds) {
            campaignRunExecutor.getMobiusService().getDao().getCampaignMessage(messageId)
                    .ifPresent(campaignRunExecutor::sendImpression);
        }
    }

    private void processFiltered(String shortlinkDomain) {
        if (shortlinkDomain != null) {
            DomainStat stat = stat(shortlinkDomain);
            synchronized (stat) {
                stat.filtered++;
            }
            check(shortlinkDomain);
        }
    }

    private void check(String shortlinkDomain) {
        Configuration configuration = campaignRunExecutor.getMobiusService().getConfiguration();
        DomainStat stat = stat(shortlinkDomain);
        boolean blocked;
        synchronized (stat) {
            int messages = Math.max(stat.sent, stat.delivered);
            if (messages < configuration.getLossPreventionMinMessages()) {
                return;
            }
            blocked = (double) stat.filtered / messages > configuration.getLossPreventionMaxFilteringRate()
                    || (stat.delivered >= configuration.getLossPreventionMinMessages()
                        && stat.clickWeight / stat.delivered < configuration.getLossPreventionMinClickRate());
        }
        if (blocked) {
            logger.warn("{}: Domain {} looks blocked. Taking another one.", campaignRunExecutor, shortlinkDomain);
            domainStats.remove(shortlinkDomain);
            campaignRunExecutor.changeDomain(shortlinkDomain);
        }
    }
}
