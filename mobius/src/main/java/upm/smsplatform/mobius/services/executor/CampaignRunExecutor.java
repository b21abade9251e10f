package upm.smsplatform.mobius.services.executor;

import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.pdu.SubmitSmResp;
import com.cloudhopper.smpp.tlv.Tlv;
import com.cloudhopper.smpp.type.Address;
import com.cloudhopper.smpp.type.SmppInvalidArgumentException;
import com.cloudhopper.commons.util.ByteArrayUtil;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

import upm.simsystem.gsm0340.PduGenerator;
import upm.simsystem.gsm0340.TpDataCodingScheme;
import upm.smsplatform.mobius.api.serialization.PhonebookContactToJsonConverter;
import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.entities.PhonebookContact;
import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;
import upm.smsplatform.mobius.commons.template.Template;
import upm.smsplatform.mobius.dao.AsyncDatabaseReader;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.CampaignRun;
import upm.smsplatform.mobius.entities.CampaignStatus;
import upm.smsplatform.mobius.entities.Domain;
import upm.smsplatform.mobius.entities.MessageTemplate;
import upm.smsplatform.mobius.services.ConfigurationService;
import upm.smsplatform.mobius.services.DomainsManagementService;
import upm.smsplatform.mobius.services.MobiusService;
import upm.smsplatform.mobius.services.RedisService;
import upm.smsplatform.mobius.services.context.MessageProcessingContext;
import upm.smsplatform.mobius.services.context.MessageSegment;
import upm.smsplatform.mobius.smpp.SmppClient;
import upm.smsplatform.mobius.smpp.SmppClientConnectionStateListener;
import upm.smsplatform.mobius.utils.MobiusMessageId;
import upm.smsplatform.mobius.utils.Schedule;
import upm.smsplatform.mobius.utils.Smpp;
import upm.smsplatform.mobius.utils.UPMTlvTag;

/**
 * Runs one campaign run on its own thread. Each pass it checks the run may send (the connection,
 * the running-campaign queue, the schedule, the heartbeat and the money hold), reads the
 * campaign's NEW messages page by page, renders them (placeholders, rotations, short links),
 * splits them into segments and submits them over the run's SMPP connection, at most
 * max-in-flight messages at a time. Settled messages go to the submit log, which MobiusService
 * writes to the database. A SIMPLE run finishes when every message has been read and settled;
 * API and second-stage runs read on until stopped smoothly; the others until stopped. Closing
 * writes the rest of the log, stops the run in the database and hands the executor to
 * MobiusService.handleCampaignStop.
 */
public class CampaignRunExecutor {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    private static final long PROCESSING_INTERVAL = 100;
    private static final int PAGE_SIZE = 500;
    // How long an empty read is trusted before the campaign is read again.
    private static final long EMPTY_READ_PAUSE = 1000;
    private static final long HOLD_RETRY_INTERVAL = 10000;
    // How long the time zones of a time-zone-based schedule's NEW messages are trusted.
    private static final long TIME_ZONES_CHECK_INTERVAL = 5000;
    // How long a run waits for a closed or missing connection to come back before it stops with
    // "No route". While the service shuts down, runs wait like this and write nothing.
    private static final long NO_ROUTE_TIMEOUT = 30000;

    private final CampaignRun campaignRun;
    private final MobiusDAO dao;
    private final AsyncDatabaseReader asyncDatabaseReader;
    private final MobiusService mobiusService;
    private volatile SmppClient connection;

    private final LinkedList<Message> submitMessageLog = new LinkedList<>();
    private final LossPrevention lossPrevention = new LossPrevention(this);
    private volatile ConfigurationService.CountryCapabilityHolder countryCapability;
    private volatile Schedule schedule;
    private final Semaphore capacitySemaphore;
    private final Random random = new Random();
    private final Map<String, Pattern> regexpLinkMap = new ConcurrentHashMap<>();

    // Read by ThirdPartyLinksShortener as a field.
    volatile Domain currentDomain;
    private volatile DomainsManagementService.DomainUsageInfo currentDomainUsage;
    private ThirdPartyLinksShortener thirdPartyLinksShortener;

    // Messages read but not yet sent, and messages sent whose segments have not all settled.
    private final LinkedList<CampaignMessage> buffer = new LinkedList<>();
    private final Map<Message, Instant> inFlight = new ConcurrentHashMap<>();
    private String cursor;
    private CompletableFuture<LinkedList<CampaignMessage>> pendingRead;
    private long lastEmptyReadTime = 0;
    private boolean allRead = false;

    // What the run's hold still covers: held amounts minus the costs of messages sent.
    private BigDecimal holdAmount;
    private volatile boolean lowBalance = false;
    private long lastHoldTime = 0;
    private volatile boolean heartbeatSuspended = false;
    private long noRouteSince = 0;
    private boolean timeZonesReady = false;
    private long lastTimeZonesCheck = 0;

    private volatile boolean smoothStop = false;
    private volatile CampaignStatus stopStatus = null;
    private volatile String stopStatusString = null;
    private volatile boolean finished = false;
    private final Thread worker;

    // The Redis service is taken as the callers hand it on; a run publishes nothing.
    public CampaignRunExecutor(CampaignRun campaignRun, MobiusDAO dao, AsyncDatabaseReader asyncDatabaseReader,
                               RedisService redisService, MobiusService mobiusService, SmppClient connection) {
        this.campaignRun = campaignRun;
        this.dao = dao;
        this.asyncDatabaseReader = asyncDatabaseReader;
        this.mobiusService = mobiusService;
        this.connection = connection;
        this.capacitySemaphore = new Semaphore(mobiusService.getConfiguration().getCampaignMaxInFlight());
        this.holdAmount = campaignRun.getHoldAmount() != null ? campaignRun.getHoldAmount() : BigDecimal.ZERO;
        // The low bound of the campaign's id range; no real id equals it.
        this.cursor = String.format("M%09d-%012d", getCampaign().getCampaignId(), 0);
        updateCountryCapability();
        this.worker = new Thread(this::run, "Campaign run " + campaignRun.getCampaignRunId());
        this.worker.setDaemon(true);
    }

    // Returns at once; the run goes on on its own thread. A run without a money hold takes one
    // here, so isLowBalance answers right after start.
    public void start() {
        Campaign campaign = getCampaign();
        if (campaign.getCampaignType() == Campaign.CampaignType.RESPONDER || campaign.getCampaignType() == Campaign.CampaignType.OPTIN) {
            mobiusService.getMobiusIncomingMessagesService().registerResponderCampaign(campaign);
        }
        if (campaign.getShortlinks() != null && campaign.getShortlinks().length > 0) {
            takeDomain();
            if (campaign.isThirdPartyUrlShortenerEnabled()) {
                thirdPartyLinksShortener = new ThirdPartyLinksShortener(this);
            }
        }
        if (holdAmount.signum() == 0) {
            increaseHold();
        }
        if (campaign.getCampaignType() == Campaign.CampaignType.DRIP) {
            seedDripCampaignLog();
        }
        worker.start();
    }

    public void stop(CampaignStatus status) {
        stop(status, null);
    }

    // The campaign goes to STOPPING at once, before the run's thread can see the stop; that thread
    // then settles what is in flight and closes the run with the given status.
    public void stop(CampaignStatus status, String statusString) {
        if (stopStatus == null && !finished) {
            mobiusService.setCampaignStatus(getCampaign(), CampaignStatus.STOPPING);
            stopStatusString = statusString;
            stopStatus = status;
            wakeUp();
        }
    }

    // The run finishes once nothing is left to read or in flight. May be called before start and
    // any number of times.
    public void stopSmoothly() {
        smoothStop = true;
        wakeUp();
    }

    // Takes the campaign's current settings from the database into the live Campaign instance,
    // then rebuilds the country capability and the schedule from them.
    public void checkUpdate() {
        Campaign campaign = getCampaign();
        dao.getCampaign(campaign.getCampaignId()).ifPresent(reloaded -> {
            boolean responder = campaign.getCampaignType() == Campaign.CampaignType.RESPONDER
                    || campaign.getCampaignType() == Campaign.CampaignType.OPTIN;
            if (responder && !finished) {
                mobiusService.getMobiusIncomingMessagesService().unregisterResponderCampaign(campaign);
            }
            campaign.update(reloaded);
            if (responder && !finished) {
                mobiusService.getMobiusIncomingMessagesService().registerResponderCampaign(campaign);
            }
        });
        updateCountryCapability();
    }

    private void updateCountryCapability() {
        Campaign campaign = getCampaign();
        countryCapability = mobiusService.getConfigurationService()
                .getCountryCapabilities(campaign.getCountryId(), campaign.getConnectionId())
                .orElse(new ConfigurationService.CountryCapabilityHolder(null));
        if (campaign.isScheduleEnabled() && Strings.isNotBlank(campaign.getScheduleTimes())) {
            String mask = countryCapability.getCountryCapability() != null ? countryCapability.getCountryCapability().getScheduleTimes() : null;
            schedule = new Schedule(campaign.getScheduleTimes(), mask, campaign.getScheduleTz());
        }
        else {
            schedule = null;
        }
    }

    private void wakeUp() {
        synchronized (worker) {
            worker.notifyAll();
        }
    }

    private void run() {
        while (!finished) {
            try {
                process();
            }
            catch (Throwable th) {
                logger.error("{}: Campaign run processing error.", this, th);
            }
            if (!finished) {
                synchronized (worker) {
                    try {
                        worker.wait(PROCESSING_INTERVAL);
                    }
                    catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        }
    }

    private void process() {
        Campaign campaign = getCampaign();
        if (stopStatus != null) {
            finish(stopStatus, stopStatusString);
            return;
        }
        if (campaignRun.getCampaignRunId() == 0) {
            logger.error("{}: The campaign could not be started: {}", this, campaignRun.getErrorCode());
            finish(CampaignStatus.STOPPED, campaignRun.getErrorCode());
            return;
        }
        if (connection == null || connection.getConnectionState() == SmppClientConnectionStateListener.ConnectionState.CLOSED) {
            connection = mobiusService.getMobiusConnection(campaignRun.getCustomerConnId());
            if (connection == null) {
                if (noRouteSince == 0) {
                    noRouteSince = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - noRouteSince > NO_ROUTE_TIMEOUT) {
                    finish(CampaignStatus.STOPPED, "No route");
                }
                return;
            }
            noRouteSince = 0;
        }

        settleExpired();
        if (thirdPartyLinksShortener != null && currentDomain != null) {
            thirdPartyLinksShortener.auditThirdPartyShortenerLinks();
        }

        if (allRead && buffer.isEmpty() && inFlight.isEmpty()
                && (campaign.getCampaignType() == Campaign.CampaignType.SIMPLE || smoothStop)) {
            finish(campaign.getCampaignType() == Campaign.CampaignType.SIMPLE ? CampaignStatus.COMPLETE : CampaignStatus.STOPPED, null);
            return;
        }

        if (!mayRun()) {
            return;
        }
        readMessages();
        sendMessages();
    }

    // Sets the status the run waits in: QUEUED behind other runs, SCHEDULED outside the schedule,
    // SUSPENDED on a failed heartbeat or without money, else RUNNING. Nothing is sent while the
    // connection is not bound or once the service is stopping. A run without a country capability
    // stops.
    private boolean mayRun() {
        Campaign campaign = getCampaign();
        if (!connection.isConnected() || mobiusService.isGoingStop()) {
            return false;
        }
        long queuePosition = mobiusService.checkInQueueCampaignIsReadyToRun(this);
        if (queuePosition < 0) {
            finish(CampaignStatus.STOPPED, "No country capability");
            return false;
        }
        if (queuePosition > 0) {
            mobiusService.setCampaignStatus(campaign, CampaignStatus.QUEUED);
            return false;
        }
        if (schedule != null && !(campaign.isTimezoneBasedSchedule() ? timeZonesReady() : schedule.ready())) {
            mobiusService.setCampaignStatus(campaign, CampaignStatus.SCHEDULED);
            return false;
        }
        if (lowBalance && System.currentTimeMillis() - lastHoldTime > HOLD_RETRY_INTERVAL) {
            increaseHold();
        }
        if (heartbeatSuspended || lowBalance) {
            mobiusService.setCampaignStatus(campaign, CampaignStatus.SUSPENDED, lowBalance ? "Low balance" : null);
            return false;
        }
        mobiusService.setCampaignStatus(campaign, CampaignStatus.RUNNING);
        return true;
    }

    // A time-zone-based schedule is open while its window is open in a zone of the campaign's NEW
    // messages; a message without a zone counts in the schedule's own zone.
    private boolean timeZonesReady() {
        if (System.currentTimeMillis() - lastTimeZonesCheck > TIME_ZONES_CHECK_INTERVAL) {
            lastTimeZonesCheck = System.currentTimeMillis();
            timeZonesReady = schedule.ready(dao.getCampaignTimeZones(getCampaign().getCampaignId()));
        }
        return timeZonesReady;
    }

    // One page is read at a time, only while the buffer is empty. An empty page means everything
    // has been read for now; runs that keep receiving messages read again after a pause, a DRIP
    // run once it has taken the phone book's new contacts.
    private void readMessages() {
        if (pendingRead != null) {
            if (!pendingRead.isDone()) {
                return;
            }
            try {
                LinkedList<CampaignMessage> page = pendingRead.join();
                if (page.isEmpty()) {
                    allRead = true;
                    lastEmptyReadTime = System.currentTimeMillis();
                }
                else {
                    cursor = page.getLast().getMessageId();
                    buffer.addAll(page);
                    allRead = false;
                }
            }
            catch (Exception ex) {
                logger.error("{}: Cannot read campaign messages.", this, ex);
            }
            pendingRead = null;
        }
        if (buffer.isEmpty() && (!allRead || System.currentTimeMillis() - lastEmptyReadTime > EMPTY_READ_PAUSE)) {
            if (allRead && getCampaign().getCampaignType() == Campaign.CampaignType.DRIP) {
                insertDripMessages();
            }
            pendingRead = asyncDatabaseReader.getCampaignMessages(this, cursor, PAGE_SIZE);
        }
    }

    // A DRIP run whose drip log is empty starts it with the contacts its messages already went to.
    private void seedDripCampaignLog() {
        int campaignId = getCampaign().getCampaignId();
        try {
            if (dao.dripCampaignLogIsEmpty(campaignId)) {
                dao.insertDripCampaignLog(dao.getContactIdsFromCampaignMessages(campaignId), campaignId);
            }
        }
        catch (Exception ex) {
            logger.error("{}: Cannot seed the drip campaign log.", this, ex);
        }
    }

    // Each contact of the phone book without a drip log row gets one NEW message with the text of
    // an enabled template and the contact's fields as placeholders, and is logged.
    private void insertDripMessages() {
        Campaign campaign = getCampaign();
        MessageTemplate template = campaign.getMessageTemplates().stream().filter(MessageTemplate::isEnabled).findFirst().orElse(null);
        if (template == null) {
            return;
        }
        try {
            int contactIdSeq = dao.getPhonebookContactIdSecById(campaign.getCustomerId(), campaign.getAddressBookId());
            List<PhonebookContact> contacts = dao.getContactsByPhonebookAndContactIdSeq(campaign.getCustomerId(),
                    campaign.getAddressBookId(), campaign.getCampaignId(), contactIdSeq, null);
            if (contacts.isEmpty()) {
                return;
            }
            byte dataCoding = Smpp.selectEncoding(template.getText());
            int totalSegments = segment(template.getText(), dataCoding).size();
            int lastId = campaign.getTotalMessages() + campaign.getIdOffset();
            List<CampaignMessage> messages = new ArrayList<>();
            LinkedList<Long> contactIds = new LinkedList<>();
            for (PhonebookContact contact : contacts) {
                CampaignMessage message = new CampaignMessage(0, String.format("M%09d-%012d", campaign.getCampaignId(), ++lastId),
                        null, null, campaign.getSrcAddress(), contact.getPhoneNumber(), template.getText(),
                        Smpp.getEncodingName(dataCoding), totalSegments, false,
                        PhonebookContactToJsonConverter.toJsonNode(contact).toString());
                message.setAddressId(contact.getContactId());
                messages.add(message);
                contactIds.add(contact.getContactId());
            }
            dao.insertCampaignMessages(campaign.getCampaignId(), campaign.getCustomerId(), messages);
            dao.updateCampaignMessagesTemplateId(campaign.getCampaignId(), messages.stream().map(CampaignMessage::getMessageId).toList(), template.getId());
            campaign.setTotalMessages(campaign.getTotalMessages() + messages.size());
            dao.insertDripCampaignLog(contactIds, campaign.getCampaignId());
        }
        catch (Exception ex) {
            logger.error("{}: Cannot insert drip campaign messages.", this, ex);
        }
    }

    private void sendMessages() {
        Campaign campaign = getCampaign();
        BigDecimal rate = mobiusService.getConfigurationService().getPlatformRate(campaign.getCustomerId());
        Iterator<CampaignMessage> iterator = buffer.iterator();
        while (iterator.hasNext() && stopStatus == null && !mobiusService.isGoingStop()) {
            CampaignMessage campaignMessage = iterator.next();

            // Messages to numbers on the customer's stop list are logged as such and not sent.
            if (campaignMessage.getStopListId() != null && !campaignMessage.isIgnoreStopList()) {
                iterator.remove();
                addToSubmitLog(new Message(this, campaignMessage, campaign.getCampaignId(), Message.MessageStatus.STOP_LIST,
                        null, null, null, new ArrayList<>(), Instant.now(), null));
                continue;
            }
            if (schedule != null && campaign.isTimezoneBasedSchedule()
                    && !schedule.readyForTz(Objects.toString(campaignMessage.getPlaceholders().get("tz"), ""))) {
                continue;
            }
            if (isTemplateDisabled(campaignMessage.getTemplateId())) {
                iterator.remove();
                addToSubmitLog(new Message(this, campaignMessage, campaign.getCampaignId(), Message.MessageStatus.SKIPPED,
                        null, null, null, new ArrayList<>(), Instant.now(), null));
                continue;
            }

            // The slot is taken before rendering, which counts the message on its short links.
            if (!capacitySemaphore.tryAcquire()) {
                return;
            }
            String text;
            try {
                text = render(campaignMessage);
            }
            catch (ThirdPartyLinksShortener.ThirdPartyShortenerException ex) {
                // No third-party link is ready yet; the message waits for the next pass.
                capacitySemaphore.release();
                return;
            }
            byte dataCoding = Smpp.selectEncoding(text);
            List<PduGenerator.UserData> userData = segment(text, dataCoding);
            if (!reserve(rate.multiply(BigDecimal.valueOf(userData.size())))) {
                capacitySemaphore.release();
                return;
            }
            iterator.remove();
            submit(campaignMessage, text, dataCoding, userData);
        }
    }

    private boolean isTemplateDisabled(Integer templateId) {
        if (templateId == null) {
            return false;
        }
        return getCampaign().getMessageTemplates().stream()
                .anyMatch(t -> t.getId() == templateId && !t.isEnabled());
    }

    // Placeholders first, then rotations, then short links. The rendered text, the link
    // reference and the short-link domain are kept on the message for the progress write.
    private String render(CampaignMessage campaignMessage) throws ThirdPartyLinksShortener.ThirdPartyShortenerException {
        Campaign campaign = getCampaign();
        String text = Template.replaceTemplate(campaignMessage.getMessageText(), campaignMessage.getPlaceholders(), null);
        text = Template.replaceRotate(text, random);

        if (thirdPartyLinksShortener != null) {
            ThirdPartyLinkContext context = thirdPartyLinksShortener.getThirdPartyLink();
            text = Template.replaceURLs(text, new HashMap<>(context.getLinks()), regexpLinkMap, campaign.isShortlinkUseProtocol());
            campaignMessage.setLinkReference(context.getLinkReference());
            campaignMessage.setShortlinkDomain(context.getDomain());
            campaignMessage.setShortlinkDomainHashtag(context.getHashTag());
        }
        else if (!campaignMessage.getShortlinks().isEmpty() && currentDomain != null) {
            Domain domain = currentDomain;
            text = Template.replaceURLs(text, domain.getName(), campaignMessage.getShortlinks(), regexpLinkMap,
                    campaign.isShortlinkUseProtocol(), campaign.isShortlinkUseSubdomain());
            campaignMessage.setShortlinkDomain(domain.getName());
            campaignMessage.setShortlinkDomainHashtag(domain.getHashTag());
            DomainsManagementService.DomainUsageInfo usage = currentDomainUsage;
            if (usage != null && !mobiusService.getDomainsManagementService().countMessage(usage)) {
                changeDomain(domain.getName());
            }
        }
        return text;
    }

    // GSM 7-bit segments for the default alphabet's data coding, else UCS-2. The concatenation
    // reference is random per message.
    private List<PduGenerator.UserData> segment(String text, byte dataCoding) {
        int reference = random.nextInt(256);
        try {
            if (dataCoding == TpDataCodingScheme.GENERAL_GROUP_DCS_DEFAULT_ALPHABET.getDcs()) {
                return PduGenerator.generateGsm7UserData(reference, text, false);
            }
            return PduGenerator.generateUcs2UserData(reference, text);
        }
        catch (PduGenerator.PduGeneratorException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void submit(CampaignMessage campaignMessage, String text, byte dataCoding, List<PduGenerator.UserData> userData) {
        Campaign campaign = getCampaign();
        String encodingName = Smpp.getEncodingName(dataCoding);
        campaignMessage.setMessageText(text);
        campaignMessage.setEncoding(encodingName);
        campaignMessage.setTotalSegments(userData.size());

        Instant now = Instant.now();
        ArrayList<MessageSegment> segments = new ArrayList<>();
        Message message = new Message(this, campaignMessage, campaign.getCampaignId(), Message.MessageStatus.NEW,
                null, null, capacitySemaphore, segments, now, null);
        message.setPduSegments(userData);
        for (CampaignShortLink shortLink : campaignMessage.getShortlinks()) {
            message.getUsedShortLinkIds().add(ShortLinkEncoderDecoder.shortLinkDecode(shortLink.getLinkId()));
        }
        inFlight.put(message, now.plusMillis(mobiusService.getConfiguration().getRouterSubmitTimeout() * 2));

        // Every segment is in the list before the first one is sent, so no response can settle
        // the message early.
        List<MessageProcessingContext> contexts = new ArrayList<>();
        for (int i = 0; i < userData.size(); i++) {
            MessageSegment segment = new MessageSegment(message, mobiusService.getSmsIdGenerator().next(0L), campaign.getCustomerId(),
                    campaign.getCampaignId(), campaignRun.getCampaignRunId(), campaignMessage.getMessageId(),
                    campaignMessage.getSrcAddress(), campaignMessage.getDstAddress(), encodingName, now, userData.size(), i);
            segments.add(segment);
            contexts.add(new MessageProcessingContext(campaignMessage, message, segment));
        }

        for (int i = 0; i < contexts.size(); i++) {
            MessageProcessingContext context = contexts.get(i);
            PduGenerator.UserData data = userData.get(i);
            try {
                SubmitSm pdu = new SubmitSm();
                pdu.setSourceAddress(new Address(SmppConstants.TON_INTERNATIONAL, SmppConstants.NPI_E164, campaignMessage.getSrcAddress()));
                pdu.setDestAddress(new Address(SmppConstants.TON_INTERNATIONAL, SmppConstants.NPI_E164, campaignMessage.getDstAddress()));
                pdu.setDataCoding(dataCoding);
                if (data.isUdhPresent()) {
                    pdu.setEsmClass(SmppConstants.ESM_CLASS_UDHI_MASK);
                }
                pdu.setRegisteredDelivery(SmppConstants.REGISTERED_DELIVERY_SMSC_RECEIPT_REQUESTED);
                pdu.setShortMessage(data.getShortMessage());
                pdu.addOptionalParameter(new Tlv(UPMTlvTag.mobius_campaign_id, ByteArrayUtil.toByteArray(campaign.getCampaignId())));
                pdu.addOptionalParameter(new Tlv(UPMTlvTag.mobius_message_id, MobiusMessageId.of(campaignMessage.getMessageId(),
                        campaignMessage.getConversationId(), campaignMessage.getCustomerTransactionId()).toJson().getBytes(StandardCharsets.ISO_8859_1)));
                pdu.setReferenceObject(context);
                context.getSubmitSmCompletableFuture().whenComplete((resp, ex) -> onSubmitSmResp(context, resp, ex));
                connection.sendSubmitSm(pdu);
            }
            catch (SmppInvalidArgumentException ex) {
                logger.error("{}: Cannot build submit_sm for {}.", this, campaignMessage.getMessageId(), ex);
                message.expireSubmitSmResp(context.getMessageSegment());
                settle(message);
            }
        }
    }

    private void onSubmitSmResp(MessageProcessingContext context, SubmitSmResp resp, Throwable ex) {
        Message message = context.getMessage();
        MessageSegment segment = context.getMessageSegment();
        try {
            if (ex != null) {
                message.expireSubmitSmResp(segment);
            }
            else {
                // The router id is cached before the message settles, so a receipt finds it.
                if (resp.getCommandStatus() == SmppConstants.STATUS_OK && resp.getMessageId() != null) {
                    mobiusService.putToRouterMessageIdCache(message.getCampaignId(), context.getCampaignMessage(),
                            resp.getMessageId(), segment.getTotalSegments(), segment.getSegmentNumber());
                }
                message.handleSubmitSmResp(segment, resp);
            }
        }
        catch (Exception e) {
            logger.error("{}: Cannot handle the submit response of {}.", this, segment.getMessageId(), e);
        }
        settle(message);
    }

    // Once every segment has a status, the run's router amount takes the message's amount, a
    // message that was not sent gives its platform cost back, and the message joins the submit
    // log; all of this exactly once.
    private void settle(Message message) {
        synchronized (message) {
            if (!message.isAllSubmitSmRespReceived() || message.isBillCompleted()) {
                return;
            }
            message.setBillCompleted();
        }
        inFlight.remove(message);
        campaignRun.getBilledAmountRouter().add(message.getCampaignMessage().getBilledAmountRouter());
        if (message.getMessageStatus() != Message.MessageStatus.SENT) {
            BigDecimal rate = mobiusService.getConfigurationService().getPlatformRate(getCampaign().getCustomerId());
            reserve(rate.multiply(BigDecimal.valueOf(message.getSegments().size())).negate());
        }
        addToSubmitLog(message);
        wakeUp();
    }

    // Messages whose responses never came are failed after twice the request timeout.
    private void settleExpired() {
        Instant now = Instant.now();
        for (Map.Entry<Message, Instant> entry : inFlight.entrySet()) {
            if (now.isAfter(entry.getValue())) {
                entry.getKey().failMessage();
                settle(entry.getKey());
            }
        }
    }

    private void addToSubmitLog(Message message) {
        synchronized (submitMessageLog) {
            submitMessageLog.add(message);
        }
    }

    // Counts the platform cost of a message against the hold, asking for a larger hold first when
    // the cost does not fit. A negative cost gives the amount back.
    private synchronized boolean reserve(BigDecimal cost) {
        if (cost.compareTo(holdAmount) > 0 && (!increaseHold() || cost.compareTo(holdAmount) > 0)) {
            return false;
        }
        holdAmount = holdAmount.subtract(cost);
        return true;
    }

    // Asks the database for a larger hold; a refusal marks the run as low on balance.
    private synchronized boolean increaseHold() {
        lastHoldTime = System.currentTimeMillis();
        var result = dao.executeCampaignRunIncreaseHold(campaignRun.getCampaignRunId(), holdAmount);
        if (result.isPresent() && "OK".equals(result.get().getErrorCode())) {
            holdAmount = result.get().getHoldAmount();
            lowBalance = false;
        }
        else {
            lowBalance = true;
        }
        return !lowBalance;
    }

    private void takeDomain() {
        mobiusService.getDomainsManagementService().takeDomain(getCampaign()).ifPresentOrElse(usage -> {
            currentDomainUsage = usage;
            currentDomain = usage.getDomain();
        }, () -> logger.error("{}: No short link domain available.", this));
    }

    // Called when the domain carried its maximum or looks blocked. Only the current domain is
    // replaced, so repeated reports about an old domain change nothing.
    void changeDomain(String domainName) {
        DomainsManagementService.DomainUsageInfo usage = currentDomainUsage;
        if (usage != null && usage.getDomain().getName().equals(domainName)) {
            mobiusService.getDomainsManagementService().releaseDomain(usage);
            takeDomain();
        }
    }

    // Reads stop; messages in flight get until their deadline, then fail. The rest of the submit
    // log is written here, since the run leaves MobiusService's map, before the run is stopped in
    // the database.
    private void finish(CampaignStatus status, String statusString) {
        buffer.clear();
        long deadline = System.currentTimeMillis() + mobiusService.getConfiguration().getRouterSubmitTimeout();
        while (!inFlight.isEmpty() && System.currentTimeMillis() < deadline) {
            synchronized (worker) {
                try {
                    worker.wait(PROCESSING_INTERVAL);
                }
                catch (InterruptedException ex) {
                    break;
                }
            }
        }
        for (Message message : inFlight.keySet()) {
            message.failMessage();
            settle(message);
        }

        List<Message> log;
        synchronized (submitMessageLog) {
            log = new LinkedList<>(submitMessageLog);
            submitMessageLog.clear();
        }
        if (!log.isEmpty()) {
            try {
                dao.updateCampaignProgress(getCampaign().getCampaignId(), campaignRun.getCampaignRunId(),
                        campaignRun.getBilledAmountRouter(), log);
            }
            catch (Exception ex) {
                logger.error("{}: Cannot write the final campaign progress.", this, ex);
            }
        }

        dao.executeStopCampaign(campaignRun.getCampaignRunId(), status.getValue(), statusString);
        mobiusService.setCampaignStatus(getCampaign(), status, statusString);
        Campaign campaign = getCampaign();
        if (campaign.getCampaignType() == Campaign.CampaignType.RESPONDER || campaign.getCampaignType() == Campaign.CampaignType.OPTIN) {
            mobiusService.getMobiusIncomingMessagesService().unregisterResponderCampaign(campaign);
        }
        if (currentDomainUsage != null) {
            mobiusService.getDomainsManagementService().releaseDomain(currentDomainUsage);
        }
        finished = true;
        mobiusService.handleCampaignStop(this);
        logger.info("{}: Finished with status {}.", this, status);
    }

    // A pass rate under the minimum disables the template; messages of a disabled template are
    // skipped. The change is stored with the campaign.
    public void processHeartbeatResponseByTemplate(int templateId, int passRate) {
        boolean enabled = passRate >= mobiusService.getConfiguration().getLossPreventionMinHeartbeatPassRate();
        Campaign campaign = getCampaign();
        for (MessageTemplate template : campaign.getMessageTemplates()) {
            if (template.getId() == templateId && template.isEnabled() != enabled) {
                template.setEnabled(enabled);
                dao.updateCampaignMessageTemplates(campaign);
            }
        }
    }

    // A pass rate under the minimum suspends sending until a later heartbeat passes.
    public void processHeartbeatResponse(int passRate) {
        heartbeatSuspended = passRate < mobiusService.getConfiguration().getLossPreventionMinHeartbeatPassRate();
        wakeUp();
    }

    // Own short links of one page: each message gets copies of the campaign's links, with the
    // numeric part of its message id as the message reference, and the ids are stored in one
    // batch.
    public void processShortLinkUrls(LinkedList<CampaignMessage> messages) throws Exception {
        ArrayList<CampaignShortLink> shortLinks = new ArrayList<>();
        for (CampaignMessage campaignMessage : messages) {
            long reference = Long.parseLong(campaignMessage.getMessageId().substring(11));
            for (CampaignShortLink shortLink : getCampaign().getShortlinks()) {
                CampaignShortLink copy = shortLink.clone();
                copy.setMessageReference(reference);
                campaignMessage.getShortlinks().add(copy);
                shortLinks.add(copy);
            }
            campaignMessage.setLinkReference(reference);
        }
        if (!shortLinks.isEmpty()) {
            dao.createShortLinkUrls(getCampaign().getCampaignId(), shortLinks);
        }
    }

    public CampaignRun getCampaignRun() {
        return campaignRun;
    }

    public Campaign getCampaign() {
        return campaignRun.getCampaign();
    }

    public List<Message> getSubmitMessageLog() {
        return submitMessageLog;
    }

    public ConfigurationService.CountryCapabilityHolder getCountryCapability() {
        return countryCapability;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public boolean isScheduleWaiting() {
        return getCampaign().getCampaignStatus() == CampaignStatus.SCHEDULED;
    }

    public boolean hasMessagesInFlight() {
        return !inFlight.isEmpty();
    }

    public boolean isLowBalance() {
        return lowBalance;
    }

    public LossPrevention getLossPrevention() {
        return lossPrevention;
    }

    MobiusService getMobiusService() {
        return mobiusService;
    }

    boolean isBillCampaignsOnDelivery() {
        SmppClient client = connection;
        return client != null && client.isBillCampaignsOnDelivery();
    }

    void sendImpression(CampaignMessage campaignMessage) {
        mobiusService.sendImpression(getCampaign(), campaignMessage);
    }

    @Override
    public String toString() {
        return String.format("CampaignRunExecutor{campaignId=%d, campaignRunId=%d}",
                getCampaign().getCampaignId(), campaignRun.getCampaignRunId());
    }
}
