/*
 * Reads a page of messages for a campaign run on a fixed pool of eight threads and hands the
 * caller a CompletableFuture at once. Each task fetches messages through MobiusDAO and, for
 * short-link campaigns of the SIMPLE, SECOND_STAGE or DRIP type, has the run rewrite them before
 * the future completes.
 */
package upm.smsplatform.mobius.dao;

import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.services.executor.CampaignRunExecutor;

@Component("async-database-reader")
@Qualifier("async-database-reader")
@DependsOn("dao")
public class AsyncDatabaseReader {
    
    private final Logger logger = LogManager.getLogger(this.getClass().getName());
    
    private static final int EXECUTOR_THREADS = 8;
    
    /**
     * Shared by all callers, so at most eight reads run at once and later submissions queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(EXECUTOR_THREADS);

    @Autowired private MobiusDAO dao;

    public CompletableFuture<LinkedList<CampaignMessage>> getCampaignMessages(CampaignRunExecutor campaignRunExecutor,
                                                                              String minMessageId, int messageLimit) {
        // The future is returned before the read starts; the pool thread completes it, normally or
        // exceptionally.
        var future = new CompletableFuture<LinkedList<CampaignMessage>>();
        executor.submit(() -> {
            try {
                Campaign campaign = campaignRunExecutor.getCampaignRun().getCampaign();
                var data = dao.getCampaignMessages(campaign.getCustomerId(), campaign.getCampaignId(), minMessageId, messageLimit, campaign.getCreateTs());
                // Short links are processed here only when the campaign has at least one, the
                // third-party shortener is off, and the type is one of the three listed; all other
                // campaigns get the raw rows.
                if(campaign.getShortlinks() != null && campaign.getShortlinks().length > 0 && !campaign.isThirdPartyUrlShortenerEnabled() &&
                        ( campaign.getCampaignType() == Campaign.CampaignType.SIMPLE ||
                                campaign.getCampaignType() == Campaign.CampaignType.SECOND_STAGE ||
                                campaign.getCampaignType() == Campaign.CampaignType.DRIP)) {
                    campaignRunExecutor.processShortLinkUrls(data);
                }
                // Completing only after processShortLinkUrls means a caller never sees the
                // messages before they are rewritten.
                future.complete(data);
            } catch(Throwable ex) {
                // Throwable is caught so that any failure, errors included, still completes the
                // future and no waiting caller hangs.
                future.completeExceptionally(ex);
                logger.error("Async DB reader error.", ex);
            }
        });
        return future;
    }

    // The runs that read through this bean are gone by now: its dependents are destroyed first.
    @PreDestroy
    public void release() {
        // Queued reads still run, but a getCampaignMessages call made after this fails inside
        // executor.submit and never returns a future.
        executor.shutdown();
    }

    public MobiusDAO getDao() {
        return dao;
    }

    public void setDao(MobiusDAO dao) {
        this.dao = dao;
    }
}
