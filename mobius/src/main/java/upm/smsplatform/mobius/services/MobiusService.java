/*
 * Coordinates SMS campaign runs over SMPP connections to a router. It keeps one client per
 * customer connection, one executor per running campaign, and a timed cache of the parts of each
 * sent message so that delivery receipts can be matched to it. Deliver_sm requests arrive through
 * a shared callback and go to a ranked thread pool: receipts update the parts cache and queue DLR
 * log rows, and other deliveries go to the incoming messages service. A service thread wakes every
 * 100 ms to run periodic tasks and to hand per-campaign submit, DLR and reply logs to a worker
 * pool that writes them to the database. init must run before other calls because it creates the
 * parts cache, the worker pool and the connections that restored runs need; release stops the
 * thread, closes connections and does a last log flush.
 */
package upm.smsplatform.mobius.services;

import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.pdu.DeliverSm;
import com.cloudhopper.smpp.tlv.Tlv;
import com.cloudhopper.smpp.tlv.TlvConvertException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.commons.cache.TimeoutCache;
import upm.commons.holders.UpdatableTimestampObjectHolder;
import upm.commons.threading.executor.RankedFixedSizeThreadPoolExecutor;
import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.commons.entities.CountryCapability;
import upm.smsplatform.mobius.dao.AsyncDatabaseReader;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.Account;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.CampaignRun;
import upm.smsplatform.mobius.entities.CampaignStatus;
import upm.smsplatform.mobius.entities.CustomerConnection;
import upm.smsplatform.mobius.entities.DlrCacheItem;
import upm.smsplatform.mobius.entities.DlrLog;
import upm.smsplatform.mobius.entities.ReplyLog;
import upm.smsplatform.mobius.services.executor.CampaignRunExecutor;
import upm.smsplatform.mobius.services.executor.Message;
import upm.smsplatform.mobius.smpp.SmppClient;
import upm.smsplatform.mobius.smpp.SmppClientRequestCallback;
import upm.smsplatform.mobius.utils.MobiusMessageId;
import upm.smsplatform.mobius.utils.Schedule;
import upm.smsplatform.mobius.utils.SmsIdGenerator;
import upm.smsplatform.mobius.utils.UPMTlvTag;

@Component("mobius-service")
@Qualifier("mobius-service")
@DependsOn({"dao", "configuration", "configuration-service", "redis", "domains-management-service"})
public class MobiusService {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    @Autowired
    @Qualifier("dao")
    private MobiusDAO dao;

    @Autowired
    @Qualifier("configuration")
    private Configuration configuration;

    @Autowired
    @Qualifier("redis")
    private RedisService redisService;

    @Autowired
    @Qualifier("configuration-service")
    ConfigurationService configurationService;

    @Autowired
    @Qualifier("async-database-reader")
    private AsyncDatabaseReader asyncDatabaseReader;

    @Autowired
    @Qualifier("mobius-api-service")
    private MobiusApiService mobiusApiService;

    @Autowired
    @Qualifier("mobius-callback-service")
    private MobiusCallbackService mobiusCallbackService;

    @Autowired
    @Qualifier("mobius-incoming-messages-service")
    private MobiusIncomingMessagesService mobiusIncomingMessagesService;

    @Autowired
    @Qualifier("domains-management-service")
    private DomainsManagementService domainsManagementService;

    private SmsIdGenerator smsIdGenerator;

    // One outgoing message in the parts cache: the message it belongs to and one slot per SMS
    // segment, indexed by segment number from 0. A null slot means no router id has been recorded
    // for that segment yet, which processDlr treats as not delivered.
    private static class SmsCacheItem {
        private CampaignMessage campaignMessage;
        private SmsPartCacheItem[] smsPartCacheItems;

        public SmsCacheItem(CampaignMessage campaignMessage, int partsNumber) {
            this.campaignMessage = campaignMessage;
            // The array length is fixed here, so segment numbers passed to
            // putToRouterMessageIdCache must fall in 0 to partsNumber minus 1; for a 3-part
            // message that is 0, 1 and 2.
            smsPartCacheItems = new SmsPartCacheItem[partsNumber];
        }

        public CampaignMessage getCampaignMessage() {
            return campaignMessage;
        }

        public void setCampaignMessage(CampaignMessage campaignMessage) {
            this.campaignMessage = campaignMessage;
        }

        public SmsPartCacheItem[] getSmsPartCacheItems() {
            return smsPartCacheItems;
        }
    }

    // State of one segment: the id the router gave it on submit, which delivery receipts carry
    // back, and the last message_state reported for it, 0 until a receipt updates it.
    private static class SmsPartCacheItem {
        private String messageId;
        private String routerMessageId;

        private byte messageSate;

        public SmsPartCacheItem(String routerMessageId, byte messageSate) {
            this.routerMessageId = routerMessageId;
            this.messageSate = messageSate;
        }

        public String getRouterMessageId() {
            return routerMessageId;
        }

        public void setRouterMessageId(String routerMessageId) {
            this.routerMessageId = routerMessageId;
        }

        public byte getMessageSate() {
            return messageSate;
        }

        public void setMessageSate(byte messageSate) {
            this.messageSate = messageSate;
        }
    }

    // Running executors keyed by campaign id. Entries are added by startCampaign,
    // restoreCampaignRuns and startRelatedCampaign and removed by handleCampaignStop. processLogs,
    // the Redis handlers and DLR handling look runs up here, so a campaign without an entry gets
    // no click, heartbeat or loss prevention updates.
    final Map<Integer, CampaignRunExecutor> campaignRuns = new ConcurrentHashMap<>();
    // Campaigns by id, filled by getCampaignFromDb and restoreCampaignRuns; getCampaign reads it
    // under its own lock and falls back to the database on a miss.
    final TimeoutCache<Integer, Campaign> campaigns = new TimeoutCache<>(true);

    // Pending DLR log rows per campaign, appended by processDlr and drained by processLogs. Each
    // list is its own lock; the map only creates lists and never removes them.
    private final Map<Integer, LinkedList<DlrLog>> dlrLog = new ConcurrentHashMap<>();
    // SMPP clients keyed by customer connection id, kept in line with the database by
    // loadMobiusConnections and closed on release.
    private final Map<Integer, SmppClient> mobiusConnectionTasks = new ConcurrentHashMap<>();

    // Items recorded for newly cached messages, guarded by synchronizing on the list itself and
    // cleared on each processLogs pass.
    private final List<DlrCacheItem> dlrCacheItems = new LinkedList<>();

    // Worker pool for per-campaign log flushing, sized from configuration in init; null until init
    // runs.
    private ExecutorService serviceExecutor;
    private final RankedFixedSizeThreadPoolExecutor executor = new RankedFixedSizeThreadPoolExecutor(10);

    // Milliseconds; the target period of the service loop and the polling step used while release
    // waits.
    private static final long PROCESSING_INTERVAL = 100;

    // Last run times in epoch milliseconds for each periodic task in processTimerTasks. Starting
    // at 0 makes every task due on the first pass.
    private long lastSyncConfigTime = 0;
    private long lastCampaignUpdatesTime = 0;
    private long lastCleanCacheTime = 0;
    private long lastLogProcessingTime = 0;
    private long lastAuditInfiniteCampaignsTime = 0;
    private long lastAuditReplyCampaignsTime = 0;
    private long lastVacuumTablesTime = 0;
    private long lastLoadedConnectionsTime = 0;

    // running keeps the service loop going; goingStop is set by release and makes the loop do one
    // last pass and then clear running.
    private boolean running = false;
    private volatile boolean goingStop = false;

    // Each pass runs processTimerTasks and then waits out the rest of the interval on the service
    // instance's monitor, which release notifies. For example a pass taking 30 ms waits 70 ms, and
    // a pass taking 120 ms does not wait at all. When goingStop is set, that pass itself flushes
    // the logs and the loop ends after it.
    private final Thread serviceThread = new Thread(() -> {
        do {
            try {
                long t1 = System.currentTimeMillis();
                processTimerTasks();

                long t2 = System.currentTimeMillis();

                if (goingStop) {
                    running = false;
                }
                else {
                    if (running) {
                        long sleepTime = PROCESSING_INTERVAL - (t2 - t1);
                        if (sleepTime > 0) {
                            synchronized(this) {
                                wait(sleepTime);
                            }
                        }
                    }
                }
            }
            catch (Throwable ex) {
                // Any error, including one from a timer task, is logged and the loop pauses for a
                // second before the next pass, so a failing task neither spins the thread nor ends
                // it.
                logger.error("Error Mobius service thread.", ex);

                synchronized (this) {
                    try {
                        wait(1000);
                    }
                    catch (InterruptedException e) {
                        logger.warn(e);
                    }
                }
            }
        }
        while (running);
    }, "Mobius service thread.");

    private void printCapacityDebug() {
        if (!campaignRuns.isEmpty()) {
            for (CampaignRunExecutor c : campaignRuns.values()) {
                if (!c.isScheduleWaiting()) {
                    return;
                }
            }
        }
    }

    // Records the router id of one submitted segment. The first segment seen for a message creates
    // its cache entry, sized to totalSegments, and a DlrCacheItem stamped with the current time;
    // later segments reuse that entry. Each slot starts with state 0, so a 2-part message holds
    // two slots with state 0 after both submits until receipts arrive.
    public void putToRouterMessageIdCache(int campaignId, CampaignMessage campaignMessage, String routerMessageId, int totalSegments, int segmentNumber) {
        Optional<SmsCacheItem> messageCacheOptional = messagePartsCache.get(campaignMessage.getMessageId());
        SmsCacheItem messageCache;

        Instant now = Instant.now();

        if (messageCacheOptional.isEmpty()) {
            messageCache = new SmsCacheItem(campaignMessage, totalSegments);
            messagePartsCache.put(campaignMessage.getMessageId(), messageCache);

            synchronized (dlrCacheItems) {
                //noinspection ObjectAllocationInLoop
                dlrCacheItems.add(new DlrCacheItem() {{
                    setMessageId(campaignMessage.getMessageId());
                    setTs(Timestamp.from(now));
                }});
            }
        }
        else {
            messageCache = messageCacheOptional.get();
        }

        // segmentNumber is used directly as the array index; a value outside 0 to totalSegments
        // minus 1 throws ArrayIndexOutOfBoundsException.
        messageCache.getSmsPartCacheItems()[segmentNumber] = new SmsPartCacheItem(routerMessageId, (byte) 0);
    }


    // Called from the service loop once a minute. Drops expired entries from the parts cache, then
    // asks the database to clean its copy; a database failure is only logged so the loop carries
    // on.
    private void cleanCaches() {
        messagePartsCache.cleanup();

        try {
            dao.cleanDlrCache();
        }
        catch (SQLException ex) {
            logger.error("Cannot cleanup DLRs cache in DB.", ex);
        }
    }

    // Campaigns that already have an executor are skipped. A STOPPING run is finalised as STOPPED
    // rather than resumed; the others are cached and restarted. A database error aborts the start.
    private void restoreCampaignRuns(Campaign.CampaignType campaignType) throws SQLException {
        List<CampaignRun> rowset = dao.restoreCampaignRuns(campaignType);

        for (CampaignRun item : rowset) {
            if (logger.isDebugEnabled()) {
                logger.debug("Restoring campaign run: {}", item);
            }

            if (!campaignRuns.containsKey(item.getCampaign().getCampaignId())) {
                // A run can only be rebuilt if its connection is already loaded, which is why init
                // loads connections before restoring runs.
                SmppClient mobiusConnection = getMobiusConnection(item.getCustomerConnId());

                if (mobiusConnection == null) {
                    setCampaignStatus(item.getCampaign(), CampaignStatus.STOPPED, "No route");
                    continue;
                }

                if (item.getCampaign().getCampaignStatus() == CampaignStatus.STOPPING) {
                    dao.executeStopCampaign(item.getCampaignRunId(), CampaignStatus.STOPPED.getValue(), null);
                    setCampaignStatus(item.getCampaign(), CampaignStatus.STOPPED);
                }
                else {
                    campaigns.put(item.getCampaign().getCampaignId(), item.getCampaign());

                    CampaignRunExecutor campaignRun =
                            new CampaignRunExecutor(item, dao, asyncDatabaseReader, redisService, this, mobiusConnection);

                    // Registering before start means lookups by campaign id, such as those in
                    // processLogs, see the run as soon as it begins.
                    campaignRuns.put(item.getCampaign().getCampaignId(), campaignRun);
                    campaignRun.start();
                }
            }
        }
    }

    // Runs every 5 seconds from the service loop; each executor checks for its own changes.
    private void syncCampaignUpdates() {
        campaignRuns.values().forEach(CampaignRunExecutor::checkUpdate);
    }

    // Same check for a single campaign; an id with no running executor is ignored.
    public void syncCampaignUpdate(int campaignId) {
        CampaignRunExecutor campaign = campaignRuns.get(campaignId);
        if (campaign!=null) {
            campaign.checkUpdate();
        }
    }

    // Handles click events from Redis. Parsing and dispatch run on the common fork-join pool so
    // the subscriber returns at once. The JSON needs campaign_id, message_id, weight and
    // shortlink_domain; any missing field logs an error and drops the event. For example
    // {"campaign_id":7,"message_id":["a","b"],"weight":0.5,"shortlink_domain":"d1"} passes
    // messages a and b with weight 0.5 to campaign 7's loss prevention.
    private RedisService.RedisMessageHandler clickRedisMessageHandler = (channel, message) -> {
        CompletableFuture.runAsync(() -> {
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode jsonNode = mapper.readTree(message);

                int campaignId = 0;
                LinkedList<String> messagesIds = new LinkedList<>();
                double weight = 0.;
                String shortlinkDomain;

                JsonNode campaignIdNode = jsonNode.get("campaign_id");
                if (campaignIdNode == null) {
                    logger.error("Incorrect event for channel {}, no campaign_id field.", channel);
                    return;
                }
                campaignId = campaignIdNode.asInt();

                JsonNode messageIdNode = jsonNode.get("message_id");
                if (messageIdNode == null) {
                    logger.error("Incorrect event for channel {}, no message_id field.", channel);
                    return;
                }

                // message_id may be a single value or an array; both become a list of text ids.
                if (messageIdNode.isArray())
                {
                    for (final JsonNode subNode : messageIdNode) {
                        messagesIds.add(subNode.asText());
                    }
                } else
                {
                    messagesIds.add(messageIdNode.asText());
                }

                JsonNode weightNode = jsonNode.get("weight");
                if (weightNode == null) {
                    logger.error("Incorrect event for channel {}, no weight field.", channel);
                    return;
                }
                weight = weightNode.asDouble();

                JsonNode shortlinkDomainNode = jsonNode.get("shortlink_domain");
                if (shortlinkDomainNode == null) {
                    logger.error("Incorrect event for channel {}, no shortlink_domain field.", channel);
                    return;
                }
                shortlinkDomain = shortlinkDomainNode.asText();

                // Events for campaigns with no running executor are dropped, logged only at debug
                // level.
                CampaignRunExecutor campaignRunExecutor = campaignRuns.get(campaignId);
                if (campaignRunExecutor == null) {
                    if (logger.isDebugEnabled()) {
                        //noinspection ObjectAllocationInLoop
                        logger.debug("(Campaign ID: {}): No campaign run executor found for clicks processing. Skipping.", campaignId);
                    }

                    return;
                }
                campaignRunExecutor.getLossPrevention().processMessagesClicked(messagesIds, shortlinkDomain, weight);
            }
            catch (JsonProcessingException ex) {
                logger.error("Error parse params json.", ex);
            }
        });
    };

    // Handles heartbeat status events from Redis, also off the subscriber thread. campaign_id and
    // pass_rate are required, and an unknown campaign is logged as a warning and dropped. The
    // optional templates array gives per-template rates, each entry read by id and pass_rate, and
    // these are applied before the overall pass rate.
    private RedisService.RedisMessageHandler smsHeartbeatRedisMessageHandler = (channel, message) -> {
        CompletableFuture.runAsync(() -> {
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode jsonNode = mapper.readTree(message);

                int campaignId = 0;
                int passRate = 0;

                JsonNode campaignIdNode = jsonNode.get("campaign_id");
                if (campaignIdNode == null) {
                    logger.error("Incorrect event for channel {}, no campaign_id field.", channel);
                    return;
                }
                campaignId = campaignIdNode.asInt();

                JsonNode passRateNode = jsonNode.get("pass_rate");
                if (passRateNode == null) {
                    logger.error("Incorrect event for channel {}, no pass_rate field.", channel);
                    return;
                }
                passRate = passRateNode.asInt();

                CampaignRunExecutor campaignRunExecutor = campaignRuns.get(campaignId);
                if (campaignRunExecutor == null) {
                    logger.warn("(Campaign ID: {}): No campaign run executor found.", campaignId);
                    return;
                }

                JsonNode templatesNode = jsonNode.get("templates");
                if (templatesNode != null) {
                    for (final JsonNode templateNode : templatesNode) {
                        final int templateId = templateNode.get("id").asInt();
                        final int templatePassRate = templateNode.get("pass_rate").asInt();

                        campaignRunExecutor.processHeartbeatResponseByTemplate(templateId, templatePassRate);
                    }
                }

                campaignRunExecutor.processHeartbeatResponse(passRate);
            }
            catch (JsonProcessingException ex) {
                logger.error("Error parse params json.", ex);
            }
        });
    };

    // Parts cache keyed by message id. It is created in restoreDlrsCache, so it is null until init
    // gets that far; entries expire after the configured number of hours.
    private TimeoutCache<String, SmsCacheItem> messagePartsCache;

    // Rebuilds the parts cache from the database copy written by processLogs. Each message gets a
    // slot array of its total segment count, and a stored part fills its slot only when both state
    // and router id are present, so parts saved empty stay null. The entry is stamped with the
    // saved timestamp, so expiry counts from when the message was first cached rather than from
    // the restart.
    private void restoreDlrsCache() throws SQLException {
        messagePartsCache = new TimeoutCache<>(Duration.ofHours(configuration.getDlrCahceTimeoutHour()).toMillis());

        List<MobiusDAO.DlrCacheItemHolder> dlrChacheItems = dao.loadDlrsCache();
        for (MobiusDAO.DlrCacheItemHolder dlrChacheItem : dlrChacheItems) {
            SmsCacheItem messageCache = new SmsCacheItem(dlrChacheItem.campaignMessage(), dlrChacheItem.campaignMessage().getTotalSegments());
            Instant ts = null;
            for (DlrCacheItem item : dlrChacheItem.dlrCacheItems()) {
                if (item.getState() != null && item.getRouterMessageId() != null) {
                    messageCache.getSmsPartCacheItems()[item.getPartNumber()] = new SmsPartCacheItem(item.getRouterMessageId(), (byte) item.getState().intValue());
                }
                if (ts == null) {
                    ts = item.getTs().toInstant();
                }
            }
            messagePartsCache.put(dlrChacheItem.campaignMessage().getMessageId(), messageCache, ts);
        }
    }


    @PostConstruct
    public void init() {
        logger.info("Initializing {}", this.getClass());

        try {
            // The order below matters: the parts cache must exist before the service thread
            // starts, since its cleanup and log passes read it, and connections must be loaded
            // before runs are restored, since restoring looks them up.
            serviceExecutor = Executors.newFixedThreadPool(configuration.getLogsProcessingThreadsNumber());

            redisService.subscribe(configuration.getRedisClickChannel(), clickRedisMessageHandler);

            redisService.subscribe(configuration.getSmsHeartbeatStatus(), smsHeartbeatRedisMessageHandler);

            smsIdGenerator = new SmsIdGenerator("S", configuration.getNodeId());

            restoreDlrsCache();

            running = true;
            goingStop = false;
            serviceThread.start();

            lastLoadedConnectionsTime = System.currentTimeMillis();
            // loadMobiusConnections is synchronized, so this call and one from the service thread
            // never overlap.
            loadMobiusConnections();
            restoreCampaignRuns(Campaign.CampaignType.SIMPLE);
            restoreCampaignRuns(Campaign.CampaignType.RESPONDER);
            restoreCampaignRuns(Campaign.CampaignType.OPTIN);
            restoreCampaignRuns(Campaign.CampaignType.SECOND_STAGE);
            restoreCampaignRuns(Campaign.CampaignType.DRIP);

            mobiusApiService.restoreInfiniteCampaigns();
            mobiusApiService.startNotRunningApiCampaigns();

            mobiusIncomingMessagesService.restoreConversations();
        } catch (Exception ex) {
            logger.error("Initialization error.", ex);

            // Any failure is rethrown unchecked, so the container fails to create the bean instead
            // of going on with a partly started service.
            throw new RuntimeException(ex);
        }
    }


    // goingStop plus notifyAll wakes the service thread from its wait, and runs submit nothing
    // more. The connections close once the runs' submit responses are in (or timed out); the last
    // log and DLR cache flush then follows the service thread's, before the connection pool closes.
    @PreDestroy
    public void release() throws InterruptedException {
        goingStop = true;
        synchronized (this) {
            notifyAll();
        }

        // Waits at most twice the router submit timeout for runs that still have messages in
        // flight; with a 5000 ms timeout that is up to 10 seconds, checked every 100 ms.
        long deadline = System.currentTimeMillis() + configuration.getRouterSubmitTimeout() * 2L;
        while (campaignRuns.values().stream().anyMatch(CampaignRunExecutor::hasMessagesInFlight) && System.currentTimeMillis() < deadline) {
            Thread.sleep(PROCESSING_INTERVAL);
        }

        for (SmppClient conn : mobiusConnectionTasks.values()) {
            conn.close();
        }

        mobiusConnectionTasks.clear();

        this.executor.shutdown();
        serviceThread.join();
        // Log tasks already handed to the worker pool must finish first; otherwise the final
        // processLogs would skip those campaigns as in progress.
        synchronized (campaignLogsInProgress) {
            while (!campaignLogsInProgress.isEmpty()) {
                campaignLogsInProgress.wait(PROCESSING_INTERVAL);
            }
        }
        processLogs();
        this.serviceExecutor.shutdown();
        this.serviceExecutor.awaitTermination(1, TimeUnit.MINUTES);
    }

    public boolean isGoingStop() {
        return goingStop;
    }

    // Called on every pass of the service loop. Each task runs once its period has passed since
    // its last run: connections, campaign updates and infinite campaign audits every 5 s,
    // configuration every 10 s, reply campaign audits and cache cleanup every 60 s, logs and table
    // vacuum at configured intervals. The time is read once per pass, so tasks due together share
    // one stamp. Once goingStop is set only the log flush runs.
    private void processTimerTasks() {
        long now = System.currentTimeMillis();

        if (!goingStop) {
            if (lastLoadedConnectionsTime < (now - 5000)) {
                lastLoadedConnectionsTime = now;
                loadMobiusConnections();
            }

            if (lastSyncConfigTime < (now - 10000)) {
                lastSyncConfigTime = now;
                configurationService.syncConfig();
            }

            if (lastCampaignUpdatesTime < (now - 5000)) {
                lastCampaignUpdatesTime = now;
                syncCampaignUpdates();
            }

            if (lastAuditInfiniteCampaignsTime < (now - 5000)) {
                lastAuditInfiniteCampaignsTime = now;
                mobiusApiService.auditInfiniteCampaigns();
            }

            if (lastAuditReplyCampaignsTime < now - 60000) {
                lastAuditReplyCampaignsTime = now;
                mobiusIncomingMessagesService.auditReplyCampaigns();
            }

            if (lastCleanCacheTime < now - 60000) {
                lastCleanCacheTime = now;
                cleanCaches();
            }

            if (lastLogProcessingTime < (now - configuration.getPrecessLogInterval())) {
                lastLogProcessingTime = now;
                processLogs();
            }

            if (lastVacuumTablesTime < (now-configuration.getVacuumTablesInterval())) {
                lastVacuumTablesTime = now;

                if (logger.isDebugEnabled()) {
                    logger.debug("Vacuum tables.");
                }

                dao.vacuumTables();
            }
        }
        else {
            processLogs();
        }
    }

    // Campaign ids whose log task is queued or running, guarded by its own monitor; release waits
    // on it until it empties.
    private final Set<Integer> campaignLogsInProgress = new HashSet<>();

    // Campaign ids are gathered from running executors, pending DLR logs and pending reply logs,
    // so a campaign that has stopped still gets its remaining rows written. Each id not already
    // being processed is marked and handed to the worker pool, which copies and clears that
    // campaign's logs and writes them. The incoming log, attachments and the parts cache snapshot
    // are then handled on the calling thread.
    private void processLogs() {
        Map<Integer, Integer> campaignsIdsToProcess = new HashMap<>();
        // The map is used as a set, so an id found in several sources is processed once.
        campaignRuns.keySet().forEach(campaignId -> campaignsIdsToProcess.put(campaignId, campaignId));
        dlrLog.keySet().forEach(campaignId -> campaignsIdsToProcess.put(campaignId, campaignId));
        mobiusIncomingMessagesService.replyLogs.keySet().forEach(campaignId -> campaignsIdsToProcess.put(campaignId, campaignId));

        for (Integer campaignId : campaignsIdsToProcess.keySet()) {
            if (logger.isTraceEnabled()) {
                logger.trace("(Campaign ID: {}): Start processing logs.", campaignId);
            }

            synchronized (campaignLogsInProgress) {
                if (campaignLogsInProgress.contains(campaignId)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("(Campaign ID: {}): Logs processing is in progress already. Skipping...", campaignId);
                    }

                    continue;
                }

                campaignLogsInProgress.add(campaignId);
            }

            // Submit rows are written first, then DLR rows, then replies. The in-progress mark is
            // cleared after the catch, so a failed write does not block the campaign on later
            // passes.
            serviceExecutor.execute(() -> {
                try {
                    List<ReplyLog> replyLog = mobiusIncomingMessagesService.copyReplyLog(campaignId);
                    List<DlrLog> dlrLog = copyDlrLog(campaignId);
                    List<Message> submitLog = List.of();

                    CampaignRunExecutor campaignRun = campaignRuns.get(campaignId);

                    if (campaignRun != null) {
                        submitLog = copySubmitLog(campaignRun);
                    }

                    processSubmitLog(campaignRun, submitLog);
                    processDlrLog(campaignId, dlrLog);
                    mobiusIncomingMessagesService.processReplyLog(campaignId, replyLog);
                }
                catch (Exception ex) {
                    logger.error("Error in process log executor thread. We should never be here.", ex);
                }

                synchronized (campaignLogsInProgress) {
                    campaignLogsInProgress.remove(campaignId);
                }
            });
        }

        mobiusIncomingMessagesService.processIncomingLog();
        mobiusIncomingMessagesService.processAttachments();

        // The whole parts cache is saved below, so the items recorded for new messages since the
        // last pass are dropped here.
        synchronized (this.dlrCacheItems) {
            this.dlrCacheItems.clear();
        }

        // DLR Cache save
        Collection<UpdatableTimestampObjectHolder<SmsCacheItem>> messagePartsCacheValues = messagePartsCache.holders();
        List<DlrCacheItem> dlrCacheItems = new LinkedList<>();
        for (UpdatableTimestampObjectHolder<SmsCacheItem> cacheItemHolder : messagePartsCacheValues) {
            SmsCacheItem cacheItem = cacheItemHolder.get();
            CampaignMessage campaignMessage = cacheItem.getCampaignMessage();

            for (int i=0; i<cacheItem.getSmsPartCacheItems().length; ++i) {
                SmsPartCacheItem cachePartItem = cacheItem.getSmsPartCacheItems()[i];
                int _i = i;
                //noinspection ObjectAllocationInLoop
                if (cachePartItem!=null) {
                    dlrCacheItems.add(new DlrCacheItem() {{ // NOSONAR - We need closure here
                        setMessageId(campaignMessage.getMessageId());
                        setPartNumber(_i);
                        setRouterMessageId(cachePartItem.getRouterMessageId());
                        setState((int) cachePartItem.getMessageSate());
                        setTs(Timestamp.from(cacheItemHolder.getTimestamp()));
                    }});
                } else {
                    dlrCacheItems.add(new DlrCacheItem() {{ // NOSONAR - We need closure here
                        setMessageId(campaignMessage.getMessageId());
                        setPartNumber(_i);
                        setTs(Timestamp.from(cacheItemHolder.getTimestamp()));
                    }});
                }
            }
        }

        dao.saveDlrCache(dlrCacheItems);
    }

    // Takes the run's pending submit log by copying and clearing it while holding the list's lock,
    // so the executor can keep appending while the copy is written. A null run yields an empty
    // list.
    private List<Message> copySubmitLog(CampaignRunExecutor campaignRun) {
        if (campaignRun != null) {
            List<Message> submitMessageLog = campaignRun.getSubmitMessageLog();
            List<Message> submitMessageLogCopy;

            synchronized (submitMessageLog) {
                submitMessageLogCopy = new LinkedList<>(submitMessageLog);
                submitMessageLog.clear();
            }

            return submitMessageLogCopy;
        }

        return List.of();
    }

    // Only non-empty logs reach the run here, and copySubmitLog returns an empty list for a null
    // run, so campaignRun is set whenever it is used. If the progress write fails, the rows go
    // back to the head of the live log in their original order, ahead of anything appended since,
    // and are retried on the next pass.
    private void processSubmitLog(CampaignRunExecutor campaignRun, List<Message> submitMessageLogCopy) {
        if (!submitMessageLogCopy.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("(Campaign ID: {}): Processing {} submit logs.",
                        campaignRun.getCampaignRun().getCampaign().getCampaignId(), submitMessageLogCopy.size());
            }

            try {
                dao.updateCampaignProgress(campaignRun.getCampaignRun().getCampaign().getCampaignId(),
                        campaignRun.getCampaignRun().getCampaignRunId(),
                        campaignRun.getCampaignRun().getBilledAmountRouter(),
                        submitMessageLogCopy);

            } catch (Exception ex) {
                logger.error("Error commit campaign progress.", ex);

                List<Message> submitMessageLog = campaignRun.getSubmitMessageLog();
                synchronized (submitMessageLog) {
                    submitMessageLog.addAll(0, submitMessageLogCopy);
                }
            }
        }
    }

    // Same copy-and-clear as copySubmitLog for DLR rows; a campaign with no list or an empty one
    // returns an empty list without taking the lock.
    private List<DlrLog> copyDlrLog(int campaignId) {
        LinkedList<DlrLog> log = dlrLog.get(campaignId);

        if (log != null && !log.isEmpty()) {
            List<DlrLog> dLog;
            synchronized (log) {
                dLog = new LinkedList<>(log);
                log.clear();
            }

            return dLog;
        }

        return List.of();
    }

    // Writes the DLR rows; on failure they go back to the front of the campaign's list for the
    // next pass.
    private void processDlrLog(int campaignId, List<DlrLog> dLog) {
        if (!dLog.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("(Campaign ID: {}): Processing {} DLR logs.", campaignId, dLog.size());
            }

            try {
                dao.processDlrLog(campaignId, dLog);
            }
            catch (Exception ex) {
                logger.error("(Campaign ID: {}): Error flush DLRs to database.", campaignId, ex);

                LinkedList<DlrLog> log = dlrLog.get(campaignId);
                if (log != null) {
                    synchronized (log) {
                        log.addAll(0, dLog);
                    }
                }
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
////////// Campaigns
//////////

    public static class StartCampaignResult {
        /**
         * Outcome of startCampaign: an error code such as "OK", "CAMPAIGN_ALREADY_RUNNING",
         * "SYSTEM_ERROR" or one returned by the database, plus the executor when there is one.
         * "OK" can come with no executor when the campaign was stopped for lack of a route.
         */
        private final String errorCode;
        private final CampaignRunExecutor campaignRunExecutor;

        public StartCampaignResult(String errorCode, CampaignRunExecutor campaignRunExecutor) {
            this.errorCode = errorCode;
            this.campaignRunExecutor = campaignRunExecutor;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public Optional<CampaignRunExecutor> getCampaignRunExecutor() {
            if (campaignRunExecutor != null) {
                return Optional.of(campaignRunExecutor);
            }

            return Optional.empty();
        }
    }

    // Uses the schedule's start time when the schedule yields one, otherwise the current time.
    private Instant getStartTs(String scheduleTimes, String scheduleTz) {
        Schedule schedule = new Schedule(scheduleTimes, null, scheduleTz);
        if (schedule.getStartDateTime().isPresent()) {
            return schedule.getStartDateTime().get().toInstant();
        }

        return Instant.now();
    }

    public void setCampaignStatus(Campaign campaign, CampaignStatus status) {
        setCampaignStatus(campaign, status, null);
    }

    // Writes only when the status changes or a non-blank status string is given: STOPPED to
    // STOPPED with "No route" is written, STOPPED to STOPPED with null is not. Both the Campaign
    // object and the database are updated, and the status string is replaced, so a null clears it.
    public void setCampaignStatus(Campaign campaign, CampaignStatus status, String statusString) {
        if ((campaign.getCampaignStatus()!=status) || (Strings.isNotBlank(statusString))) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}: Set status to {}", campaign, status);
            }

            campaign.setCampaignStatus(status);
            campaign.setStatusString(statusString);
            dao.updateCampaignStatus(campaign.getCampaignId(), status, statusString);
        }
    }

    // An existing executor is returned with CAMPAIGN_ALREADY_RUNNING. Otherwise the campaign is
    // reloaded from the database, which also refreshes the cache, and a run is created starting
    // now or at its schedule start. When the database reports OK and the connection is loaded, the
    // executor is registered and started and any related campaign is started as well; a missing
    // connection stops the campaign with "No route".
    public StartCampaignResult startCampaign(int campaignId) {
        CampaignRunExecutor campaignRun = campaignRuns.get(campaignId);

        if (campaignRun != null) {
            logger.error("(Campaign ID: {}): Already running.", campaignId);
            return new StartCampaignResult("CAMPAIGN_ALREADY_RUNNING", campaignRun);
        }

        Optional<Campaign> camp = getCampaignFromDb(campaignId);
        if (camp.isPresent()) {
            Campaign campaign = camp.get();

            Instant startTs;
            if (campaign.isScheduleEnabled()) {
                startTs = getStartTs(campaign.getScheduleTimes(), campaign.getScheduleTz());
            }
            else {
                startTs = Instant.now();
            }

            if (logger.isDebugEnabled()) {
                logger.debug("{}: Create campaign run.", campaign);
            }

            Optional<CampaignRun> campaignRunOptional = dao.executeStartCampaign(campaign, startTs);
            if (campaignRunOptional.isPresent()) {
                CampaignRun campRun = campaignRunOptional.get();

                if (logger.isDebugEnabled()) {
                    logger.debug("{} Campaign Run created.", campRun);
                }

                // Any other code from the database is passed to the caller with no executor.
                if ("OK".equals(campRun.getErrorCode())) {
                    SmppClient mobiusConnection = getMobiusConnection(campRun.getCustomerConnId());
                    if (mobiusConnection==null) {
                        setCampaignStatus(campaign, CampaignStatus.STOPPED, "No route");
                        return new StartCampaignResult("OK", null);
                    }

                    dao.setCampaignPriority(campaignId);

                    CampaignRunExecutor campaignRunExecutor = new CampaignRunExecutor(campRun, dao, asyncDatabaseReader, redisService, this, mobiusConnection);
                    //noinspection ObjectAllocationInLoop
                    campaignRuns.put(campaignId, campaignRunExecutor);
                    campaignRunExecutor.start();

                    // The related campaign is started through startCampaign(Campaign), which
                    // throws if the database cannot create the run.
                    if (campaign.getRelatedCampaignId() != null) {
                        startRelatedCampaign(campaign.getRelatedCampaignId());
                    }

                    return new StartCampaignResult("OK", campaignRunExecutor);
                }
                else {
                    return new StartCampaignResult(campRun.getErrorCode(), null);
                }
            }
            else {
                logger.error("(Campaign ID: {}): Cannot start.", campaignId);
                return new StartCampaignResult("SYSTEM_ERROR", null);
            }
        }

        logger.error("(Campaign ID: {}): Not found.", campaignId);
        return new StartCampaignResult("SYSTEM_ERROR", null);
    }

    // Starts the given related campaign and registers its executor under that id, replacing any
    // executor already there. An id that cannot be found is ignored.
    void startRelatedCampaign(int replyCampaignId) {
        Optional<Campaign> replyCampaign = getCampaign(replyCampaignId);
        if (replyCampaign.isPresent()) {
            CampaignRunExecutor replyCampaignRun =  startCampaign(replyCampaign.get());
            campaignRuns.put(replyCampaignId, replyCampaignRun);
        }
    }

    // A final update check runs while the executor is still registered, then it is removed, so
    // later DLR, click and heartbeat events for the campaign no longer reach it.
    public void handleCampaignStop(CampaignRunExecutor campaignRunExecutor)
    {
        CampaignRun campaignRun = campaignRunExecutor.getCampaignRun();

        syncCampaignUpdate(campaignRun.getCampaign().getCampaignId());
        campaignRuns.remove(campaignRun.getCampaign().getCampaignId());
    }

    // processDlr calls this once a message reaches a final state, after which further receipts for
    // that message are ignored.
    public void removeMessagePartsCache(String messageId) {
        messagePartsCache.remove(messageId);
    }

    // Shared by every SMPP client created in loadMobiusConnections. Only deliver_sm is handled,
    // and every request returns 0.
    private SmppClientRequestCallback mobiusSmppRequestCallback = (customerId, customerConnectionId, request) -> {
        // 5 is the deliver_sm command id
        if (request.getCommandId() == SmppConstants.CMD_ID_DELIVER_SM) {
            DeliverSm deliverSm = (DeliverSm) request;

            if (logger.isTraceEnabled()) {
                logger.trace("(Customer ID: {}, Connection ID: {}): DeliverSM: sequence_number={}", customerId, customerConnectionId, request.getSequenceNumber());
            }

            {
                // Requests with esm_class 56 are not processed.
                if (deliverSm.getEsmClass() != 56) {
                    Integer campaignId = null;
                    String messageId = null;
                    String conversationId = null;
                    String customerTransactionId = null;
                    String clientMessageId = null;

                    try {
                        // Campaign id, message id and client message id come from the platform's
                        // own TLVs; a conversion error is logged and leaves the values not yet
                        // read null.
                        Tlv tlv = request.getOptionalParameter(UPMTlvTag.mobius_campaign_id);
                        if (tlv != null) {
                            campaignId = tlv.getValueAsInt();
                        }

                        tlv = request.getOptionalParameter(UPMTlvTag.mobius_message_id);
                        if (tlv != null) {
                            messageId = tlv.getValueAsString();
                        }

                        tlv = request.getOptionalParameter(UPMTlvTag.client_message_id);
                        if (tlv != null) {
                            clientMessageId = tlv.getValueAsString();
                        }
                    } catch (TlvConvertException ex) {
                        logger.error("(Customer ID: {}, Connection ID: {}): Cannot get Mobius campaign ID TLV parameter.", customerId, customerConnectionId, ex);
                    }

                    if (Strings.isNotBlank(messageId)) {
                        try {
                            // A parsable message id is split into its message, conversation and
                            // customer transaction ids; otherwise the raw value is kept as the
                            // message id and the other two stay null.
                            MobiusMessageId mobiusMessageId = MobiusMessageId.parse(messageId);
                            messageId = mobiusMessageId.getMessageId();
                            conversationId = mobiusMessageId.getConversationId();
                            customerTransactionId = mobiusMessageId.getCustomerTransactionId();
                        }
                        catch (JsonProcessingException ex) {
                            logger.warn("(Customer ID: {}, Connection ID: {}, Message ID: {}): Cannot parse mobius message id. Probably old format.", customerId, customerConnectionId, messageId);
                        }
                    }

                    // Copies into final variables so the task below can capture them.
                    final Integer _campaignId = campaignId;
                    final String _messageId = messageId;
                    final String _conversationId = conversationId;
                    final String _customerTransactionId = customerTransactionId;
                    final String _clientMessageId = clientMessageId;

                    // Tasks are ranked by campaign id, or by customer id when the campaign TLV is
                    // absent.
                    int rank = (campaignId != null) ? campaignId : customerId;

                    executor.execute(rank, () -> {
                        try {
                            // The delivery receipt bit of esm_class marks a delivery receipt;
                            // anything else is treated as an incoming message.
                            if ((deliverSm.getEsmClass() & SmppConstants.ESM_CLASS_MT_SMSC_DELIVERY_RECEIPT) != 0) {
                                Tlv msgIdTlv = deliverSm.getOptionalParameter(SmppConstants.TAG_RECEIPTED_MSG_ID);
                                Tlv messageStateTlv = deliverSm.getOptionalParameter(SmppConstants.TAG_MSG_STATE);

                                // Receipts without a campaign id, a receipted_message_id or a
                                // message_state are dropped.
                                if (null == _campaignId || msgIdTlv == null || messageStateTlv == null) {
                                    return;
                                }

                                try {
                                    String srcAddr = deliverSm.getSourceAddress().getAddress();
                                    String dstAddr = deliverSm.getDestAddress().getAddress();

                                    String receiptedMessageId = msgIdTlv.getValueAsString();
                                    byte messageState = messageStateTlv.getValueAsByte();

                                    processDlr(customerId, _campaignId, _messageId, _conversationId, _customerTransactionId,
                                            receiptedMessageId, messageState, Instant.now(), srcAddr, dstAddr, _clientMessageId);
                                }
                                catch (TlvConvertException ex1) {
                                    logger.error("(Customer ID: {}, Connection ID: {}): Error to get TAG_RECEIPTED_MSG_ID or TAG_MSG_STATE  TLV value.", customerId, customerConnectionId, ex1);
                                }
                            }
                            else {
                                mobiusIncomingMessagesService.processIncomingMessage(customerId, _campaignId, _messageId, customerConnectionId, _conversationId, deliverSm);
                            }
                        }
                        catch (Throwable th) { // NOSONAR - We need to process all errors here
                            logger.error("(Customer ID: {}, Connection ID: {}): Error smpp request processing", customerId, customerConnectionId, th);
                        }
                    });
                }
            }
        }

        return 0;
    };

    // Applies one delivery receipt to the parts cache. Receipts for messages not in the cache,
    // such as expired ones or ones already final, are ignored, and so are non-final states such as
    // enroute or accepted. A failed state on any part ends the whole message at once; DELIVERED
    // marks that part and ends the message only when all parts are delivered. An ended message
    // gets a status, an optional delivery callback and a DLR log row.
    private void processDlr(int customerId, int campaignId, String messageId, String conversationId, String customerTransactionId,
                            String routerMessageId, byte messageState, Instant ts, String srcAddr, String dstAddr, String clientMessageId) {
        Optional<SmsCacheItem> smsPartsOpt = messagePartsCache.get(messageId);
        if (smsPartsOpt.isPresent()) {
            SmsCacheItem smsCacheItem = smsPartsOpt.get();
            // campaignOpt stays null until needed, so the campaign is looked up at most once per
            // receipt.
            Optional<Campaign> campaignOpt = null;

            int finalState = -1;

            // Final failed states
            if ((messageState == SmppConstants.STATE_REJECTED)
                        || (messageState == SmppConstants.STATE_DELETED)
                        || (messageState == SmppConstants.STATE_EXPIRED)
                        || (messageState == SmppConstants.STATE_UNDELIVERABLE)
                        || (messageState == 9)
                        || (messageState == 10)) {
                // States 9 and 10 are treated as final failures here too; below they map to
                // SKIPPED and FILTERED.
                finalState = messageState;

                // Remove cache for this message id
                removeMessagePartsCache(messageId);

                // Set status message in conversation message
                mobiusIncomingMessagesService.processConversationMessagesState(campaignId, messageId, srcAddr, Conversation.OutConversationItem.State.FAILED);
            }
            // Delivered state
            else if (messageState == SmppConstants.STATE_DELIVERED) {
                // allDelivered starts true and is cleared by any slot that is null, or that has
                // another router id and is not yet DELIVERED. For a 3-part message with parts 0
                // and 1 already delivered, a receipt for part 2 updates that slot and leaves
                // allDelivered true; had part 1 still been 0 it would be false.
                boolean allDelivered = true;

                for (SmsPartCacheItem part : smsCacheItem.getSmsPartCacheItems()) {
                    if (part != null) {
                        if (part.getRouterMessageId().equals(routerMessageId)) {
                            part.setMessageSate(messageState);
                        }
                        else if (part.getMessageSate() != SmppConstants.STATE_DELIVERED) {
                            allDelivered = false;
                        }
                    }
                    else {
                        allDelivered = false;
                    }
                }

                if (allDelivered) {
                    finalState = messageState;

                    // Remove cache for this message id
                    removeMessagePartsCache(messageId);

                    // Set status message in conversation message
                    mobiusIncomingMessagesService.processConversationMessagesState(campaignId, messageId, srcAddr, Conversation.OutConversationItem.State.DELIVERED);

                    if (null==campaignOpt) {
                        campaignOpt = getCampaign(campaignId);
                    }

                    if (campaignOpt.isPresent()) {
                        Campaign campaign = campaignOpt.get();
                        if (campaign.getConnectionId() != null) {
                            SmppClient connection = getMobiusConnection(campaign.getConnectionId());
                            // The impression goes out on delivery only for connections that bill
                            // campaigns on delivery.
                            if (connection != null && connection.isBillCampaignsOnDelivery()) {
                                sendImpression(campaign, smsCacheItem.getCampaignMessage());
                            }
                        }
                        else {
                            logger.warn("(Campaign ID: {}): No connection configured.", campaignId);
                        }
                    }
                    else {
                        logger.warn("(Campaign ID: {}): No campaign found.", campaignId);
                    }

                    // Loss prevention hears of the delivery only while the campaign has a running
                    // executor.
                    CampaignRunExecutor campaignRunExecutor = campaignRuns.get(campaignId);
                    if (campaignRunExecutor != null) {
                        campaignRunExecutor.getLossPrevention().processClickRateLossPreventionDlr(messageId, true,
                                smsCacheItem.getCampaignMessage().getShortlinkDomain(), smsCacheItem.getCampaignMessage().getTemplateId());
                    }
                }
            }

            // finalState is still -1 for non-final states and for parts that leave the message
            // incomplete, so nothing is logged for them.
            if (finalState != -1) {
                Message.MessageStatus messageStatus;
                if (finalState == 9) {
                    messageStatus = Message.MessageStatus.SKIPPED;
                }
                else
                if (finalState == 10) {
                    // Filtered messages are also reported to loss prevention while the campaign
                    // has an executor.
                    CampaignRunExecutor campaignRunExecutor = campaignRuns.get(campaignId);
                    if (campaignRunExecutor != null) {
                        campaignRunExecutor.getLossPrevention().processDrlFilteringRateLossPrevention(messageId,
                                smsCacheItem.getCampaignMessage().getShortlinkDomain(), smsCacheItem.getCampaignMessage().getTemplateId());
                    }

                    messageStatus = Message.MessageStatus.FILTERED;
                }
                else {
                    // Other final states map to the status numbered state plus 100; DELIVERED, 2
                    // in SMPP, gives 102, and REJECTED, 8, gives 108. The same number goes to the
                    // delivery callback.
                    messageStatus = Message.MessageStatus.valueOf(finalState + 100);
                }

                // Account settings are read on each final receipt to find the delivery callback
                // URL.
                Account account = configurationService.getAccountSettings(customerId);
                // The delivery callback goes out only when the account has a non-blank delivery
                // callback URL and the campaign is found.
                if (Strings.isNotBlank(account.getCallbackUrlDelivery())) {
                    if (null == campaignOpt) {
                        campaignOpt = getCampaign(campaignId);
                    }

                    if (campaignOpt.isPresent()) {
                        mobiusCallbackService.processMessageDeliverCallback(campaignOpt.get(), account, messageId,
                                conversationId, customerTransactionId, messageStatus, finalState + 100, dstAddr, srcAddr, null, null, clientMessageId);
                    }
                }

                // The row is queued for processLogs rather than written here; computeIfAbsent
                // creates a campaign's list atomically the first time.
                LinkedList<DlrLog> log = dlrLog.computeIfAbsent(campaignId, k -> new LinkedList<>());
                synchronized (log) {
                    log.add(new DlrLog(customerId, messageId, conversationId, customerTransactionId, finalState, ts, srcAddr, dstAddr, clientMessageId));
                }
            }
        }
    }

    // Returns null for a connection that is not loaded, which callers treat as no route.
    public SmppClient getMobiusConnection(int connectionId) {
        return this.mobiusConnectionTasks.get(connectionId);
    }

    // Reconciles loaded clients with the connections in the database. New ones get a client
    // pointed at the router host and port with the configured submit timeout, which is started and
    // registered; existing ones only have their bill-on-delivery flag refreshed; clients whose
    // connection is no longer listed are removed and closed. A failure is logged and keeps
    // whatever earlier steps did.
    private synchronized void loadMobiusConnections() {
        try {
            List<CustomerConnection> connections = dao.getCustomerConnections();

            // Starts as every loaded id; ids still listed in the database are removed below,
            // leaving only the ones to close.
            HashSet<Integer> notExistingConnections = new HashSet<>(mobiusConnectionTasks.keySet());

            if (logger.isTraceEnabled()) {
                logger.trace("Loading mobius connections...");
            }

            for (CustomerConnection connection : connections) {
                if (logger.isTraceEnabled()) {
                    logger.trace("(Customer ID: {}, Connection ID: {}): Check connection.", connection.getCustomerId(), connection.getCustomerConnId());
                }


                SmppClient mobiusConnection = mobiusConnectionTasks.get(connection.getCustomerConnId());
                if (mobiusConnection == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Connection {} not loaded. Initializing.", connection);
                    }

                    //noinspection ObjectAllocationInLoop
                    mobiusConnection = new SmppClient(
                            configuration.getRouterHost(),
                            configuration.getRouterPort(),
                            connection.getCustomerId(),
                            connection.getCustomerConnId(),
                            connection.isBillCampaignsOnDelivery(),
                            mobiusSmppRequestCallback) {
                        {
                            setRequestTimeout(MobiusService.this.configuration.getRouterSubmitTimeout());
                        }
                    };

                    mobiusConnection.start();

                    mobiusConnectionTasks.put(connection.getCustomerConnId(), mobiusConnection);
                }
                else {
                    if (connection.isBillCampaignsOnDelivery() != mobiusConnection.isBillCampaignsOnDelivery()) {
                        mobiusConnection.setBillCampaignsOnDelivery(connection.isBillCampaignsOnDelivery());
                    }
                }

                notExistingConnections.remove(connection.getCustomerConnId());
            }


            for(Integer connectionId : notExistingConnections) {
                if (logger.isDebugEnabled()) {
                    logger.debug("(Connection ID: {}): Does not exist anymore. Removing.", connectionId);
                }

                SmppClient mobiusConnection = mobiusConnectionTasks.remove(connectionId);
                mobiusConnection.close();
            }
        }
        catch (Exception ex) {
            logger.error("Load mobius connections error.", ex);
        }
    }

    public Optional<Integer> stopCampaign(int campaignId) {
        return stopCampaign(campaignId, null);
    }

    // Asks a running executor to stop with STOPPED and the given status string and returns its
    // campaign id; removal from campaignRuns happens later in handleCampaignStop.
    public Optional<Integer> stopCampaign(int campaignId, String statusString) {
        CampaignRunExecutor campaignRunExecutor = campaignRuns.get(campaignId);

        if (null==campaignRunExecutor) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}: Stop campaign - cannot find campaign run", campaignId);
            }

            // Cannot find running campaign
            return Optional.empty();
        }

        Campaign.CampaignType campaignType = campaignRunExecutor.getCampaignRun().getCampaign().getCampaignType();
        if ((campaignType != Campaign.CampaignType.SIMPLE)
                && (campaignType != Campaign.CampaignType.RESPONDER)
                && (campaignType != Campaign.CampaignType.OPTIN)
                && (campaignType != Campaign.CampaignType.DRIP)) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}: Stop campaign - not stopping campaign of type {}", campaignRunExecutor.getCampaignRun(), campaignType);
            }

            // Can stop only SIMPLE, RESPONDER, OPTIN or DRIP campaigns
            return Optional.empty();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("{}: Stop campaign.", campaignRunExecutor.getCampaignRun());
        }

        campaignRunExecutor.stop(CampaignStatus.STOPPED, statusString);
        return Optional.of(campaignRunExecutor.getCampaignRun().getCampaign().getCampaignId());
    }

    // Creates an API instance from a template with an optional priority and timezone, on the
    // template's connection.
    Optional<CampaignRunExecutor> createCampaign(Campaign campaignTemplate, Integer priority, String tz) {
        return createCampaign(campaignTemplate, Campaign.CampaignType.API_INSTANCE, priority, tz, null);
    }

    Optional<CampaignRunExecutor> createCampaign(Campaign campaignTemplate, Campaign.CampaignType campaignType, Integer connectionId) {
        return createCampaign(campaignTemplate, campaignType, null, null, connectionId);
    }

    // Clones the template into a new campaign of the given type, saves it and starts a run. The
    // connection id falls back to the template's; with neither, nothing is created and empty is
    // returned. The clone starts STOPPED with no attachment and points back to the template, whose
    // related id is then set to the clone's id read after the insert. SECOND_STAGE clones have
    // scheduling turned off. The run is not added to campaignRuns here.
    Optional<CampaignRunExecutor> createCampaign(Campaign campaignTemplate, Campaign.CampaignType campaignType, Integer priority, String tz, Integer connectionId) {
        if (connectionId==null) {
            connectionId = campaignTemplate.getConnectionId();
        }

        if (connectionId==null) {
            logger.warn("{}: Cannot create campaign from template, connection id is null.", campaignTemplate);
        } else {
            Campaign campaign = campaignTemplate.clone();

            if (connectionId != null) {
                campaign.setConnectionId(connectionId);
            }

            if (tz != null) {
                // Short zone ids are resolved through ZoneId.SHORT_IDS, so "EST" is stored as
                // "-05:00", while full region ids pass through unchanged.
                campaign.setScheduleTz(ZoneId.of(tz, ZoneId.SHORT_IDS).getId());
            }

            if (priority != null) {
                campaign.setPriority(priority);
            }

            if (campaignType == Campaign.CampaignType.SECOND_STAGE) {
                campaign.setScheduleEnabled(false);
                campaign.setTimezoneBasedSchedule(false);
            }

            campaign.setRelatedCampaignId(campaignTemplate.getCampaignId());
            campaign.setCampaignType(campaignType);
            campaign.setCampaignStatus(CampaignStatus.STOPPED);
            campaign.setAttachment(null);

            try {
                dao.createCampaign(campaign);
            } catch (SQLException ex) {
                // A failed insert is rethrown unchecked with the template's id in the message.
                throw new RuntimeException(String.format("(Campaign ID: %d): Cannot create campaign.", campaignTemplate.getCampaignId()), ex);
            }

            campaignTemplate.setRelatedCampaignId(campaign.getCampaignId());

            return Optional.of(startCampaign(campaign));
        }

        return Optional.empty();
    }

    // Creates and starts a run for a campaign object without registering it in campaignRuns. The
    // created time is set to now, which queue ordering uses when the campaign has no queue
    // priority. An empty result from the database raises a RuntimeException.
    CampaignRunExecutor startCampaign(Campaign campaign) {
        Optional<CampaignRun> campaignRunOpt = dao.executeStartCampaign(campaign);
        if (campaignRunOpt.isPresent()) {
            CampaignRun campaignRun = campaignRunOpt.get();
            campaignRun.setCreated(Instant.now());

            SmppClient connection = getMobiusConnection(campaignRun.getCustomerConnId());
            CampaignRunExecutor campaignRunExecutor = new CampaignRunExecutor(campaignRun, dao, asyncDatabaseReader, redisService, this, connection);
            campaignRunExecutor.start();
            return campaignRunExecutor;
        }
        else {
            logger.error("(Campaign ID: {}): Cannot start campaign.", campaign.getCampaignId());
            throw new RuntimeException(String.format("(Campaign ID: %d): Cannot start campaign.", campaign.getCampaignId()));
        }
    }

    // Attaches the related campaign id when the database has one and caches the campaign,
    // replacing any cached copy.
    Optional<Campaign> getCampaignFromDb(int campaignId) {
        Optional<Campaign> campaignOpt = dao.getCampaign(campaignId);
        if (campaignOpt.isPresent()) {
            Campaign campaign = campaignOpt.get();

            Optional<Integer> relatedCampaignIdOpt = dao.findRelatedCampaignId(campaignId);
            if (relatedCampaignIdOpt.isPresent()) {
                campaign.setRelatedCampaignId(relatedCampaignIdOpt.get());
            }

            campaigns.put(campaignId, campaignOpt.get());
        }

        return campaignOpt;
    }

    // Lookup and load both happen under the cache's lock, so concurrent misses for the same id
    // read the database once.
    protected Optional<Campaign> getCampaign(int campaignId) {
        Optional<Campaign> campaignOpt;

        synchronized (campaigns) {
            campaignOpt = campaigns.get(campaignId);

            if (campaignOpt.isEmpty()) {
                campaignOpt = getCampaignFromDb(campaignId);
            }
        }

        return campaignOpt;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
////////// Campaigns
//////////


    public void sendImpression(Campaign campaign, CampaignMessage message) {
        // Impression callbacks need a non-blank impression URL on the campaign.
        if (Strings.isNotBlank(campaign.getImpressionUrl())) {
            mobiusCallbackService.processImpressionCallback(campaign, message);
        }
    }

    // Lower values run first. A non-zero queue priority is used as is; otherwise the run's
    // creation time in epoch milliseconds, so runs without a priority queue in creation order.
    private static long getCampaignRunExecutorPriority(CampaignRunExecutor executor) {
        long priority = executor.getCampaignRun().getCampaign().getQueuePriority();
        if (priority == 0) {
            priority = executor.getCampaignRun().getCreated().toEpochMilli();
        }

        return priority;
    }

    // Returns 0 when the run may start or is already running or suspended, -1 when its country
    // capability is unknown, otherwise its 1-based place in line. Runs compete only with runs for
    // the same country and connection: running and suspended ones count toward the capability's
    // maximum, and queued ones with a lower priority value are ahead. With a maximum of 2, one
    // running and nobody ahead gives 0; two running and one queued run ahead gives 2.
    public synchronized long checkInQueueCampaignIsReadyToRun(CampaignRunExecutor campaignRunExecutor) {
        if (campaignRunExecutor.getCampaign().getCampaignStatus() == CampaignStatus.RUNNING || campaignRunExecutor.getCampaign().getCampaignStatus() == CampaignStatus.SUSPENDED) {
            return 0;
        }

        CountryCapability countryCapability = campaignRunExecutor.getCountryCapability().getCountryCapability();

        if (countryCapability==null) {
            return -1;
        }

        long currentCampaignPriority = getCampaignRunExecutorPriority(campaignRunExecutor);
        int maxNumberOfRunningCampaigns = countryCapability.getMaxNumberOfRunningCampaigns();

        // The list includes the calling run itself; it is never counted, since it is neither
        // running nor suspended here and its priority is not below its own.
        List<CampaignRunExecutor> queue = campaignRuns.values()
                .stream()
                .filter(campaignRun -> campaignRun.getCountryCapability().getCountryCapability() != null
                        &&
                        (campaignRun.getCountryCapability().getCountryCapability().getCountryId() == countryCapability.getCountryId())
                        &&
                        Objects.equals(campaignRun.getCountryCapability().getCountryCapability().getConnectionId(), countryCapability.getConnectionId()))
                .collect(Collectors.toList());

        long currentRunningCount = queue.stream().filter(
                campaignRun ->   (campaignRun.getCampaign().getCampaignStatus() == CampaignStatus.RUNNING ||
                                campaignRun.getCampaign().getCampaignStatus() == CampaignStatus.SUSPENDED)
        ).count();

        long queuePosition = queue.stream().filter(
                run -> {
                    long priority = getCampaignRunExecutorPriority(run);

                    return (run.getCampaignRun().getCampaign().getCampaignStatus() == CampaignStatus.QUEUED) && (priority < currentCampaignPriority);
                }
        ).count();

        // A full capacity makes the run wait even when nobody is ahead, returning 1.
        if ((currentRunningCount<maxNumberOfRunningCampaigns) && (queuePosition==0)) {
            return 0;
        }

        return queuePosition+1;
    }


    public MobiusDAO getDao() {
        return dao;
    }

    public void setDao(MobiusDAO dao) {
        this.dao = dao;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public RedisService getRedisService() {
        return redisService;
    }

    public void setRedisService(RedisService redisService) {
        this.redisService = redisService;
    }

    // Null until init creates it with the "S" prefix and the configured node id.
    public SmsIdGenerator getSmsIdGenerator() {
        return smsIdGenerator;
    }

    // The ranked pool that runs deliver_sm processing; release shuts it down.
    public RankedFixedSizeThreadPoolExecutor getExecutor() {
        return executor;
    }

    public ConfigurationService getConfigurationService() {
        return configurationService;
    }

    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public AsyncDatabaseReader getAsyncDatabaseReader() {
        return asyncDatabaseReader;
    }

    public void setAsyncDatabaseReader(AsyncDatabaseReader asyncDatabaseReader) {
        this.asyncDatabaseReader = asyncDatabaseReader;
    }

    public MobiusApiService getMobiusApiService() {
        return mobiusApiService;
    }

    public void setMobiusApiService(MobiusApiService mobiusApiService) {
        this.mobiusApiService = mobiusApiService;
    }

    public MobiusCallbackService getMobiusCallbackService() {
        return mobiusCallbackService;
    }

    public void setMobiusCallbackService(MobiusCallbackService mobiusCallbackService) {
        this.mobiusCallbackService = mobiusCallbackService;
    }

    public MobiusIncomingMessagesService getMobiusIncomingMessagesService() {
        return mobiusIncomingMessagesService;
    }

    public void setMobiusIncomingMessagesService(MobiusIncomingMessagesService mobiusIncomingMessagesService) {
        this.mobiusIncomingMessagesService = mobiusIncomingMessagesService;
    }

    public DomainsManagementService getDomainsManagementService() {
        return domainsManagementService;
    }

    public void setDomainsManagementService(DomainsManagementService domainsManagementService) {
        this.domainsManagementService = domainsManagementService;
    }
}
