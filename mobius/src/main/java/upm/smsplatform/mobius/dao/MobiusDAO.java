/*
 * Declares data access for campaigns, their runs and messages, delivery and reply logs, stop
 * lists, phonebooks, attachments, conversations, domains, routes and reference data. A row that
 * may be missing comes back as an Optional. Most paged list reads have a long count method beside
 * them, so a caller can page with limit and offset. Only some methods declare SQLException or
 * IOException, and the rest declare no checked exception. AsyncDatabaseReader calls
 * getCampaignMessages from its thread pool and may pass the returned list on for short-link
 * processing.
 */
package upm.smsplatform.mobius.dao;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import upm.smsplatform.mobius.api.ApiResponse;
import upm.smsplatform.mobius.api.ApiStopList;
import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.commons.entities.CountryCapability;
import upm.smsplatform.mobius.commons.entities.PhonebookContact;
import upm.smsplatform.mobius.commons.utils.MongoFilter;
import upm.smsplatform.mobius.entities.Account;
import upm.smsplatform.mobius.entities.AiPrompt;
import upm.smsplatform.mobius.entities.AttachmentInfo;
import upm.smsplatform.mobius.entities.BalanceInfo;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.CampaignRun;
import upm.smsplatform.mobius.entities.CampaignRunIncreaseHoldResult;
import upm.smsplatform.mobius.entities.CampaignStatus;
import upm.smsplatform.mobius.entities.CampaignStopResult;
import upm.smsplatform.mobius.entities.Country;
import upm.smsplatform.mobius.entities.CountryCode;
import upm.smsplatform.mobius.entities.CountryConnectionStat;
import upm.smsplatform.mobius.entities.CountryStat;
import upm.smsplatform.mobius.entities.CustomerConnection;
import upm.smsplatform.mobius.entities.DlrCacheItem;
import upm.smsplatform.mobius.entities.DlrLog;
import upm.smsplatform.mobius.entities.Domain;
import upm.smsplatform.mobius.entities.IncomingMessage;
import upm.smsplatform.mobius.entities.InsertCampaignMessageResult;
import upm.smsplatform.mobius.entities.LeadFieldValidator;
import upm.smsplatform.mobius.entities.Operator;
import upm.smsplatform.mobius.entities.Phonebook;
import upm.smsplatform.mobius.entities.PhonebookFolder;
import upm.smsplatform.mobius.entities.PlatformRate;
import upm.smsplatform.mobius.entities.ReplyLog;
import upm.smsplatform.mobius.entities.Route;
import upm.smsplatform.mobius.entities.RouteCooldownInfo;
import upm.smsplatform.mobius.entities.StopListItem;
import upm.smsplatform.mobius.entities.StoredObject;
import upm.smsplatform.mobius.entities.WebUser;
import upm.smsplatform.mobius.entities.ZipCode;
import upm.smsplatform.mobius.services.DomainsManagementService;
import upm.smsplatform.mobius.services.executor.Message;
import upm.smsplatform.mobius.utils.ComplexBilledAmount;

public interface MobiusDAO {

    /**
     * Pairs one campaign message with the DLR cache items that belong to it; loadDlrsCache returns
     * these grouped holders, while saveDlrCache takes the items as one flat list.
     */
    record DlrCacheItemHolder (
            CampaignMessage campaignMessage,
            List<DlrCacheItem> dlrCacheItems
    ) {}

    Map<String, Long> getTablesScn() throws SQLException;

    /**
     * The reference reads from here to getOperators each return a whole list and declare
     * SQLException, so a caller loading them at startup must handle a failed query.
     */
    List<Country> getCountries() throws SQLException;

    List<CountryCode> getCountryCodes() throws SQLException;

    List<CountryCapability> getCountryCapabilities() throws SQLException;

    List<Operator> getOperators() throws SQLException;

    /**
     * The two stat writers return nothing and declare no checked exception, so a caller learns
     * nothing per row from them.
     */
    void updateCountryStat(List<CountryStat> countryStats);

    void updateCountryConnectionStat(List<CountryConnectionStat> countryConnectionStats);

    /**
     * An empty Optional stands for an id with no campaign, so callers test presence instead of
     * checking for null.
     */
    Optional<Campaign> getCampaign(int campaignId);

    /**
     * The overload without startTs leaves the start time to the implementation; both overloads
     * report through an Optional, so no run comes back as empty.
     */
    Optional<CampaignRun> executeStartCampaign(Campaign campaign);

    Optional<CampaignRun> executeStartCampaign(Campaign campaign, Instant startTs);

    void updateCampaignStartTs(int campaignId, Timestamp startTs);

    /**
     * The previous hold is a BigDecimal, so the money value keeps its exact decimal scale.
     */
    Optional<CampaignRunIncreaseHoldResult> executeCampaignRunIncreaseHold(int campaignRunId, BigDecimal prevHoldAmount);

    /**
     * The status is passed twice, as an int code and as its String text, and the result is an
     * Optional.
     */
    Optional<CampaignStopResult> executeStopCampaign(int campaignRunId, int campaignStatus, String campaignStatusString);

    Optional<CampaignMessage> getCampaignMessageBySrcAddress(int campaignId, String srcAddress, String messageText);

    /**
     * AsyncDatabaseReader fills customerId, campaignId and createTs from the run's campaign and
     * passes minMessageId and messageLimit through unchanged; the LinkedList it gets back may then
     * be rewritten in place by processShortLinkUrls. Because minMessageId is a String, how ids are
     * ordered against it is up to the implementation.
     */
    LinkedList<CampaignMessage> getCampaignMessages(int customerId, int campaignId, String minMessageId, int messageLimit, Instant createTs);

    Optional<CampaignMessage> getMessageById(int campaignId, String messageId);

    List<CustomerConnection> getCustomerConnections() throws SQLException;

    /**
     * Takes one campaign type, so restoring runs of several types needs one call per type.
     */
    List<CampaignRun> restoreCampaignRuns(Campaign.CampaignType campaignType) throws SQLException;

    /**
     * The total billed amount and the batch of executor messages arrive in one call, so progress
     * and billing for a run are written together.
     */
    void updateCampaignProgress(int campaignId, int campaignRunId, ComplexBilledAmount totalBilledAmount, List<Message> messages) throws SQLException, IOException;

    /**
     * Both log processors take one campaign id with a batch, so every row in a call belongs to
     * that campaign.
     */
    void processDlrLog(int campaignId, List<DlrLog> dlrLogs) throws IOException, SQLException;

    void processReplyLog(int campaignId, List<ReplyLog> replyLogs) throws IOException, SQLException;

    List<WebUser> getWebUser(String username);

    void createCampaign(Campaign campaign) throws SQLException;

    /**
     * The flag appends the new campaign id as a product type tag (" #<id>") to the campaign name.
     * The one-argument overload leaves that choice to the implementation.
     */
    void createCampaign(Campaign campaign, boolean generateProductType) throws SQLException;

    /**
     * Returns a list of results instead of a count, so a caller can inspect the outcome of the
     * batch; customerId and campaignId apply to every message in it.
     */
    List<InsertCampaignMessageResult> insertCampaignMessages(int campaignId, int customerId, List<CampaignMessage> messages) throws SQLException, IOException;

    void invalidateWebUsersCache();

    Optional<ApiResponse> getMessageStatus(String messageId, int customerId);

    /**
     * The list overload checks many ids in one call; both overloads are scoped by customerId.
     */
    List<ApiResponse> getMessageStatus(List<String> messageIds, int customerId);

    /**
     * Paged with getStopListCount as its total; limit and offset are boxed, so null may be passed
     * for either.
     */
    List<StopListItem> getStopList(int customerId, Integer limit, Integer offset);

    List<StopListItem> getStopList(int customerId, List<String> addresses);

    long getStopListCount(int customerId);

    /**
     * Returns an int, which a caller can compare with the size of dstAddresses.
     */
    int deleteFromStopList(int customerId, List<String> dstAddresses);

    void clearStopList(int customerId);

    /**
     * The legacy and current inserts share one signature, so the caller alone decides which one
     * writes the bulk.
     */
    void insertStopListLegacy(int customerId, ApiStopList addressesToStopBulk) throws SQLException;

    void insertStopList(int customerId, ApiStopList addressesToStopBulk) throws SQLException;

    List<Account> getAccounts();

    /**
     * Returns a Campaign directly, not an Optional, so what a missing template yields is up to the
     * implementation.
     */
    Campaign getApiCampaignTemplate(int campaignId);

    Campaign findApiCampaignTemplate(int customerId, String productType);

    Optional<WebUser> getWebUserByAuthToken(String authToken);

    List<Campaign> getNotRunningApiCampaigns();

    /**
     * The overload without statusString leaves the status text to the implementation.
     */
    void updateCampaignStatus(int campaignId, CampaignStatus status, String statusString);

    void updateCampaignStatus(int campaignId, CampaignStatus status);

    void vacuumTables();

    /**
     * 
     * @param parentCampaignId parent campaign id
     * @return related campaign id
     */
    Optional<Integer> findRelatedCampaignId(int parentCampaignId);

    /**
     * The list form of findRelatedCampaignId, returning whole campaigns for the same parent.
     */
    List<Campaign> getRelatedCampaigns(int parentCampaignId);

    void tryDb();

    /**
     * Unlike getMessageById, looks a message up by its id alone, with no campaign id to narrow the
     * search.
     */
    Optional<CampaignMessage> getCampaignMessage(String messageId);

    void insertIncomingMessages(List<IncomingMessage> incomingMessages) throws SQLException, IOException;

    List<Domain> getDomains() throws SQLException;

    List<Route> getRoutes(int customerId);

    List<AttachmentInfo> getAttachmentInfoList(int customerId);

    List<Campaign> getApiCampaigns(int customerId);

    boolean deleteAttachmentInfo(int customerId, String imageId);

    AttachmentInfo insertAttachmentInfo(AttachmentInfo attachment) throws SQLException;

    List<Country> getAvailableCountries(int customerId);

    Optional<AttachmentInfo> getAttachmentInfo(int customerId, String fileId);

    void insertAttachmentsInfo(List<StoredObject> attachments);

    Optional<StoredObject> getStoredObjectInfo(int customerId, String objectId);

    boolean deleteStoredObjectInfo(int customerId, String objectId);

    /**
     * Paged read with getStoredObjectInfoListCount as its total, scoped to one customer.
     */
    List<StoredObject> getStoredObjectInfoList(int customerId, Integer limit, Integer offset);

    long getStoredObjectInfoListCount(int customerId);

    List<Conversation> getAllInProgressConversations();

    Optional<Conversation> getConversation(int campaignId, String dstAddress);

    void insertConversation(Conversation conversation);

    String insertCampaignMessage(int customerId, int campaignId, CampaignMessage campaignMessage);

    /**
     * The four conversation updates differ in which part they write: messages and result together,
     * messages only, result only, or state only.
     */
    void updateConversationMessagesAndResult(Conversation conversation);

    void updateConversationMessages(Conversation conversation);

    void updateConversationResult(Conversation conversation);

    void updateConversationState(Conversation conversation);

    List<LeadFieldValidator> getAllLeadFieldValidators();

    List<ZipCode> getZipCodes();

    void executeCampaignPostRefundBatch();

    /**
     * Each phonebook and folder list read below has a count method with the same scope, so pages
     * and totals stay in step.
     */
    List<Phonebook> getPhonebooksNoFolder(int customerId, Integer limit, Integer offset);

    long getPhonebooksNoFolderCount(int customerId);

    List<Phonebook> getPhonebooksByFolder(int customerId, int folderId, Integer limit, Integer offset);

    long getPhonebooksByFolderCount(int customerId, int folderId);

    List<PhonebookFolder> getPhonebookFolders(int customerId, Integer limit, Integer offset);

    long getPhonebookFoldersCount(int customerId);

    Optional<Phonebook> getPhonebookById(int customerId, int phonebookId);

    /**
     * Returns a plain int, not an Optional, unlike getPhonebookById just above.
     */
    int getPhonebookContactIdSecById(int customerId, int phonebookId);

    Optional<PhonebookContact> getPhonebookContactById(int customerId, long phonebookContactId);

    List<PhonebookContact> getContactsByPhonebookId(int customerId, int phonebookId, Integer limit, Integer offset);

    long getContactsByPhonebookIdCount(int customerId, int phonebookId);

    PhonebookFolder createPhonebookFolder(PhonebookFolder phonebookFolder);

    Phonebook createPhonebook(Phonebook phonebook);

    boolean deletePhonebook(int customerId, int phonebookId);

    /**
     * Of the deletes here, only the folder delete declares SQLException; all return a boolean.
     */
    boolean deletePhonebookFolder(int customerId, int phonebookFolderId) throws SQLException;

    boolean deletePhonebookContact(long phonebookContactId);

    void deleteContactsPartition(int phonebookId, int partitionNumber);

    /**
     * Declares SQLException and IOException and returns an int for the whole batch of contacts.
     */
    int createPhonebookContacts(int customerId, int phonebookId, List<PhonebookContact> contacts) throws SQLException, IOException;

    Optional<PhonebookFolder> getPhonebookFolderById(int customerId, int phonebookFolderId);

    boolean updatePhonebook(Phonebook phonebook);

    boolean updatePhonebookFolder(PhonebookFolder phonebookFolder);

    boolean updatePhonebookContact(PhonebookContact phonebookContact);

    Map<String, Set<String>> getShortlinkHashtags();

    void updateCampaignMessageTemplates(Campaign campaign);

    /**
     * Takes the links both as an array and as a List and returns a boxed Long, so the result may
     * be null.
     */
    Long createShortLinks(int campaignId, CampaignShortLink[] campaignShortLink,
                          List<CampaignShortLink> campaignShortLinkList) throws SQLException;

    void createShortLinkUrls(int campaignId, ArrayList<CampaignShortLink> allUrls) throws SQLException;

    BalanceInfo getAccountBalance(int customerId) throws SQLException;

    /**
     * operatorId is boxed, so a caller may pass null.
     */
    void updateConversationOptIn(Conversation conversation, Campaign campaign, Integer operatorId);

    List<String> getPartitionsByContactIdSeq(int phoneBookId, int contactIdSeq) throws SQLException;

    long getMaxContactIdFromCampaignMessages(int campaignId) throws SQLException;

    Set<String> getCampaignTimeZones(int campaignId);

    Map<Integer, Campaign> getCampaigns(List<Integer> ids);

    void setCampaignPriority(int id);

    /**
     * The LinkedList returned here is the type insertDripCampaignLog accepts, so the contact ids
     * can be passed straight on; dripCampaignLogIsEmpty takes the same boxed campaign id.
     */
    LinkedList<Long> getContactIdsFromCampaignMessages(int campaignId) throws SQLException;

    void insertDripCampaignLog(LinkedList<Long> contactIds, Integer campaignId) throws SQLException, IOException;

    boolean dripCampaignLogIsEmpty(Integer campaignId) throws SQLException;

    /**
     * insertCampaignMessages stores no template id; a DRIP run sets it on the messages it inserted.
     */
    void updateCampaignMessagesTemplateId(int campaignId, List<String> messageIds, int templateId) throws SQLException;

    List<AiPrompt> getAiPrompts() throws SQLException;

    /**
     * Declares MongoFilter.MongoFilterException beside SQLException, so a caller passing a filter
     * string must handle both.
     */
    List<PhonebookContact> getContactsByPhonebookAndContactIdSeq(int customerId, int phonebookId,
                                                                 int campaignId, int contactIdSeq,
                                                                 String filter) throws SQLException, MongoFilter.MongoFilterException;

    List<PlatformRate> getPlatformRates() throws SQLException;

    void saveDomainUsageStat(DomainsManagementService.DomainUsageInfo domainUsageInfo) throws SQLException;

    /**
     * maxMessagesSent is a message count, while minStartUseTime is an absolute Instant.
     */
    Optional<DomainsManagementService.DomainUsageInfo> findUsedDomain(List<String> domains, int customerId, int campaignId, String routesGroup, int connectionId, int maxMessagesSent, Instant minStartUseTime) throws SQLException;

    /**
     * Takes a List of domain names and returns a Set of names.
     */
    Set<String> excludeCoolingdownDomains(List<String> domains, int customerId, String routesGroup, int connectionId) throws SQLException;

    /**
     * Takes one Instant threshold and returns nothing.
     */
    void auditDomainsCooldown(Instant cooldownThreshold) throws SQLException;

    /**
     * Takes any Collection of usage records, so a caller can pass a batch in one call.
     */
    void updateDomainUsageStat(Collection<DomainsManagementService.DomainUsageInfo> usageStatRecords) throws SQLException;

    List<RouteCooldownInfo> getRoutesCooldownInfo() throws SQLException;

    /**
     * The save declares no checked exception, unlike getRoutesCooldownInfo.
     */
    void saveRoutesCooldownInfo(Collection<RouteCooldownInfo> routeCooldownInfos);

    /**
     * loadDlrsCache, cleanDlrCache and saveDlrCache cover the DLR cache: load returns grouped
     * holders, clean returns nothing, and save takes plain items.
     */
    List<DlrCacheItemHolder> loadDlrsCache() throws SQLException;

    void cleanDlrCache() throws SQLException;

    void saveDlrCache(List<DlrCacheItem> dlrCacheItemList);
}
