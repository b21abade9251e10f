/*
 * Processes inbound SMS deliveries: it decodes each DeliverSm's text, joins multipart segments,
 * and routes the result to a live chat conversation, a campaign's keyword reply actions, a route's
 * responder campaigns, or the general incoming-message store. Conversation state is held in memory
 * in conversationMap, keyed by initial campaign ID and target phone. A background timer runs every
 * five seconds to reconcile campaign schedules, abandon or time out idle conversations, and resend
 * an unanswered question once. Reply logs, incoming messages and attachment records are buffered
 * in lists and written to the DAO in batches by copyReplyLog/processReplyLog, processIncomingLog
 * and processAttachments(); a failed write puts its batch back at the front of the buffer.
 */
package upm.smsplatform.mobius.services;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.pdu.DeliverSm;
import com.cloudhopper.smpp.tlv.Tlv;
import com.cloudhopper.smpp.tlv.TlvConvertException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.simsystem.gsm0340.PduGenerator;
import upm.simsystem.gsm0340.PduParser;
import upm.simsystem.gsm0340.PduUtils;
import upm.simsystem.gsm0340.TpDataCodingScheme;
import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.commons.entities.Conversation.ConversationItem;
import upm.smsplatform.mobius.commons.entities.Conversation.ConversationResultItem;
import upm.smsplatform.mobius.commons.entities.Conversation.InConversationItem;
import upm.smsplatform.mobius.commons.entities.Conversation.OutConversationItem;
import upm.smsplatform.mobius.commons.entities.Conversation.State;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.Account;
import upm.smsplatform.mobius.entities.AiPrompt;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.Campaign.CampaignType;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.CampaignStatus;
import upm.smsplatform.mobius.entities.ConversationAnswerCache;
import upm.smsplatform.mobius.entities.ConversationTemplate;
import upm.smsplatform.mobius.entities.ConversationTemplate.ConversationTemplateItem;
import upm.smsplatform.mobius.entities.ConversationTemplate.NumericConversationTemplateItem;
import upm.smsplatform.mobius.entities.ConversationTemplate.OptInConversationTemplateItem;
import upm.smsplatform.mobius.entities.ConversationTemplate.Option;
import upm.smsplatform.mobius.entities.ConversationTemplate.PollConversationTemplateItem;
import upm.smsplatform.mobius.entities.ConversationTemplate.SingleChoiceConversationTemplateItem;
import upm.smsplatform.mobius.entities.ConversationTemplate.TextConversationTemplateItem;
import upm.smsplatform.mobius.entities.ConversationTemplate.ZipCodeConversationTemplateItem;
import upm.smsplatform.mobius.entities.IncomingMessage;
import upm.smsplatform.mobius.entities.LeadFieldValidator;
import upm.smsplatform.mobius.entities.ReplyAction;
import upm.smsplatform.mobius.entities.ReplyAction.KeywordAction;
import upm.smsplatform.mobius.entities.ReplyLog;
import upm.smsplatform.mobius.entities.StoredObject;
import upm.smsplatform.mobius.services.context.ConversationContext;
import upm.smsplatform.mobius.services.context.IncomingConcatMessage;
import upm.smsplatform.mobius.services.executor.CampaignRunExecutor;
import upm.smsplatform.mobius.utils.ComplexBilledAmount;
import upm.smsplatform.mobius.utils.GptClient;
import upm.smsplatform.mobius.utils.ProcessReplyMessage;
import upm.smsplatform.mobius.utils.Schedule;
import upm.smsplatform.mobius.utils.Smpp;
import upm.smsplatform.mobius.utils.SmsIdGenerator;
import upm.smsplatform.mobius.utils.UPMTlvTag;

/**
 * The DependsOn list makes Spring create the DAO, configuration and mobius-service beans before
 * this one, since init reads the configuration as soon as the bean is built.
 */
@Component("mobius-incoming-messages-service")
@Qualifier("mobius-incoming-messages-service")
@DependsOn({ "dao", "configuration", "configuration-service", "mobius-service" })
public class MobiusIncomingMessagesService {
	final Logger logger = LogManager.getLogger(this.getClass().getName());
	// A next-question key equal to this value makes processChatReply send the template's final
	// message and complete the conversation, instead of looking up another question by key.
	final String FINAL_MESSAGE = "finalMessage";
	@Autowired
	@Qualifier("configuration")
	private Configuration configuration;
	@Autowired
	@Qualifier("dao")
	private MobiusDAO dao;
	@Autowired
	@Qualifier("mobius-service")
	private MobiusService mobiusService;
	@Autowired
	@Qualifier("mobius-callback-service")
	private MobiusCallbackService mobiusCallbackService;

	@Autowired
	@Qualifier("configuration-service")
	ConfigurationService configurationService;

	@Autowired
	WebSocketService webSocketService;

	// Both generators are created in init from the node ID. This one, with prefix "I", gives IDs
	// to messages stored through processIncoming.
	private SmsIdGenerator incomingIdGenerator;
	// Prefix "R"; putToReplyLog draws reply IDs from it, seeded with the campaign ID and the
	// receive time.
	private SmsIdGenerator replyIdGenerator;
	// Per-campaign buffer of reply log entries. Each list is locked by synchronizing on the list
	// itself; putToReplyLog appends, copyReplyLog drains, and processReplyLog puts a failed batch
	// back.
	final Map<Integer, LinkedList<ReplyLog>> replyLogs = new ConcurrentHashMap<>();
	// Unsaved incoming messages, guarded by synchronizing on this list. processIncoming appends
	// and processIncomingLog drains it in one batch.
	private final LinkedList<IncomingMessage> incomingMessages = new LinkedList<>();
	// Attachment metadata read by processAttachments(int, String[]) and waiting for
	// processAttachments() to store it, guarded by synchronizing on this list.
	private final LinkedList<StoredObject> attachmentsList = new LinkedList<>();
	// Live conversations keyed by "%d_%s" of the initial campaign ID and the target number, e.g.
	// campaign 42 and number 100200 give "42_100200". Every lookup here must build the key from
	// the initial campaign's ID, never the second-stage one.
	private final Map<String, ConversationContext> conversationMap = new ConcurrentHashMap<>();
	// Multipart messages still missing segments, keyed by concatKey; an entry is removed as soon
	// as its last segment arrives.
	private final Map<String, IncomingConcatMessage> incomingConcatMessages = new ConcurrentHashMap<>();
	// Route (connection) ID to uppercase keyword to responder campaign. The inner maps are plain
	// HashMaps, so every read and write synchronizes on this outer map.
	private final Map<Integer, Map<String, Campaign>> responderKeywordMap = new ConcurrentHashMap<>();

	// Pairs a built Schedule with the country-capability window string it was built from, so
	// auditSchedule can detect a changed window by comparing strings.
	record ConversationScheduleTime(Schedule schedule, String ccScheduleWindow) {
	};

	// Schedules for campaigns that have no running executor, keyed by campaign ID. checkSchedule
	// fills it lazily, auditSchedule rebuilds or drops entries, and ending a conversation removes
	// its campaign's entry.
	private final Map<Integer, ConversationScheduleTime> conversationSchedules = new ConcurrentHashMap<>();
	// Remembers poll answers resolved earlier, so that repeated replies to the same question skip
	// the GPT call. auditConversations removes entries older than the conversation release
	// timeout.
	private final ConversationAnswerCache conversationAnswerCache = new ConversationAnswerCache(); 

	// A single background thread that runs both audits; a slow audit delays the next run instead
	// of overlapping it.
	private final Timer serviceTimer = new Timer();

	@PostConstruct
	public void init() {
		logger.info("Initializing {}", this.getClass());
		try {
			replyIdGenerator = new SmsIdGenerator("R", configuration.getNodeId()); // reply log
			incomingIdGenerator = new SmsIdGenerator("I", configuration.getNodeId());
		} catch (Exception ex) {
			logger.error("Initialization error.", ex);
		}
		// The first run comes after 5 s and then repeats every 5 s. auditSchedule runs first, so
		// the resend check in the same tick sees schedule flags already refreshed from the
		// database.
		serviceTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				auditSchedule();
				auditConversations();
			}
		}, 5000, 5000);
	}

	// Walks every live conversation once per tick. IN_PROGRESS or WARNING conversations idle
	// longer than the abandoned timeout become ABANDONED but stay cached. Any conversation idle
	// longer than the release timeout is evicted, and becomes TIMED_OUT unless it already ended.
	// Otherwise, for SIMPLE campaigns, the question may be resent once. One exception anywhere
	// aborts the rest of the pass until the next tick.
	private void auditConversations() {
		try {
			Instant now = Instant.now();
			Iterator<Map.Entry<String, ConversationContext>> iterator = conversationMap.entrySet().iterator();
			while (iterator.hasNext()) {
				var entry = iterator.next();
				ConversationContext ctx = entry.getValue();
				State state = ctx.getConversation().getState();
				Campaign initialCampaign = ctx.getInitialCampaign();
				
				// A null or non-positive value turns off the resend branch below for this
				// campaign.
				Integer resendQuestionIfNoAnswerMin = initialCampaign.getSecondStageResendQuestionIfNoAnswerMin();
						
				// The local state was read before this step. So a conversation that is past both
				// timeouts in one pass still counts as IN_PROGRESS below and ends as TIMED_OUT,
				// not ABANDONED.
				if ((state == State.IN_PROGRESS || state == State.WARNING) && now.isAfter(
						ctx.getLastUsed().plus(configuration.getConversationAbandonedTimeoutSec(), ChronoUnit.SECONDS))) {
					ctx.getConversation().setState(State.ABANDONED);
					dao.updateConversationState(ctx.getConversation());
					
				}
				if (now.isAfter(ctx.getLastUsed()
						.plus(configuration.getConversationReleaseCacheTimeoutSec(), ChronoUnit.SECONDS))) {
					// Removing through the iterator is allowed on a ConcurrentHashMap view even
					// while reply threads are adding entries.
					iterator.remove();
					// The cached schedule is keyed by campaign, so this drops it for all
					// conversations of that campaign; checkSchedule rebuilds it on its next call.
					conversationSchedules.remove(ctx.getConversation().getCampaignId());
					if (state != State.COMPLETED && state != State.DISCARDED && state != State.EXPORTED
							&& state != State.OPTED_OUT) {
						ctx.getConversation().setState(State.TIMED_OUT);
						dao.updateConversationState(ctx.getConversation());
						// A timed-out conversation's opt-in is written with a null operator,
						// because no incoming message supplies one here.
						dao.updateConversationOptIn(ctx.getConversation(), ctx.getInitialCampaign(), null);
					}
				} else if (resendQuestionIfNoAnswerMin != null && resendQuestionIfNoAnswerMin > 0
						&& initialCampaign.getCampaignType() == CampaignType.SIMPLE
						&& (ctx.getConversation().getState() == State.IN_PROGRESS || ctx.getConversation().getState() == State.WARNING)
						&& ctx.getConversation().getConversationItemList().size() > 2 && now.isAfter(ctx.getConversation().getConversationItemList().getLast().getTimestamp()
								.plus(resendQuestionIfNoAnswerMin, ChronoUnit.MINUTES)) 
						&& !isRetransmitted(ctx.getConversation().getConversationItemList()) && checkSchedule(ctx)) {
					// The resend runs only when more than two items exist, the last item is older
					// than the configured minutes, the last two items are not already identical
					// outgoing texts, and the schedule allows sending. For example, with 30
					// minutes and the last question sent at time t, the first tick after t+30 min
					// resends it.
					Campaign secondStageCampaign = getSecondStageCampaign(initialCampaign).get();
					var question = ctx.getCurrentQuestion();
					
					var lastItem = ctx.getConversation().getConversationItemList().getLast();
					// If the last item was outgoing, its exact text is repeated (in WARNING that
					// includes the error text). Otherwise the current question is sent, which
					// covers a last item that is an unanswered incoming reply.
					String message = lastItem instanceof Conversation.OutConversationItem ?
							lastItem.getMessage() : question != null ? question.getQuestion() : null;
					
					// When the repeated text equals the last outgoing item, the new item makes
					// isRetransmitted true, which blocks any further resend of the same text.
					if (question != null) {
						String outMessageId = writeMessage(secondStageCampaign, ctx.getConversation().getTargetPhoneNumber(),
								ctx.getConversation().getSystemPhoneNumber(), message, question.getAttachmentId());
						ctx.addConversationItem(new OutConversationItem(message, question.getPosition(), outMessageId));
					}

				}								
			}
			// Removes cache entries older than the release timeout and returns how many were
			// removed.
			int n = conversationAnswerCache.clean(Instant.now().minus(configuration.getConversationReleaseCacheTimeoutSec(), ChronoUnit.SECONDS));
			if (n > 0) {
				logger.debug("Conversation answers cache: removed {}, remaining: {}", n, conversationAnswerCache.getSize());				
			}
		} catch (Exception ex) {
			logger.error("Audit processing error.", ex);
		}
	}

	// Returns true only when the list has more than two items and its last two are both outgoing
	// with equal text. For example, [Out "Q", In "abc", Out "Q"] gives false because the item
	// before last is incoming; appending another Out "Q" makes it true.
	private static boolean isRetransmitted(final LinkedList<Conversation.ConversationItem> conversationItems) {
		if(conversationItems.size() > 2) {
			var iterator = conversationItems.descendingIterator();
			var lastItem = iterator.next();
			if(!(lastItem instanceof Conversation.OutConversationItem)) {
				return false;
			}
			var beforeLastItem = iterator.next();
			if(!(beforeLastItem instanceof Conversation.OutConversationItem)) {
				return false;				
			}
	
			if(lastItem.getMessage().equals(beforeLastItem.getMessage())) {
				return true;
			}
		}
		return false;
	}
	

	// Reloads from the DAO the campaigns behind all cached conversations and syncs each
	// conversation's in-memory schedule settings with them. Campaigns with a running executor are
	// skipped, because checkSchedule uses the executor's own schedule for those. A database
	// exception ends the pass with only a log entry.
	private void auditSchedule() {
		try {
			// Distinct IDs mean one database read per campaign, however many conversations share
			// it.
			List<Integer> campaignsIds = conversationMap.values().stream()
					.map(i -> i.getInitialCampaign().getCampaignId()).distinct().collect(Collectors.toList());
			Map<Integer, Campaign> campaigns = dao.getCampaigns(campaignsIds);

			if (logger.isDebugEnabled()) {
				logger.debug("Conversations schedule audit. Conversations number: {}, campaigns number: {}",
						conversationMap.size(), campaigns.size());
			}

			var iterator = conversationMap.entrySet().iterator();
			while (iterator.hasNext()) {
				var entry = iterator.next();
				ConversationContext ctx = entry.getValue();
				Campaign campaign = campaigns.get(ctx.getInitialCampaign().getCampaignId());

				Optional<ConfigurationService.CountryCapabilityHolder> countryCapabilityOpt = mobiusService
						.getConfigurationService().getCountryCapabilities(campaign.getCountryId(),
								campaign.getConnectionId());
				// Without a country capability there is no country window to build a schedule
				// from, so this conversation is skipped for this tick.
				if (countryCapabilityOpt.isEmpty()) {
					logger.warn("(Customer ID: {}, Campaign ID:{}): No country capability for Country ID: {}",
							campaign.getCustomerId(), campaign.getCampaignId(), campaign.getCountryId());					
					continue;
				}
				String ccScheduleTimes = countryCapabilityOpt.get().getCountryCapability().getScheduleTimes();
				if (!mobiusService.campaignRuns.containsKey(campaign.getCampaignId())) { 
					ConversationScheduleTime scheduleHolder = conversationSchedules.get(campaign.getCampaignId());
					// A cached schedule exists: either drop it because the campaign turned
					// scheduling off, or rebuild it when the campaign times or the country window
					// string changed.
					if (scheduleHolder != null) {
						if(logger.isTraceEnabled()) {
							logger.trace(
									"(Customer ID: {}, Campaign ID:{}): Old campaign schedule: enabled {} {}, new campaign schedule: enabled {} {}. Old country capability schedule: {}, new country capability schedule: {}",
									campaign.getCustomerId(), campaign.getCampaignId(), ctx.getInitialCampaign().isScheduleEnabled(),
									ctx.getInitialCampaign().getScheduleTimes(), campaign.isScheduleEnabled(),
									campaign.getScheduleTimes(), scheduleHolder.ccScheduleWindow, ccScheduleTimes);
						}
						if (!campaign.isScheduleEnabled()) {
							// Disable schedule
							if (logger.isDebugEnabled()) {
								logger.debug("(Customer ID: {}, Campaign ID:{}): Disable schedule: {}",
										campaign.getCustomerId(), campaign.getCampaignId(), campaign.getScheduleTimes());		
							}		
							conversationSchedules.remove(campaign.getCampaignId());
							ctx.getInitialCampaign().setScheduleEnabled(false);
						} else if (!StringUtils.equals(ctx.getInitialCampaign().getScheduleTimes(), campaign.getScheduleTimes())
								|| !StringUtils.equals(scheduleHolder.ccScheduleWindow(), ccScheduleTimes)) {
							if (logger.isDebugEnabled()) {
								logger.debug(
										"(Customer ID: {}, Campaign ID:{}): Schedule changed to: {}, Country capability schedule to: {}",
										campaign.getCustomerId(), campaign.getCampaignId(),
										campaign.getScheduleTimes(), ccScheduleTimes);		
							}		
							Schedule schedule = new Schedule(campaign.getScheduleTimes(), ccScheduleTimes,
									campaign.getScheduleTz());
							ctx.getInitialCampaign().setScheduleTimes(campaign.getScheduleTimes());
							conversationSchedules.put(campaign.getCampaignId(),
									new ConversationScheduleTime(schedule, ccScheduleTimes));
						}
					} else {
						// No cached schedule: only the enable flag and times are copied here. The
						// Schedule object is built later by checkSchedule when it is first needed.
						if (!ctx.getInitialCampaign().isScheduleEnabled() && campaign.isScheduleEnabled()) {
							// Enable schedule							
							if (logger.isDebugEnabled()) {
								logger.debug("(Customer ID: {}, Campaign ID:{}): Enable schedule: {}",
										campaign.getCustomerId(), campaign.getCampaignId(), campaign.getScheduleTimes());		
							}							
							ctx.getInitialCampaign().setScheduleTimes(campaign.getScheduleTimes());
							ctx.getInitialCampaign().setScheduleEnabled(true);
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Schedule audit error.", ex);
		}
	}

	// Decides whether a resend may go out now. With scheduling off or blank times, sending is
	// always allowed. Otherwise it uses the running executor's schedule, or builds and caches one
	// from the campaign times, the country-capability window and the campaign time zone.
	private boolean checkSchedule(ConversationContext ctx) {
		Campaign campaign = ctx.getInitialCampaign();
		if (campaign.isScheduleEnabled() && Strings.isNotBlank(campaign.getScheduleTimes())) {
			CampaignRunExecutor campaignRun = mobiusService.campaignRuns.get(campaign.getCampaignId());
			Schedule schedule;
			if (campaignRun != null) {
				schedule = campaignRun.getSchedule();
			} else {
				// When the mapping function returns null, computeIfAbsent stores nothing, so a
				// campaign without a country capability is retried on every call and reports "not
				// ready" until one appears.
				ConversationScheduleTime scheduleHolder = conversationSchedules.computeIfAbsent(campaign.getCampaignId(),
					k -> {
						Optional<ConfigurationService.CountryCapabilityHolder> countryCapabilityOpt = mobiusService.getConfigurationService()
								.getCountryCapabilities(campaign.getCountryId(), campaign.getConnectionId());
						if (countryCapabilityOpt.isEmpty()) {
							return null;
						}
						Schedule sch = new Schedule(campaign.getScheduleTimes(),
								countryCapabilityOpt.get().getCountryCapability().getScheduleTimes(),
								campaign.getScheduleTz());
						return new ConversationScheduleTime(sch,
								countryCapabilityOpt.get().getCountryCapability().getScheduleTimes());
					}
				);
				if (scheduleHolder == null) {
					return false;
				}
				schedule = scheduleHolder.schedule();
			}

			// For time-zone-based campaigns, the "tz" placeholder of the initial message is
			// checked instead of the campaign zone. Without an initial message or that
			// placeholder, the check falls back to ready().
			if (campaign.isTimezoneBasedSchedule()) {
				CampaignMessage initialMessage = ctx.getInitialMessage();
				if (initialMessage != null) {
					String tz = initialMessage.getPlaceholders().get("tz");
					if (tz != null) {
						return schedule.readyForTz(tz);
					}
				}
			}
			return schedule.ready();
		}
		return true;
	}

	// The reference number alone can repeat across senders, so both addresses are part of the key,
	// e.g. ("100", "200", 7) gives "100::200::7".
	private String concatKey(String sourceAddr, String destinationAddr, int msgRefNumber) {
		return String.format("%s::%s::%d", sourceAddr, destinationAddr, msgRefNumber);
	}	
	
	// Indexes the campaign under the uppercase form of every keyword of its CHAT reply actions on
	// its route, so processResponder can match incoming text exactly. A keyword already owned by
	// another campaign on the route is overwritten, so the latest registration wins.
	// Collectors.toMap throws IllegalStateException if this campaign lists two keywords that are
	// equal after uppercasing, e.g. "Join" and "JOIN".
	public void registerResponderCampaign(final Campaign campaign) {
		if(null == campaign) return;
		final Integer routeId = campaign.getConnectionId();
		Map<String, Campaign> routeMap;
		// Creating the per-route map under the lock keeps two registrations from each installing
		// their own map for the same route, and the keywords are written under the lock that
		// processResponder reads them with.
		synchronized (responderKeywordMap) {
			routeMap = responderKeywordMap.get(routeId);
			if(null == routeMap) {
				routeMap = new HashMap<>();
				responderKeywordMap.put(routeId, routeMap);
			}
			routeMap.putAll(campaign
					.getReplyActions().stream()
					.filter(ra -> ra.getAction() == KeywordAction.CHAT)
					.map(ReplyAction::getKeywords)
					.flatMap(Collection::stream)
					.collect(Collectors.toMap(s -> s.toUpperCase(), s-> campaign))
				);
		}
	}
	
	// Removes only entries that point to this same Campaign instance (identity comparison), so
	// keywords taken over by a later registration stay. The route map itself remains even when it
	// becomes empty; processResponder then finds no keyword and returns false.
	public void unregisterResponderCampaign(final Campaign campaign) {
		if(null == campaign) return;
		final Integer routeId = campaign.getConnectionId();
		synchronized (responderKeywordMap) {
			final Map<String, Campaign> routeMap = responderKeywordMap.get(routeId);
			if(null == routeMap) return;
			routeMap.entrySet().removeIf(e -> e.getValue() == campaign);
		}
	}


	// Entry point for each received deliver_sm. The text is decoded, optional TLVs (router rate,
	// attachments, operator) are read, and multipart segments are buffered until complete. The
	// message is then dispatched: with neither campaign nor message ID it goes to responders or
	// else to the incoming store; with a campaign ID it goes to processReply. A message ID without
	// a campaign ID matches neither branch and is not dispatched.
	public void processIncomingMessage(int customerId, Integer campaignId, String messageId,
									   int customerConnectionId, String conversationId, DeliverSm deliverSm) {
	
		var messageData = deliverSm.getShortMessage();
		try {
			String srcAddr = deliverSm.getSourceAddress().getAddress();
			String dstAddr = deliverSm.getDestAddress().getAddress();
			TpDataCodingScheme dcs = new TpDataCodingScheme(deliverSm.getDataCoding());
			String encodingName = Smpp.getEncodingName(deliverSm.getDataCoding());
			int totalSegments = 1;

			byte[] textData;
			PduParser.UserData messageDataDecoded = null;
			boolean hasUdh = false;
			// The UDHI bit in esm_class means a user data header precedes the text. It is split
			// off so only the payload is decoded, and its information elements carry the
			// concatenation data.
			if ((deliverSm.getEsmClass() & SmppConstants.ESM_CLASS_UDHI_MASK) != 0) {
				hasUdh = true;
				messageDataDecoded = PduParser.parseBinaryUserData(messageData);
				textData = messageDataDecoded.getData();
			} else {
				textData = messageData;
			}

			String messageText;
			// Only the default alphabet is decoded as GSM 8-bit; every other data coding is
			// decoded as UCS-2.
			if (dcs.getAlphabet() == TpDataCodingScheme.DataCodingSchemeAlphabet.DEFAULT_ALPHABIT) {
				messageText = CharsetUtil.CHARSET_GSM8.decode(textData);
			} else {
				messageText = CharsetUtil.CHARSET_UCS_2.decode(textData);
			}
			// The empty amount is kept when the TLV is absent or unreadable, so the logs always
			// receive an amount object.
			ComplexBilledAmount routerRate = new ComplexBilledAmount();
			try {
				Tlv routerRateSmsTlv = deliverSm.getOptionalParameter(UPMTlvTag.router_rate);
				if (routerRateSmsTlv != null) {
					routerRate = ComplexBilledAmount.parse(routerRateSmsTlv.getValueAsString());
				}
			} catch (TlvConvertException ex) {
				logger.error(
						"(Customer ID: {}, Campaign ID: {}, Message ID: {}): Cannot get customer rate sms and customer currency id TLV values.",
						customerId, campaignId, messageId, ex);
			}

			List<StoredObject> storedObjects = null;
			try {
				Tlv tlv = deliverSm.getOptionalParameter(UPMTlvTag.attached_object);
				if (tlv != null) {
					String fsAttachmentsIds = tlv.getValueAsString();
					// The TLV holds attachment IDs separated by semicolons, e.g. "a1;a2" gives two
					// IDs.
					String[] attachments = fsAttachmentsIds.split(";");
					storedObjects = processAttachments(customerId, attachments);
				}
			} catch (TlvConvertException ex) {
				logger.error("(Customer ID: {}, Campaign ID: {}, Message ID: {}): Cannot get attached object TLV values.",
						customerId, campaignId, messageId, ex);
			}
			Integer operatorId = null;
			try {
				Tlv tlv = deliverSm.getOptionalParameter(UPMTlvTag.operator_id);
				if (tlv != null) {
					operatorId = tlv.getValueAsInt(); 
				}
			} catch (TlvConvertException e) {
			}
			if (hasUdh && messageDataDecoded != null) {
				var concatHeader = PduUtils.parseConcatinationHeader(messageDataDecoded.getInformationElements());
				var key = concatKey(srcAddr, dstAddr, concatHeader.getConcatinationReference());
				var message = incomingConcatMessages.get(key);
				if (message == null) {
					// The accumulator needs a plain int, so -1 marks a message with no campaign.
					final int campaign_id = campaignId != null ? campaignId : -1;
					message = new IncomingConcatMessage(campaign_id, srcAddr, dstAddr, encodingName,
							concatHeader.getConcatinationReference(), concatHeader.getTotalParts(), storedObjects);
					incomingConcatMessages.put(key, message);
				}
				message.addSegment(concatHeader.getPartNumber(), messageText, routerRate);
				if (!message.isAllSegmentsReceived()) {
					// Segments that arrive before the last one end here; only the call that
					// completes the message goes on to dispatch.
					return;
				}
				// The entry is removed before dispatch, so a later message reusing the same
				// reference number starts a new accumulator.
				incomingConcatMessages.remove(key);
				messageText = message.getText();
				totalSegments = concatHeader.getTotalParts();
				routerRate = message.getRouterRate();
				storedObjects = message.getStoredObjects();
			}

			if (campaignId == null && messageId == null) {
				// processResponder returns false when no responder keyword on the route matches;
				// only then is the text stored as a plain incoming message.
				if(!processResponder(customerId, customerConnectionId, srcAddr, dstAddr, messageText, encodingName,
						totalSegments, routerRate, storedObjects, operatorId)) {
					processIncoming(customerId, customerConnectionId, srcAddr, dstAddr, messageText, encodingName,
							totalSegments, routerRate, storedObjects);
				}
			} else if (campaignId != null) {
				Campaign replyReceivedCampaign = mobiusService.getCampaign(campaignId).get();
				Campaign initialCampaign = replyReceivedCampaign;
				// A reply to a second-stage message is handled under its initial campaign, because
				// conversations and reply actions are keyed and configured on the initial
				// campaign.
				if (replyReceivedCampaign.getCampaignType() == CampaignType.SECOND_STAGE
						&& replyReceivedCampaign.getRelatedCampaignId() != null) {
					initialCampaign = mobiusService.getCampaign(replyReceivedCampaign.getRelatedCampaignId()).get();
				}
				processReply(replyReceivedCampaign, initialCampaign, messageId, conversationId, messageText, srcAddr,
						dstAddr, encodingName, totalSegments, Instant.now(), routerRate, storedObjects, operatorId);
			}
		} catch (PduParser.PduParseException ex) {
			logger.error("(Customer ID: {}, Campaign ID: {}, Message ID: {}): Cannot parse ShortMessage.", customerId,
					campaignId, messageId, ex);
		}
	}

	// Takes a snapshot of the campaign's buffered reply logs and clears the buffer under its lock,
	// so entries added later go into the next batch. When the list is missing or empty it returns
	// an immutable empty list without locking.
	List<ReplyLog> copyReplyLog(int campaignId) {
		LinkedList<ReplyLog> replyLog = replyLogs.get(campaignId);
		final List<ReplyLog> log;
		if (replyLog == null || replyLog.isEmpty()) return List.of();
		synchronized (replyLog) {
			log = new LinkedList<>(replyLog);
			replyLog.clear();
		}
		return log;
	}
	
	// Writes one batch for a campaign. On a DAO error the batch is put back at the head of the
	// campaign's buffer, ahead of newer entries, so the next flush retries it in the original
	// order.
	void processReplyLog(int campaignId, List<ReplyLog> log) {
		if (!log.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("(Campaign ID: {}): Processing {} reply logs.", campaignId, log.size());
			}
			try {
				dao.processReplyLog(campaignId, log);
			} catch (Exception ex) {
				logger.error("(Campaign ID: {}): Error flush replies to database.", campaignId, ex);
				LinkedList<ReplyLog> replyLog = replyLogs.get(campaignId);
				if(replyLog != null) {
					synchronized (replyLog) {
						replyLog.addAll(0, log);
					}
				}
			}
		}
	}
	
	// Same drain, write and requeue cycle as processReplyLog, for incoming messages; the DAO is
	// called even when the batch is empty.
	void processIncomingLog() {
		LinkedList<IncomingMessage> log = new LinkedList<>();
		synchronized (incomingMessages) {
			log.addAll(incomingMessages);
			incomingMessages.clear();
		}
		try {
			dao.insertIncomingMessages(log);
		} catch (Exception e) {
			logger.error("Error flush incoming messages to db.", e);
			synchronized (incomingMessages) {
				incomingMessages.addAll(0, log);
			}
		}
	}
	
	// Same cycle for attachment metadata, except that an empty buffer returns before the DAO is
	// called.
	void processAttachments() {
		LinkedList<StoredObject> log = new LinkedList<>();
		synchronized (attachmentsList) {
			if(attachmentsList.isEmpty()) return;
			log.addAll(attachmentsList);
			attachmentsList.clear();
		}
		try {
			dao.insertAttachmentsInfo(log);
		} catch (Exception e) {
			logger.error("Error flush attachments info to db.", e);
			synchronized (attachmentsList) {
				attachmentsList.addAll(0, log);
			}
		}
	}
	
	// Builds ".*\b(k1|k2)\b.*" from the quoted keywords, so regex characters inside keywords are
	// literal and a keyword must stand as a whole word ("yes" does not match "yesterday"). The
	// leading greedy ".*" makes the group capture the last keyword in the text. For example,
	// keywords [INFO, YES] and text "info or yes" return "yes", spelled as in the message.
	private static String getKeywordMatch(ReplyAction action, String text) {
		// is keyword in message
		// case-insensitive
		final StringBuilder sb = new StringBuilder(".*\\b(");
		sb.append(String.join("|", () -> action.getKeywords().stream().map(w -> (CharSequence) Pattern.quote(w)).iterator()));
		sb.append(")\\b.*");
		// DOTALL lets ".*" cross line breaks in multi-line replies. UNICODE_CASE makes
		// case-insensitive matching work beyond ASCII letters.
		Pattern regex = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE + Pattern.DOTALL + Pattern.UNICODE_CASE);
		Matcher m = regex.matcher(text);
		if (m.matches()) {
			return m.group(1);
		}
		return null;
	}

	// Matches "stop" as a whole word anywhere, in any case. Without DOTALL, matches() fails for
	// text containing a line terminator, e.g. "ok\nstop".
	private final static Pattern STOP_PATTERN = Pattern.compile(".*\\bstop\\b.*", Pattern.CASE_INSENSITIVE);

	// Tries ordinary actions in list order and returns the first whose keyword appears. Next, the
	// first REPLY_ALL_EXCEPT action fires with keyword "*" when none of its keywords appear. Last,
	// a bare "stop" word yields a built-in STOP action with ID -1. For example, with [INFO,
	// REPLY_ALL_EXCEPT("no")], the text "stop now" returns ("*", REPLY_ALL_EXCEPT) before the stop
	// check is reached.
	private static Optional<Pair<String, ReplyAction>> checkReplyActions(Campaign campaign, String replyText) {
		List<ReplyAction> replyActions = campaign.getReplyActions().stream()
				.filter(r -> r.getAction() != KeywordAction.REPLY_ALL_EXCEPT)
				.collect(Collectors.toList());
		for (ReplyAction replyAction : replyActions) {
			String keyword = getKeywordMatch(replyAction, replyText);
			if (null != keyword) { // match found
				return Optional.of(new ImmutablePair<>(keyword, replyAction));
			}
		}

		Optional<ReplyAction> replyExceptActionOpt = campaign.getReplyActions().stream()
				.filter(r -> r.getAction() == KeywordAction.REPLY_ALL_EXCEPT).findFirst();
		if (replyExceptActionOpt.isPresent()) {
			ReplyAction replyExceptAction = replyExceptActionOpt.get();
			String keyword = getKeywordMatch(replyExceptAction, replyText);
			if (keyword == null) {
				return Optional.of(new ImmutablePair<>("*", replyExceptAction));
			}
		}

		Matcher m = STOP_PATTERN.matcher(replyText);
		if (m.matches()) {
			return Optional.of(
				new ImmutablePair<>("stop", new ReplyAction(-1L, KeywordAction.STOP, null))
			);
		}

		return Optional.empty();
	}

	// Queues a reply action's template text to the replying number through the related
	// second-stage campaign. It counts replies in a chain through the "reply_number" placeholder
	// and ties every reply to the first message through "initial_message_id". The counter is
	// incremented before the limit check, so with a limit of 3 the first and second replies pass
	// and the third is refused.
	private void sendProcessReply(ProcessReplyMessage replyMessage) {
		int campaignId = replyMessage.getCampaignId();
		int relatedCampaignId = replyMessage.getRelatedCampaignId();
		String templateText = replyMessage.getTemplateText();

		String originalMessageId = replyMessage.getMessageId();
		Optional<CampaignMessage> originalMessage = dao.getCampaignMessage(originalMessageId);
		Map<String, String> placeholdersMap = Map.of();
		if (originalMessage.isPresent()) {
			placeholdersMap = originalMessage.get().getPlaceholders();
		} else {
			logger.error("(Campaign ID: {}, Related Campaign ID: {}): No original message (Message ID: {}) found in DB.",
					campaignId, relatedCampaignId, originalMessageId);
			return;
		}

		// A missing placeholder counts as zero, i.e. the original message has not been replied to
		// yet.
		String replyNumberStr = placeholdersMap.get("reply_number");
		int replyNumber = 0;
		if (replyNumberStr != null) {
			replyNumber = Integer.parseInt(replyNumberStr);
		}
		replyNumber++;
		if (replyNumber >= configuration.getMaxRepliesCount()) {
			logger.warn("(Campaign ID: {}): replyNumber > MAX_REPLIES_COUNT", campaignId);
			return;
		}

		CampaignMessage initialMessage;
		// In a chain of replies, placeholders and addresses come from the first message, so every
		// reply reuses its sender and recipient.
		String initialMessageId = placeholdersMap.get("initial_message_id");
		if (initialMessageId != null) {
			Optional<CampaignMessage> initialMessageOpt = dao.getCampaignMessage(initialMessageId);
			if (initialMessageOpt.isEmpty()) {
				logger.error("(Campaign ID: {}, Related Campaign ID: {}): No initialw message (Message ID: {}) found in DB.",
						campaignId, relatedCampaignId, originalMessageId);
				return;
			}
			initialMessage = initialMessageOpt.get();
			placeholdersMap = initialMessage.getPlaceholders();
		} else {
			initialMessage = originalMessage.get();
			placeholdersMap.put("initial_message_id", originalMessageId);
		}
		placeholdersMap.put("reply_number", Integer.toString(replyNumber));

		Optional<Campaign> campaignOpt = mobiusService.getCampaign(relatedCampaignId);
		if (campaignOpt.isEmpty()) {
			logger.error("(Campaign ID: {}): No campaign found, cannot process reply.", relatedCampaignId);
			return;
		}
		Campaign campaign = campaignOpt.get();

		// The sender is the SIM number when set, otherwise the original source address; it stays
		// null if neither is present.
		String srcAddress = null;
		if (initialMessage.getSimPhoneNumber() != null) {
			srcAddress = initialMessage.getSimPhoneNumber();
		} else if (initialMessage.getSrcAddress() != null) {
			srcAddress = initialMessage.getSrcAddress();
		}

		dao.insertCampaignMessage(campaign.getCustomerId(), campaign.getCampaignId(),
				new CampaignMessage(
						null, null, null,
						srcAddress, initialMessage.getDstAddress(),
						templateText, "",
						1, true,
						initialMessage.getPlaceholdersStr(), null));
	}

	// Finds or creates the second-stage campaign that carries outgoing replies for this campaign.
	// It tries the cached related ID first, then a DAO lookup, then creates a new SECOND_STAGE
	// campaign on the reply connection and registers its executor. The lookup runs while locked on
	// the Campaign object, so two concurrent replies cannot both create one. Any exception is
	// logged and an empty Optional is returned.
	private Optional<Campaign> getSecondStageCampaign(Campaign campaign) {
		try {
			Integer replyCampaignId;
			synchronized (campaign) {
				replyCampaignId = campaign.getRelatedCampaignId();
				if (replyCampaignId == null) {
					// look up an existing second stage campaign
					Optional<Integer> relatedCampaignIdOpt = dao.findRelatedCampaignId(campaign.getCampaignId());
					if (relatedCampaignIdOpt.isPresent()) {
						replyCampaignId = relatedCampaignIdOpt.get();
						campaign.setRelatedCampaignId(replyCampaignId);
					} else {
						Optional<CampaignRunExecutor> rCampaignOpt = mobiusService.createCampaign(campaign,
								CampaignType.SECOND_STAGE, campaign.getReplyConnectionId());
						if (rCampaignOpt.isPresent()) {
							CampaignRunExecutor rCampaign = rCampaignOpt.get();
							Campaign secondStageCampaign = rCampaign.getCampaignRun().getCampaign();
							replyCampaignId = secondStageCampaign.getCampaignId();

							mobiusService.campaignRuns.put(replyCampaignId, rCampaign);
							mobiusService.campaigns.put(campaign.getCampaignId(), campaign);
						} else {
							logger.warn("(Campaign ID: {}): Cannot create campaign to process reply.",
									campaign.getCampaignId());
						}
					}
				}

			}
			// A second-stage campaign that exists but has no running executor is started before it
			// is returned, so messages written to it are sent.
			if (replyCampaignId != null) {
				if (!mobiusService.campaignRuns.containsKey(replyCampaignId)) {
					mobiusService.startRelatedCampaign(replyCampaignId);
				}
				return mobiusService.getCampaign(replyCampaignId);
			}
		} catch (Exception ex) {
			logger.error("(Campaign ID: {}): Cannot get second stage campaign.", campaign.getCampaignId(), ex);
		}

		return Optional.empty();
	}

	// Base validator that rejects every value. validateResponse creates one subclass instance per
	// answer, chosen by the question type.
	private abstract class FieldValidator {
		public boolean validate(String value) {
			return false;
		}

		public boolean validate(int value) {
			return false;
		}
	}

	// Accepts any text when the question has no validator regex; otherwise it defers to the shared
	// validator that the configuration service builds for that regex.
	private class TextFieldValidator extends FieldValidator {
		private LeadFieldValidator leadFieldValidator;

		public TextFieldValidator(final ConversationTemplate.TextConversationTemplateItem textConversationTemplateItem) {
			super();
			if (Strings.isNotBlank(textConversationTemplateItem.getValidatorRegex())) {
				leadFieldValidator = configurationService.getLeadFieldValidator(textConversationTemplateItem.getValidatorRegex());
			}
		}

		@Override
		public boolean validate(final String value) {
			if (leadFieldValidator != null) {
				return leadFieldValidator.validate(value);
			}
			return true;
		}

		@Override
		public boolean validate(int value) {
			// Integers are checked as their decimal text, so the same regex applies, e.g. 42 is
			// checked as "42".
			return validate(String.format("%d", value));
		}
	}

	// Accepts whole numbers within the question's inclusive range. With min 1 and max 10, "10"
	// passes and "11" fails; "12.5" and " 7" fail, because Integer.parseInt accepts neither a
	// decimal point nor spaces.
	private class NumericFieldValidator extends FieldValidator {
		private NumericConversationTemplateItem numericConversationTemplateItem;

		public NumericFieldValidator(
				final NumericConversationTemplateItem numericConversationTemplateItem) {
			super();
			this.numericConversationTemplateItem = numericConversationTemplateItem;
		}

		@Override
		public boolean validate(final String value) {
			try {
				return validate(Integer.parseInt(value));
			} catch (NumberFormatException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug(ex);
				}
				return false;
			}
		}

		@Override
		public boolean validate(int value) {
			return numericConversationTemplateItem.getMinValue() <= value
					&& value <= numericConversationTemplateItem.getMaxValue();
		}

	}

	private class ZipCodeFieldValidator extends FieldValidator {
		private ZipCodeConversationTemplateItem zipCodeConversationTemplateItem;

		public ZipCodeFieldValidator(final ZipCodeConversationTemplateItem zipCodeConversationTemplateItem) {
			super();
			this.zipCodeConversationTemplateItem = zipCodeConversationTemplateItem;
		}

		@Override
		public boolean validate(final String value) {
			// Delegates to the configuration service's postal-code check for the question's
			// country.
			return configurationService.checkZipCode(zipCodeConversationTemplateItem.getZipCountry(), value);
		}

		@Override
		public boolean validate(int value) {
			return validate(String.format("%d", value));
		}

	}


	// Applies one incoming reply to a cached conversation. It returns null when the conversation
	// has already ended (or is an OPTIN conversation in ERROR), which tells processReply to fall
	// back to keyword handling; otherwise it returns the new state. A valid answer is recorded and
	// followed by the next question or the final message. An invalid answer sets ERROR for OPTIN,
	// or for other campaigns sends a warning first and sets ERROR on the second invalid answer in
	// a row.
	private State processChatReply(ConversationContext conversationContext, Campaign initialCampaign,
			Campaign secondStageCampaign, String srcAddr, String dstAddr, String replyText,
			List<StoredObject> attachments, Integer operatorId) {
		Conversation conversation = conversationContext.getConversation();
		ConversationTemplate conversationTemplate = conversationContext.getConversationTemplate();
		if (conversation.getState() == State.ABANDONED || conversation.getState() == State.COMPLETED
				|| conversation.getState() == State.DISCARDED || conversation.getState() == State.EXPORTED
				|| conversation.getState() == State.OPTED_OUT
				|| conversation.getState() == State.TIMED_OUT
				|| (conversation.getState() == State.ERROR && initialCampaign.getCampaignType() == CampaignType.OPTIN)) {
			// nothing to be done
			return null;
		}

		String attachmentIds = attachments == null
				? ""
				: attachments.stream().map(StoredObject::getFsId).collect(Collectors.joining(";"));
		// The reply is recorded before any state check, so even TAKEN_OVER conversations keep the
		// full message history.
		conversationContext.addConversationItem(new InConversationItem(replyText, attachmentIds));
		// A non-blank destination updates the system number, so later operator messages and
		// resends go out from the number the person last wrote to.
		if (!Strings.isBlank(dstAddr)) {
			conversation.setSystemPhoneNumber(dstAddr);
		}

		// Only a reply that is exactly "stop" (trimmed, any case) ends the conversation here;
		// "stop please" is treated as an ordinary answer.
		if (replyText.strip().equalsIgnoreCase("stop")) {
			var currentQuestion = conversationContext.getCurrentQuestion();
			if (currentQuestion != null) {
				var item = new ConversationResultItem();
				item.setPosition(currentQuestion.getPosition());
				item.setFieldName(currentQuestion.getFieldName());
				item.setQuestion(currentQuestion.getQuestion());
				item.setAnswer(replyText);
				conversation.addResultItem(item);
			}
			conversation.setState(State.OPTED_OUT);
			dao.updateConversationOptIn(conversation, initialCampaign, operatorId);
			dao.updateConversationMessagesAndResult(conversation);
			// This key matches the one processReply uses, because a conversation is created with
			// the initial campaign's ID.
			conversationMap
					.remove(String.format("%d_%s", conversation.getCampaignId(), conversation.getTargetPhoneNumber()));
			conversationSchedules.remove(conversation.getCampaignId());
			return conversation.getState();
		}
		else if (conversation.getState() != State.IN_PROGRESS && conversation.getState() != State.WARNING) {
			dao.updateConversationOptIn(conversation, initialCampaign, operatorId);
			dao.updateConversationMessages(conversation);
		} else {
			ConversationTemplateItem currentQuestion = conversationContext.getCurrentQuestion();
			Optional<String> validResponse = validateResponse(currentQuestion, replyText);
			if (validResponse.isPresent()) {
				var answer = validResponse.get();
				var item = new ConversationResultItem();
				item.setPosition(currentQuestion.getPosition());
				item.setFieldName(currentQuestion.getFieldName());
				item.setQuestion(currentQuestion.getQuestion());
				item.setAnswer(answer);
				conversation.addResultItem(item);
				// validateResponse may just have stored a next-question key for this answer with
				// putAnswerToNextQuestionMap; a null key here means the template's default order.
				String nextQuestionKey = currentQuestion.getNextQuestionByAnswer(answer);
				ConversationTemplateItem question = null;
				if (nextQuestionKey == null) {
					// default question
					question = conversationContext.getNextQuestion();
				} else if (!nextQuestionKey.equals(FINAL_MESSAGE)) {
					question = conversationContext.getNextQuestionByKey(nextQuestionKey);
				}
				if (question != null) {
					String outMessageId = writeMessage(secondStageCampaign, srcAddr, dstAddr, question.getQuestion(),
							question.getAttachmentId());
					conversationContext.addConversationItem(
							new OutConversationItem(question.getQuestion(), question.getPosition(), outMessageId));
					conversation.setState(State.IN_PROGRESS);
				} else {
					String outMessageId = writeMessage(secondStageCampaign, srcAddr, dstAddr,
							conversationTemplate.getFinalMessage(), conversationTemplate.getFinalAttachmentId());
					conversationContext.addConversationItem(
							new OutConversationItem(conversationTemplate.getFinalMessage(), outMessageId));
					conversation.setState(State.COMPLETED);
				}
				dao.updateConversationOptIn(conversation, initialCampaign, operatorId);
				dao.updateConversationMessagesAndResult(conversation);
			} else {
				// OPTIN conversations send nothing on an invalid answer; ERROR then makes
				// processChatReply return null for later replies, which go on to keyword handling.
				if(initialCampaign.getCampaignType() == CampaignType.OPTIN) {
					// leave it
					conversation.setState(State.ERROR);
					dao.updateConversationOptIn(conversation, initialCampaign, operatorId);
				} else {
					// send error and repeat the question
					if (conversation.getState() == State.IN_PROGRESS) {
						conversation.setState(State.WARNING);
						// The error text and the repeated question are separated by a blank line,
						// e.g. "Invalid answer\n\nHow old are you?".
						String message = String.format("%s\n\n%s", conversationTemplate.getErrorMessage(),
								currentQuestion.getQuestion());
						String outMessageId = writeMessage(secondStageCampaign, srcAddr, dstAddr, message, null);
						conversationContext
								.addConversationItem(new OutConversationItem(message, currentQuestion.getPosition(), outMessageId));
					} else if (conversation.getState() == State.WARNING) {
						conversation.setState(State.ERROR);
					}
				}
				dao.updateConversationMessages(conversation);
			}
		}
		webSocketService.sendConversationNotification(initialCampaign.getCampaignId(), conversation.getId(), conversation.getTargetPhoneNumber());
		return conversation.getState();
	}

	// Normalizes and validates an answer by question type and returns the value to store. Text,
	// numeric and zip questions run a validator. Single-choice questions map the raw text through
	// their options, and opt-in questions map the trimmed uppercase text through their keywords;
	// an unmapped text becomes null and is rejected. Questions of any other type accept the raw
	// text. Poll questions go through option lookup, the answer cache and then GPT.
	private Optional<String> validateResponse(ConversationTemplateItem question, String answer) {
		FieldValidator validator = null;
		String nextQuestionKey = null;
		if (question instanceof TextConversationTemplateItem) {
			validator = new TextFieldValidator((TextConversationTemplateItem) question);
		} else if (question instanceof NumericConversationTemplateItem) {
			validator = new NumericFieldValidator((NumericConversationTemplateItem) question);
		} else if (question instanceof ZipCodeConversationTemplateItem) {
			validator = new ZipCodeFieldValidator((ZipCodeConversationTemplateItem) question);
		} else if (question instanceof SingleChoiceConversationTemplateItem) {
			SingleChoiceConversationTemplateItem singleChoiceItem = (SingleChoiceConversationTemplateItem) question;
			answer = singleChoiceItem.getOptions().get(answer);
		} else if (question instanceof OptInConversationTemplateItem) {
			OptInConversationTemplateItem optInItem = (OptInConversationTemplateItem) question;
			answer = optInItem.getKeywords().get(answer.strip().toUpperCase());
		} else if (question instanceof  PollConversationTemplateItem) {
			PollConversationTemplateItem pollItem = (PollConversationTemplateItem)question;
			// Keeps only Unicode letters, digits and the '|' character, then lowercases, so "B)
			// Yes!" becomes "byes" before the option and alternate-option lookups.
			String altAnswer = answer.replaceAll("[^\\p{N}|\\p{L}]", "").toLowerCase();
			Option option = pollItem.getOptions().get(altAnswer);
			if(option == null) {
				option =pollItem.getAltOptions().get(altAnswer);
			}
			String foundAnswer = option != null ? option.getOption() : null;
			// When neither map matches, the answer cache is consulted before the slower GPT call;
			// a cached value counts only if it also finds an option in the poll's option map.
			if (foundAnswer == null) {
				// get from cache
				foundAnswer = conversationAnswerCache.get(question.getQuestion(), answer);
				option = pollItem.getOptions().get(foundAnswer);
				if (foundAnswer != null) {
					logger.debug("Poll [{}] answer [{}] [{}] cached answer [{}]", question.getQuestion(), answer, altAnswer, foundAnswer);					
				}
			}
			if(option != null && foundAnswer != null) { // answer from list
				// A cached or listed WRONG_ANSWER resolves to null, so the reply is rejected
				// without calling GPT.
				answer = foundAnswer.equals(PollConversationTemplateItem.WRONG_ANSWER) ? null : foundAnswer;
				nextQuestionKey = option.getNextQuestion();
			} else {
				Optional<ConfigurationService.ChatGPTConfig> gptConfigOpt  = mobiusService.getConfigurationService().getChatGPTConfig(AiPrompt.POLL_ANSWER_INSTRUCTIONS, AiPrompt.POLL_ANSWER_QUESTION_TEMPLATE, AiPrompt.POLL_ANSWER_ANSWER_TEMPLATE);
				// Without a GPT configuration, an unmatched poll answer is simply rejected.
				if(!gptConfigOpt.isEmpty()) {
					// try to gpt
					try {
						ConfigurationService.ChatGPTConfig gptConfig = gptConfigOpt.get();
						GptClient gptClient = GptClient.create(gptConfig);						
						Optional<String> resultTextOptional = gptClient.checkPollAnswer(question.getQuestion(), answer);
						if (!resultTextOptional.isPresent()) {
							throw new RuntimeException("Empty GPT response");
						}
						String s = resultTextOptional.get();
						// An empty response or an unrecognized one throws into the catch below, so
						// a failed GPT call rejects the answer and caches nothing.
						if (s == null || s.isEmpty()) {
							throw new RuntimeException("Empty GPT response");
						} else if (s.contains(PollConversationTemplateItem.WRONG_ANSWER)) {
							logger.debug("Poll [{}] answer [{}] GPT check result [{}]", question.getQuestion(), answer, s);
							conversationAnswerCache.put(question.getQuestion(), altAnswer, PollConversationTemplateItem.WRONG_ANSWER);
							answer = null;
						} else {
							// Each option is scored by how its key and text appear in the GPT
							// response, and the highest positive score wins; ties keep the option
							// reached first. For key "a" and option "Red", the response "a": "Red"
							// scores 1 for the key, 1 for the text, 2 for the quoted text and 3
							// for the key and text together, 7 in all.
							int maxScore = 0;
							for(var optionMapItem : pollItem.getOptions().entrySet()) {
								var optionItem = optionMapItem.getValue();
								var k = optionMapItem.getKey();
								int score = 0;
								if (s.contains(k)) {
									++score;
								}
								if(s.contains(optionItem.getOption())) {
									++score;
								}
								if(s.contains("\"" + optionItem.getOption() + "\"")) {
									score += 2;
								}
								if (s.contains("\"" + k) && s.contains(" " + optionItem.getOption() + "\"")) {
									score += 3;
								}
								if (score > 0 && score > maxScore) {
									maxScore = score;
									foundAnswer = optionItem.getOption();
									nextQuestionKey = optionItem.getNextQuestion();
								}
							}
							if (foundAnswer == null) {
								throw new RuntimeException(String.format("Unexpected GPT response [%s]", s));
							}
							logger.debug("Poll [{}] answer [{}] GPT check [{}] result [{}]", question.getQuestion(), answer, s, foundAnswer);
							// The resolved option is cached under the normalized answer, so the
							// same reply to the same question does not reach GPT again until the
							// cache entry expires.
							conversationAnswerCache.put(question.getQuestion(), altAnswer, foundAnswer);
							answer = foundAnswer;
						}						
					} catch (Exception ex) {
						logger.error("Poll [{}] answer [{}] GPT check failed ", question.getQuestion(), answer, ex);
						answer = null;
					}
				} else {
					answer = null;
				}
			}
		} 
		
		// A branch chosen by the poll option takes precedence over the question's default next
		// key.
		if(nextQuestionKey == null && question.getNextQuestionKey() != null) { // default next question
			nextQuestionKey = question.getNextQuestionKey();
		}
		
		// Choice-type questions have no validator, so a non-null mapped answer is accepted as it
		// is. Only accepted answers record their next-question key on the question.
		if (answer != null && (validator == null || validator.validate(answer))) {
			if (nextQuestionKey != null) {
				question.putAnswerToNextQuestionMap(answer, nextQuestionKey);
			}			
			return Optional.of(answer);
		}
		return Optional.empty();
	}

	// Starts a conversation in IN_PROGRESS for a reply and sends its first message through the
	// second-stage campaign: the current question, or the final message if there is none. With
	// skip-engagement, the first question counts as already sent; its existing message ID is
	// looked up by text, and "" is used if it is not found. Without a second-stage campaign, the
	// initial campaign is stopped with "No route" and the context is returned without being
	// stored.
	private ConversationContext createNewConversation(Campaign initialCampaign, String targetNumber,
			String systemNumber, String messageId, String replyText, Integer operatorId) {
		ConversationTemplate conversationTemplate = initialCampaign.getConversationTemplate();
		Conversation conversation = new Conversation(initialCampaign.getCampaignId(), targetNumber, systemNumber,
				State.IN_PROGRESS, Instant.now());
		ConversationContext conversationContext = new ConversationContext(conversationTemplate, conversation,
				initialCampaign);

		if (null != messageId) {
			Optional<CampaignMessage> message = dao.getCampaignMessage(messageId);
			// With skip-engagement, the message that was replied to is only kept as the initial
			// message (for its placeholders) and does not appear as an outgoing item in the
			// history.
			if (initialCampaign.isSkipEngagement()) {
				conversationContext.setInitialMessage(message.get());
			} else {
				conversationContext.addConversationItem(new OutConversationItem(message.get().getMessageText(),
						OutConversationItem.State.DELIVERED, messageId));
				conversationContext.setInitialMessage(message.get()); 
			}
		}

		// The reply is added after the initial message, so the history reads in order: sent,
		// answered, next question.
		conversationContext.addConversationItem(new InConversationItem(replyText));
		ConversationTemplateItem question = conversationContext.getCurrentQuestion();
		Optional<Campaign> secondStageCampaign = getSecondStageCampaign(initialCampaign);
		if (secondStageCampaign.isPresent()) {
			if (question != null) {
				String outMessageId = "";
				if(initialCampaign.isSkipEngagement()) {
					ConversationTemplateItem firstQuestion = conversationTemplate.getQuestions().get(0);
					Optional<CampaignMessage> firstQuestionMessage = dao.getCampaignMessageBySrcAddress(
							initialCampaign.getCampaignId(), targetNumber, firstQuestion.getQuestion()
					);
					if(firstQuestionMessage.isPresent()) {
						outMessageId = firstQuestionMessage.get().getMessageId();
					}
				} else {
					outMessageId = writeMessage(secondStageCampaign.get(), targetNumber, systemNumber, question.getQuestion(),
						question.getAttachmentId());
				}
				conversationContext.addConversationItem(
						new OutConversationItem(question.getQuestion(), question.getPosition(), outMessageId));
				conversation.setState(State.IN_PROGRESS);
			} else {
				String outMessageId = writeMessage(secondStageCampaign.get(), targetNumber, systemNumber,
						conversationTemplate.getFinalMessage(), conversationTemplate.getFinalAttachmentId());
				conversationContext.addConversationItem(
						new OutConversationItem(conversationTemplate.getFinalMessage(), outMessageId));
				conversation.setState(State.COMPLETED);
			}
			dao.insertConversation(conversation);
			dao.updateConversationOptIn(conversation, initialCampaign, operatorId);
		} else {
			mobiusService.stopCampaign(initialCampaign.getCampaignId(), "No route");
		}
		return conversationContext;
	}

	// Stores one outgoing message for the given campaign and returns its DAO message ID. The
	// parameter order is destination first, then source, and callers pass the target number first.
	// The segment count comes from actually encoding the text; it stays 1 if encoding fails. An
	// attachment is passed on as a JSON placeholder object with the single key "attachment_id".
	private String writeMessage(Campaign processingCampaign, String dstAddr, String srcAddr, String text,
			String attachmentId) {
		byte dataCoding = Smpp.selectEncoding(text);
		String encoding = Smpp.getEncodingName(dataCoding);
		int totalSegments = 1;

		String placeholdersStr = null;
		if (attachmentId != null) {
			try {

				ObjectMapper mapper = new ObjectMapper();
				Map<String, String> placeholders = new HashMap<>();
				placeholders.put("attachment_id", attachmentId);
				placeholdersStr = mapper.writeValueAsString(placeholders);

			} catch (JsonProcessingException ex) {
				logger.error("Cannot serialize placeholders.", ex);
			}
		}
		try {
			
			// GSM-7 and UCS-2 split text into different segment sizes, so the count must use the
			// same alphabet that Smpp.selectEncoding picked.
			if (dataCoding == TpDataCodingScheme.GENERAL_GROUP_DCS_DEFAULT_ALPHABET.getDcs()) {
				List<PduGenerator.UserData> segments = PduGenerator.generateGsm7UserData(0, text, false);
				totalSegments = segments.size();
			} else {
				List<PduGenerator.UserData> segments = PduGenerator.generateUcs2UserData(0, text);
				totalSegments = segments.size();
			}
		} catch (PduGenerator.PduGeneratorException ex) {
			logger.error("(Campaign ID: {}): Cannot calculate number of segments.", processingCampaign.getCampaignId(),
					ex);
		}
		return dao.insertCampaignMessage(processingCampaign.getCustomerId(), processingCampaign.getCampaignId(),
				new CampaignMessage(
						null, null, null,
						Strings.isNotBlank(srcAddr) ? srcAddr : processingCampaign.getSrcAddress(), dstAddr,
						text, encoding,
						totalSegments, false,
						placeholdersStr, null));		
	}	

	// Lets an operator overwrite one answer of a taken-over conversation. It throws
	// RuntimeException when the conversation is unknown, its ID differs, or it is not TAKEN_OVER,
	// and returns false when the value fails the question's validation. Positions are 1-based,
	// e.g. position 3 edits questions.get(2). For poll questions this validation may call GPT.
	public boolean updateLead(int campaignId, int conversationId, String phoneNumber, int position, String value) {
		String conversationKey = String.format("%d_%s", campaignId, phoneNumber);
		var conversationContext = conversationMap.get(conversationKey);
		if (conversationContext == null || conversationContext.getConversation().getId() != conversationId) {
			var errorMessage = String.format("(Campaign ID: %d, Conversation ID: %d, Number: %s): No conversation found.",
					campaignId, conversationId, phoneNumber);
			logger.error(errorMessage);
			throw new RuntimeException(errorMessage);
		} else if (conversationContext.getConversation().getState() != State.TAKEN_OVER) {
			var errorMessage = String.format(
					"(Campaign ID: %d, Conversation ID: %d, Number: %s): Incorrect conversation state. Must be taken over.",
					campaignId, conversationId, phoneNumber);
			logger.error(errorMessage);
			throw new RuntimeException(errorMessage);
		}

		var question = conversationContext.getConversationTemplate().getQuestions().get(position - 1);
		Optional<String> validatedValue = validateResponse(question, value);
		if (validatedValue.isPresent()) {
			value = validatedValue.get();
		} else {
			var errorMessage = String.format(
					"(Campaign ID: %d, Conversation ID: %d, Number: %s): Conversation value (Position: %d, Value: %s) is invalid.",
					campaignId, conversationId, phoneNumber, position, value);
			logger.error(errorMessage);
			return false;
		}

		var item = new ConversationResultItem();
		item.setPosition(question.getPosition());
		item.setFieldName(question.getFieldName());
		item.setQuestion(question.getQuestion());
		item.setAnswer(value);
		Conversation conversation = conversationContext.getConversation();
		conversation.addResultItem(item);
		dao.updateConversationResult(conversation);
		return true;
	}

	// Handles a reply under its initial campaign. A live conversation consumes the reply unless it
	// has ended. Otherwise the campaign's reply actions decide: CHAT starts a new conversation,
	// and other actions send their template through the second-stage campaign. An unmatched reply
	// to a regular campaign is offered to the route's responders. Finally, replies without a
	// message ID are stored as incoming messages; all others trigger callbacks and a reply log
	// entry.
	private void processReply(Campaign replyReceivedCampaign, Campaign initialCampaign, String messageId, String conversationId, String replyText,
			String srcAddr, String to, String encodingName, int totalParts, Instant recvTs,
			ComplexBilledAmount routerRate, List<StoredObject> attachments, Integer operatorId) {
		// is conversation exists
		String conversationKey = String.format("%d_%s", initialCampaign.getCampaignId(), srcAddr);
		var conversationContext = conversationMap.get(conversationKey);
		State conversationState = null;
		String replyKeyword = null;
		Long replyActionId = null;
		KeywordAction keywordAction = null;
		replyText = replyText.strip();
		// Regular campaigns with skip-engagement open a conversation on the first reply, with no
		// keyword needed; responder and opt-in campaigns need a CHAT keyword below.
		if (initialCampaign.getCampaignType() != CampaignType.RESPONDER 
				&& initialCampaign.getCampaignType() != CampaignType.OPTIN) {
			boolean newConversationFlag = false;
			if (conversationContext == null) {
				if(initialCampaign.isSkipEngagement()) {
					newConversationFlag = true;					
				}
			}
			
			if (newConversationFlag) {
				conversationContext = createNewConversation(initialCampaign, srcAddr, to, messageId, replyText,
						operatorId);
				conversationMap.put(conversationKey, conversationContext);
			}
		}
		
		if (conversationContext != null) {
			Campaign secondStageCampaign = mobiusService.getCampaign(initialCampaign.getRelatedCampaignId()).get();
			conversationState = processChatReply(conversationContext, initialCampaign, secondStageCampaign, srcAddr, to,
					replyText, attachments, operatorId);
			// A non-null state means the conversation consumed the reply. An opt-out is logged
			// with the built-in STOP action (ID -1) and the raw text as keyword.
			if (conversationState != null) {
				if (conversationState == State.OPTED_OUT) {
					replyKeyword = replyText;
					replyActionId = -1L;
					keywordAction = KeywordAction.STOP;
				}
				putToReplyLog(initialCampaign, srcAddr, to, replyText, encodingName, totalParts, recvTs, messageId, conversationId,
						replyActionId, keywordAction, replyKeyword, routerRate, attachments, conversationState, operatorId);
				return;
			}
		}

		Optional<Pair<String, ReplyAction>> replyActionOpt = Optional.empty();
		// Responder and opt-in campaigns apply keyword actions only while RUNNING or SUSPENDED;
		// regular campaigns apply them in any status.
		if (((initialCampaign.getCampaignType() != CampaignType.RESPONDER && initialCampaign.getCampaignType() != CampaignType.OPTIN)
			 	|| initialCampaign.getCampaignStatus() == CampaignStatus.RUNNING 
				|| initialCampaign.getCampaignStatus() == CampaignStatus.SUSPENDED)
			) {
			replyActionOpt = checkReplyActions(initialCampaign, replyText);
		}
		keywordAction = KeywordAction.NONE;
		if (replyActionOpt.isPresent()) {
			var replyActionPair = replyActionOpt.get();
			ReplyAction replyAction = replyActionPair.getValue();
			replyKeyword = replyActionPair.getKey();
			replyActionId = replyAction.getId();
			keywordAction = replyAction.getAction();
			if (logger.isTraceEnabled()) {
				logger.trace(
						"(Campaign ID: {}): Reply action found. MessageId: {}, SrcAddr: {}, DstAddr: {}, Reply text: {}, ActionId: {}, Keyword {}, Action: {}",
						initialCampaign.getCampaignId(), messageId, srcAddr, to, replyText, replyActionId, replyKeyword,
						keywordAction);
			}
			if (keywordAction == KeywordAction.CHAT) {
				if (initialCampaign.getCampaignType() == CampaignType.RESPONDER 
						|| initialCampaign.getCampaignType() == CampaignType.OPTIN) {
					// Responder and opt-in keywords do not answer a stored campaign message, so no
					// initial message is loaded; with a null message ID the reply then ends up in
					// processIncoming below.
					messageId = null;
				}
				conversationContext = createNewConversation(initialCampaign, srcAddr, to, messageId, replyText,
						operatorId);
				// A CHAT keyword replaces any cached conversation for the same key, including one
				// that has already ended.
				conversationMap.put(conversationKey, conversationContext);
			} else if (null != messageId && replyActionId != -1L) {
				String replyActionText = replyAction.getMessageTemplate();
				if (!Strings.isBlank(replyActionText)) {
					Optional<Campaign> secondStageCampaign = getSecondStageCampaign(initialCampaign);
					if (secondStageCampaign.isPresent()) {
						sendProcessReply(
								new ProcessReplyMessage(messageId, replyActionText, initialCampaign.getCampaignId(),
										initialCampaign.getRelatedCampaignId()));
					} else {
						mobiusService.stopCampaign(initialCampaign.getCampaignId(), "No route");
					}
				}
			}
		} else if (initialCampaign.getCampaignType() != CampaignType.RESPONDER && initialCampaign.getCampaignType() != CampaignType.OPTIN) {
			// When no keyword matched, the text is retried against the responder keywords on the
			// same route, unless it came through a responder already. If a responder takes it,
			// nothing is logged here.
			if(processResponder(initialCampaign.getCustomerId(), initialCampaign.getConnectionId(), srcAddr, to, replyText, 
					encodingName, totalParts, routerRate, attachments, operatorId)) {
				return;
			}			
		}
		// A null message ID marks replies that came through a responder or a CHAT keyword of a
		// responder or opt-in campaign; they are stored as incoming messages under the campaign's
		// customer and connection instead of in the reply log.
		if (messageId == null) {
			processIncoming(replyReceivedCampaign.getCustomerId(), replyReceivedCampaign.getConnectionId(), srcAddr, to, replyText, 
					encodingName, totalParts, routerRate, attachments);
		} else {
			mobiusCallbackService.processReplyCallbacks(keywordAction, initialCampaign, srcAddr, to, messageId, conversationId, replyText,
					attachments);
			putToReplyLog(replyReceivedCampaign, srcAddr, to, replyText, encodingName, totalParts, recvTs, messageId, conversationId, replyActionId,
					keywordAction, replyKeyword, routerRate, attachments, conversationState, operatorId);
		}
	}

	// Resolves each attachment ID to its "<id>.info.json" file in the attachment folder and reads
	// content_id, content_type and size from it. An ID that gives no valid path, or a file that
	// cannot be read, is logged and skipped, so the result may be shorter than the input. The
	// results are also queued for the attachment flush.
	private List<StoredObject> processAttachments(int customerId, String[] attachments) {
		LinkedList<StoredObject> attachmentObjects = new LinkedList<>();
		for (String attachment : attachments) {
			Path infoPath = attachmentInfoPath(configuration.getAttachmentStoreFolder(), attachment);
			if (infoPath == null) {
				logger.error("(Customer ID: {}): Invalid attachment ID: {}.", customerId, attachment);
				continue;
			}
			try (InputStream infoFile = new FileInputStream(infoPath.toFile())) {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode jsonNode = mapper.readTree(infoFile);
				String fileName = jsonNode.get("content_id").asText();
				String contentType = jsonNode.get("content_type").asText();
				int size = jsonNode.get("size").asInt();
				var storedObject = new StoredObject(attachment, fileName, contentType, size, Instant.now(), customerId);
				attachmentObjects.add(storedObject);
			} catch (IOException ex) {
				logger.error("(Customer ID: {}): Error to process attachment.", customerId, ex);
			}
		}
		synchronized (attachmentsList) {
			attachmentsList.addAll(attachmentObjects);
		}
		return attachmentObjects;
	}

	// Returns the normalized absolute path of the info file, or null when it falls outside the
	// folder or the string is not a valid path. With folder "/data/att", the ID "../etc/y"
	// normalizes to "/data/etc/y.info.json", which does not start with the base, so the result is
	// null.
	private static Path attachmentInfoPath(String folder, String attachment) {
		try {
			Path base = Paths.get(String.format("%s/", folder)).toAbsolutePath().normalize();
			Path file = Paths.get(String.format("%s/%s.info.json", folder, attachment)).toAbsolutePath().normalize();
			return file.startsWith(base) && !file.equals(base) ? file : null;
		} catch (InvalidPathException ex) {
			return null;
		}
	}

	// Trace-only dump of the responder index; it is called only while processResponder holds the
	// map's lock.
	private void logResponderMap()
	{
		responderKeywordMap.entrySet().forEach(e ->
			e.getValue().entrySet().forEach(e2 -> 
				logger.trace("Route {} -> ({} -> {})", e.getKey(), e2.getKey(), e2.getValue())
			)
		);
	}

	// Looks up the whole trimmed, uppercased text as a responder keyword on the route, so "join "
	// matches JOIN but "join now" does not. When no keyword matches but the text contains the word
	// stop, the route's campaign with the highest ID handles it. The lock is released before
	// processReply runs. Returns true when a campaign took the message, false when the route has
	// no responders or nothing matched.
	private boolean processResponder(int customerId, int customerConnectionId, String srcAddress, String dstAddress, String text,
			String encoding, int totalSegments, ComplexBilledAmount routerRate, List<StoredObject> attachments,
			Integer operatorId) {
		Campaign cmp;
		String keyword = text.strip().toUpperCase();
		synchronized (responderKeywordMap) {
			if(logger.isTraceEnabled()) {
				logger.trace("processResponder: RouteId={} Got keyword {} from {} to {}", customerConnectionId, keyword, srcAddress, dstAddress);
				logResponderMap();
			}			
			final Map<String, Campaign> routeMap = responderKeywordMap.get(customerConnectionId);
			if(null == routeMap) {
				if(logger.isTraceEnabled()) {
					logger.trace("processResponder: no responders for route {}", customerConnectionId);
				}				
				return false;
			}
			cmp = routeMap.get(keyword);
			if(null == cmp) {
				// campaign with the highest ID as default for STOP
				Matcher stopRe = STOP_PATTERN.matcher(text);
				if(stopRe.matches()) {
					if(!routeMap.isEmpty()) {
						// Sorting by descending campaign ID puts the newest registered ID first;
						// duplicates from one campaign owning several keywords do not matter,
						// since only the first is taken.
						final ArrayList<Campaign> campaigns = routeMap.values().stream().sorted(Comparator.comparingInt(Campaign::getCampaignId).reversed()).collect(Collectors.toCollection(ArrayList::new));
						cmp = campaigns.get(0);
						if(logger.isTraceEnabled()) {
							logger.trace("processResponder: use last campaign {} for STOP message {} found for route {}", 
							cmp.getCampaignId(), text, customerConnectionId);
						}	
					}
				}
			}
			if(null == cmp) {
				if(logger.isTraceEnabled()) {
					logger.trace("processResponder: no responder keyword {} found for route {}", keyword, customerConnectionId);
				}				
				return false;
			}
	     }
		 processReply(cmp, cmp, null, null, text, 
								srcAddress, dstAddress, encoding, totalSegments, Instant.now(), routerRate, attachments, operatorId);			
		 return true;
	}
	
	// Wraps the text in an IncomingMessage with a fresh "I" ID and fires the account's incoming
	// callback, if one is configured, before queuing the message for the batch insert.
	private void processIncoming(int customerId, int customerConnectionId, String srcAddress, String dstAddress, String text,
			String encoding, int totalSegments, ComplexBilledAmount routerRate, List<StoredObject> attachments) {
		var account = configurationService.getAccountSettings(customerId);
		var messageId = incomingIdGenerator.next(0L);
		var incomingMessage = new IncomingMessage(messageId, customerId, customerConnectionId, srcAddress, dstAddress, text, encoding,
				totalSegments, Instant.now(), routerRate, attachments);
		if (Strings.isNotBlank(account.getCallbackUrlIncoming())) {
			mobiusCallbackService.processMessageIncomingCallback(account.getCallbackUrlIncoming(), incomingMessage);
		}
		synchronized (incomingMessages) {
			incomingMessages.add(incomingMessage); // stored later by processIncomingLog
		}
	}

	// Builds a reply log entry with an ID from the "R" generator and the campaign's customer and
	// country, and appends it to the campaign's buffer. The buffer is created on first use.
	// Attachment IDs are joined with ';', or are "" when there are none.
	private void putToReplyLog(Campaign campaign, String sourceAddress, String destinationAddress, String replyText,
			String encodingName, int totalSegments, Instant ts, String messageId, String conversationId, Long replyActionId,
			KeywordAction keywordAction, String replyKeyword, ComplexBilledAmount routerRate, List<StoredObject> attachments,
			State conversationState, Integer operatorId) {  
		LinkedList<ReplyLog> log = replyLogs.computeIfAbsent(campaign.getCampaignId(), k -> new LinkedList<ReplyLog>());

		String replyId = replyIdGenerator.next(campaign.getCampaignId(), ts);		
		String attachmentsIds = attachments == null
				? ""
				: attachments.stream().map(StoredObject::getFsId).collect(Collectors.joining(";"));
		
		ReplyLog replyLogItem = new ReplyLog(replyId, ts, sourceAddress, destinationAddress, replyText, encodingName,
				totalSegments, campaign.getCustomerId(), campaign.getCampaignId(), campaign.getCountryId(),
				messageId, conversationId, replyActionId, keywordAction, replyKeyword, routerRate, attachmentsIds, conversationState,
				operatorId);
		if (logger.isTraceEnabled()) {
			logger.trace("(Campaign ID: {}): Add item to reply log: {}", campaign.getCampaignId(), replyLogItem);
		}
		synchronized (log) {
			log.add(replyLogItem);
		}
	}

	// Stops second-stage executors smoothly once their initial campaign has been stopped for
	// longer than the configured reply lifetime. For example, with a lifetime of 60 minutes, a
	// campaign stopped at time t has its reply executor stopped on the first call after t+60 min.
	// Executors whose initial campaign has no stop time keep running.
	public void auditReplyCampaigns() {
		var iterator = mobiusService.campaignRuns
				.entrySet()
				.stream()
				.filter(e -> e.getValue().getCampaignRun().getCampaign()
				.getCampaignType() == CampaignType.SECOND_STAGE)
				.iterator();

		while (iterator.hasNext()) {
			var entry = iterator.next();	
			CampaignRunExecutor campaignRunExecutor = entry.getValue();
			Campaign campaign = campaignRunExecutor.getCampaignRun().getCampaign(); 
			Optional<Campaign> relatedCampaign = mobiusService.getCampaign(campaign.getRelatedCampaignId());
			Instant stopTs = relatedCampaign.get().getStopTs();
			if (stopTs != null && Instant.now().isAfter(
					stopTs.plus(configuration.getReplyCampaignLiveTime(), ChronoUnit.MINUTES))) {
				campaignRunExecutor.stopSmoothly();
			}
		}
	}
	
	// Rebuilds conversationMap from the conversations the DAO returns as in progress, typically
	// after a restart. When the first history item is an outgoing message, its campaign message is
	// reloaded as the initial message, which keeps the "tz" placeholder available to the time-zone
	// schedule check.
	void restoreConversations() {
		// restore in-progress conversations
		List<Conversation> conversations = dao.getAllInProgressConversations();
		for(Conversation conversation: conversations) {
			if(logger.isDebugEnabled()) {
				logger.debug(conversation.getConversationJsonStr());
				logger.debug(conversation.toString());
			}
			Campaign campaign = mobiusService.getCampaign(conversation.getCampaignId()).get();
			ConversationContext conversationContext = new ConversationContext(campaign.getConversationTemplate(), conversation, campaign);
			ConversationItem firstConversationItem = conversation.getConversationItemList().getFirst();
			if(firstConversationItem instanceof OutConversationItem) {
				String initialMessageId = ((OutConversationItem) firstConversationItem).getMobiusMessageId();
				Optional<CampaignMessage> initialMessageOpt = dao.getCampaignMessage(initialMessageId);
				if(initialMessageOpt.isPresent()) {
					conversationContext.setInitialMessage(initialMessageOpt.get());
				}
				
			}				
			String conversationKey = String.format("%d_%s", conversation.getCampaignId(), conversation.getTargetPhoneNumber());
			conversationMap.put(conversationKey, conversationContext);
		}
	}

	// Copies a delivery status onto the matching outgoing item of a conversation and persists the
	// history. Only SECOND_STAGE campaigns are handled, and the key is built from their initial
	// campaign. Status updates for uncached conversations are ignored.
	public void processConversationMessagesState(int campaignId, String mobiusMessageId, String phoneNumber,
			OutConversationItem.State state) {
		Campaign secondStageCampaign = mobiusService.getCampaign(campaignId).get();
		if (secondStageCampaign.getCampaignType() == CampaignType.SECOND_STAGE) {
			Campaign initialCampaign = mobiusService.getCampaign(secondStageCampaign.getRelatedCampaignId())
					.get();
			String conversationKey = String.format("%d_%s", initialCampaign.getCampaignId(), phoneNumber);
			ConversationContext conversationContext = conversationMap.get(conversationKey);
			if (conversationContext != null) {
				conversationContext.updateOutItemState(mobiusMessageId, state);
				dao.updateConversationMessages(conversationContext.getConversation());	
				webSocketService.sendConversationNotification(initialCampaign.getCampaignId(), conversationContext.getConversation().getId(), phoneNumber);
			}
		}
	}

	// Sends an operator-written message within a conversation through the second-stage campaign.
	// It returns false only for an unknown or mismatched conversation. If there is no route, the
	// initial campaign is stopped and the method still returns true, although nothing was sent.
	public boolean sendConversationMessage(int campaignId, int conversationId, String phoneNumber, String message) {
		String conversationKey = String.format("%d_%s", campaignId, phoneNumber);
		var conversationContext = conversationMap.get(conversationKey);
		if (conversationContext == null || conversationContext.getConversation().getId() != conversationId) {
			return false;
		}
		Campaign initialCampaign = conversationContext.getInitialCampaign();
		Optional<Campaign> secondStageCampaign = getSecondStageCampaign(initialCampaign);

		if (secondStageCampaign.isPresent()) {
			String outMessageId = writeMessage(secondStageCampaign.get(),
					conversationContext.getConversation().getTargetPhoneNumber(),
					conversationContext.getConversation().getSystemPhoneNumber(), message, null);
			conversationContext.addConversationItem(
					new OutConversationItem(message, outMessageId));
			dao.updateConversationMessages(conversationContext.getConversation());
			webSocketService.sendConversationNotification(campaignId, conversationId, phoneNumber);
		} else {
			mobiusService.stopCampaign(initialCampaign.getCampaignId(), "No route");
		}
		return true;
	}

	// Lets an operator set a conversation to COMPLETED, DISCARDED, EXPORTED or TAKEN_OVER; any
	// other requested state returns false without a change. DISCARDED and EXPORTED also remove the
	// conversation and its campaign's cached schedule from memory, so later replies go to keyword
	// handling.
	public boolean setConversationState(int campaignId, int conversationId, String phoneNumber, int stateValue) {
		String conversationKey = String.format("%d_%s", campaignId, phoneNumber);
		var conversationContext = conversationMap.get(conversationKey);
		if (conversationContext == null || conversationContext.getConversation().getId() != conversationId) {
			return false;
		}
		Conversation.State state = Conversation.State.valueOf(stateValue);
		if (state != State.COMPLETED && state != State.DISCARDED && state != State.EXPORTED && state != State.TAKEN_OVER) {
			return false;
		}
		conversationContext.getConversation().setState(state);
		dao.updateConversationState(conversationContext.getConversation());
		webSocketService.sendConversationNotification(campaignId, conversationId, phoneNumber);
		if (state == State.DISCARDED || state == State.EXPORTED) {
			// remove from conversations map
			conversationMap.remove(
					String.format("%d_%s", conversationContext.getConversation().getCampaignId(),conversationContext.getConversation().getTargetPhoneNumber())
			);
			conversationSchedules.remove(campaignId);
		}
		return true;
	}
	
	// True only when a cached conversation exists for the campaign and number, belongs to the
	// given customer, and has the given conversation ID.
	public boolean isConversationExists(int customerId, int campaignId, int conversationId, String phoneNumber) {
		String conversationKey = String.format("%d_%s", campaignId, phoneNumber);
		var conversationContext = conversationMap.get(conversationKey);
		if (conversationContext == null || conversationContext.getInitialCampaign().getCustomerId() != customerId || conversationContext.getConversation().getId() != conversationId) {
			return false;
		}
		return true;		
	}
}
