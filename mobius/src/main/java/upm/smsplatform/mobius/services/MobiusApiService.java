/*
 * Accepts batches of API send requests and routes each one to a long-lived campaign run, found by
 * customer, product type and a "timezone:priority" key. Missing runs are created from the
 * customer's template campaign, and runs are replaced once the clock passes into a later hour.
 * Each recipient becomes a CampaignMessage with its own id, segment count and placeholder JSON.
 * Messages are queued per customer and campaign, and a background thread writes them to the
 * database. Insert results fill in per-message responses, and the caller's future completes once
 * every message in its batch has one. init must run before requests are accepted, and release
 * stops the flush thread and the executor.
 */
package upm.smsplatform.mobius.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.commons.touple.Touple;
import upm.commons.touple.Touple3;
import upm.simsystem.gsm0340.PduGenerator;
import upm.simsystem.gsm0340.TpDataCodingScheme;
import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.api.ApiException;
import upm.smsplatform.mobius.api.ApiLowBalanceException;
import upm.smsplatform.mobius.api.ApiRequest;
import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.api.ApiResponse;
import upm.smsplatform.mobius.api.handlers.ObjectStoreApiHandler;
import upm.smsplatform.mobius.dao.AsyncDatabaseReader;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.AttachmentInfo;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.CampaignRun;
import upm.smsplatform.mobius.entities.CampaignStatus;
import upm.smsplatform.mobius.entities.InsertCampaignMessageResult;
import upm.smsplatform.mobius.services.executor.CampaignRunExecutor;
import upm.smsplatform.mobius.smpp.SmppClient;
import upm.smsplatform.mobius.utils.Smpp;

/**
 * A Spring bean. DependsOn makes the container create the named dao, configuration and service
 * beans before this one, so they exist when init starts the flush thread.
 */
@Component(value = "mobius-api-service")
@Qualifier(value = "mobius-api-service")
@DependsOn(value = {"dao", "configuration", "configuration-service", "mobius-service"})
public class MobiusApiService {

    final Logger logger = LogManager.getLogger(this.getClass().getName());

    @Autowired
    @Qualifier(value = "dao")
    private MobiusDAO dao;

    @Autowired
    @Qualifier(value = "configuration")
    private Configuration configuration;

    @Autowired
    @Qualifier(value = "mobius-service")
    private MobiusService mobiusService;

    @Autowired
    @Qualifier(value = "async-database-reader")
    private AsyncDatabaseReader asyncDatabaseReader;

    @Autowired
    @Qualifier(value = "redis")
    private RedisService redisService;

    // Written by init and release and read on every pass of the flush thread's loop; volatile
    // makes the flush thread see the change made on another thread.
    private volatile boolean running = false;
    // Set only after the flush thread has started without error. processApiRequest rejects every
    // request while it is false, including after release.
    private boolean initialized = false;
    // Monitor the flush thread waits on between passes. writeApiMessages notifies it so new
    // messages are flushed at once, and release notifies it so the thread exits without waiting
    // out its timeout.
    private final Object messagesProcessingSync = new Object();
    // Serializes finding, creating and hourly replacing of campaign runs, so two requests with the
    // same key never build two runs for it.
    private final Object campaignRunCreationSync = new Object();
    // Guards reading and advancing a campaign's message total while ids are handed out.
    private final Object messageIdAllocationSync = new Object();
    // Maps the display names clients may send to region ids that ZoneId accepts; any other string
    // is passed to ZoneId unchanged.
    private final Map<String, String> timezoneReplacement = Map.of("Eastern Time", "US/Eastern",
            "Central Time", "US/Central",
            "Pacific Time", "US/Pacific");

    // Key under which the request's timezone is stored in the placeholder JSON.
    static final String PARAM_TIMEZONE_STR = "tz";

    // Inner key of infiniteCampaignRuns, made of timezone and priority. For example, "US/Eastern"
    // with priority 2 gives "US/Eastern:2", and a null timezone gives "null:2".
    private static final String INFINITE_CAMPAIGN_TZ_PRIORITY_KEY = "%s:%d";

    // A hash tag is '#' followed by one or more letters, digits, '_', '-' or '+'. Group 1 is the
    // tag without its '#', so "#Promo-1" yields "Promo-1".
    private static final String EXTRACT_HASH_TAG_REGEXP = "#([A-Za-z0-9_\\-\\+]+)";
    private static final Pattern EXTRACT_HASH_TAG_PATTERN = Pattern.compile(EXTRACT_HASH_TAG_REGEXP);

    // Source of batch ids, starting at 0. Each processApiRequest call takes the next one, which
    // links insert results back to the caller's batch.
    private final AtomicInteger batchIdSequence = new AtomicInteger();
    // Customer id, then product type, then "timezone:priority" key, giving the run that receives
    // matching requests. One executor can appear under several product types when its campaign
    // name has several hash tags.
    private final Map<Integer, Map<String, Map<String, CampaignRunExecutor>>> infiniteCampaignRuns = new ConcurrentHashMap<>();
    // Messages accepted but not yet written to the database, by customer id and then campaign id.
    // Each list is a LinkedList that writers and the flush thread lock on directly.
    private final Map<Integer, Map<Integer, List<CampaignMessage>>> campaignApiMessages = new ConcurrentHashMap<>();
    // Open batches by batch id: the caller's future, the batch's messages by message id, and the
    // responses collected so far. An entry is removed once its future completes, or when
    // processing fails.
    private final Map<Integer, Touple3<CompletableFuture<List<ApiResponse>>, Map<String, CampaignMessage>, Map<String, ApiResponse>>> apiRequestBatchMap =
            new ConcurrentHashMap<>();

    // The core size is the maximum: with an unbounded queue the pool never grows past its core
    // size, so up to 16 requests are processed at once.
    private final ExecutorService serviceExecutor = new ThreadPoolExecutor(16,
            16,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    // Flushes pending messages, then waits up to 200 ms or until notified, for as long as running
    // is true. An interrupt during the wait ends the thread.
    private final Thread apiMessagesDbFlushThread = new Thread(() -> {
        while (running) {

            processApiCampaignsMessages();

            synchronized (messagesProcessingSync) {
                try {
                    messagesProcessingSync.wait(200);
                } catch (Exception ignored) {
                    return;
                }
            }
        }
    }, "MobiusService - api messages db flush.");

    // Starts the flush thread before setting initialized, so no request is accepted until
    // something will write its messages.
    @PostConstruct
    public void init() {
        logger.info("Initializing {}", this.getClass());
        try {
            running = true;
            apiMessagesDbFlushThread.start();
            initialized = true;
        } catch (Exception ex) {
            logger.error("Initialixation error.", ex);
        }
    }

    // Clears both flags first, so new requests are refused and the flush loop sees it must stop.
    // notifyAll then wakes the thread from its wait. shutdown lets tasks already queued run but
    // accepts no new ones.
    @PreDestroy
    public void release() {
        initialized = false;
        running = false;
        synchronized (messagesProcessingSync) {
            messagesProcessingSync.notifyAll();
        }
        serviceExecutor.shutdown();
    }

    // Rebuilds an executor around a stored run and starts it. With finish true, the executor is
    // told to stop smoothly before it starts and is not put in infiniteCampaignRuns, so no new
    // request is routed to it. It is still registered in mobiusService's maps either way.
    private void restoreInfiniteCampaign(CampaignRun campaignRun, boolean finish) {

        if (logger.isDebugEnabled()) {
            logger.debug("Restoring campaign run: {}", campaignRun);
        }

        final SmppClient mobiusConnection = mobiusService.getMobiusConnection(campaignRun.getCustomerConnId());
        final CampaignRunExecutor campaignRunExecutor = new CampaignRunExecutor(campaignRun,
                dao, asyncDatabaseReader,
                redisService,
                mobiusService,
                mobiusConnection);
        if (finish) {
            campaignRunExecutor.stopSmoothly();
        }

        if (!finish) {
            // Registers the run under every hash tag in its campaign name. A campaign name without
            // tags leaves the run reachable only through mobiusService's maps.
            final Map<String, Map<String, CampaignRunExecutor>> customerCampaignMap = infiniteCampaignRuns
                    .computeIfAbsent(campaignRun.getCampaign().getCustomerId(), k -> new ConcurrentHashMap<>());

            Set<String> productTypes = extractProductType(campaignRun.getCampaign().getCampaignName());
            for (String product_type : productTypes) {
                final Map<String, CampaignRunExecutor> tzPriorityMap = customerCampaignMap.computeIfAbsent(product_type, k -> new ConcurrentHashMap<>());

                // Uses the same key format that processApiRequest builds from a request, so a
                // restored run is found again by requests with the same timezone and priority.
                final String key = String.format(INFINITE_CAMPAIGN_TZ_PRIORITY_KEY,
                        campaignRun.getCampaign().getScheduleTz(),
                        campaignRun.getCampaign().getPriority());

                tzPriorityMap.put(key, campaignRunExecutor);
            }

        }
        mobiusService.campaignRuns.put(campaignRun.getCampaign().getCampaignId(), campaignRunExecutor);
        mobiusService.campaigns.put(campaignRun.getCampaign().getCampaignId(), campaignRun.getCampaign());
        campaignRunExecutor.start();
    }

    // Reloads API instance runs at startup. Runs marked STOPPING are finalized as STOPPED and not
    // restored. A run created in an earlier clock hour is restored in finishing mode. For example,
    // a run created at 09:40 and restored at 10:05 is told to stop smoothly, while one created at
    // 10:01 keeps taking requests.
    void restoreInfiniteCampaigns() throws SQLException {
        final List<CampaignRun> rowset = dao.restoreCampaignRuns(Campaign.CampaignType.API_INSTANCE);
        for (final CampaignRun item : rowset) {

            if (item.getCampaign().getCampaignStatus() == CampaignStatus.STOPPING) {
                dao.executeStopCampaign(item.getCampaignRunId(), CampaignStatus.STOPPED.getValue(), null);
                mobiusService.setCampaignStatus(item.getCampaign(), CampaignStatus.STOPPED);
                continue;
            }

            if (Instant.now().truncatedTo(ChronoUnit.HOURS).isAfter(item.getCreated().truncatedTo(ChronoUnit.HOURS))) {
                restoreInfiniteCampaign(item, true);
            } else {
                restoreInfiniteCampaign(item, false);
            }
        }
    }

    // Appends each campaign's new messages to the shared pending lists, then wakes the flush
    // thread so they are written without waiting for its timeout.
    private void writeApiMessages(int customerId, Map<Integer, List<CampaignMessage>> messagesToSaveMap) {

        for (Map.Entry<Integer, List<CampaignMessage>> entry : messagesToSaveMap.entrySet()) {

            Integer campaignId = entry.getKey();
            List<CampaignMessage> messagesToSave = entry.getValue();

            // computeIfAbsent on the concurrent maps makes concurrent writers for the same
            // customer and campaign share a single list. Appends then happen under that list's own
            // lock.
            Map<Integer, List<CampaignMessage>> campaignIdApiMessagesMap = campaignApiMessages.computeIfAbsent(customerId, c -> new ConcurrentHashMap<>());
            List<CampaignMessage> campaignApiMessagesList = campaignIdApiMessagesMap.computeIfAbsent(campaignId, c -> new LinkedList<>());

            synchronized (campaignApiMessagesList) {
                campaignApiMessagesList.addAll(messagesToSave);
            }
        }

        synchronized (messagesProcessingSync) {
            messagesProcessingSync.notify();
        }
    }

    // Runs on the flush thread. For each pending list it takes a snapshot and clears the list
    // under the list's lock, inserts the snapshot, and turns each insert result into a response
    // for the batch it came from. Messages added while the insert runs go into the cleared list
    // and are picked up on the next pass.
    private void processApiCampaignsMessages() {

        for (Map.Entry<Integer, Map<Integer, List<CampaignMessage>>> entry : campaignApiMessages.entrySet()) {

            Integer customerId = entry.getKey();
            Map<Integer, List<CampaignMessage>> campaignIdMessagesMap = entry.getValue();

            for (Map.Entry<Integer, List<CampaignMessage>> cmpgnEntry : campaignIdMessagesMap.entrySet()) {
                Integer campaignId = cmpgnEntry.getKey();
                List<CampaignMessage> campaignMessagesList = cmpgnEntry.getValue();

                // Checked without the lock only to skip idle lists cheaply; the copy and clear
                // below happen under the lock.
                if (campaignMessagesList.isEmpty()) {
                    continue;
                }
                List<CampaignMessage> campaignMessageListCopy;
                synchronized (campaignMessagesList) {
                    campaignMessageListCopy = new LinkedList<>(campaignMessagesList);
                    campaignMessagesList.clear();
                }

                try {
                    // Each result carries the batch id and message id it belongs to. When the
                    // message duplicates an earlier one, it also carries that earlier message's
                    // id.
                    List<InsertCampaignMessageResult> resultList = dao.insertCampaignMessages(campaignId, customerId, campaignMessageListCopy);

                    for (InsertCampaignMessageResult result : resultList) {

                        Touple3<CompletableFuture<List<ApiResponse>>, Map<String, CampaignMessage>, Map<String, ApiResponse>>
                                batch = apiRequestBatchMap.get(result.getBatchId());
                        if (batch != null) {
                            Map<String, CampaignMessage> batchMessageMap = batch.getSecond();
                            Map<String, ApiResponse> batchResponseMap = batch.getThird();
                            final CampaignMessage campaignMessage = batchMessageMap.get(result.getMessageId());
                            if (campaignMessage != null) {
                                // An anonymous ApiResponse subclass whose instance initializer
                                // copies the message's fields. The created date is the time the
                                // insert result is handled, not the time the request arrived.
                                final ApiResponse response = new ApiResponse() {{
                                    setMessageId(campaignMessage.getMessageId());
                                    setFrom(campaignMessage.getSrcAddress());
                                    setTo(campaignMessage.getDstAddress());
                                    setSmsCount(campaignMessage.getTotalSegments());
                                    setCreatedDate(Instant.now());
                                    setMessageText(campaignMessage.getMessageText());
                                    setConversationId(campaignMessage.getConversationId());
                                    setCustomerTransactionId(campaignMessage.getCustomerTransactionId());
                                }};
                                String status = "OK";
                                // A result naming an earlier message is reported as ALREADY_EXISTS
                                // with that id; all others are reported as OK.
                                if (Strings.isNotBlank(result.getDuplicatedWithMessageId())) {
                                    status = "ALREADY_EXISTS";
                                    response.setDuplicatedWithMessageId(result.getDuplicatedWithMessageId());
                                }
                                response.setSubmitStatus(status);
                                batchResponseMap.put(campaignMessage.getMessageId(), response);

                                // processApiRequest fills the batch's message map completely
                                // before any of its messages reach the pending lists. So matching
                                // sizes means every message has a response. For example, a batch
                                // of three recipients completes on the third result, even if the
                                // results come from different campaigns or flush passes. The
                                // response list follows the map's iteration order, not the request
                                // order.
                                if (batchMessageMap.size() == batchResponseMap.size()) {
                                    apiRequestBatchMap.remove(result.getBatchId());
                                    CompletableFuture<List<ApiResponse>> future = batch.getFirst();
                                    future.complete(new LinkedList<>(batchResponseMap.values()));
                                }
                            } else {
                                logger.error("No message (ID: {}) found for batch (ID: {}).",
                                        result.getMessageId(), result.getBatchId());
                            }
                        } else {
                            logger.error("No batch  (ID: {}) found.", result.getBatchId());
                        }
                    }

                } catch (SQLException | IOException ex) {
                    // Puts the snapshot back at the head of the list ahead of anything queued
                    // meanwhile, so the same messages are retried in their original order on the
                    // next pass.
                    logger.error("Error. Copy api messages back to list", ex);
                    synchronized (campaignMessagesList) {
                        campaignMessagesList.addAll(0, campaignMessageListCopy);
                    }
                }
            }
        }
    }

    // For each API campaign the DAO reports as not running, sets its stored status to STOPPED,
    // starts it through mobiusService, and registers the run under each of its hash tags. The key
    // is built the same way as in restoreInfiniteCampaign.
    void startNotRunningApiCampaigns() {
        final List<Campaign> campaigns = dao.getNotRunningApiCampaigns();

        for (Campaign campaign : campaigns) {
            dao.updateCampaignStatus(campaign.getCampaignId(), CampaignStatus.STOPPED);

            final CampaignRunExecutor campaignRunExecutor = mobiusService.startCampaign(campaign);
            final CampaignRun campaignRun = campaignRunExecutor.getCampaignRun();
            mobiusService.campaignRuns.put(campaign.getCampaignId(), campaignRunExecutor);

            final Map<String, Map<String, CampaignRunExecutor>> customerCampaignMap = infiniteCampaignRuns
                    .computeIfAbsent(campaignRun.getCampaign().getCustomerId(), k -> new ConcurrentHashMap<>());

            Set<String> productTypes = extractProductType(campaignRun.getCampaign().getCampaignName());
            for (String product_type : productTypes) {
                final Map<String, CampaignRunExecutor> tzPriorityMap = customerCampaignMap.computeIfAbsent(product_type, k -> new ConcurrentHashMap<>());

                final String key = String.format(INFINITE_CAMPAIGN_TZ_PRIORITY_KEY,
                        campaignRun.getCampaign().getScheduleTz(),
                        campaignRun.getCampaign().getPriority());

                tzPriorityMap.put(key, campaignRunExecutor);
            }
        }
    }

    // Returns the future at once and does the work on serviceExecutor. Every request in the list
    // is validated before anything is created, so one invalid request fails the whole batch with
    // nothing queued. Requests that pass are routed, and their messages are built and queued
    // together at the end.
    public CompletableFuture<List<ApiResponse>> processApiRequest(int customerId, int webUserId, List<ApiRequest> request) {
        final CompletableFuture<List<ApiResponse>> future = new CompletableFuture<>();

        if (!initialized) {
            future.completeExceptionally(new ApiException("Service not initialized."));
            return future;
        }
        // Taken on the caller's thread, before the task is queued, so the id is fixed for the
        // lifetime of the future.
        final int batchId = batchIdSequence.getAndIncrement();

        serviceExecutor.execute(() -> {
            try {
                for (ApiRequest req : request) {
                    try {
                        validateApiRequest(customerId, req);
                    } catch (ApiRequestValidationException vex) {
                        logger.warn("API request validation error.", vex);
                        future.completeExceptionally(vex);
                        return;
                    }
                }

                // Created empty for a customer with no runs yet, so the per-product lookups below
                // always have a map to work in.
                final Map<String, Map<String, CampaignRunExecutor>> campaignTagsRunMap = infiniteCampaignRuns
                        .computeIfAbsent(customerId, k -> new ConcurrentHashMap<>());

                final Map<Integer, List<CampaignMessage>> messagesToSaveMap = new HashMap<>();
                final Map<String, CampaignMessage> campaignMessageMap = new ConcurrentHashMap<>();
                final Map<String, ApiResponse> apiResponseMap = new ConcurrentHashMap<>();

                final Touple3<CompletableFuture<List<ApiResponse>>, Map<String, CampaignMessage>, Map<String, ApiResponse>> tuple
                        = Touple.of(future, campaignMessageMap, apiResponseMap);

                // Registered before any message exists so the flush thread can always find the
                // batch. Every failure path below removes it again.
                apiRequestBatchMap.put(batchId, tuple);
                for (ApiRequest req : request) {

                    final String timezone = req.getTimezone();
                    // A request without a priority uses 0, giving keys such as "US/Eastern:0".
                    final int priority = req.getPriority() != null ? req.getPriority() : 0;
                    final String productType = req.getProductType();
                    // Read only when a new run is created from the template. An existing run under
                    // the same key keeps its own schedule setting.
                    final boolean ignoreSchedule = req.isIgnoreSchedule();
                    final boolean ignoreStopList = req.isIgnoreStopList();

                    final Map<String, CampaignRunExecutor> campaignTzPriorityMap = campaignTagsRunMap
                            .computeIfAbsent(productType, k -> new ConcurrentHashMap<>());

                    final String key = String.format(INFINITE_CAMPAIGN_TZ_PRIORITY_KEY, timezone, priority);

                    CampaignRunExecutor campaignRunExecutor;
                    try {
                        synchronized (campaignRunCreationSync) {
                            // The mapping function runs only when no run exists for the key. It
                            // builds one from the customer's template for this product type.
                            // Checked exceptions cannot leave the lambda, so failures are wrapped
                            // in RuntimeException, and the catch below unwraps an ApiException
                            // cause for the caller.
                            campaignRunExecutor = campaignTzPriorityMap.computeIfAbsent(key, k -> {
                                final Campaign campaignTemplate = dao.findApiCampaignTemplate(customerId, productType);
                                if (campaignTemplate != null) {
                                    if (ignoreSchedule) {
                                        campaignTemplate.setScheduleEnabled(false);
                                    }
                                    final Optional<CampaignRunExecutor> createdCampaignOptional = mobiusService.createCampaign(campaignTemplate,
                                            priority, timezone);
                                    if (createdCampaignOptional.isPresent()) {

                                        final CampaignRunExecutor cRunExecutor = createdCampaignOptional.get();
                                        mobiusService.campaignRuns.put(cRunExecutor.getCampaignRun().getCampaign().getCampaignId(),
                                                cRunExecutor);
                                        return cRunExecutor;
                                    } else {
                                        logger.error("Cannot create campaign from campaign template: {}", campaignTemplate);
                                        ApiException exception = new ApiException("Cannot create campaign from campaign template.");
                                        throw new RuntimeException(exception);
                                    }
                                } else {
                                    ApiRequestValidationException exception;
                                    // The error text names the '#API' tag when the product type is
                                    // "API" in any letter case; otherwise it names the requested
                                    // tag.
                                    if (productType.equalsIgnoreCase("API")) {
                                        exception = new ApiRequestValidationException("No product type specified, default product type is API. Please specify correct product type in request or set #API hash tag in campaign name.");
                                    } else {
                                        exception = new ApiRequestValidationException(String.format("No campaign found for product type: %s. Please specify #%s hash tag in campaign name.", productType, productType));
                                    }
                                    logger.error("No campaign found for customer id: {} and product type: {}", customerId, productType);
                                    throw new RuntimeException(exception);
                                }
                            });

                            // When the clock has moved into a later hour than the run's creation,
                            // the run is replaced. A new run is built from the template the old
                            // run points to through its related campaign id. The new executor is
                            // put in the map before the old one is told to stop smoothly, so later
                            // lookups under the same key find the new run. Both steps run under
                            // campaignRunCreationSync, so the check and the swap act as one
                            // step. Instant truncation is in UTC: a run created at 10:59 is
                            // replaced by a request at 11:00.
                            if (Instant.now().truncatedTo(ChronoUnit.HOURS).isAfter(
                                    campaignRunExecutor.getCampaignRun().getCreated().truncatedTo(ChronoUnit.HOURS))) {

                                // The replacement is built from the template the current run
                                // points to, not looked up again by product type, so it follows
                                // the same template even if that template's tags have changed.
                                final Campaign campaignTemplate = dao.getApiCampaignTemplate(campaignRunExecutor.getCampaignRun()
                                        .getCampaign()
                                        .getRelatedCampaignId());

                                final Optional<CampaignRunExecutor> newCampaignRunExecutorOpt = mobiusService.createCampaign(campaignTemplate,
                                        priority, timezone);

                                // Thrown directly and handled by the catch below, which completes
                                // the future with this exception.
                                if (!newCampaignRunExecutorOpt.isPresent()) {
                                    logger.warn("No template campaign found for customer id: {} and product type: {}", customerId, productType);
                                    throw new ApiRequestValidationException(String.format("No template campaign found for product type: %s.", productType));
                                }

                                final CampaignRunExecutor newCampaignRunExecutor = newCampaignRunExecutorOpt.get();
                                campaignTzPriorityMap.put(key, newCampaignRunExecutor);
                                campaignRunExecutor.stopSmoothly();
                                campaignRunExecutor = newCampaignRunExecutor;
                                // Registers the new run in mobiusService's map under its own
                                // campaign id.
                                mobiusService.campaignRuns.put(campaignRunExecutor.getCampaignRun().getCampaign().getCampaignId(),
                                        campaignRunExecutor);
                            }
                        }
                    } catch (Exception ex) {

                        // Removes the batch so that nothing waits on it, then fails the whole
                        // future. Messages built for earlier requests in the list are dropped,
                        // because writeApiMessages is never reached.
                        apiRequestBatchMap.remove(batchId);
                        if (ex.getCause() instanceof ApiException) {
                            future.completeExceptionally(ex.getCause());
                        } else {
                            future.completeExceptionally(ex);
                        }
                        return;
                    }

                    if (req.getAttachment() != null) {
                        // Attachment ids are "<campaign id>$<random UUID>", such as "7$" followed
                        // by a UUID. The id is set on the request so the placeholder JSON below
                        // carries it as attachment_id.
                        final String attachmentId = String.format("%d$%s", campaignRunExecutor.getCampaignRun().getCampaign().getCampaignId(),
                                UUID.randomUUID().toString()
                        );
                        req.setAttachmentId(attachmentId);
                        ObjectStoreApiHandler.saveImageToDisk(configuration, attachmentId, req.getAttachment());
                    }

                    // A request without a sender address uses the source address of the run's
                    // campaign.
                    final String srcAddress = req.getFrom() != null ? req.getFrom()
                            : campaignRunExecutor.getCampaignRun().getCampaign().getSrcAddress();

                    // The text's encoding decides how segments are counted. The GSM 7-bit default
                    // alphabet is split with the GSM7 generator and anything else with the UCS2
                    // one, and the number of user-data parts is the message's segment count.
                    final byte dataCoding = Smpp.selectEncoding(req.getMessageText());
                    final String encoding = Smpp.getEncodingName(dataCoding);

                    final int totalSegments;
                    if (dataCoding == TpDataCodingScheme.GENERAL_GROUP_DCS_DEFAULT_ALPHABET.getDcs()) {
                        final List<PduGenerator.UserData> segments = PduGenerator.generateGsm7UserData(0,
                                req.getMessageText(), false);
                        totalSegments = segments.size();
                    } else {
                        final List<PduGenerator.UserData> segments = PduGenerator.generateUcs2UserData(0,
                                req.getMessageText());
                        totalSegments = segments.size();
                    }

                    synchronized (messageIdAllocationSync) {

                        final Campaign campaign = campaignRunExecutor.getCampaignRun().getCampaign();
                        // Message ids continue from the campaign's running total plus its offset,
                        // and are pre-incremented. For campaign 7 with 10 messages and offset 0,
                        // the first id is "M000000007-000000000011". messageIdAllocationSync
                        // keeps concurrent requests on the same campaign from reusing ids.
                        int startId = campaign.getTotalMessages() + campaign.getIdOffset();
                        final List<CampaignMessage> messagesToSave = messagesToSaveMap.computeIfAbsent(campaign.getCampaignId(),
                                k -> new LinkedList<>());

                        // Each recipient gets its own message and id; one leading '+' is removed
                        // from the number before it is stored.
                        for (String to : req.getTo()) {
                            if (to.startsWith("+")) {
                                to = to.substring(1);
                            }

                            final String messageId = String.format("M%09d-%012d", campaign.getCampaignId(), ++startId);
                            // Built per recipient because phone_number differs for each. It is
                            // null if serialization fails.
                            String placeholders = generatePlaceholders(to, req);
                            final CampaignMessage campaignMessage = new CampaignMessage(batchId, messageId,
                                    req.getConversationId(),
                                    req.getCustomerTransactionId(),
                                    srcAddress, to,
                                    req.getMessageText(),
                                    encoding,
                                    totalSegments,
                                    ignoreStopList,
                                    placeholders);

                            // Keyed by message id so the flush thread can match each insert result
                            // to its message and count the batch as complete.
                            campaignMessageMap.put(campaignMessage.getMessageId(), campaignMessage);

                            messagesToSave.add(campaignMessage);
                        }
                        // count only the messages added for this request
                        campaign.setTotalMessages(campaign.getTotalMessages() + req.getTo().size());
                    }

                    // Checked after the messages are built. On low balance the whole batch fails
                    // and nothing from it is queued, since the return skips writeApiMessages.
                    if (campaignRunExecutor.isLowBalance()) {
                        apiRequestBatchMap.remove(batchId);
                        future.completeExceptionally(new ApiLowBalanceException("Low balance."));
                        return;
                    }
                }

                // All messages of the batch are handed over in one call, grouped by campaign id,
                // so the flush thread sees a complete batch.
                if (!messagesToSaveMap.isEmpty()) {
                    writeApiMessages(customerId, messagesToSaveMap);
                }
            } catch (Throwable ex) {
                logger.error("Error API request processing.", ex);
                apiRequestBatchMap.remove(batchId);
                future.completeExceptionally(ex);
            }
        });

        return future;
    }

    // Collects every problem into one message and throws once, so the client sees all errors
    // together. For example, an empty product type and blank text give "No message text specified.
    // No product type specified. Invalid product type. ".
    private void validateApiRequest(int customerId, ApiRequest request) throws ApiRequestValidationException {
        final StringBuilder errorTextBuilder = new StringBuilder();
        if (Strings.isNotBlank(request.getTimezone())) {
            String timezone = request.getTimezone().strip();
            // Common display names are mapped to region ids, and ZoneId.SHORT_IDS also accepts
            // short ids such as "EST". A valid timezone replaces the request's own string, so the
            // run key, the run's campaign and the placeholders get a name ZoneId accepts.
            timezone = timezoneReplacement.getOrDefault(timezone, timezone);
            try {
                // ZoneId throws DateTimeException for unknown ids. On failure the request keeps
                // its original string, which is the value the error message quotes.
                ZoneId.of(timezone, ZoneId.SHORT_IDS);
                request.setTimezone(timezone);
            } catch (DateTimeException ex) {
                timezone = null;
            }
            if (timezone == null) {
                errorTextBuilder.append(String.format("Invalid timezone: %s. ", request.getTimezone()));
            }
        }

        // Appends at most one blank-address error, however many blank addresses the list holds.
        if (!request.getTo().isEmpty()) {
            for (String addr : request.getTo()) {
                if (addr.isBlank()) {
                    errorTextBuilder.append("Destination address cannot be blank. ");
                    break;
                }
            }
        } else {
            errorTextBuilder.append("No destination address specified. ");
        }

        if (Strings.isBlank(request.getMessageText())) {
            errorTextBuilder.append("No message text specified. ");
        }

        if (Strings.isBlank(request.getProductType())) {
            errorTextBuilder.append("No product type specified. ");
        }

        // The product type must be usable as a campaign-name hash tag. For example, "Promo 1"
        // fails because of its space, while "Promo_1" passes.
        Matcher matcher = EXTRACT_HASH_TAG_PATTERN.matcher("#" + request.getProductType());

        if (!matcher.matches()) {
            errorTextBuilder.append("Invalid product type. ");
        }

        // A given attachment id must belong to an attachment stored for this customer.
        if (request.getAttachmentId() != null) {
            final Optional<AttachmentInfo> attachmentInfoOpt =
                    dao.getAttachmentInfo(customerId, request.getAttachmentId());
            if (attachmentInfoOpt.isEmpty()) {
                errorTextBuilder.append(String.format("Incorrect attachment id: %s. ", request.getAttachmentId()));
            }
        }

        if (request.getAttachmentId() != null && request.getAttachment() != null) {
            errorTextBuilder.append("Attachment ID is not applicable for requests with attachment data. ");
        }

        final String errorText = errorTextBuilder.toString();
        if (Strings.isNotBlank(errorText)) {
            throw new ApiRequestValidationException(errorText);
        }
    }

    // Archives only API template campaigns. It drops the customer's routing entries for every hash
    // tag in the template's name. Each related run is then archived, through its executor if one
    // is active and directly in the database otherwise, and the template itself is archived last.
    // It returns true only in that case. Removing by tag also drops runs built from other
    // templates that share a tag.
    public boolean archiveApiCampaign(int campaignId) {
        final Optional<Campaign> campaignOpt = mobiusService.getCampaign(campaignId);
        if (campaignOpt.isPresent()) {
            final Campaign campaign = campaignOpt.get();
            if (campaign.getCampaignType() == Campaign.CampaignType.API_TEMPLATE) {
                final Map<String, Map<String, CampaignRunExecutor>> customerCampaignMap = infiniteCampaignRuns
                        .get(campaign.getCustomerId());
                if (customerCampaignMap != null) {
                    Set<String> productTypes = extractProductType(campaign.getCampaignName());
                    for (String product_type : productTypes) {
                        customerCampaignMap.remove(product_type);
                    }
                }
                final List<Campaign> relatedCampaigns = dao.getRelatedCampaigns(campaignId);
                for (Campaign rCampaign : relatedCampaigns) {
                    final CampaignRunExecutor campaignRunExecutor = mobiusService.campaignRuns.get(rCampaign.getCampaignId());
                    if (campaignRunExecutor != null) {
                        campaignRunExecutor.stop(CampaignStatus.ARCHIVED);
                    } else {
                        dao.updateCampaignStatus(rCampaign.getCampaignId(), CampaignStatus.ARCHIVED);
                    }
                }
                dao.updateCampaignStatus(campaignId, CampaignStatus.ARCHIVED);
                return true;

            } else {
                logger.warn("Campaign (ID: {}) type {} cannot be archived.", campaignId, campaign.getCampaignType());
            }
        } else {
            logger.warn("No campaign (ID: {}) found.", campaignId);
        }

        return false;
    }

    // Prunes the routing map. Runs created in an earlier clock hour are stopped smoothly and
    // removed. Runs that are RUNNING, STOPPED, SCHEDULED or SUSPENDED stay unless their template
    // no longer carries this product type tag, and they also stay if the template cannot be
    // loaded. Runs in any other status are removed without being stopped.
    void auditInfiniteCampaigns() {
        infiniteCampaignRuns.values().forEach(customerMap -> customerMap.entrySet().forEach(entry -> {

            final String product_type = entry.getKey();
            final Map<String, CampaignRunExecutor> tzPriorityMap = entry.getValue();
            final Iterator<Map.Entry<String, CampaignRunExecutor>> iterator = tzPriorityMap.entrySet().iterator();

            while (iterator.hasNext()) {
                final CampaignRunExecutor campaignRunExecutor = iterator.next().getValue();

                if (Instant.now().truncatedTo(ChronoUnit.HOURS).isAfter(
                        campaignRunExecutor.getCampaignRun().getCreated().truncatedTo(ChronoUnit.HOURS))) {

                    campaignRunExecutor.stopSmoothly();
                    // The concurrent map's entry-set iterator supports remove, so entries are
                    // dropped while the loop walks the map.
                    iterator.remove();
                } else if (campaignRunExecutor.getCampaignRun().getCampaign().getCampaignStatus() == CampaignStatus.RUNNING
                        || campaignRunExecutor.getCampaignRun().getCampaign().getCampaignStatus() == CampaignStatus.STOPPED
                        || campaignRunExecutor.getCampaignRun().getCampaign().getCampaignStatus() == CampaignStatus.SCHEDULED
                        || campaignRunExecutor.getCampaignRun().getCampaign().getCampaignStatus() == CampaignStatus.SUSPENDED) {

                    final Optional<Campaign> templateCampaignOpt = mobiusService.getCampaignFromDb(
                            campaignRunExecutor.getCampaignRun().getCampaign().getRelatedCampaignId());

                    if (templateCampaignOpt.isPresent()) {
                        final Campaign templateCampaign = templateCampaignOpt.get();
                        Set<String> productTypes = extractProductType(templateCampaign.getCampaignName());
                        if (!productTypes.contains(product_type)) {
                            iterator.remove();
                        }
                    }
                } else {
                    iterator.remove();
                }

            }
        }));
    }

    // Returns the distinct hash tags in a campaign name, without '#' and with case kept. For
    // example, "Sale #Promo #VIP #Promo" gives {"Promo", "VIP"}. A null or empty name gives an
    // empty set.
    public static Set<String> extractProductType(String campaignName) {
        Set<String> result = new HashSet<>();
        if (Strings.isNotEmpty(campaignName)) {
            Matcher matcher = EXTRACT_HASH_TAG_PATTERN.matcher(campaignName);
            while (matcher.find()) {

                result.add(matcher.group(1));
            }
        }
        return result;
    }

    // Builds a pretty-printed JSON object with phone_number and each request field that is not
    // null. The timezone written is the one validation set on the request. It returns null if
    // serialization fails.
    private String generatePlaceholders(String to, ApiRequest request) {
        try {
            final JsonNodeFactory factory =
                    new JsonNodeFactory(false);
            final ObjectMapper mapper = new ObjectMapper();

            final ObjectNode rootNode = factory.objectNode();
            rootNode.put("phone_number", to);
            if (request.getState() != null) {
                rootNode.put("state", request.getState());
            }

            if (request.getTimezone() != null) {
                rootNode.put(PARAM_TIMEZONE_STR, request.getTimezone());
            }

            if (request.getFirstName() != null) {
                rootNode.put("first_name", request.getFirstName());
            }

            if (request.getLastName() != null) {
                rootNode.put("last_name", request.getLastName());
            }

            if (request.getGender() != null) {
                rootNode.put("gender", request.getGender());
            }

            if (request.getCountry() != null) {
                rootNode.put("country", request.getCountry());
            }

            if (request.getCustom1() != null) {
                rootNode.put("custom_1", request.getCustom1());
            }

            if (request.getCustom2() != null) {
                rootNode.put("custom_2", request.getCustom2());
            }

            if (request.getCustom3() != null) {
                rootNode.put("custom_3", request.getCustom3());
            }

            if (request.getCustom4() != null) {
                rootNode.put("custom_4", request.getCustom4());
            }

            if (request.getCustom5() != null) {
                rootNode.put("custom_5", request.getCustom5());
            }

            if (request.getCustom6() != null) {
                rootNode.put("custom_6", request.getCustom6());
            }

            if (request.getCustom7() != null) {
                rootNode.put("custom_7", request.getCustom7());
            }

            if (request.getCustom8() != null) {
                rootNode.put("custom_8", request.getCustom8());
            }

            if (request.getCustom9() != null) {
                rootNode.put("custom_9", request.getCustom9());
            }

            if (request.getCustom10() != null) {
                rootNode.put("custom_10", request.getCustom10());
            }

            if (request.getAttachmentId() != null) {
                rootNode.put("attachment_id", request.getAttachmentId());
            }

            // The pretty printer spreads the object over several lines, so the stored placeholder
            // string spans several lines.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
        } catch (JsonProcessingException ex) {
            logger.error("Cannot generate placeholders.", ex);
            return null;
        }
    }
}
