/*
 * Keeps a queue of link contexts, each holding one set of campaign short links and the third party
 * shortened URLs made for them, so that messages of a campaign run can be sent with ready links.
 * auditThirdPartyShortenerLinks tops the queue up to the configured size and starts or restarts
 * generation. Each generation first stores the short links through the DAO, then asks the
 * configured shortener for one URL per placeholder on the shared pool. getThirdPartyLink hands out
 * the first ready context and keeps reusing it until its message count reaches the campaign
 * maximum. The generating and in-progress flags on each context are shared between the caller's
 * thread and the pool threads.
 */
package upm.smsplatform.mobius.services.executor;

import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.api.client.ApiClient;
import upm.smsplatform.mobius.api.client.BitlyApiClient;
import upm.smsplatform.mobius.api.client.XApiClient;
import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.template.Template;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignRun;
import upm.smsplatform.mobius.services.MobiusService;

/**
 * Handles third party URL shortener.
 */
class ThirdPartyLinksShortener {
    private final Logger logger = LogManager.getLogger(this.getClass().getName());

    /**
     * Thrown by getThirdPartyLink when no queued context is ready, which includes the case of an
     * empty queue.
     */
    static class ThirdPartyShortenerException extends Exception {

    }

    /**
     * Contexts in creation order. getThirdPartyLink takes the first ready one and removes a
     * used-up one, which lets the next audit create a replacement.
     */
    private final BlockingDeque<ThirdPartyLinkContext> thirdPartyLinkCache = new LinkedBlockingDeque<>();

    /**
     * Runs the link requests of every run. It grows as requests come, so the requests for one
     * context run in parallel, and a thread left idle for a minute ends.
     */
    private static final ExecutorService linkRequestExecutor = Executors.newCachedThreadPool();

    private ApiClient thirdPartyShortenerApiClient;
    /**
     * Context handed out by the last getThirdPartyLink call. It is null before the first call and
     * right after the current one is used up.
     */
    private ThirdPartyLinkContext currentThirdPartyLink;

    private final CampaignRunExecutor campaignRunExecutor;
    private final CampaignRun campaignRun;
    private final Campaign campaign;
    private final MobiusService mobiusService;
    private final MobiusDAO dao;

    ThirdPartyLinksShortener(CampaignRunExecutor campaignRunExecutor) {
        this.campaignRunExecutor = campaignRunExecutor;
        this.campaignRun = this.campaignRunExecutor.getCampaignRun();
        this.campaign = this.campaignRun.getCampaign();
        this.mobiusService = campaignRunExecutor.getMobiusService();
        this.dao = mobiusService.getDao();

        // Bitly wins when both its API key and group GUID are set. Otherwise the host and port
        // client is used when the host is set and the port is positive. With neither, the client
        // stays null and every request in generateThirdPartyLink yields an empty result.
        Configuration configuration = mobiusService.getConfiguration();
        if (Strings.isNotBlank(configuration.getUrlBitlyShortenerApiKey())
                && Strings.isNotBlank(configuration.getUrlBitlyShortenerGroupGuid())) {
            this.thirdPartyShortenerApiClient = new BitlyApiClient(configuration.getUrlBitlyShortenerApiUrl(),
                    configuration.getUrlBitlyShortenerApiKey(),
                    configuration.getUrlBitlyShortenerGroupGuid());
        } else if (Strings.isNotBlank(configuration.getUrlShortenerApiHost()) && configuration.getUrlShortenerApiPort() > 0) {
            this.thirdPartyShortenerApiClient = new XApiClient(configuration.getUrlShortenerApiHost(),
                    configuration.getUrlShortenerApiPort());
        }
    }

    /**
     * The loop re-reads the configured size on each pass, so a raised setting adds contexts at the
     * next call, and a size of zero or less adds none.
     */
    void auditThirdPartyShortenerLinks() {
        while (this.thirdPartyLinkCache.size() < this.mobiusService.getConfiguration().getUrlShortenerNumberOfLinksInQueue()) {
            if (logger.isDebugEnabled()) {
                logger.debug("(Campaign ID: {}, Campaign Run ID: {}): Third party links cache size: {} less than {}",
                        this.campaign.getCampaignId(), this.campaignRun.getCampaignRunId(),
                        this.thirdPartyLinkCache.size(), this.mobiusService.getConfiguration().getUrlShortenerNumberOfLinksInQueue());
            }
            // Each new context is sized by the campaign's number of short links and tied to the
            // domain current at its creation.
            ThirdPartyLinkContext thirdPartyLinkContext = new ThirdPartyLinkContext(this.campaign.getShortlinks().length,
                    this.campaignRunExecutor.currentDomain.getName(), this.campaignRunExecutor.currentDomain.getHashTag());
            this.thirdPartyLinkCache.add(thirdPartyLinkContext);
            executeLinkGeneratingTask(thirdPartyLinkContext, this.campaignRunExecutor.currentDomain.getName());
        }

        // Retries only the first context that is not ready. If that one is still generating,
        // executeLinkGeneratingTask returns at once, and later failed contexts wait for a
        // following call.
        for (ThirdPartyLinkContext thirdPartyLinkContext : this.thirdPartyLinkCache) {
            if (!thirdPartyLinkContext.isReady()) {
                executeLinkGeneratingTask(thirdPartyLinkContext, this.campaignRunExecutor.currentDomain.getName());
                break;
            }
        }
    }

    /**
     * The check and set of the generating flag happen under the context's lock, so at most one
     * generation chain per context is started at a time. The failure paths below clear the flag,
     * which makes the context eligible for the retry in auditThirdPartyShortenerLinks, while
     * success leaves it set.
     */
    private void executeLinkGeneratingTask(ThirdPartyLinkContext thirdPartyLinkContext, String domain) {
        boolean startTask = false;
        synchronized (thirdPartyLinkContext) {
            if (!thirdPartyLinkContext.isLinksGenerating()) {
                startTask = true;
                thirdPartyLinkContext.setLinksGenerating(true);
            }
        }
        if (!startTask) {
            return;
        }
        // Store the short links first, then request a third party link for each of them
        CompletableFuture.runAsync(() -> {
            // This first stage runs on the default async pool, not on linkRequestExecutor. Holding
            // the context lock while storing keeps two stages from storing the same context twice.
            synchronized (thirdPartyLinkContext) {
                // A retry keeps the short links stored the first time, which the links already
                // made point to.
                if (thirdPartyLinkContext.getLinkReference() != null) {
                    return;
                }
                try {
                    Long linkReference = this.dao.createShortLinks(this.campaign.getCampaignId(), this.campaign.getShortlinks(),
                            thirdPartyLinkContext.getShortLinks());
                    thirdPartyLinkContext.setLinkReference(linkReference);
                }
                catch (SQLException ex) {
                    thirdPartyLinkContext.setLinksGenerating(false);
                    logger.error("(Campaign ID: {}, Campaign Run ID: {}): Cannot generate shortlinks.", this.campaign.getCampaignId(),
                            this.campaignRun.getCampaignRunId(), ex);
                    // Throwing completes this stage exceptionally, so the thenRun stage below does
                    // not run and no link requests are sent for this attempt.
                    throw new RuntimeException(ex);
                }
            }
        }).thenRun(() -> {
            // Reached both after a fresh store and when the stored links were kept, so a retry
            // requests only the placeholders still missing.
            for (CampaignShortLink shortLink : thirdPartyLinkContext.getShortLinks()) {
                // Placeholders with a request already running or with a link made are skipped, so a
                // retry does not send duplicate requests.
                if (!thirdPartyLinkContext.isInProgress(shortLink.getPlaceholder())
                        && thirdPartyLinkContext.getUrl(shortLink.getPlaceholder()) == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("(Campaign ID: {}, Campaign Run ID: {}): Start third party link generation for {}",
                                this.campaign.getCampaignId(), this.campaignRun.getCampaignRunId(), shortLink);
                    }
                    thirdPartyLinkContext.setInProgress(shortLink.getPlaceholder());
                    // The requests for one context run in parallel on the shared pool.
                    CompletableFuture.runAsync(() -> {
                        try {
                            Optional<String> oLink = generateThirdPartyLink(shortLink, domain);
                            if (oLink.isPresent()) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("(Campaign ID: {}, Campaign Run ID: {}): Generated third party link {} for {}",
                                            this.campaign.getCampaignId(), this.campaignRun.getCampaignRunId(), oLink.get(), shortLink);
                                }
                                thirdPartyLinkContext.putUrl(shortLink.getPlaceholder(), oLink.get());
                            } else {
                                // An empty result clears the generating flag without storing a
                                // URL, so the next audit retries this placeholder. The other
                                // placeholders in this pass still proceed.
                                thirdPartyLinkContext.setLinksGenerating(false);
                                if (logger.isDebugEnabled()) {
                                    logger.debug( "(Campaign ID: {}, Campaign Run ID: {}): No generated third party link for {}",
                                            this.campaign.getCampaignId(), this.campaignRun.getCampaignRunId(), shortLink);
                                }
                            }
                        }
                        catch (Exception ex) {
                            thirdPartyLinkContext.setLinksGenerating(false);
                            logger.error("(Campaign ID: {}, Campaign Run ID: {}): Cannot generate third party link for {}.",
                                    this.campaign.getCampaignId(), this.campaignRun.getCampaignRunId(),
                                    shortLink, ex);
                        }
                        // Cleared after success and after a caught failure alike, so a later retry
                        // can request this placeholder again if it still has no URL.
                        thirdPartyLinkContext.setNotInProgress(shortLink.getPlaceholder());
                    }, linkRequestExecutor);
                }
            }
        });
    }

    /**
     * Builds the link that the third party URL will point to from the domain and the stored link
     * id, using the campaign's protocol and subdomain settings. It then asks the configured client
     * to shorten that link.
     */
    private Optional<String> generateThirdPartyLink(CampaignShortLink campaignShortLink, String domain) {
        if (this.thirdPartyShortenerApiClient == null) {
            logger.error("URL shortener API client is not configured.");
            return Optional.empty();
        }

        String link = Template.buildUrl(domain, campaignShortLink.getLinkId(),
                this.campaign.isShortlinkUseProtocol(), this.campaign.isShortlinkUseSubdomain());
        Optional<String> tLink = this.thirdPartyShortenerApiClient.makeThirdPartyLink(link);
        if (tLink.isPresent()) {
            logger.info("(Campaign ID: {}, Campaign Run ID: {}): Third party link generated: {}",
                    this.campaign.getCampaignId(), this.campaignRun.getCampaignRunId(),
                    tLink.get());
        } else {
            logger.warn("(Campaign ID: {}, Campaign Run ID: {}): Third party link not generated.",
                    this.campaign.getCampaignId(), this.campaignRun.getCampaignRunId());
        }
        return tLink;
    }

    /**
     * Counts one message on the current context per call, the first on a context taken from the
     * queue included. Once the count reaches the campaign maximum, the context is removed from the
     * queue and the next ready one is taken.
     */
    ThirdPartyLinkContext getThirdPartyLink() throws ThirdPartyShortenerException {
        // The value returned by the counting call is compared with the campaign maximum. Once the
        // maximum is reached, the context leaves the queue and this same call falls through to
        // pick the next ready one.
        if (this.currentThirdPartyLink != null) {
            if (this.currentThirdPartyLink.getNumberOfMessagesAndIncrement() >= this.campaign.getThirdPartyUrlShortenerLinkMaxMessages()) {
                this.thirdPartyLinkCache.remove(this.currentThirdPartyLink);
                this.currentThirdPartyLink = null;
            }
        }
        if (this.currentThirdPartyLink == null) {
            // Scans from the oldest context, so contexts are used up in the order they were
            // created.
            Optional<ThirdPartyLinkContext> linkOpt = this.thirdPartyLinkCache.stream().filter(l -> l.isReady()).findFirst();
            if (!linkOpt.isPresent()) {
                throw new ThirdPartyShortenerException();
            }
            this.currentThirdPartyLink = linkOpt.get();
            this.currentThirdPartyLink.getNumberOfMessagesAndIncrement();
        }
        return this.currentThirdPartyLink;
    }
}
