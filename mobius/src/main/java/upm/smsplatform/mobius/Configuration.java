/*
 * Spring fills every field below by resolving its placeholder when the bean named configuration is
 * created, converting the text to int, long or double to match the field type. The getters then
 * hand the values out unchanged, and no code here writes them afterwards. A key written as
 * ${name:} or ${name:0} has a fallback and may be left out of the properties. Every other key must
 * be present, or the application context fails to start. The DAO depends on this bean by name and
 * reads its database settings in its init step, so these values are in place before the DAO's pool
 * is built.
 */
package upm.smsplatform.mobius;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The service's settings, read from application.properties (keys under "mobius."). Times are in
 * the unit each name gives; intervals without a unit are in milliseconds.
 */
@Component("configuration")
public class Configuration {
    /**
     * The connection settings and pool size from here to max-connections are read once, in the
     * DAO's init, to build the JDBC URL, the credentials and the pool limits.
     */
    @Value("${mobius.db.host}")
    private String dbHost;
    @Value("${mobius.db.port}")
    private int dbPort;
    @Value("${mobius.db.database}")
    private String dbDatabase;
    @Value("${mobius.db.user}")
    private String dbUser;
    @Value("${mobius.db.password}")
    private String dbPassword;
    /**
     * Used for both the pool's maximum total and its maximum idle count. For example, 20 allows at
     * most 20 borrowed connections at once, and all 20 may then stay idle in the pool.
     */
    @Value("${mobius.db.max-connections}")
    private int databaseMaxConnections;
    /**
     * Both schema names go into SQL text and the search path unquoted, with the mobius schema
     * first. An unqualified table found in both therefore resolves to the mobius one, and each
     * value must be a valid schema name.
     */
    @Value("${mobius.db.mobius-schema}")
    private String dbMobiusSchema;
    /**
     * Country, country code and operator lookups name this schema explicitly instead of relying on
     * the search path.
     */
    @Value("${mobius.db.master-schema}")
    private String dbMasterSchema;

    @Value("${mobius.redis.host}")
    private String redisHost;
    @Value("${mobius.redis.port}")
    private int redisPort;
    @Value("${mobius.redis.click-channel}")
    private String redisClickChannel;
    @Value("${mobius.redis.sms-heartbeat-status-channel}")
    private String smsHeartbeatStatus;

    @Value("${mobius.router.host}")
    private String routerHost;
    @Value("${mobius.router.port}")
    private int routerPort;
    @Value("${mobius.router.submit-timeout}")
    private long routerSubmitTimeout;

    @Value("${mobius.node-id}")
    private int nodeId;
    /**
     * Read on each cleanDlrCache call, which deletes cache rows whose ts is older than now minus
     * this many hours. For example, 48 removes rows stamped more than two days earlier.
     * loadDlrsCache runs that cleanup before it loads.
     */
    @Value("${mobius.dlr-cache-timeout-hour}")
    private long dlrCahceTimeoutHour;
    @Value("${mobius.logs-processing-threads}")
    private int logsProcessingThreadsNumber;
    @Value("${mobius.process-log-interval}")
    private long precessLogInterval;
    @Value("${mobius.vacuum-tables-interval}")
    private long vacuumTablesInterval;

    @Value("${mobius.conversation.abandoned-timeout-sec}")
    private long conversationAbandonedTimeoutSec;
    @Value("${mobius.conversation.release-cache-timeout-sec}")
    private long conversationReleaseCacheTimeoutSec;
    @Value("${mobius.max-replies-count}")
    private int maxRepliesCount;
    @Value("${mobius.reply-campaign-live-time-min}")
    private long replyCampaignLiveTime;

    @Value("${mobius.attachment-store-folder}")
    private String attachmentStoreFolder;
    @Value("${mobius.websocket.secret-file}")
    private String webSocketSecret;

    /**
     * The keys from here to the port have fallbacks: an absent string key becomes the empty string
     * and an absent port becomes 0, so startup succeeds without them.
     */
    @Value("${mobius.url-shortener.bitly.api-key:}")
    private String urlBitlyShortenerApiKey;
    @Value("${mobius.url-shortener.bitly.group-guid:}")
    private String urlBitlyShortenerGroupGuid;
    @Value("${mobius.url-shortener.api-host:}")
    private String urlShortenerApiHost;
    @Value("${mobius.url-shortener.api-port:0}")
    private int urlShortenerApiPort;
    /**
     * Unlike the keys just above, links-in-queue and the bitly URL have no fallback and must be
     * set even when the other shortener keys are left out.
     */
    @Value("${mobius.url-shortener.links-in-queue}")
    private int urlShortenerNumberOfLinksInQueue;
    @Value("${mobius.url-shortener.bitly.url}")
    private String urlBitlyShortenerApiUrl;

    /**
     * The domain and loss-prevention numbers are only stored and returned. Nothing here checks
     * that they are positive or that the usage window is shorter than the cooldown.
     */
    @Value("${mobius.domains.max-messages}")
    private int domainMaxMessages;
    @Value("${mobius.domains.usage-window-min}")
    private long domainUsageWindowMin;
    @Value("${mobius.domains.cooldown-min}")
    private long domainCooldownMin;

    @Value("${mobius.campaign.max-in-flight}")
    private int campaignMaxInFlight;
    @Value("${mobius.loss-prevention.min-messages}")
    private int lossPreventionMinMessages;
    /**
     * Both rates are parsed as doubles, so a value such as 0.05 is accepted as written, and no
     * range is enforced.
     */
    @Value("${mobius.loss-prevention.max-filtering-rate}")
    private double lossPreventionMaxFilteringRate;
    @Value("${mobius.loss-prevention.min-click-rate}")
    private double lossPreventionMinClickRate;
    /**
     * Unlike the two rates above, this one is an int, so a fractional value such as 7.5 in the
     * properties fails conversion at startup.
     */
    @Value("${mobius.loss-prevention.min-heartbeat-pass-rate}")
    private int lossPreventionMinHeartbeatPassRate;

    /**
     * Key, proxy and folder fall back to the empty string when absent. Model, timeout and the
     * three endpoint URLs have no fallback and must always be set, even when the key is left
     * empty.
     */
    @Value("${mobius.gpt.key:}")
    private String chatGptKey;
    @Value("${mobius.gpt.model}")
    private String chatGptModel;
    @Value("${mobius.gpt.proxy:}")
    private String chatGptProxy;
    @Value("${mobius.gpt.timeout-sec}")
    private long chatGptTimeout;
    @Value("${mobius.gpt.folder:}")
    private String chatGptFolder;
    @Value("${mobius.gpt.openai-url}")
    private String chatGptOpenAiUrl;
    @Value("${mobius.gpt.yandex-iam-url}")
    private String chatGptYandexIamUrl;
    @Value("${mobius.gpt.yandex-completion-url}")
    private String chatGptYandexCompletionUrl;

    public String getDbHost() {
        return dbHost;
    }

    public int getDbPort() {
        return dbPort;
    }

    public String getDbDatabase() {
        return dbDatabase;
    }

    public String getDbUser() {
        return dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public int getDatabaseMaxConnections() {
        return databaseMaxConnections;
    }

    public String getDbMobiusSchema() {
        return dbMobiusSchema;
    }

    public String getDbMasterSchema() {
        return dbMasterSchema;
    }

    public String getRedisHost() {
        return redisHost;
    }

    public int getRedisPort() {
        return redisPort;
    }

    public String getRedisClickChannel() {
        return redisClickChannel;
    }

    /**
     * The name of the Redis channel that carries SMS heartbeat statuses.
     */
    public String getSmsHeartbeatStatus() {
        return smsHeartbeatStatus;
    }

    public String getRouterHost() {
        return routerHost;
    }

    public int getRouterPort() {
        return routerPort;
    }

    public long getRouterSubmitTimeout() {
        return routerSubmitTimeout;
    }

    public int getNodeId() {
        return nodeId;
    }

    public long getDlrCahceTimeoutHour() {
        return dlrCahceTimeoutHour;
    }

    public int getLogsProcessingThreadsNumber() {
        return logsProcessingThreadsNumber;
    }

    public long getPrecessLogInterval() {
        return precessLogInterval;
    }

    public long getVacuumTablesInterval() {
        return vacuumTablesInterval;
    }

    public long getConversationAbandonedTimeoutSec() {
        return conversationAbandonedTimeoutSec;
    }

    public long getConversationReleaseCacheTimeoutSec() {
        return conversationReleaseCacheTimeoutSec;
    }

    public int getMaxRepliesCount() {
        return maxRepliesCount;
    }

    public long getReplyCampaignLiveTime() {
        return replyCampaignLiveTime;
    }

    public String getAttachmentStoreFolder() {
        return attachmentStoreFolder;
    }

    /**
     * The path of the file whose whole content is the JWT secret of the websocket.
     */
    public String getWebSocketSecret() {
        return webSocketSecret;
    }

    public String getUrlBitlyShortenerApiKey() {
        return urlBitlyShortenerApiKey;
    }

    public String getUrlBitlyShortenerGroupGuid() {
        return urlBitlyShortenerGroupGuid;
    }

    public String getUrlShortenerApiHost() {
        return urlShortenerApiHost;
    }

    public int getUrlShortenerApiPort() {
        return urlShortenerApiPort;
    }

    public int getUrlShortenerNumberOfLinksInQueue() {
        return urlShortenerNumberOfLinksInQueue;
    }

    public String getUrlBitlyShortenerApiUrl() {
        return urlBitlyShortenerApiUrl;
    }

    public String getChatGptKey() {
        return chatGptKey;
    }

    public String getChatGptModel() {
        return chatGptModel;
    }

    public String getChatGptProxy() {
        return chatGptProxy;
    }

    public long getChatGptTimeout() {
        return chatGptTimeout;
    }

    public String getChatGptFolder() {
        return chatGptFolder;
    }

    public String getChatGptOpenAiUrl() {
        return chatGptOpenAiUrl;
    }

    public String getChatGptYandexIamUrl() {
        return chatGptYandexIamUrl;
    }

    public String getChatGptYandexCompletionUrl() {
        return chatGptYandexCompletionUrl;
    }

    /**
     * Messages one short-link domain carries before a run takes another.
     */
    public int getDomainMaxMessages() {
        return domainMaxMessages;
    }

    /**
     * A domain taken within this many minutes may be taken again by another run.
     */
    public long getDomainUsageWindowMin() {
        return domainUsageWindowMin;
    }

    /**
     * Minutes after which a domain's usage rows are deleted, which ends its cooldown.
     */
    public long getDomainCooldownMin() {
        return domainCooldownMin;
    }

    /**
     * Messages one campaign run may have submitted and not yet answered.
     */
    public int getCampaignMaxInFlight() {
        return campaignMaxInFlight;
    }

    /**
     * Messages a short-link domain must have carried before its rates are judged.
     */
    public int getLossPreventionMinMessages() {
        return lossPreventionMinMessages;
    }

    public double getLossPreventionMaxFilteringRate() {
        return lossPreventionMaxFilteringRate;
    }

    public double getLossPreventionMinClickRate() {
        return lossPreventionMinClickRate;
    }

    /**
     * Heartbeat pass rate, in percent, under which a template is disabled or a run suspended.
     */
    public int getLossPreventionMinHeartbeatPassRate() {
        return lossPreventionMinHeartbeatPassRate;
    }
}
