package upm.smsplatform.mobius.dao;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.postgresql.util.PGobject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import upm.commons.jdbc.CommonQuery;
import upm.commons.jdbc.ResultSetMapper;
import upm.commons.jdbc.SimpleDbDao;
import upm.commons.jdbc.SimpleDbQuery;
import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.api.ApiResponse;
import upm.smsplatform.mobius.api.ApiStopList;
import upm.smsplatform.mobius.commons.dao.MobiusCommonsDao;
import upm.smsplatform.mobius.commons.dao.MobiusCommonsDaoImpl;
import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.commons.entities.CountryCapability;
import upm.smsplatform.mobius.commons.entities.PhonebookContact;
import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;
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
import upm.smsplatform.mobius.entities.MessageTemplate;
import upm.smsplatform.mobius.entities.Operator;
import upm.smsplatform.mobius.entities.Phonebook;
import upm.smsplatform.mobius.entities.PhonebookFolder;
import upm.smsplatform.mobius.entities.PlatformRate;
import upm.smsplatform.mobius.entities.ReplyAction;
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

/**
 * JDBC implementation of MobiusDAO on PostgreSQL.
 * The configuration bean must exist first, because init() reads connection settings from it.
 * Other methods read values from it as well, such as the DLR cache timeout. Most methods log
 * SQLException and return null, empty or partial results, so callers cannot tell "no data" from
 * a failed query; the others let the exception propagate.
 */
@Component("dao")
@Qualifier("dao")
@DependsOn("configuration")
public class MobiusDaoJdbcImpl extends SimpleDbDao implements MobiusDAO {

    private final Logger logger = LogManager.getLogger(this.getClass().getName());
    private final BasicDataSource dataSource = new BasicDataSource();
    private Configuration config;
    private final ConcurrentHashMap<String, Integer> isoCodeToCountryIdMap = new ConcurrentHashMap<>();
    private MobiusCommonsDao mobiusCommonsDao;
    /**
     * Both schemas are read, so a table name present in both gives two rows.
     */
    private static final String SELECT_TABLE_SCN_SQL = "select tab_name, scn from %s.table_scn union all select tab_name, scn from %s.table_scn";
    private static final String SELECT_COUNTRIES_SQL = "select country_id, country_name, country_iso2, country_code from %s.country";
    private static final String SELECT_COUNTRY_CODES_SQL = "select code, min_len, max_len, country_id from %s.country_code";
    /**
     * Upsert of the country-wide row, the capability with a null connection_id. used_capacity is
     * bound twice because the insert and the update branch each take their own positional
     * parameter. used_tps is always reset to 0.
     */
    private static final String UPDATE_COUNTRY_STAT_SQL = "insert into country_stat (country_capability_id, used_capacity, used_tps) values ( (select country_capability_id from country_capability where country_id=? and connection_id is null), ?, 0) on conflict(country_capability_id) do update set used_capacity = ?, used_tps = 0";
    /**
     * Same upsert as UPDATE_COUNTRY_STAT_SQL, but for the capability bound to one connection.
     */
    private static final String UPDATE_COUNTRY_CONNECTION_STAT_SQL = "insert into country_stat (country_capability_id, used_capacity, used_tps) values ( (select country_capability_id from country_capability where country_id=? and connection_id=?), ?, 0) on conflict(country_capability_id) do update set used_capacity = ?, used_tps = 0 ";
    private static final String SELECT_CAMPAIGN_BY_ID_SQL = "select\n" +
            "    c.type,\n" +
            "    c.campaign_id,\n" +
            "    c.address_book_id,\n" +
            "    c.campaign_name,\n" +
            "    c.customer_id,\n" +
            "    c.web_user_id,\n" +
            "    c.schedule_enabled,\n" +
            "    c.schedule_tz,\n" +
            "    c.schedule_times,\n" +
            "    c.impression_url,\n" +
            "    c.campaign_uuid,\n" +
            "    c.campaign_status,\n" +
            "    c.country_id,\n" +
            "    c.src_address,\n" +
            "    c.campaign_description,\n" +
            "    c.related_campaign_id,\n" +
            "    c.priority,\n" +
            "    c.stop_ts,\n" +
            "    c.connection_id,\n" +
            "    c.reply_connection_id,\n" +
            "    c.params,\n" +
            "    c.attachment_id,\n" +
            "    c.boost,\n" +
            "    c.messages_total,\n" +
            "    c.messages_sent_total,\n" +
            "    c.messages_failed_total,\n" +
            "    c.conversation_template,\n" +
            "    c.create_ts,\n" +
            "    c.message_templates,\n" +
            "    a.attachment_name\n" +
            "from campaign c\n" +
            "left join attachment a on c.attachment_id = a.attachment_id and c.customer_id = a.customer_id\n" +
            "where c.campaign_id = ?\n";
    private static final String SELECT_CAMPAIGNS_BY_IDS_SQL = "select\n" +
            "    c.type,\n" +
            "    c.campaign_id,\n" +
            "    c.address_book_id,\n" +
            "    c.campaign_name,\n" +
            "    c.customer_id,\n" +
            "    c.web_user_id,\n" +
            "    c.schedule_enabled,\n" +
            "    c.schedule_tz,\n" +
            "    c.schedule_times,\n" +
            "    c.impression_url,\n" +
            "    c.campaign_uuid,\n" +
            "    c.campaign_status,\n" +
            "    c.country_id,\n" +
            "    c.src_address,\n" +
            "    c.campaign_description,\n" +
            "    c.related_campaign_id,\n" +
            "    c.priority,\n" +
            "    c.stop_ts,\n" +
            "    c.connection_id,\n" +
            "    c.reply_connection_id,\n" +
            "    c.params,\n" +
            "    c.attachment_id,\n" +
            "    c.boost,\n" +
            "    c.messages_total,\n" +
            "    c.messages_sent_total,\n" +
            "    c.messages_failed_total,\n" +
            "    c.conversation_template,\n" +
            "    c.create_ts,\n" +
            "    c.message_templates,\n" +
            "    a.attachment_name\n" +
            "from campaign c\n" +
            "left join attachment a on c.attachment_id = a.attachment_id and c.customer_id = a.customer_id\n" +
            "where c.campaign_id = ANY (?)\n";
    private static final String EXECUTE_START_CAMPAIGN_FUNCTION_SQL = "select o_error_code,o_campaign_run_id,o_customer_conn_id,o_campaign_status,o_priority from start_campaign(i_campaign_id := ?,i_web_user_id := ?,s_start_ts  := ?)";
    private static final String UPDATE_CAMPAIGN_START_TS_SQL = "update campaign set start_ts = ? where campaign_id = ?";
    private static final String EXECUTE_CAMPAIGN_RUN_INCREASE_HOLD_FUNCTION_SQL = "select o_error_code,o_hold_amount from campaign_run_increase_hold(i_campaign_run_id := ?,i_prev_hold_amount := ?)";
    private static final String EXECUTE_STOP_CAMPAIGN_FUNCTION_SQL = "select o_error_code from stop_campaign(i_campaign_run_id := ?,i_campaign_status := ?,i_campaign_status_string := ?)";
    /**
     * Keyset paging within one campaign. The first id bound is the last id already read, and the
     * between bounds keep the scan inside the campaign's id range. Ordering by message_id makes
     * the next call's cursor the last row returned. Only rows with message_status 0 are read. A
     * non-null stop_list_id means the recipient is on that customer's stop list.
     */
    private static final String SELECT_CAMPAIGN_MESSAGES_SQL = "select\n" +
            "    m.message_id,\n" +
            "    m.conversation_id,\n" +
            "    m.customer_transaction_id,\n" +
            "    m.src_address,\n" +
            "    m.dst_address,\n" +
            "    sl.stop_list_id,\n" +
            "    m.message_text,\n" +
            "    m.encoding,\n" +
            "    m.total_segments,\n" +
            "    m.billed_segments,\n" +
            "    m.billed_amount_platform,\n" +
            "    m.billed_amount_router,\n" +
            "    m.billed_amount,\n" +
            "    m.ignore_stop_list,\n" +
            "    m.placeholders,\n" +
            "    m.template_id,\n" +
            "    m.link_reference,\n" +
            "    m.sim_phone_number,\n" +
            "    m.create_ts\n" +
            "from %s m\n" +
            "    left join stop_list sl\n" +
            "        on sl.customer_id = ? and sl.phone_number = m.dst_address\n" +
            "where\n" +
            "    m.message_id > ? and m.message_id between ? and ?\n" +
            "        and m.message_status = 0\n" +
            "order by m.message_id\n" +
            "limit ?\n";
    /**
     * stop_list_id is selected as null so the columns match the batch query and rows can be read
     * the same way.
     */
    private static final String SELECT_CAMPAIGN_MESSAGE_SQL = "select m.message_id,m.conversation_id,m.customer_transaction_id,m.src_address,m.dst_address,null as stop_list_id,m.message_text,m.encoding,m.total_segments,m.billed_segments,m.billed_amount_platform,m.billed_amount_router,m.billed_amount,m.ignore_stop_list,m.placeholders,m.template_id,m.link_reference,m.sim_phone_number,m.create_ts from %s m where m.message_id = ?";
    private static final String SELECT_CAMPAIGN_MESSAGE_BY_NUMBER_SQL = "select m.message_id,m.conversation_id,m.customer_transaction_id,m.src_address,m.dst_address,null as stop_list_id,m.message_text,m.encoding,m.total_segments,m.billed_segments,m.billed_amount_platform,m.billed_amount_router,m.billed_amount,m.ignore_stop_list,m.placeholders,m.template_id,m.link_reference,m.sim_phone_number,m.create_ts from %s m where m.campaign_id = ? and src_address = ? and message_text = ?";
    /**
     * The %06d is filled with the partition id (campaignId / 1000), not the campaign id.
     */
    private static final String SELECT_CAMPAIGN_TIME_ZONES_SQL = "select distinct placeholders -> 'tz' as tz from message_%06d where campaign_id = ? and message_status = 0";
    /**
     * The increment runs inside the UPDATE, so concurrent callers add to the current value rather
     * than overwriting it.
     */
    private static final String UPDATE_SHORTLINK_USE_COUNT = "update shortlink set campaign_count = campaign_count + ? where shortlink_id = ?";
    private static final String SELECT_CUSTOMER_CONNECTIONS_SQL = "select\n" +
            "    c.id, c.client_id, c.bill_campaigns_on_delivery\n" +
            "from sms_master.customer_conn c\n" +
            "join mobius.account a\n" +
            "    on c.client_id = a.customer_id\n" +
            "join sms_master.customer cus\n" +
            "    on a.customer_id = cus.customer_id\n" +
            "where c.enabled and c.connection_type = 3 and cus.customer_enabled\n";
    /**
     * The function returns the new campaign id, which then decides the campaign's partition.
     */
    private static final String GET_CAMPAIGN_ID_SQL = "select o_campaign_id from get_campaign_partition(?, ?)";
    private static final String INSERT_CAMPAIGN_SQL = "insert into campaign(campaign_id, type, campaign_uuid, customer_id, web_user_id, campaign_name, campaign_status, country_id, src_address, campaign_description, schedule_enabled,schedule_tz,schedule_times, impression_url, related_campaign_id, connection_id, priority, attachment_id, params) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String UPDATE_ATTACHMENT_LAST_USED = "update attachment set last_use_ts = now() where customer_id = ? and attachment_id = ?";
    /**
     * Only runs not yet stopped are returned. The rate is the customer's currently valid entry
     * with the highest rate_id; because of the inner join, customers with no valid rate drop out.
     * hold_amount adds account and bonus holds, each 0 when absent. Schedule fields are null
     * unless scheduling is enabled.
     */
    private static final String SELECT_CAMPAIGN_RUNS_SQL = "select\n" +
            "    r.campaign_run_id,\n" +
            "    r.campaign_id,\n" +
            "    r.customer_id,\n" +
            "    c.country_id,\n" +
            "    c.address_book_id,\n" +
            "    c.schedule_enabled,\n" +
            "    case when c.schedule_enabled then c.schedule_tz end as schedule_tz,\n" +
            "    case when c.schedule_enabled then c.schedule_times end as schedule_times,\n" +
            "    c.campaign_status,\n" +
            "    p.rate,\n" +
            "    (coalesce(h.account_amount, 0) + coalesce(bh.bonus_amount, 0)) as hold_amount,\n" +
            "    r.billed_amount_router,\n" +
            "    r.billed_amount_platform,\n" +
            "    c.boost,\n" +
            "    c.impression_url,\n" +
            "    c.create_ts,\n" +
            "    c.stop_ts,\n" +
            "    c.type,\n" +
            "    c.src_address,\n" +
            "    c.priority,\n" +
            "    c.related_campaign_id,\n" +
            "    c.campaign_name,\n" +
            "    c.web_user_id,\n" +
            "    c.campaign_uuid,\n" +
            "    c.connection_id,\n" +
            "    c.reply_connection_id,\n" +
            "    r.hold_id,\n" +
            "    c.attachment_id,\n" +
            "    c.params,\n" +
            "    c.campaign_description,\n" +
            "    c.messages_total,\n" +
            "    c.messages_sent_total,\n" +
            "    c.messages_failed_total,\n" +
            "    c.conversation_template,\n" +
            "    c.create_ts,\n" +
            "    c.message_templates,\n" +
            "    a.attachment_name\n" +
            "from campaign_run r\n" +
            "    inner join campaign c on c.campaign_id = r.campaign_id\n" +
            "    left join attachment a on c.attachment_id = a.attachment_id and c.customer_id = a.customer_id\n" +
            "    left join bill_hold h on h.hold_id = r.hold_id\n" +
            "    left join ( select hold_id, sum(bonus_amount) as bonus_amount\n" +
            "    from bill_bonus_hold\n" +
            "    group by hold_id ) bh on bh.hold_id = r.hold_id\n" +
            "    inner join (\n" +
            "    select customer_id, fees as rate, currency_id, rank() over (partition by customer_id order by rate_id desc) as vrank\n" +
            "    from customer_pl_rate\n" +
            "    where start_date <= now() and end_date >= now()\n" +
            "    ) p on p.customer_id = r.customer_id and p.vrank = 1\n" +
            "where r.stop_ts is null and c.type = ?\n";
    /**
     * SQL substring is 1-based. Position 12 skips "M", nine digits and "-", so this reads the
     * numeric suffix of the largest id in the campaign.
     */
    private static final String SELECT_CAMPAIGN_MAX_MESSAGE_ID_INT_SQL = "select cast(substring(max(message_id), 12, 24) as integer) from %s where campaign_id = ?";
    private static final String SELECT_WEB_USER_SQL = "select password,web_user_id, customer_id, api_token from web_user where enabled and user_name = ?";

    public MobiusDaoJdbcImpl() {
        dataSource.setDriverClassName("org.postgresql.Driver");
    }


    /**
     * Runs after setter injection, so config is already set here. MaxIdle equals MaxTotal so that
     * idle connections stay pooled instead of being closed.
     */
    @PostConstruct
    public void init() {
        logger.info("Initializing {}", this.getClass());
        dataSource.setUrl(String.format("jdbc:postgresql://%s:%d/%s?currentSchema=%s",
                config.getDbHost(), config.getDbPort(), config.getDbDatabase(), buildSearchPath()));
        dataSource.setUsername(config.getDbUser());
        dataSource.setPassword(config.getDbPassword());
        dataSource.setMaxIdle(config.getDatabaseMaxConnections());
        dataSource.setMaxTotal(config.getDatabaseMaxConnections());
        // The commons DAO shares this pool, so closing it in release() affects both.
        mobiusCommonsDao = new MobiusCommonsDaoImpl(dataSource);
        setDataSource(dataSource);
    }

    @PreDestroy
    public void release() {
        try {
            dataSource.close();
        } catch (SQLException ex) {
            logger.error("Error closing DB connection.", ex);
        }
    }

    @Autowired
    public void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Order decides where unqualified table names such as campaign or country_stat resolve: mobius
     * schema first, then master, then nl, then public.
     */
    private String buildSearchPath() {
        return String.format("%s,%s,nl,public", config.getDbMobiusSchema(), config.getDbMasterSchema());
    }


    @Override
    public Map<String, Long> getTablesScn() throws SQLException {
        // A table name found in both schemas keeps whichever row the loop sees last.
        Map<String, Long> result = new HashMap<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_TABLE_SCN_SQL,
                     config.getDbMobiusSchema(), config.getDbMasterSchema()));
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String table_name = rs.getString("tab_name");
                long version = rs.getLong("scn");
                result.put(table_name, version);
            }
        } catch (SQLException ex) {
            logger.error("Cannot get tables scns.", ex);
            throw ex;
        }
        return result;
    }

    @Override
    public List<Country> getCountries() throws SQLException {
        List<Country> result = new LinkedList<>();
        // The map is emptied before the query, so concurrent readers may see it empty or partly
        // filled until the loop ends. If the query fails, it stays partial. For a repeated iso2
        // code the last row wins.
        isoCodeToCountryIdMap.clear();

        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_COUNTRIES_SQL,
                     config.getDbMasterSchema()));
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                Country country = new Country(
                        rs.getInt("country_id"),
                        rs.getString("country_name"),
                        rs.getString("country_iso2"),
                        rs.getString("country_code")
                );
                result.add(country);
                isoCodeToCountryIdMap.put(country.getCountryIso2(), country.getCountryId());
            }
        } catch (SQLException ex) {
            logger.error("Cannot get countries.", ex);
            throw ex;
        }
        return result;
    }

    @Override
    public List<CountryCode> getCountryCodes() throws SQLException {
        List<CountryCode> result = new LinkedList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_COUNTRY_CODES_SQL,
                     config.getDbMasterSchema()));
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                CountryCode countryCode = new CountryCode(
                        rs.getString("code"),
                        rs.getInt("min_len"),
                        rs.getInt("max_len"),
                        rs.getInt("country_id")
                );
                result.add(countryCode);
            }
        } catch (SQLException ex) {
            logger.error("Cannot get country codes.", ex);
            throw ex;
        }
        return result;
    }

    @Override
    public List<CountryCapability> getCountryCapabilities() throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            // An empty condition selects every capability row.
            return query.select(CountryCapability.class, "");
        } catch (SQLException ex) {
            logger.error("Cannot get country capabilities.", ex);
            throw ex;
        }
    }

    /**
     * Campaigns are grouped a thousand per partition, e.g. campaign 123456 goes to partition 123
     * and 999 to partition 0. Message ids and table names must stay in step with this division.
     */
    static private int partitionIdByCampaignId(int campaignId) {
        return campaignId / 1000;
    }

    static private String partitionNameByCampaignId(String basename, int campaignId) {
        return String.format("%s_%06d", basename, partitionIdByCampaignId(campaignId));
    }

    /**
     * Takes characters 1 to 6 of an id shaped "M%09d-...", which are the first six of the nine
     * campaign-id digits, i.e. campaignId / 1000 zero-padded. Example: "M000123456-000000000042"
     * gives "message_000123", the same table partitionNameByCampaignId("message", 123456) names.
     * This holds only while campaign ids fit in nine digits.
     */
    static private String partitionNameByMessageId(String messageId) {
        return String.format("message_%s", messageId.substring(1, 7));
    }

    /**
     * Fixed-width bounds for all message ids of one campaign, e.g. 42 gives
     * "M000000042-000000000000" to "M000000042-999999999999". The zero padding lets plain string
     * comparison in SQL keep within the campaign.
     */
    static private String minMessageIdByCampaignId(int campaignId) {
        return String.format("M%09d-000000000000", campaignId);
    }

    static private String maxMessageIdByCampaignId(int campaignId) {
        return String.format("M%09d-999999999999", campaignId);
    }

    @Override
    public void updateCountryStat(List<CountryStat> countryStats) {
        // An empty list returns without taking a pooled connection.
        if (countryStats.isEmpty()) return;

        try (Connection connection = dataSource.getConnection()) {
            // All rows go in one transaction. On any SQLException nothing is committed and the
            // error is only logged, not rethrown.
            connection.setAutoCommit(false);
            try (PreparedStatement stmt = connection.prepareStatement(UPDATE_COUNTRY_STAT_SQL)) {
                for (CountryStat item : countryStats) {
                    stmt.setInt(1, item.getCountryId());
                    stmt.setInt(2, item.getUsedCapacity());
                    stmt.setInt(3, item.getUsedCapacity());
                    stmt.executeUpdate();
                }
            }
            connection.commit();
            // Autocommit is switched back before the connection returns to the pool. This line is
            // skipped when an exception is thrown.
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public void updateCountryConnectionStat(List<CountryConnectionStat> countryStats) {
        if (countryStats.isEmpty()) return;

        try (Connection connection = dataSource.getConnection()) {
            // Same single-transaction rule as updateCountryStat: all rows commit together, and
            // failures are only logged.
            connection.setAutoCommit(false);
            try (PreparedStatement stmt = connection.prepareStatement(UPDATE_COUNTRY_CONNECTION_STAT_SQL)) {
                for (CountryConnectionStat item : countryStats) {
                    stmt.setInt(1, item.getCountryId());
                    stmt.setInt(2, item.getConnectionId());
                    stmt.setInt(3, item.getUsedCapacity());
                    stmt.setInt(4, item.getUsedCapacity());
                    stmt.executeUpdate();
                }
            }
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull, checked right after each read, is what tells NULL
     * apart from a real 0. Columns read without that check, such as address_book_id, turn NULL
     * into 0. create_ts must not be null.
     */
    private Campaign readCampaign(ResultSet rs) throws SQLException {
        Integer relatedCampaignId = rs.getInt("related_campaign_id");
        if (rs.wasNull()) {
            relatedCampaignId = null;
        }

        Timestamp sqlStopTs = rs.getTimestamp("stop_ts");
        Instant stopTs = null;
        if (sqlStopTs != null) {
            stopTs = sqlStopTs.toInstant();
        }

        int sqlConnectionId = rs.getInt("connection_id");
        Integer connectionId = null;
        if (!rs.wasNull()) {
            connectionId = sqlConnectionId;
        }

        int sqlReplyConnectionId = rs.getInt("reply_connection_id");
        Integer replyConnectionId = null;
        if (!rs.wasNull()) {
            replyConnectionId = sqlReplyConnectionId;
        }

        return new Campaign(
                Campaign.CampaignType.valueOf(rs.getInt("type")),
                rs.getInt("campaign_id"),
                rs.getInt("address_book_id"),
                rs.getString("campaign_name"),
                rs.getInt("customer_id"),
                rs.getInt("web_user_id"),
                rs.getBoolean("schedule_enabled"),
                rs.getString("schedule_tz"),
                rs.getString("schedule_times"),
                rs.getString("impression_url"),
                rs.getObject("campaign_uuid", UUID.class),
                CampaignStatus.valueOf(rs.getInt("campaign_status")),
                rs.getInt("country_id"),
                rs.getString("src_address"),
                rs.getString("campaign_description"),
                relatedCampaignId,
                rs.getInt("priority"),
                rs.getBoolean("boost"),
                stopTs,
                connectionId,
                replyConnectionId,
                rs.getString("attachment_id"),
                rs.getString("params"),
                rs.getInt("messages_total"),
                rs.getInt("messages_sent_total"),
                rs.getInt("messages_failed_total"),
                rs.getString("conversation_template"),
                rs.getString("message_templates"),
                rs.getTimestamp("create_ts").toInstant(),
                rs.getString("attachment_name")
        );
    }

    @Override
    public Optional<Campaign> getCampaign(int campaignId) {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_CAMPAIGN_BY_ID_SQL)) {
                stmt.setInt(1, campaignId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        Campaign campaign = readCampaign(rs);
                        // Reply actions are loaded on the same connection and appended to the
                        // campaign's own list.
                        List<ReplyAction> replyActions = getReplyActions(connection, campaign.getCampaignId());
                        campaign.getReplyActions().addAll(replyActions);
                        return Optional.of(campaign);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    @Override
    public Map<Integer, Campaign> getCampaigns(List<Integer> ids) {
        HashMap<Integer, Campaign> result = new HashMap<>();
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_CAMPAIGNS_BY_IDS_SQL)) {
                // IDs are passed as one int array for ANY. An empty list gives an empty map, and
                // unknown IDs are simply absent.
                stmt.setArray(1, connection.createArrayOf("int", ids.toArray()));
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // Unlike getCampaign, campaigns read here carry no reply actions.
                        Campaign campaign = readCampaign(rs);
                        result.put(campaign.getCampaignId(), campaign);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        // After an SQL error, whatever rows were read before the failure are returned, which may
        // be an empty or partial map.
        return result;
    }

    @Override
    public Optional<CampaignRun> executeStartCampaign(Campaign campaign) {
        return executeStartCampaign(campaign, null);
    }

    @Override
    public Optional<CampaignRun> executeStartCampaign(Campaign campaign, Instant startTs) {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(EXECUTE_START_CAMPAIGN_FUNCTION_SQL)) {
                stmt.setInt(1, campaign.getCampaignId());
                stmt.setInt(2, campaign.getWebUserId());
                // A null start time is sent as SQL NULL. Otherwise the instant goes as its
                // ISO-8601 UTC text, ending in Z.
                if (startTs == null) {
                    stmt.setNull(3, Types.VARCHAR);
                } else {
                    stmt.setString(3, startTs.toString());
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // A row is returned even when the function reports a failure. The error
                        // code is carried inside the CampaignRun, and the billed amounts start at
                        // zero.
                        return Optional.of(
                                new CampaignRun(
                                        campaign,
                                        rs.getInt("o_campaign_run_id"),
                                        rs.getInt("o_customer_conn_id"),
                                        BigDecimal.valueOf(0.0),
                                        BigDecimal.valueOf(0.0),
                                        new ComplexBilledAmount(),
                                        startTs,
                                        rs.getString("o_error_code"),
                                        null
                                )
                        );
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        // Empty means no row came back or the database call failed. Both cases are logged only on
        // failure, so callers cannot tell them apart.
        return Optional.empty();
    }

    @Override
    public void updateCampaignStartTs(int campaignId, Timestamp startTs) {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(UPDATE_CAMPAIGN_START_TS_SQL)) {
                stmt.setTimestamp(1, startTs);
                stmt.setInt(2, campaignId);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public Optional<CampaignRunIncreaseHoldResult> executeCampaignRunIncreaseHold(int campaignRunId, BigDecimal prevHoldAmount) {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(EXECUTE_CAMPAIGN_RUN_INCREASE_HOLD_FUNCTION_SQL)) {
                stmt.setInt(1, campaignRunId);
                stmt.setBigDecimal(2, prevHoldAmount);
                try (ResultSet rs = stmt.executeQuery()) {
                    // The returned hold amount comes from the function. The caller's previous
                    // amount is only an input to it.
                    if (rs.next()) {
                        return Optional.of(
                                new CampaignRunIncreaseHoldResult(
                                        rs.getString("o_error_code"),
                                        rs.getBigDecimal("o_hold_amount")
                                )
                        );
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    @Override
    public Optional<CampaignStopResult> executeStopCampaign(int campaignRunId, int campaignStatus, String campaignStatusString) {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(EXECUTE_STOP_CAMPAIGN_FUNCTION_SQL)) {
                stmt.setInt(1, campaignRunId);
                stmt.setInt(2, campaignStatus);
                stmt.setString(3, campaignStatusString);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // The stop outcome is only the function's error code. The run itself is
                        // not re-read.
                        return Optional.of(new CampaignStopResult(rs.getString("o_error_code")));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    private CampaignMessage readCampaignMessage(ResultSet rs) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull maps a missing stop list or template back to
        // null instead of ID 0.
        Integer stopListId = rs.getInt("stop_list_id");
        if (rs.wasNull()) {
            stopListId = null;
        }

        Integer templateId = rs.getInt("template_id");
        if (rs.wasNull()) {
            templateId = null;
        }

        return new CampaignMessage(
                rs.getString("message_id"),
                rs.getString("conversation_id"),
                rs.getString("customer_transaction_id"),
                rs.getString("src_address"),
                rs.getString("dst_address"),
                stopListId,
                rs.getString("message_text"),
                rs.getString("encoding"),
                rs.getInt("total_segments"),
                rs.getInt("billed_segments"),
                rs.getBigDecimal("billed_amount_platform"),
                ComplexBilledAmount.parse(rs.getString("billed_amount_router")),
                rs.getBoolean("ignore_stop_list"),
                rs.getString("placeholders"),
                templateId,
                rs.getTimestamp("create_ts").toInstant(),
                rs.getLong("link_reference"),
                rs.getString("sim_phone_number")
        );
    }

    @Override
    public Optional<CampaignMessage> getCampaignMessage(String messageId) {
        String partition = partitionNameByMessageId(messageId);
        try (Connection connection = dataSource.getConnection()) {
            // The table name is formatted into the SQL because identifiers cannot be bound as
            // parameters. Only the message ID is bound.
            try (PreparedStatement stmt = connection.prepareStatement(
                            String.format(SELECT_CAMPAIGN_MESSAGE_SQL, partition)
                    )
            ) {
                stmt.setString(1, messageId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(readCampaignMessage(rs));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    @Override
    public Optional<CampaignMessage> getCampaignMessageBySrcAddress(int campaignId, String srcAddress, String messageText) {
        String partition = partitionNameByCampaignId("message", campaignId);
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(
                            String.format(SELECT_CAMPAIGN_MESSAGE_BY_NUMBER_SQL, partition)
                    )
            ) {
                stmt.setInt(1, campaignId);
                stmt.setString(2, srcAddress);
                stmt.setString(3, messageText);
                try (ResultSet rs = stmt.executeQuery()) {
                    // Only the first matching row is returned, even when several messages in the
                    // campaign share the sender and text.
                    if (rs.next()) {
                        return Optional.of(readCampaignMessage(rs));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    @Override
    public LinkedList<CampaignMessage> getCampaignMessages(int customerId, int campaignId, String minMessageId, int messageLimit, Instant createTs) {
        LinkedList<CampaignMessage> result = new LinkedList<>();
        String tabName = partitionNameByCampaignId("message", campaignId);
        String low = minMessageIdByCampaignId(campaignId);
        String high = maxMessageIdByCampaignId(campaignId);
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(
                            String.format(SELECT_CAMPAIGN_MESSAGES_SQL, tabName)
                    )
            ) {
                stmt.setInt(1, customerId);
                stmt.setString(2, minMessageId);
                stmt.setString(3, low);
                stmt.setString(4, high);
                stmt.setInt(5, messageLimit);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        result.add(readCampaignMessage(rs));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return result;
    }

    @Override
    public Set<String> getCampaignTimeZones(int campaignId) {
        int partitionsId = partitionIdByCampaignId(campaignId);
        HashSet<String> result = new HashSet<>();
        try (SimpleDbQuery query = createQuery();
             ResultSet rs = query.execute(
                     String.format(SELECT_CAMPAIGN_TIME_ZONES_SQL, partitionsId),
                     new Object[]{campaignId})) {
            while (rs.next()) {
                String tz = rs.getString("tz");
                // A message without a tz placeholder is reported as the empty string. That keeps
                // "no time zone" as one distinct entry in the set.
                if (tz == null) {
                    result.add("");
                    continue;
                }
                // json values come back quoted
                result.add(tz.replace("\"", ""));
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return result;
    }

    // CSV quoting: embedded double quotes are doubled
    private static String quoteString(String data) {
        if (data == null) {
            return checkNull(null);
        }
        return String.format("\"%s\"", data.replace("\"", "\"\""));
    }

    /**
     * Returns the bare NULL marker that the COPY statement declares with NULL AS 'NULL'. Any other
     * value is written through toString without quoting, so it must not contain commas, quotes or
     * newlines.
     */
    private static String checkNull(Object obj) {
        if (obj == null) {
            return "NULL";
        }
        return obj.toString();
    }

    /**
     * Writes the given rows as CSV into temp_message, then lets process_submit_log apply them for
     * the campaign run. The field order in the format string must match the column order of
     * temp_message.
     */
    private void copySubmitMessageLogToDb(int campaignId, int campaignRunId, ComplexBilledAmount billedAmountRouter, List<Message> messageList) throws SQLException, IOException {
        StringBuilder builder = new StringBuilder();
        for (Message message : messageList) {
            // Low-balance indicator entries produce no row.
            if (!message.isLowBalanceIndicator()) {
                String data = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                        message.getCampaignMessage().getMessageId(),
                        message.getMessageStatus().getValue(),
                        message.getCampaignMessage().getEncoding(),
                        message.getCampaignMessage().getTotalSegments(),
                        message.getCampaignMessage().getBilledSegments(),
                        message.getCampaignMessage().getBilledAmountRouter().isEmpty() ? "NULL" : quoteString(message.getCampaignMessage().getBilledAmountRouter().toJson()),
                        checkNull(message.getOperatorId()),
                        checkNull(message.getMccmnc()),
                        message.getCampaignMessage().getBilledAmountRouter().isEmpty() ? "NULL" : quoteString(message.getCampaignMessage().getBilledAmountRouter().toJson()),
                        checkNull(message.getCustomerCurrencyId()),
                        checkNull(message.getSubmitTs()),
                        checkNull(message.getSubmitRespTs()),
                        quoteString(message.getSimPhoneNumber()),
                        quoteString(message.getCampaignMessage().getMessageText()),
                        quoteString(message.getCampaignMessage().getShortlinkDomain()),
                        quoteString(message.getCampaignMessage().getShortlinkDomainHashtag()),
                        checkNull(message.getCampaignMessage().getTemplateId()),
                        checkNull(message.getCampaignMessage().getLinkReference())
                );
                if (logger.isTraceEnabled()) logger.trace("Message update data: {}", data);
                builder.append(data);
            }
        }
        // With an empty list, the COPY receives no rows but process_submit_log is still called and
        // committed.
        StringReader stringReader = new StringReader(builder.toString());
        try (Connection connection = dataSource.getConnection()) {
            // Temp table creation, COPY and processing share one connection and one transaction.
            // Temp tables belong to the session, so process_submit_log only sees rows copied on
            // this same connection, and nothing is committed unless every step succeeds.
            connection.setAutoCommit(false);
            connection.prepareStatement("select create_temp_tabs()").execute();
            CopyManager copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
            // In CSV mode, an unquoted NULL is read as SQL NULL while a quoted "NULL" stays text.
            // That is why every string field goes through quoteString, and absent values use the
            // bare checkNull marker.
            copyManager.copyIn(
                    "COPY temp_message FROM STDIN NULL AS 'NULL' CSV",
                    stringReader
            );
            PreparedStatement stmt = connection.prepareStatement("" +
                    "select process_submit_log(?, ?, ?)");
            stmt.setInt(1, campaignId);
            stmt.setInt(2, campaignRunId);
            // The run-level router amount is sent as jsonb rather than text, so the function
            // receives it typed.
            PGobject jsonObject = new PGobject();
            jsonObject.setType("jsonb");
            jsonObject.setValue(billedAmountRouter.toJson());
            stmt.setObject(3, jsonObject);
            stmt.execute();
            connection.commit();
        } catch (SQLException | IOException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    @Override
    public void updateCampaignProgress(
            int campaignId,
            int campaignRunId,
            ComplexBilledAmount billedAmountRouter,
            List<Message> submitMessageLog) throws SQLException, IOException
    {
        Set<String> messagesIds = new HashSet<>();
        List<Message> messageRowset = new LinkedList<>();
        Map<Long, AtomicInteger> linksCounterMap = new HashMap<>();// <shortlinkId, count>

        // walk backwards so only the latest log entry per message is kept
        ListIterator<Message> iter = submitMessageLog.listIterator(submitMessageLog.size());
        while(iter.hasPrevious()) {
            Message message = iter.previous();
            if (!messagesIds.contains(message.getCampaignMessage().getMessageId())) {
                messagesIds.add(message.getCampaignMessage().getMessageId());
                messageRowset.add(message);
            }

            // Shortlink usage is counted for every SENT entry, including entries whose message row
            // was dropped as superseded. Each link ID adds one per entry, so two SENT entries
            // using link 7 give it a count of 2.
            if (message.getMessageStatus() == Message.MessageStatus.SENT
                && message.getUsedShortLinkIds() != null
                && !message.getUsedShortLinkIds().isEmpty()){
                message.getUsedShortLinkIds().forEach(
                        linkId -> linksCounterMap
                                .computeIfAbsent(linkId, k -> new AtomicInteger())
                                .incrementAndGet()
                );
                // The IDs are cleared after counting so that passing the same Message objects in
                // again does not count their links twice.
                message.getUsedShortLinkIds().clear();
            }
        }

        long t1 = System.currentTimeMillis();
        // Message rows are written before link counts. If the copy throws, the exception
        // propagates and no link count is updated for this batch.
        copySubmitMessageLogToDb(campaignId, campaignRunId, billedAmountRouter, messageRowset);
        long t2 = System.currentTimeMillis();
        logger.info("(Campaign ID: {}, Campaign Run ID: {}): SUBMIT {} - {} ms, billed_amount_router = {}", campaignId, campaignRunId, messageRowset.size(), (t2-t1), billedAmountRouter);

        // Link counts are only written when at least one SENT entry carried shortlink IDs.
        if (!linksCounterMap.isEmpty()) {
            updateLinksUseCount(linksCounterMap);
        }
    }

    private void updateLinksUseCount(Map<Long, AtomicInteger> linksCounterMap) {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(UPDATE_SHORTLINK_USE_COUNT)) {
                // The batch adds each link's accumulated count in one update per link. Errors are
                // logged and not rethrown, so lost increments go unreported to the caller.
                for (Map.Entry<Long, AtomicInteger> entry : linksCounterMap.entrySet()) {
                    stmt.setInt(1, entry.getValue().get());
                    stmt.setLong(2, entry.getKey());
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public void processDlrLog(int campaignId, List<DlrLog> dlrLogList) throws IOException, SQLException {


        HashMap<String, DlrLog> dlrByMessageId = new HashMap<>();

        // a later status of 1 or lower does not replace a status already collected for the message
        for (DlrLog r : dlrLogList) {
            if (!(dlrByMessageId.containsKey(r.getMessageId()) && (r.getDeliveryStatus() <= 1))) {
                dlrByMessageId.put(r.getMessageId(), r);
            }
        }

        StringBuilder builder = new StringBuilder();
        for (DlrLog dlr : dlrByMessageId.values()) {
            builder.append(String.format("%s,%d,%s\n", dlr.getMessageId(), dlr.getDeliveryStatus(), dlr.getDeliveryTs()));
        }

        StringReader stringReader = new StringReader(builder.toString());

        PreparedStatement stmt;
        try (Connection connection = dataSource.getConnection()) {
            long t1 = System.currentTimeMillis();
            connection.setAutoCommit(false);


            stmt = connection.prepareStatement("select create_temp_tabs()");
            stmt.execute();

            CopyManager copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
            copyManager.copyIn(String.format("COPY %s FROM STDIN NULL AS 'NULL' CSV", "temp_message_delivery"), stringReader);

            stmt = connection.prepareStatement("select process_dlr_log_new(?)");
            stmt.setInt(1, campaignId);
            stmt.execute();
            connection.commit();

            long t2 = System.currentTimeMillis();
            logger.info("(Campaign ID: {}): DLR {} - {} ms", campaignId, dlrByMessageId.size(), (t2 - t1));
        } catch (SQLException | IOException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }


    }

    private static String pgFixStr(String str) {
        if (!Strings.isBlank(str)) {
            return str.replace("\u0000", "");
        } else {
            return str;
        }
    }

    @Override
    public void processReplyLog(int campaignId, List<ReplyLog> replyLogList) throws SQLException, IOException {

        StringBuilder builder = new StringBuilder();

        for (ReplyLog r : replyLogList) {
            builder.append(String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                    r.getReplyId(),
                    r.getReplyTs(),
                    quoteString(r.getSrcAddress()),
                    quoteString(r.getDstAddress()),
                    quoteString(pgFixStr(r.getReplyText())),
                    r.getEncodingName(),
                    r.getTotalSegments(),
                    checkNull(r.getCustomerId()),
                    checkNull(r.getMobiusMessageId()),
                    checkNull(r.getCampaignId()),
                    checkNull(r.getCountryId()),
                    (r.getKeywordAction() == null) ? checkNull(null) : r.getKeywordAction().getValue(),
                    checkNull(r.getReplyActionId()),
                    quoteString(pgFixStr(r.getReplyKeyword())),
                    (r.getRouterRate().isEmpty()) ? "NULL" : quoteString(r.getRouterRate().toJson()),
                    quoteString(r.getAttachmentsIds()),
                    (r.getConversationState() == null) ? checkNull(null) : r.getConversationState().getValue(),
                    checkNull(r.getOperatorId())));
        }

        StringReader stringReader = new StringReader(builder.toString());

        PreparedStatement stmt;

        try (Connection connection = dataSource.getConnection()) {
            long t1 = System.currentTimeMillis();
            connection.setAutoCommit(false);

            stmt = connection.prepareStatement("select create_temp_tabs()");
            stmt.execute();

            CopyManager copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
            copyManager.copyIn(String.format("COPY %s (reply_id,reply_ts,src_address,dst_address,reply_text,encoding,total_segments,customer_id,message_id,campaign_id,country_id,reply_action,reply_action_id,reply_keyword,customer_fees,attachment_id,conversation_state,operator_id) FROM STDIN NULL AS 'NULL' CSV", "temp_reply_log"), stringReader);

            stmt = connection.prepareStatement("select process_reply_log(?)");
            stmt.setInt(1, campaignId);
            stmt.execute();

            connection.commit();
            long t2 = System.currentTimeMillis();

            logger.info("(Campaign ID: {}): REPLY {} - {} ms", campaignId, replyLogList.size(), (t2 - t1));
        } catch (SQLException | IOException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    @Override
    public List<CustomerConnection> getCustomerConnections() throws SQLException {
        LinkedList<CustomerConnection> result = new LinkedList<>();



        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SELECT_CUSTOMER_CONNECTIONS_SQL)) {
            try (final ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(new CustomerConnection(rs.getInt("client_id"), rs.getInt("id"), rs.getBoolean("bill_campaigns_on_delivery")));
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }

        return result;
    }

    @Override
    public void createCampaign(Campaign campaign) throws SQLException {
        createCampaign(campaign, false);
    }

    @Override
    public void createCampaign(Campaign campaign, boolean generateProductType) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {

            int campaignId = 0;

            try (PreparedStatement stmt = connection.prepareStatement(GET_CAMPAIGN_ID_SQL)) {
                stmt.setInt(1, campaign.getCustomerId());
                stmt.setInt(2, 0);

                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    campaignId = rs.getInt("o_campaign_id");
                }
            }

            campaign.setCampaignId(campaignId);

            if (generateProductType) {
                String product_type = String.format("#%d", campaignId);
                String campaign_name = (campaign.getCampaignName() == null) ? product_type : campaign.getCampaignName() + " " + product_type;
                campaign.setCampaignName(campaign_name);
            }


            try (PreparedStatement stmt = connection.prepareStatement
                    (INSERT_CAMPAIGN_SQL)) {
                stmt.setInt(1, campaign.getCampaignId());
                stmt.setInt(2, campaign.getCampaignType().getValue());
                stmt.setObject(3, campaign.getCampaignUuid());
                stmt.setInt(4, campaign.getCustomerId());
                stmt.setInt(5, campaign.getWebUserId());
                stmt.setString(6, campaign.getCampaignName());
                stmt.setInt(7, campaign.getCampaignStatus().getValue());
                stmt.setInt(8, campaign.getCountryId());
                stmt.setString(9, campaign.getSrcAddress());
                stmt.setString(10, campaign.getCampaignDescription());
                stmt.setBoolean(11, campaign.isScheduleEnabled());
                stmt.setString(12, campaign.getScheduleTz());
                stmt.setString(13, campaign.getScheduleTimes());
                stmt.setString(14, campaign.getImpressionUrl());


                if (campaign.getRelatedCampaignId() == null) {
                    stmt.setNull(15, Types.INTEGER);
                } else {
                    stmt.setInt(15, campaign.getRelatedCampaignId());
                }

                if (campaign.getConnectionId() != null) {
                    stmt.setInt(16, campaign.getConnectionId());
                } else {
                    stmt.setNull(16, Types.INTEGER);
                }

                stmt.setInt(17, campaign.getPriority());
                stmt.setString(18, campaign.getAttachment());
                PGobject jsonObject = new PGobject();
                jsonObject.setType("json");
                jsonObject.setValue(campaign.getParams());
                stmt.setObject(19, jsonObject);

                stmt.executeUpdate();
            }

            if (campaign.getAttachment() != null) {
                try (PreparedStatement stmt = connection.prepareStatement(UPDATE_ATTACHMENT_LAST_USED)) {

                    stmt.setInt(1, campaign.getCustomerId());
                    stmt.setString(2, campaign.getAttachment());

                    stmt.executeUpdate();
                }
            }

        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }

    }

    @Override
    public List<CampaignRun> restoreCampaignRuns(Campaign.CampaignType type) throws SQLException {

        LinkedList<CampaignRun> result = new LinkedList<>();

        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SELECT_CAMPAIGN_RUNS_SQL)) {

            stmt.setInt(1, type.getValue());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {

                    Campaign campaign = readCampaign(rs);

                    if (campaign.getCampaignType() == Campaign.CampaignType.SECOND_STAGE || campaign.getCampaignType() == Campaign.CampaignType.API_INSTANCE) {
                        int maxId = getMaxMessageIdInt(campaign.getCampaignId());
                        if (maxId > 0 && maxId > campaign.getTotalMessages()) {
                            campaign.setIdOffset(maxId - campaign.getTotalMessages());
                        }
                    }

                    List<ReplyAction> replyActions = getReplyActions(connection, campaign.getCampaignId());
                    campaign.getReplyActions().addAll(replyActions);

                    Long holdId = rs.getLong("hold_id");
                    if (rs.wasNull()) {
                        holdId = null;
                    }

                    result.add(new CampaignRun(campaign,
                            rs.getInt("campaign_run_id"),
                            rs.getInt("connection_id"),
                            rs.getBigDecimal("hold_amount"),
                            rs.getBigDecimal("billed_amount_platform"),
                            ComplexBilledAmount.parse(rs.getString("billed_amount_router")),
                            rs.getTimestamp("create_ts").toInstant(), "", holdId));
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }

        return result;
    }

    // numeric part of the highest message id stored for the campaign, 0 if there is none
    private int getMaxMessageIdInt(int campaignId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {

            String tabName = partitionNameByCampaignId("message", campaignId);

            try (PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_CAMPAIGN_MAX_MESSAGE_ID_INT_SQL, tabName))) {
                stmt.setInt(1, campaignId);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        if (!rs.wasNull()) {
                            return id;
                        }
                    }
                }
            }

            return 0;

        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
    }

    private static final String SELECT_MESSAGE_STATUS = "select conversation_id, customer_transaction_id, src_address, dst_address, message_status, " +
            "delivery_status, total_segments, billed_amount, submit_resp_ts, delivery_ts from %s where message_id = ? and customer_id = ?";

    private static final String SELECT_MESSAGES_STATUS = "select message_id, conversation_id, customer_transaction_id, src_address, dst_address, message_status, " +
            "delivery_status, total_segments, billed_amount, submit_resp_ts, delivery_ts from %s where message_id in (%s) and customer_id = ?";

    private static final String SELECT_CUSTOMER_STOP_LIST = "SELECT stop_list_id, stop_log_id, stop_log_ts, customer_id, l.country_id, phone_number, country_iso2, user_comments " +
            "FROM stop_list l JOIN %s.country c ON l.country_id = c.country_id " +
            "WHERE customer_id = ? ORDER BY phone_number %s";

    private static final String SELECT_CUSTOMER_STOP_LIST_COUNT = "SELECT count(stop_list_id) FROM stop_list l WHERE customer_id = ? ";

    private static final String SELECT_CUSTOMER_STOP_FILTEF_BY_LIST_LIST = "SELECT stop_list_id, stop_log_id, stop_log_ts, customer_id, l.country_id, phone_number, country_iso2, user_comments " +
            "FROM stop_list l JOIN %s.country c ON l.country_id = c.country_id " +
            "WHERE customer_id = ? AND phone_number = ANY(?::text[])";

    private static final String DELETE_FROM_CUSTOMER_STOP_LIST = "delete from stop_list where customer_id = ? and phone_number in (%s)";

    private static final String DELETE_CUSTOMER_STOP_LIST = "delete from stop_list where customer_id = ?";

    private static final String INSERT_CUSTOMER_STOP_LIST = "INSERT INTO stop_list (stop_log_ts, customer_id, country_id, phone_number, user_comments, stop_log_id) " +
            "VALUES(?, ?, ?, ?, ?, ?) ON CONFLICT DO NOTHING";

    private static final String INSERT_CUSTOMER_STOP_LOG = "INSERT INTO stop_log (stop_log_ts, customer_id, country_id, phone_number, reply_action) " +
            "VALUES(?, ?, ?, ?, ?) RETURNING stop_log_id";

    private static final String SELECT_ACCOUNTS = "select customer_id, callback_url_start, callback_url_stop, callback_url_help, callback_url_delivery, " +
            "callback_url_reply, callback_url_incoming, callback_trigger_regular, callback_trigger_api from account";

    private static final String SELECT_CAMPAIGN_BY_ID = "select\n" +
            "    c.type,\n" +
            "    c.campaign_id,\n" +
            "    c.address_book_id,\n" +
            "    c.campaign_name,\n" +
            "    c.customer_id,\n" +
            "    c.web_user_id,\n" +
            "    c.schedule_enabled,\n" +
            "    c.schedule_tz,\n" +
            "    c.schedule_times,\n" +
            "    c.impression_url,\n" +
            "    c.campaign_uuid,\n" +
            "    c.campaign_status,\n" +
            "    c.country_id,\n" +
            "    c.src_address,\n" +
            "    c.campaign_description,\n" +
            "    c.related_campaign_id,\n" +
            "    c.priority,\n" +
            "    c.stop_ts,\n" +
            "    c.connection_id,\n" +
            "    c.reply_connection_id,\n" +
            "    c.attachment_id,\n" +
            "    c.params,\n" +
            "    c.boost,\n" +
            "    c.messages_total,\n" +
            "    c.messages_sent_total,\n" +
            "    c.messages_failed_total,\n" +
            "    c.conversation_template,\n" +
            "    c.create_ts,\n" +
            "    c.message_templates,\n" +
            "    a.attachment_name\n" +
            "from campaign c\n" +
            "left join attachment a on c.attachment_id = a.attachment_id and c.customer_id = a.customer_id\n" +
            "where c.type = 1 and c.campaign_status <> 6 and c.campaign_id = ?\n";

    private static final String SELECT_CAMPAIGNS_BY_TAG = "select\n" +
            "    c.type,\n" +
            "    c.campaign_id,\n" +
            "    c.address_book_id,\n" +
            "    c.campaign_name,\n" +
            "    c.customer_id,\n" +
            "    c.web_user_id,\n" +
            "    c.schedule_enabled,\n" +
            "    c.schedule_tz,\n" +
            "    c.schedule_times,\n" +
            "    c.impression_url,\n" +
            "    c.campaign_uuid,\n" +
            "    c.campaign_status,\n" +
            "    c.country_id,\n" +
            "    c.src_address,\n" +
            "    c.campaign_description,\n" +
            "    c.related_campaign_id,\n" +
            "    c.priority,\n" +
            "    c.stop_ts,\n" +
            "    c.connection_id,\n" +
            "    c.reply_connection_id,\n" +
            "    c.attachment_id,\n" +
            "    c.params,\n" +
            "    c.boost,\n" +
            "    c.messages_total,\n" +
            "    c.messages_sent_total,\n" +
            "    c.messages_failed_total,\n" +
            "    c.conversation_template,\n" +
            "    c.create_ts,\n" +
            "    c.message_templates,\n" +
            "    a.attachment_name\n" +
            "from campaign c\n" +
            "left join attachment a on c.attachment_id = a.attachment_id and c.customer_id = a.customer_id\n" +
            "where c.type = 1 and c.campaign_status <> 6 and c.customer_id = ? and (c.campaign_name like ? or c.campaign_name like ?)\n";

    private static final String SELECT_OPERATORS_SQL = "select operator_id, country_id, operator_name from %s.operator";

    private static final String SELECT_REPLY_ACTIONS_SQL = "select a.id, a.action_type, a.campaign_id, a.message_template, k.keyword_text from reply_action a " +
            "inner join reply_keyword k on a.id = k.reply_action_id " +
            "where a.campaign_id = ? order by a.id";

    private static final String SELECT_WEB_USER_BY_TOKEN_SQL = "select user_name, password,web_user_id, customer_id, api_token from web_user where enabled and api_token = ?";

    /**
     * Type 2 campaigns with status 0 or 2 that have no campaign_run row yet. The attachment join
     * also matches customer_id, so a name only comes from the campaign's own customer; otherwise
     * attachment_name is null.
     */
    private static final String SELECT_NOT_STARTED_API_CAMPAIGNS_SQL = "select\n" +
            "    c.campaign_id,\n" +
            "    c.address_book_id,\n" +
            "    c.campaign_uuid,\n" +
            "    c.customer_id,\n" +
            "    c.web_user_id,\n" +
            "    c.campaign_name,\n" +
            "    c.campaign_status,\n" +
            "    c.country_id,\n" +
            "    c.src_address,\n" +
            "    c.schedule_enabled,\n" +
            "    c.schedule_tz,\n" +
            "    c.schedule_times,\n" +
            "    c.campaign_description,\n" +
            "    c.boost,\n" +
            "    c.impression_url,\n" +
            "    c.\"type\",\n" +
            "    c.related_campaign_id,\n" +
            "    c.stop_ts,\n" +
            "    c.connection_id,\n" +
            "    c.reply_connection_id,\n" +
            "    c.attachment_id,\n" +
            "    c.params,\n" +
            "    c.priority,\n" +
            "    c.messages_total,\n" +
            "    c.messages_sent_total,\n" +
            "    c.messages_failed_total,\n" +
            "    c.conversation_template,\n" +
            "    c.create_ts,\n" +
            "    c.message_templates,\n" +
            "    a.attachment_name\n" +
            "from campaign c\n" +
            "left join attachment a on c.attachment_id = a.attachment_id and c.customer_id = a.customer_id\n" +
            "where c.type = 2\n" +
            "    and c.campaign_status in (0,2)\n" +
            "    and (select campaign_run_id from campaign_run cr where c.campaign_id = cr.campaign_id limit 1) is null\n";

    /**
     * Sets the numeric status and its string form together, so callers must pass a matching pair.
     */
    private static final String UPDATE_CAMPAIGN_STATUS = "update campaign set campaign_status = ?, campaign_status_string = ? where campaign_id = ?";

    /**
     * %s is a table name put in with String.format before the statement is prepared; only
     * message_id is bound.
     */
    private static final String SELECT_CAMPAIGN_MESSAGE_BY_ID_SQL = "select m.message_id," +
            "m.src_address," +
            "m.dst_address," +
            "sl.stop_list_id," +
            "m.message_text," +
            "m.encoding," +
            "m.total_segments," +
            "m.billed_segments," +
            "m.billed_amount_platform," +
            "m.billed_amount_router," +
            "m.billed_amount," +
            "m.ignore_stop_list," +
            "m.placeholders," +
            "m.template_id," +
            "m.link_reference," +
            "m.sim_phone_number," +
            "m.create_ts " +
            "from %s m where m.message_id = ?";

    /**
     * VACUUM FULL rewrites the table under an exclusive lock, and PostgreSQL refuses to run it
     * inside a transaction block. The same holds for the four statements below.
     */
    private static final String VACUUM_COUNTY_STAT_TABLE_SQL = "vacuum full country_stat";
    private static final String VACUUM_CAMPAIGN_TABLE_SQL = "vacuum full campaign";
    private static final String VACUUM_ROUTE_COOLDOWN_INFO_TABLE_SQL = "vacuum full route_cooldown_info";
    private static final String VACUUM_SHORTLINK_DOAIN_USAGE_STAT_TABLE_SQL = "vacuum full shortlink_domain_usage_info";
    private static final String VACUUM_DLR_CACHE_TABLE_SQL = "vacuum full dlr_cache";
    private static final String SELECT_RELATED_CAMPAIGN_ID = "select campaign_id from campaign where related_campaign_id = ?";

    /**
     * Returns full rows of every campaign linked to the bound id, with no filter on type or
     * status.
     */
    private static final String SELECT_RELATED_CAMPAIGNS_ID = "select\n" +
            "    c.type,\n" +
            "    c.campaign_id,\n" +
            "    c.address_book_id,\n" +
            "    c.campaign_name,\n" +
            "    c.customer_id,\n" +
            "    c.web_user_id,\n" +
            "    c.schedule_enabled,\n" +
            "    c.schedule_tz,\n" +
            "    c.schedule_times,\n" +
            "    c.impression_url,\n" +
            "    c.campaign_uuid,\n" +
            "    c.campaign_status,\n" +
            "    c.country_id,\n" +
            "    c.src_address,\n" +
            "    c.campaign_description,\n" +
            "    c.related_campaign_id,\n" +
            "    c.priority,\n" +
            "    c.stop_ts,\n" +
            "    c.connection_id,\n" +
            "    c.reply_connection_id,\n" +
            "    c.attachment_id,\n" +
            "    c.params,\n" +
            "    c.boost,\n" +
            "    c.messages_total,\n" +
            "    c.messages_sent_total,\n" +
            "    c.messages_failed_total,\n" +
            "    c.conversation_template,\n" +
            "    c.create_ts,\n" +
            "    c.message_templates,\n" +
            "    a.attachment_name\n" +
            "from campaign c\n" +
            "left join attachment a on c.attachment_id = a.attachment_id and c.customer_id = a.customer_id\n" +
            "where c.related_campaign_id = ?\n";

    /**
     * Both placeholders take the same client id and must be bound twice. The first branch names a
     * route 'DEFAULT ' plus the rate plan name; with no rate plan the PostgreSQL || gives a null
     * route_name. The second branch gives one row per vendor connection in the routing group, and
     * UNION ALL keeps duplicates.
     */
    private static final String GET_ROUTES_STRING =
            "select * from (\n" +
                    "select\n" +
                    "        id,\n" +
                    "        'DEFAULT' || ' ' || rp.rate_plan_name as route_name\n" +
                    "from customer_conn c\n" +
                    "left join customer_rate_plan rp on rp.rate_plan_id = c.rate_plan_id\n" +
                    "where c.enabled = true and c.id in (\n" +
                    "        select\n" +
                    "                distinct(c.id)\n" +
                    "        from customer_conn c\n" +
                    "        where c.id is not null\n" +
                    "                and c.client_id = ?\n" +
                    "                and c.connection_subtype is null\n" +
                    "                and c.connection_type = 3\n" +
                    ")\n" +
                    "\n" +
                    "union all\n" +
                    "\n" +
                    "select\n" +
                    "        c.id as id,\n" +
                    "        vc.gateway_name as route_name\n" +
                    "from customer_conn c\n" +
                    "left join routing_rule r on r.routing_group_id = c.routing_group_id\n" +
                    "left join vendor_conn vc on vc.id = r.vendor_conn_id\n" +
                    "left join connection_status s on s.id = vc.id and s.connection_type = 1\n" +
                    "where c.enabled = true and vc.id is not null\n" +
                    "        and c.client_id = ?\n" +
                    "        and c.connection_subtype is not null\n" +
                    "        and c.connection_type = 3\n" +
                    "order by route_name\n" +
                    ") route\n";

    private static final String GET_ATTACHMENT_INFO_LIST = "SELECT attachment_id, customer_id, attachment_name, create_ts, last_use_ts\n" +
            "FROM attachment\n" +
            "WHERE customer_id = ?";

    /**
     * Type 1 campaigns of one customer, any status except 6.
     */
    private static final String SELECT_API_CAMPAIGNS_SQL = "select\n" +
            "    c.campaign_id,\n" +
            "    c.address_book_id,\n" +
            "    c.campaign_uuid,\n" +
            "    c.customer_id,\n" +
            "    c.web_user_id,\n" +
            "    c.campaign_name,\n" +
            "    c.campaign_status,\n" +
            "    c.country_id,\n" +
            "    c.src_address,\n" +
            "    c.schedule_enabled,\n" +
            "    c.schedule_tz,\n" +
            "    c.schedule_times,\n" +
            "    c.campaign_description,\n" +
            "    c.boost,\n" +
            "    c.impression_url,\n" +
            "    c.\"type\",\n" +
            "    c.related_campaign_id,\n" +
            "    c.stop_ts,\n" +
            "    c.connection_id,\n" +
            "    c.reply_connection_id,\n" +
            "    c.attachment_id,\n" +
            "    c.params,\n" +
            "    c.priority,\n" +
            "    c.messages_total,\n" +
            "    c.messages_sent_total,\n" +
            "    c.messages_failed_total,\n" +
            "    c.conversation_template,\n" +
            "    c.create_ts,\n" +
            "    c.message_templates,\n" +
            "    a.attachment_name\n" +
            "from campaign c\n" +
            "left join attachment a on c.attachment_id = a.attachment_id and c.customer_id = a.customer_id\n" +
            "where c.type = 1 and c.campaign_status <> 6 and c.customer_id = ?\n";

    private static final String DELETE_ATTACHMENT_INFO_SQL = "DELETE FROM attachment WHERE customer_id=? AND attachment_id=?";

    /**
     * On a key conflict, ON CONFLICT DO NOTHING means RETURNING yields no row, so an empty result
     * marks a duplicate rather than an error.
     */
    private static final String INSERT_ATTACHMENT_INFO_SQL = "INSERT INTO attachment(attachment_id, customer_id, attachment_name) VALUES(?, ?, ?) ON CONFLICT DO NOTHING RETURNING customer_id, attachment_id";
    /**
     * Capability rows with no matching connection have a null client_id and so appear for every
     * client; DISTINCT folds the repeats from several connections.
     */
    private static final String GET_AVAILABLE_COUNTRIES_SQL = "select distinct c.country_id, country_name, country_iso2, country_code from country_capability cc " +
            "inner join country c on cc.country_id = c.country_id " +
            "left join customer_conn conn on cc.connection_id = conn.id " +
            "where client_id = ? or client_id is null";

    private static final String SELECT_ATTACHMENT_SQL = "SELECT attachment_id, customer_id, attachment_name, create_ts, last_use_ts FROM attachment" +
    " WHERE customer_id = ? and attachment_id = ?";

    private static final String INSERT_STORED_OBJECT_SQL = "INSERT INTO stored_object (id, fs_id, file_name, content_type, \"size\", customer_id) VALUES(?, ?, ?, ?, ?, ?)";
    /**
     * Also filtered by customer_id, so an id owned by another customer finds no row, just like a
     * missing id.
     */
    private static final String SELECT_STORED_OBJECT_SQL = "SELECT fs_id, file_name, content_type, \"size\", create_ts FROM stored_object WHERE id = ? AND customer_id = ?";

    private static final String DELETE_STORED_OBJECT_SQL = "DELETE FROM stored_object WHERE id=? and customer_id = ?";
    private static final String SELECT_STORED_OBJECTS_SQL = "SELECT id, fs_id, file_name, content_type, \"size\", create_ts FROM stored_object WHERE customer_id = ? ORDER BY create_ts";

    private static final String SELECT_STORED_OBJECT_LIST_COUNT = "SELECT count(id) FROM stored_object WHERE customer_id = ? ";

    /**
     * Loads conversations in states 0, 3, 4, 5 and 6. Rows are filtered by state only, across all
     * campaigns.
     */
    private static final String SELECT_ALL_IN_PROGRESS_CONVERSATIONS_SQL = "SELECT id, campaign_id, phone_number, system_phone_number, state, create_ts, chat, \"result\" " +
    		"FROM conversation WHERE state in (0,3,4,5,6)";

    private static final String INSERT_CONVERSATION_SQL = "INSERT INTO conversation (campaign_id, phone_number, state, create_ts, chat, \"result\", system_phone_number) VALUES(?, ?, ?, ?, ?, ?, ?) returning id";
    private static final String EXECUTE_INSERT_MESSAGE_SQL = "SELECT insert_campaign_message(?,?,?,?,?,?,?,?,?,?)";
    private static final String UPDATE_CONVERSATION_MESSAGES_RESULT_AND_STATE_SQL = "UPDATE conversation SET chat=?, result=?, state=? WHERE id=?";
    private static final String UPDATE_CONVERSATION_RESULT_AND_STATE_SQL = "UPDATE conversation SET result=?, state=? WHERE id=?";
    private static final String UPDATE_CONVERSATION_MESSAGES_AND_STATE_SQL = "UPDATE conversation SET chat=?, state=? WHERE id=?";

    private static final String SELECT_LEAD_FIELD_VALIDATORS_SQL = "SELECT id, \"name\", regex FROM lead_field_validator";
    /**
     * Narrower than the list above: only states 4, 5 and 6, for one campaign and phone number.
     */
    private static final String SELECT_CONVERSATION_SQL = "SELECT id, campaign_id, phone_number, system_phone_number, state, create_ts, chat, \"result\" FROM conversation WHERE state in (4,5,6) and campaign_id = ? and phone_number = ?";
    private static final String UPDATE_CONVERSATION_STATE_SQL = "UPDATE conversation SET state=? WHERE id=?";

    private static final String SELECT_ZIP_CODES_SQL = "SELECT id, country, code FROM zip_code";

    /**
     * Calls campaign_post_refund once for each billing row older than one hour, so running the
     * select has side effects. LIMIT 1 keeps the first transaction id, and trx_id is null when the
     * function returns no row.
     */
    private static final String SQL_EXECUTE_POST_REFUND_BATCH = "select b.campaign_id, (select o_trx_id from campaign_post_refund(i_customer_id := c.customer_id, i_campaign_id := b.campaign_id) limit 1) as trx_id " +
            "from campaign_billing b " +
            "inner join campaign c on c.campaign_id = b.campaign_id " +
            "where b.create_ts < now() - interval '1' hour";

    /**
     * %s goes after ORDER BY phone_book_id through String.format. The count query below keeps the
     * same WHERE, so totals match the listed rows.
     */
    private static final String SELECT_PHONEBOOKS_NO_FOLDER_SQL = "SELECT phone_book_id, phone_book_ts, customer_id, country_id, phone_book_name, contact_id_seq, folder_id FROM phone_book WHERE folder_id is null and customer_id = ? ORDER BY phone_book_id %s";
    private static final String SELECT_PHONEBOOKS_NO_FOLDER_COUNT_SQL = "SELECT count(phone_book_id) FROM phone_book WHERE folder_id is null and customer_id = ?";


    private static final String SELECT_PHONEBOOKS_BY_FOLDER_SQL = "SELECT phone_book_id, phone_book_ts, customer_id, country_id, phone_book_name, contact_id_seq, folder_id FROM phone_book WHERE folder_id = ? AND customer_id = ? ORDER BY phone_book_id %s";
    private static final String SELECT_PHONEBOOKS_BY_FOLDER_COUNT_SQL = "SELECT count(phone_book_id) FROM phone_book WHERE folder_id = ? AND customer_id = ?";


    private static final String SELECT_PHONEBOOK_FOLDERS_SQL = "SELECT folder_id, folder, customer_id FROM phone_book_folder WHERE customer_id = ? ORDER BY folder_id %s";
    private static final String SELECT_PHONEBOOK_FOLDERS_COUNT_SQL = "SELECT count(folder_id) FROM phone_book_folder WHERE customer_id = ?";

    private static final String SELECT_PHONEBOOK_BY_ID_SQL = "SELECT phone_book_id, phone_book_ts, customer_id, country_id, phone_book_name, contact_id_seq, folder_id FROM phone_book WHERE phone_book_id = ? AND customer_id = ?";

    private static final String SELECT_PHONEBOOK_CONTACT_ID_SEQ_SQL = "SELECT contact_id_seq FROM phone_book WHERE phone_book_id = ? AND customer_id = ?";
    /**
     * The contact is tied to a customer through its phone book. A contact id that belongs to
     * another customer returns nothing.
     */
    private static final String SELECT_PHONEBOOK_CONTACT_BY_ID_SQL = "SELECT contact_id, c.phone_book_id, phone_number, state, tz, first_name, last_name, gender, custom_1, custom_2, custom_3, last_send_ts, last_click_ts, last_send_campaign_id, last_click_campaign_id, "
            + "last_campaign_ts, last_campaign_id, last_click_submit_delta, dnc_status, last_dnc_ts, last_mnp_ts, operator_name, is_mobile, nl_status, provision_status, online_status, roaming_status, last_hlr_ts, opt_in_data "
            + "FROM contact c INNER JOIN phone_book b ON c.phone_book_id = b.phone_book_id WHERE c.contact_id = ? AND b.customer_id = ?";

    private static final int CONTACT_PART_SIZE = 1000000;
    /**
     * Zero-pads the number to seven digits, for example 42 gives contact_0000042. Larger numbers
     * get more digits and are never cut.
     */
    private static final String SELECT_CONTACTS_SQL_FORMAT = "select * from contact_%07d";
    /**
     * The first %s is a subquery used as the contact source, and the second goes after ORDER BY
     * contact_id. The count query below must get the same subquery.
     */
    private static final String SELECT_PHONEBOOK_CONTACTS_BY_PHONEBOOK_ID_SQL = "SELECT contact_id, c.phone_book_id, phone_number, state, tz, first_name, last_name, gender, custom_1, custom_2, custom_3, last_send_ts, last_click_ts, last_send_campaign_id, last_click_campaign_id, "
            + "last_campaign_ts, last_campaign_id, last_click_submit_delta, dnc_status, last_dnc_ts, last_mnp_ts, operator_name, is_mobile, nl_status, provision_status, online_status, roaming_status, last_hlr_ts, opt_in_data "
            + "FROM (%s) c INNER JOIN phone_book b ON c.phone_book_id = b.phone_book_id WHERE c.phone_book_id = ? AND customer_id = ? ORDER BY contact_id %s";

    private static final String SELECT_PHONEBOOK_CONTACTS_BY_PHONEBOOK_ID_COUNT_SQL = "SELECT count(contact_id) FROM (%s) c INNER JOIN phone_book b ON c.phone_book_id = b.phone_book_id WHERE c.phone_book_id = ? AND customer_id = ?";

    private static final String INSERT_PHONEBOOK_FOLDER_SQL = "INSERT INTO phone_book_folder (folder, customer_id) VALUES(?, ?) RETURNING folder_id";

    /**
     * New phone books start with contact_id_seq 0, and the database sets the timestamp.
     */
    private static final String INSERT_PHONEBOOK_SQL = "INSERT INTO phone_book (phone_book_ts, customer_id, country_id, phone_book_name, contact_id_seq, folder_id) VALUES(now(), ?, ?, ?, 0, ?) RETURNING phone_book_id";

    private static final String DELETE_PHONEBOOK_SQL = "DELETE FROM phone_book WHERE customer_id = ? AND phone_book_id = ?";
    private static final String DELETE_PHONEBOOK_FOLDER_SQL = "DELETE FROM phone_book_folder WHERE customer_id = ? AND folder_id = ?";
    
    private static final String DELETE_PHONEBOOK_CONTACT_SQL = "DELETE FROM contact WHERE contact_id = ?";

    /**
     * IF EXISTS turns dropping an absent partition into a no-op. The name comes in through %s.
     */
    private static final String DROP_PHONEBOOK_CONTACT_PARTITION_SQL = "drop table if exists %s";

    /**
     * Temporary and per session. ON COMMIT DELETE ROWS empties it at each commit, so filling,
     * deduplicating, counting and copying into contact must all happen in one transaction on one
     * connection.
     */
    private static final String CREATE_TMP_CONTACT_TABLE_SQL = "create temporary table if not exists tmp_contact_api (" +
            "phone_number VARCHAR NOT NULL," +
            "state VARCHAR," +
            "tz VARCHAR," +
            "first_name VARCHAR," +
            "last_name VARCHAR," +
            "gender VARCHAR," +
            "custom_1 VARCHAR," +
            "custom_2 VARCHAR," +
            "custom_3 VARCHAR," +
            "opt_in_data JSONB" +
            ") with (fillfactor=100, oids=false) on commit delete rows";

    /**
     * Both placeholders take the same block number k. The range is 1,000,000,000*k to
     * 1,000,000,000*(k+1)-1; for example, k=3 gives 3,000,000,000 to 3,999,999,999. The BIGINT
     * cast is needed because that product overflows a 32-bit integer. Only numbers already in
     * contact are removed; repeats inside tmp_contact_api stay.
     */
    private static final String PHONEBOOK_CONTACT_REMOVE_DUPLICATES_SQL = "delete from tmp_contact_api src " +
            "using contact tgt " +
            "where tgt.contact_id BETWEEN CAST(1000000000 AS BIGINT) * ? AND CAST(1000000000 AS BIGINT) * (? + 1) - 1 and src.phone_number = tgt.phone_number";

    private static final String SELECT_COUNT_TMP_CONTACTS_API_SQL = "select count(*) from tmp_contact_api";
    private static final String EXECUTE_CREATE_CONTACT_PARTITION_SQL = "select o_min_contact_id, o_max_contact_id from create_contact_partitions(?, ?)";

    /**
     * The first placeholder is the first new contact_id. For example, 5001 with three staged rows
     * gives 5001, 5002 and 5003. OVER () has no ordering, so which row gets which id is not
     * defined. The second placeholder is the phone book id used for every row.
     */
    private static final String INSERT_CONTACTS_FROM_TMP_TABLE_SQL = "INSERT INTO contact (contact_id,phone_book_id,phone_number,state,tz,first_name,last_name,gender,custom_1,custom_2,custom_3,opt_in_data) " +
    		"SELECT ? - 1 + row_number() over (),?,phone_number,state,tz,first_name,last_name,gender,custom_1,custom_2,custom_3,opt_in_data " +
    		"FROM tmp_contact_api";

    private static final String SELECT_PHONEBOOK_FOLDER_BY_ID_SQL = "SELECT folder_id, folder, customer_id FROM phone_book_folder WHERE customer_id = ? and folder_id = ?";

    private static final String UPDATE_PHONEBOOK_SQL = "UPDATE phone_book SET country_id=?, phone_book_name=?, folder_id=? WHERE phone_book_id=? and customer_id=?";
    private static final String UPDATE_PHONEBOOK_FOLDER_SQL = "UPDATE phone_book_folder SET folder=? WHERE folder_id=? and customer_id=?";
    private static final String UPDATE_PHONEBOOK_CONTACT_SQL = "UPDATE contact SET phone_number=?, state=?, tz=?, first_name=?, last_name=?, gender=?, custom_1=?, custom_2=?, custom_3=?, opt_in_data=? WHERE contact_id = ?";

    private static final String SELECT_SHORTLINK_HASHTAG_SQL = "select sd.customer_id, hashtag, domain_name from shortlink_hashtag ht inner join shortlink_hashtag_domain htd on ht.hashtag_id = htd.hashtag_id inner join shortlink_domain sd on htd.domain_id = sd.domain_id";

    private static final String UPDATE_CAMPAIGN_MESSAGE_TEMPLATES_SQL = "update campaign set message_templates = ? where campaign_id = ?";

    /**
     * Calls the id function once per generated row, giving N ids indexed 1..N. N below 1 gives no
     * rows.
     */
    private static final String EXECUTE_GENERATE_SHORTLINK_IDS_SQL = "select\n" +
            "generate_series(1,?) as index,\n" +
            "get_shortlink_url_next_link_id() as id\n";

    private static final String INSERT_SHORTLINK_SQL =
            "    INSERT INTO mobius.shortlink(\n" +
                    "        link_id, campaign_id, position, message_reference)\n" +
                    "    VALUES (?, ?, ?, ?);\n";

    private static final String EXECUTE_GET_SHORTLINK_SQL = "select o_link_id, o_message_reference from get_shortlink(?,?,?)";

    /**
     * Both placeholders take the customer id. Account row: available = credit_limit +
     * posted_balance - hold_amount, with nulls counted as 0; for example, 100 + 50 - 30 = 120.
     * Bonus rows use posted - hold, and expired bonuses are left out. A customer with no bonus
     * still gets one bonus row with a null description and available_amount 0, because the left
     * join leaves b.exp_date null.
     */
    private static final String SELECT_ACCOUNT_BALANCE_SQL = "select c.customer_id, 'Account'::text AS description, a.currency_id, a.credit_limit, a.posted_balance, NULL AS exp_date, a.hold_amount, " +
            "coalesce(a.credit_limit, 0)::numeric + coalesce(a.posted_balance, 0::numeric) - coalesce(a.hold_amount, 0::numeric) AS available_amount, true AS account_balance " +
                "from customer c " +
                "left join bill_account a on a.account_id = c.account_id " +
                "where c.customer_id = ? " +
                "union all " +
                "select c.customer_id, " +
                    "case when b.module_id = 'BILLING' then 'Bonus'::text " +
                    "else 'Bonus '::text || b.module_id::text " +
                    "end AS description, " +
                    "a.currency_id, NULL::integer AS credit_limit, b.posted_balance, b.exp_date, b.hold_amount, " +
                    "coalesce(b.posted_balance, 0::numeric) - coalesce(b.hold_amount, 0::numeric) AS available_amount, " +
                    "false AS account_balance " +
                "from customer c " +
                "left join bill_account a on a.account_id = c.account_id " +
                "join bill_bonus b on b.account_id = a.account_id " +
                "where c.customer_id = ? and (b.exp_date is null or b.exp_date > now())";

    private static final String PROCESS_OPT_IN_SQL = "select process_opt_in(?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * %s is the message table name. MAX returns null when the campaign has no messages.
     */
    private static final String SELECT_MAX_CONTACT_ID_FROM_CAMPAIGN_MESSAGES_SQL = "select max(m.address_id) as max_address_id from %s m where m.campaign_id = ?";
    private static final String SELECT_CONTACT_IDS_FROM_CAMPAIGN_MESSAGES_SQL = "select m.address_id as contact_id from %s m where m.campaign_id = ?";
    /**
     * The conflict target needs a unique index on (contact_id, campaign_id); with it, inserting
     * again is a no-op. It reads tmp_drip_log, which is emptied at commit.
     */
    private static final String INSERT_DRIP_CAMPAIGN_LOG_SQL = "INSERT INTO drip_campaign_log (contact_id,campaign_id) SELECT contact_id,campaign_id FROM tmp_drip_log on conflict (contact_id, campaign_id) do nothing";

    private static final String CREATE_TMP_DRIP_CAMPAIGN_LOG_TABLE_SQL = "create temporary table if not exists tmp_drip_log (" +
            "campaign_id INTEGER," +
            "contact_id BIGINT" +
            ") with (fillfactor=100, oids=false) on commit delete rows";

    /**
     * Existence check: no row means the campaign has no log entries yet.
     */
    private static final String SELECT_DRIP_CAMPAIGN_LOG_IS_EMPTY_SQL = "select 1 from drip_campaign_log where campaign_id = ? limit 1";
    /**
     * Writes the current time in microseconds since the epoch under queue_priority, for example
     * 1,700,000,000.5 s gives 1700000000500000. The flag creates the key if it is missing.
     * jsonb_set returns null for null input, so a null params stays null.
     */
    private static final String SET_CAMPAIGN_PRIORITY_SQL = "update campaign\n" +
            "set params = jsonb_set(params, '{queue_priority}', ((extract(epoch from now())*1000000)::bigint::text)::jsonb, true)\n" +
            "where campaign_id = ?\n";

    private static final String SELECT_AI_PROMTS_SQL = "select\n" +
            "ai_prompt_alias,\n" +
            "ai_prompt_text,\n" +
            "creativity\n" +
            "from ai_prompt\n";

    /**
     * Keyed by user name and filled lazily. Entries stay until invalidateWebUsersCache clears the
     * whole map.
     */
    private final Map<String, List<WebUser>> webUserCacheMap = new ConcurrentHashMap<>();
    /**
     * The six %s slots are filled by String.format before preparing; the only bind parameter is
     * the campaign id.
     */
    private static final String DELETE_DRIP_LOG_SQL = "delete from mobius.drip_campaign_log\nwhere campaign_id = ?\n    and contact_id not in (\n        %s\n        select\n            t.contact_id\n        from (%s) t\n        %s\n        %s\n        %s\n        %s\n    )";
    /**
     * Only rates in force now: start inclusive, end exclusive.
     */
    private static final String SELECT_PLATFORM_RATE_SQL = "SELECT rate_id, customer_id, fees as rate, currency_id, start_date, end_date FROM customer_pl_rate WHERE end_date > now() and start_date <= now()";
    private static final String INSERT_DOMAIN_USAGE_STAT_SQL = "insert into shortlink_domain_usage_info (\n    domain,\n    customer_id,\n    campaign_id,\n    connection_id,\n    routes_group,\n    start_use_time,\n    number_of_messages_sent\n) values (?, ?, ?, ?, ?, ?, ?) returning id\n";
    /**
     * The three union branches are tried in order: same campaign, then same non-blank routes
     * group, then same connection. LIMIT 1 returns the first match, so a campaign match wins.
     */
    private static final String FIND_USED_DOMAIN_SQL = "select * from (\n    with u as (\n        select s.*\n        from shortlink_domain_usage_info s\n        join campaign c\n            on s.campaign_id = c.campaign_id\n        where s.customer_id = ? and s.domain = any(?) and number_of_messages_sent < ? and start_use_time > ? and c.campaign_status not in (1, 2, 7)\n    )\n    select * from u where campaign_id = ? union all\n    select * from u where routes_group is not null and TRIM(routes_group) <> '' and routes_group = ? union all\n    select * from u where connection_id = ?\n) t limit 1\n";
    /**
     * Returns the candidate domains this customer has never used on the given non-blank routes
     * group or connection. A blank routes group never matches, leaving only the connection check.
     */
    private static final String CHECK_DOMAINS_COOLDOWN_SQL = "SELECT unnest(?) AS domain\nEXCEPT\nselect domain from shortlink_domain_usage_info\nwhere customer_id = ? and ((routes_group is not null and TRIM(routes_group) <> '' and routes_group = ?) or connection_id = ?)\n";
    private static final String UPDATE_DOMAIN_USAGE_STAT_SQL = "update shortlink_domain_usage_info\nset\n    number_of_messages_sent = ?,\n    campaign_id = ?\nwhere id = ?\n";
    /**
     * Rows are ordered by message id, then part number, so all parts of a message arrive together.
     */
    private static final String SELECT_DLR_CACHE_ITEMS_SQL = "select m.*, null as stop_list_id, c.id, c.part_number, c.router_message_id, c.state, c.ts\nfrom dlr_cache c\njoin %s m on c.message_id = m.message_id\norder by c.message_id, part_number\n";
    /**
     * A row is keyed by message id and part number. On conflict only router_message_id and state
     * change, so ts keeps the first value.
     */
    private static final String UPSERT_DLR_CACHE_SQL = "insert into dlr_cache (message_id, part_number, router_message_id, state, ts)\nvalues (?, ?, ?, ?, ?)\non conflict (message_id, part_number)\ndo update set\n    router_message_id = EXCLUDED.router_message_id,\n    state = EXCLUDED.state\n";
    /**
     * In PostgreSQL, != ALL over an empty array is true, so passing an empty array deletes every
     * row.
     */
    private static final String DELETE_DLR_CACHE_SQL = "delete from dlr_cache where message_id != ALL(?)\n";

    @Override
    public List<WebUser> getWebUser(String username) {
        List<WebUser> webUsers = webUserCacheMap.get(username);
        if (webUsers == null) {
            webUsers = new LinkedList<>();
            try (Connection connection = this.dataSource.getConnection();
                 PreparedStatement stmt = connection.prepareStatement(SELECT_WEB_USER_SQL)) {
                stmt.setString(1, username);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // The anonymous subclass reads the current row inside its initializer, so
                        // it must be built before rs.next() moves on.
                        WebUser webUser = new WebUser() {{
                            setUsername(username);
                            setCustomerId(rs.getInt("customer_id"));
                            setWebUserId(rs.getInt("web_user_id"));
                            setPassword(rs.getString("password"));
                            setApiToken(rs.getString("api_token"));
                        }};
                        webUsers.add(webUser);
                    }
                    // An empty list is cached too, so later lookups of an unknown or disabled user
                    // skip the database. After a SQLException nothing is cached and an empty list
                    // is returned.
                    webUserCacheMap.put(username, webUsers);
                }
            } catch (SQLException e) {
                logger.error("DAO error.", e);
            }
        }
        return webUsers;
    }

    @Override
    public List<InsertCampaignMessageResult> insertCampaignMessages(int campaignId, int customerId, List<CampaignMessage> campaignMessages) throws SQLException, IOException {
        List<InsertCampaignMessageResult> result = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        HashMap<String, CampaignMessage> checkCustomerTransactionIdMap = new HashMap<>();
        HashMap<String, List<InsertCampaignMessageResult>> duplicatesMap = new HashMap<>();
        for (CampaignMessage message :
                campaignMessages) {
            if (Strings.isNotBlank(message.getCustomerTransactionId())) {
                // Only non-blank transaction ids are deduplicated within the batch. A repeat is
                // left out of the COPY and recorded against the message id of the first
                // occurrence. For example, three messages sharing id T send only the first to the
                // database; the other two are reported as duplicates of it.
                CampaignMessage prev = checkCustomerTransactionIdMap.putIfAbsent(message.getCustomerTransactionId(), message);
                if (prev != null) {
                    duplicatesMap.computeIfAbsent(message.getCustomerTransactionId(), v -> new LinkedList<>()).add(new InsertCampaignMessageResult(message.getBatchId(), message.getMessageId(), prev.getMessageId()));
                    continue;
                }
            }
            // The field order must match the column list of the COPY statement below, 15 values
            // per CSV line. Adding or moving a column means changing both.
            builder.append(
                    String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                            message.getMessageId(),
                            campaignId,
                            quoteString(message.getDstAddress()),
                            quoteString(pgFixStr(message.getMessageText())),
                            message.getEncoding(),
                            message.getTotalSegments(),
                            quoteString(message.getSrcAddress()),
                            customerId,
                            message.isIgnoreStopList(),
                            checkNull(message.getConversationId()),
                            checkNull(message.getCustomerTransactionId()),
                            quoteString(pgFixStr(message.getPlaceholdersStr())),
                            message.getBatchId(),
                            checkNull(message.getAddressId()),
                            checkNull(message.getLinkReference())
                    ));
        }
        StringReader stringReader = new StringReader(builder.toString());
        try (Connection connection = this.dataSource.getConnection()) {
            try {
                // Auto-commit is off so the temp tables, the COPY and process_insert_messages
                // share one transaction. A SQLException rolls all of it back and is rethrown.
                connection.setAutoCommit(false);
                connection.prepareStatement("select create_temp_tabs()").execute();
                CopyManager copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
                // The unquoted token NULL in the CSV is read as SQL null because of the NULL AS
                // 'NULL' clause.
                copyManager.copyIn("COPY temp_insert_message (message_id, campaign_id, dst_address, message_text, encoding, total_segments, src_address, customer_id, ignore_stop_list, conversation_id, customer_transaction_id, placeholders, batch_id, address_id, link_reference) FROM STDIN NULL AS 'NULL' CSV", stringReader);
                try (PreparedStatement stmt = connection.prepareStatement("select * from process_insert_messages(?, ?)")) {
                    stmt.setInt(1, customerId);
                    stmt.setInt(2, campaignId);
                    try(ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            int batchId = rs.getInt("r_batch_id");
                            String messageId = rs.getString("r_message_id");
                            String duplicateWitchMessageId = rs.getString("r_duplicate_with");
                            String customerTransactionId = rs.getString("r_customer_transaction_id");
                            if (Strings.isNotBlank(duplicateWitchMessageId)) {
                                // When the database marks the first occurrence of a transaction id
                                // as a duplicate of an earlier stored message, every in-batch
                                // repeat of that id is redirected to the same stored message id.
                                duplicatesMap.getOrDefault(customerTransactionId, List.of())
                                        .forEach(i -> i.setDuplicatedWithMessageId(duplicateWitchMessageId));
                            }
                            result.add(new InsertCampaignMessageResult(batchId, messageId, duplicateWitchMessageId));
                        }
                    }
                }
                connection.commit();
            } catch (SQLException ex) {
                logger.error("DAO error.", ex);
                connection.rollback();
                throw ex;
            }
        } catch (IOException e) {
            logger.error("DAO error.", e);
            throw e;
        }
        // In-batch duplicates are appended after all database results. So callers get database
        // rows first and skipped repeats last, not the input order.
        duplicatesMap.values().forEach(result::addAll);
        return result;
    }

    @Override
    public void invalidateWebUsersCache() {
        webUserCacheMap.clear();
    }

    private ApiResponse readApiResponse(String messageId, ResultSet rs) throws SQLException {
        // The single-message query does not select message_id, so the caller passes it in. The
        // batch query passes null and the id is read from the row.
        if (messageId == null) {
            messageId = rs.getString("message_id");
        }
        final String _messageId = messageId;
        final String conversationId = rs.getString("conversation_id");
        final String customerTransactionId = rs.getString("customer_transaction_id");
        String deliveryStatusStr;
        int deliveryStatus = rs.getInt("delivery_status");
        // getInt returns 0 for SQL null, so wasNull separates a missing delivery status from a
        // real code. Codes outside 1 to 8 also map to null.
        if (rs.wasNull()) {
            deliveryStatusStr = null;
        } else {
            deliveryStatusStr = switch (deliveryStatus) {
                case 1 -> "ENROUTE";
                case 2 -> "DELIVERED";
                case 3 -> "EXPIRED";
                case 4 -> "DELETED";
                case 5 -> "UNDELIVERABLE";
                case 6 -> "ACCEPTED";
                case 7 -> "UNKNOWN";
                case 8 -> "REJECTED";
                default -> null;
            };
        }
        int message_status_val = rs.getInt("message_status");
        final Message.MessageStatus message_status = Message.MessageStatus.valueOf(message_status_val);
        final Timestamp sentTs = rs.getTimestamp("submit_resp_ts");
        final Instant sentDate;
        if (sentTs != null ) {
            sentDate = sentTs.toInstant();
        } else {
            sentDate = null;
        }
        final Timestamp deliveryTs = rs.getTimestamp("delivery_ts");
        final Instant deliveryDate;
        if (deliveryTs != null) {
            deliveryDate = deliveryTs.toInstant();
        } else {
            deliveryDate = null;
        }
        final double billedAmount = rs.getDouble("billed_amount");
        final Double cost;
        // billed_amount uses the same wasNull check, so an unbilled message has a null cost rather
        // than 0.0.
        if (!rs.wasNull()) {
            cost = billedAmount;
        } else {
            cost = null;
        }
        return new ApiResponse() {
            {
                setMessageId(_messageId);
                setConversationId(conversationId);
                setCustomerTransactionId(customerTransactionId);
                setFrom(rs.getString("src_address"));
                setTo(rs.getString("dst_address"));
                setDeliveryStatus(deliveryStatusStr);
                setSubmitStatus(message_status.toString());
                setSmsCount(rs.getInt("total_segments"));
                setCost(cost);
                // Created and sent dates both come from submit_resp_ts.
                setCreatedDate(sentDate);
                setSentDate(sentDate);
                setDeliveredDate(deliveryDate);
            }
        };
    }

    @Override
    public Optional<ApiResponse> getMessageStatus(String messageId, int customerId) {
        try {
            // The campaign id is characters 1 to 9 of the message id. For example, "X000001234..."
            // gives 1234, which selects the message partition. An id shorter than 10 characters
            // throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
            // Neither is caught here.
            int campaignId = Integer.parseInt(messageId.substring(1, 10));
            try (Connection connection = this.dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_MESSAGE_STATUS, partitionNameByCampaignId("message", campaignId)))) {
                stmt.setString(1, messageId);
                stmt.setInt(2, customerId);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    ApiResponse response = readApiResponse(messageId, rs);
                    return Optional.of(response);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    @Override
    public List<ApiResponse> getMessageStatus(List<String> messagesIds, int customerId) {
        LinkedList<ApiResponse> result = new LinkedList<>();
        try {
            // Ids are grouped by campaign because each campaign's messages live in their own
            // partition, so one query is run per campaign. An empty list runs no query and returns
            // an empty list.
            HashMap<Integer, List<String>> messagesByCampaignId = new HashMap<>();
            for (String messageId: messagesIds) {
                int campaignId = Integer.parseInt(messageId.substring(1, 10));
                List<String> list = messagesByCampaignId.computeIfAbsent(campaignId, v -> new LinkedList<>());
                list.add(messageId);
            }
            try (Connection connection = this.dataSource.getConnection()) {
                for (var entry : messagesByCampaignId.entrySet()) {
                    Integer campaignId = entry.getKey();
                    List<String> messages = entry.getValue();
                    // One placeholder per id. For example, 3 ids give "?,?,?", and the customer id
                    // is then bound at index 4.
                    String questionMarks = "?" + ",?".repeat(Math.max(0, messages.size() - 1));
                    try (PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_MESSAGES_STATUS, partitionNameByCampaignId("message", campaignId), questionMarks))) {
                        int i = 1;
                        for (String messageId : messages) {
                            stmt.setString(i, messageId);
                            i++;
                        }
                        stmt.setInt(i, customerId);
                        ResultSet rs = stmt.executeQuery();
                        while (rs.next()) {
                            ApiResponse response = readApiResponse(null, rs);
                            result.add(response);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }

        return result;
    }

    @Override
    public List<StopListItem> getStopList(int customerId, Integer limit, Integer offset) {
        LinkedList<StopListItem> result = new LinkedList<>();
        String suffix = "";
        // Limit and offset go into the SQL through %d, so only integer values reach the text.
        // Ordering by phone number keeps pages stable between calls.
        if (limit != null) {
            suffix += String.format("LIMIT %d ", limit);
        }
        if (offset != null) {
            suffix += String.format("OFFSET %d", offset);
        }
        try (Connection connection = this.dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_CUSTOMER_STOP_LIST, config.getDbMasterSchema(), suffix))) {
                stmt.setInt(1, customerId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        result.add(new StopListItem(rs.getInt("stop_list_id"), rs.getInt("stop_log_id"), rs.getTimestamp("stop_log_ts").toInstant(), rs.getInt(
                                "customer_id"), rs.getInt("country_id"), rs.getString("phone_number"),
                                rs.getString("country_iso2"), rs.getString("user_comments")));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return result;
    }

    @Override
    public long getStopListCount(int customerId) {
        try {
            try (Connection connection = this.dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement(
                        SELECT_CUSTOMER_STOP_LIST_COUNT)) {
                    stmt.setInt(1, customerId);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            return rs.getLong(1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        // Returns 0 both when the customer has no entries and after a logged SQLException.
        return 0L;
    }

    @Override
    public List<StopListItem> getStopList(int customerId, List<String> phoneNumbers) {
        LinkedList<StopListItem> result = new LinkedList<>();
        try (Connection connection = this.dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_CUSTOMER_STOP_FILTEF_BY_LIST_LIST, config.getDbMasterSchema()))) {
                stmt.setInt(1, customerId);
                // The numbers are bound as one array and matched with ANY. An empty list matches
                // nothing.
                stmt.setArray(2, connection.createArrayOf("VARCHAR", phoneNumbers.toArray()));
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        result.add(new StopListItem(rs.getInt("stop_list_id"), rs.getInt("stop_log_id"), rs.getTimestamp("stop_log_ts").toInstant(), rs.getInt(
                                "customer_id"), rs.getInt("country_id"), rs.getString("phone_number"),
                                rs.getString("country_iso2"), rs.getString("user_comments")));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return result;
    }

    @Override
    public int deleteFromStopList(int customerId, List<String> deleteNumbers) {
        // An empty list returns early because "in ()" is not valid SQL.
        if (deleteNumbers.isEmpty()) {
            return 0;
        }
        StringBuilder questionMarks = new StringBuilder();
        for (int i = 0; i < deleteNumbers.size(); i++) {
            if (i == 0) {
                questionMarks.append("?");
            } else {
                questionMarks.append(",?");
            }
        }
        try {
            try (Connection connection = this.dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement(String.format(
                        DELETE_FROM_CUSTOMER_STOP_LIST,
                        questionMarks))) {
                    stmt.setInt(1, customerId);
                    // Index 1 holds the customer id, so the numbers start at 2.
                    int i = 2;
                    for (String number : deleteNumbers) {
                        stmt.setString(i++, number);
                    }
                    // Returns the number of rows deleted. A SQLException is logged and 0 is
                    // returned, the same value as deleting nothing.
                    return stmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return 0;
    }

    @Override
    public void clearStopList(int customerId) {
        try (Connection connection = this.dataSource.getConnection();
            PreparedStatement stmt = connection.prepareStatement(DELETE_CUSTOMER_STOP_LIST)) {
            stmt.setInt(1, customerId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public void insertStopListLegacy(int customerId, ApiStopList list) throws SQLException {
        try (Connection connection = this.dataSource.getConnection()) {
            // One transaction, so a failure stores none of the list.
            connection.setAutoCommit(false);
            Instant now = Instant.now();
            // ON CONFLICT DO NOTHING keeps an existing stop_list row unchanged. The stop_log row
            // for that number is still inserted.
            try (PreparedStatement stopListStmt = connection.prepareStatement(INSERT_CUSTOMER_STOP_LIST)) {
                try (PreparedStatement stopLogStmt = connection.prepareStatement(INSERT_CUSTOMER_STOP_LOG)) {
                    // Each number first gets a stop_log row, whose generated id links the
                    // stop_list row. All rows in one call share the same timestamp.
                    for (String item : list.getStopList()) {
                        stopLogStmt.setTimestamp(  1, Timestamp.from(now));
                        stopLogStmt.setInt(         2, customerId);
                        stopLogStmt.setInt(         3, list.getCountry());
                        stopLogStmt.setString(      4, item);
                        stopLogStmt.setInt(         5, ReplyAction.KeywordAction.STOP.getValue());
                        ResultSet rs = stopLogStmt.executeQuery();
                        rs.next();
                        long stopLogId = rs.getLong("stop_log_id");

                        stopListStmt.setTimestamp(  1, Timestamp.from(now));
                        stopListStmt.setInt(        2, customerId);
                        stopListStmt.setInt(        3, list.getCountry());
                        stopListStmt.setString(     4, item);
                        stopListStmt.setString(     5, list.getComment());
                        stopListStmt.setLong(       6, stopLogId);
                        stopListStmt.executeUpdate();
                    }
                }
            }
            connection.commit();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
    }

    @Override
    public void insertStopList(int customerId, ApiStopList list) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // One transaction, so a failure stores none of the list.
            connection.setAutoCommit(false);
            // stop_list insert statement
            PreparedStatement stopListStmt = connection.prepareStatement(
                    INSERT_CUSTOMER_STOP_LIST);
            // stop_log insert statement
            PreparedStatement stopLogStmt = connection.prepareStatement(
                    INSERT_CUSTOMER_STOP_LOG);
            int countryId = list.getCountry();
            // A non-blank ISO country code takes precedence over the numeric country in the
            // request.
            if(Strings.isNotBlank(list.getCountryCode())) {
                countryId = isoCodeToCountryIdMap.get(list.getCountryCode());
            }
            // One instant is used for the whole batch, so the log and list rows of every item
            // carry the same stop_log_ts.
            Instant now = Instant.now();
            try {
                for (String item : list.getStopList()) {
                    // insert into stop_log
                    stopLogStmt.setTimestamp(1, Timestamp.from(now));
                    stopLogStmt.setInt(2, customerId);
                    stopLogStmt.setInt(3, countryId);
                    stopLogStmt.setString(4, item);
                    stopLogStmt.setInt(5, ReplyAction.KeywordAction.STOP.getValue());
                    // stop_log is written first because the stop_list row below stores the
                    // stop_log_id it returns. A stop_log row is written for every item, even when
                    // an existing entry makes ON CONFLICT DO NOTHING skip the stop_list insert.
                    ResultSet rs = stopLogStmt.executeQuery();
                    rs.next();
                    long stopLogId = rs.getLong("stop_log_id");
                    // insert into stop_list
                    stopListStmt.setTimestamp(1, Timestamp.from(now));
                    stopListStmt.setInt(2, customerId);
                    stopListStmt.setInt(3, countryId);
                    stopListStmt.setString(4, item);
                    stopListStmt.setString(5, list.getComment());
                    stopListStmt.setLong(6, stopLogId);
                    stopListStmt.executeUpdate();
                }
            } finally {
                stopListStmt.close();
                stopLogStmt.close();
            }
            connection.commit();
        } catch (SQLException e) {
            // The caller is told; the pool rolls back what the failed transaction wrote.
            logger.error("DAO error.", e);
            throw e;
        }
    }

    @Override
    public List<Account> getAccounts() {
        LinkedList<Account> result = new LinkedList<>();
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_ACCOUNTS)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        result.add(new Account(rs.getInt("customer_id"), rs.getString("callback_url_start"), rs.getString("callback_url_stop"), rs.getString("callback_url_help"), rs.getString("callback_url_delivery"), rs.getString("callback_url_reply"), rs.getString("callback_url_incoming"), rs.getBoolean("callback_trigger_regular"), rs.getBoolean("callback_trigger_api")));
                    }
                }
            }            
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        // On error the list holds only the accounts read before the failure, or none.
        return result;
    }

    @Override
    public Campaign getApiCampaignTemplate(int campaignId) {
        try {
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement(
                                SELECT_CAMPAIGN_BY_ID)) {
                    stmt.setInt(1, campaignId);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            return readCampaign(rs);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        // null means either no matching template or a database error.
        return null;
    }

    @Override
    public Campaign findApiCampaignTemplate(int customerId, String productType) {
        try {
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement(
                        SELECT_CAMPAIGNS_BY_TAG)) {
                    stmt.setInt(1, customerId);
                    // %% yields a literal %, so productType "otp" gives the patterns "%#otp %" and
                    // "%#otp": the tag must be followed by a space or end the name. "Promo #otp
                    // daily" and "Promo #otp" match, "Promo #otpx" does not.
                    stmt.setString(2, String.format("%%#%s %%", productType));
                    stmt.setString(3, String.format("%%#%s", productType));
                    try (ResultSet rs = stmt.executeQuery()) {
                        // Only the first row is used, and the query has no ORDER BY, so when
                        // several templates match, which one is returned is not fixed.
                        if (rs.next()) {
                            return readCampaign(rs);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return null;
    }

    @Override
    public List<Operator> getOperators() throws SQLException {
        List<Operator> result = new LinkedList<>();
        try {
            // The schema name comes from configuration and is formatted into the SQL for the same
            // reason.
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_OPERATORS_SQL, config.getDbMasterSchema()));
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Operator operator = new Operator(
                            rs.getInt("operator_id"),
                            rs.getString("operator_name"),
                            rs.getInt("country_id")
                    );
                    result.add(operator);
                }
            }            
            return result;
        } catch (SQLException ex) {
            logger.error("Cannot get operators.", ex);
            // Unlike most methods here, the error is rethrown after logging.
            throw ex;
        }
    }

    /**
     * Uses the caller's connection and leaves it open. On error the actions read so far are
     * returned.
     */
    public List<ReplyAction> getReplyActions(Connection connection, long campaignId) {
        List<ReplyAction> result = new LinkedList<>();
        try {
            // Rows are ordered by a.id so that all keyword rows of one action are adjacent, which
            // the grouping loop below relies on. The inner join leaves out actions that have no
            // keyword.
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_REPLY_ACTIONS_SQL)) {
                stmt.setLong(1, campaignId);
                try (ResultSet rs = stmt.executeQuery()) {
                    ReplyAction currentReplyAction = null;
                    while (rs.next()) {
                        long id = rs.getLong("id");
                        // A new ReplyAction starts whenever the id changes; every row, including
                        // the first of a group, adds its keyword to the current action.
                        if (currentReplyAction == null || id != currentReplyAction.getId()) {
                            currentReplyAction = new ReplyAction(
                                    id,
                                    ReplyAction.KeywordAction.valueOf(rs.getInt("action_type")),
                                    rs.getString("message_template")
                            );
                            result.add(currentReplyAction);
                        }
                        currentReplyAction.getKeywords().add(rs.getString("keyword_text"));
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error("Cannot get reply keywords.", ex);
        }
        return result;
    }

    @Override
    public Optional<WebUser> getWebUserByAuthToken(String authToken) {
        try {
            try (Connection connection = dataSource.getConnection()) {
                // Only enabled users are matched by token.
                try (PreparedStatement stmt = connection.prepareStatement(SELECT_WEB_USER_BY_TOKEN_SQL)) {
                    stmt.setString(1, authToken);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            // Double-brace initialisation creates an anonymous subclass, so the
                            // returned object's class is not WebUser itself. rs can be read inside
                            // the initializer because it is effectively final.
                            WebUser webUser = new WebUser() {{
                                setWebUserId(rs.getInt("web_user_id"));
                                setCustomerId(rs.getInt("customer_id"));
                                setPassword(rs.getString("password"));
                                setApiToken(rs.getString("api_token"));
                                setUsername(rs.getString("user_name"));
                            }};
                            return Optional.of(webUser);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    @Override
    public List<Campaign> getNotRunningApiCampaigns() {
        LinkedList<Campaign> result = new LinkedList<>();
        try {
            try (Connection connection = dataSource.getConnection()) {
                // Selects type 2 campaigns in status 0 or 2 that have no campaign_run row yet; the
                // limit 1 subquery only tests whether such a row exists.
                try (PreparedStatement stmt = connection.prepareStatement(
                        SELECT_NOT_STARTED_API_CAMPAIGNS_SQL);
                     ResultSet rs = stmt.executeQuery()) {
                     while (rs.next()) {
                         Campaign campaign = readCampaign(rs);
                         result.add(campaign);
                     }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        // On error the list is empty or partial, with no signal to the caller.
        return result;
    }

    @Override
    public void updateCampaignStatus(int campaignId, CampaignStatus status) {
        // Passing null clears any earlier campaign_status_string.
        updateCampaignStatus(campaignId, status, null);
    }

    @Override
    public void updateCampaignStatus(int campaignId, CampaignStatus status, String statusString) {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(UPDATE_CAMPAIGN_STATUS)) {
                stmt.setInt(1, status.getValue());
                stmt.setString(2, statusString);
                stmt.setInt(3, campaignId);
                stmt.execute();
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }        
    }

    @Override
    public Optional<CampaignMessage> getMessageById(int campaignId, String messageId) {
        // The table name is formatted into the SQL because identifiers cannot be bound as
        // parameters.
        String tabName = partitionNameByCampaignId("message", campaignId);
        try {
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_CAMPAIGN_MESSAGE_SQL, tabName))) {
                    stmt.setString(1, messageId);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            CampaignMessage message = readCampaignMessage(rs);
                            return Optional.of(message);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        // Empty both when the message is absent and on a database error.
        return Optional.empty();
    }

    @Override
    public void vacuumTables() {
        try {
            try (Connection connection = dataSource.getConnection()) {
                // PostgreSQL does not allow VACUUM inside a transaction block, so each runs as its
                // own statement. VACUUM FULL rewrites the table and holds an exclusive lock on it
                // while it runs.
                try (PreparedStatement stmt = connection.prepareStatement(VACUUM_COUNTY_STAT_TABLE_SQL)) {
                    stmt.execute();
                }
            }
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement(VACUUM_CAMPAIGN_TABLE_SQL)) {
                    stmt.execute();
                }
            }
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement(VACUUM_ROUTE_COOLDOWN_INFO_TABLE_SQL)) {
                    stmt.execute();
                }
            }
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement(VACUUM_SHORTLINK_DOAIN_USAGE_STAT_TABLE_SQL)) {
                    stmt.execute();
                }
            }
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement(VACUUM_DLR_CACHE_TABLE_SQL)) {
                    stmt.execute();
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public Optional<Integer> findRelatedCampaignId(int campaignId) {
        try {
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement(
                        SELECT_RELATED_CAMPAIGN_ID)) {
                    stmt.setInt(1, campaignId);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            int relatedCampaignId = rs.getInt("campaign_id");
                            // getInt returns 0 for NULL, so wasNull is what tells a null id apart
                            // from 0. With several child campaigns only the first row is used, in
                            // no fixed order.
                            if (rs.wasNull()) {
                                return Optional.empty();
                            }
                            return Optional.of(relatedCampaignId);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    @Override
    public List<Campaign> getRelatedCampaigns(int campaignId) {
        LinkedList<Campaign> result = new LinkedList<>();
        try {
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement(
                        SELECT_RELATED_CAMPAIGNS_ID)) {
                    stmt.setInt(1, campaignId);
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            Campaign campaign = readCampaign(rs);
                            result.add(campaign);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        // Children are matched by related_campaign_id only, with no filter on type or status.
        return result;
    }

    @Override
    public void tryDb() {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement("SELECT 1");
             ResultSet rs = stmt.executeQuery())
        {
            // Connectivity probe; a failure is only logged, so this method cannot tell the caller
            // whether the database answered.
            rs.next();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public void insertIncomingMessages(List<IncomingMessage> messages) throws SQLException, IOException {
        // An empty list returns before a connection is borrowed, so no empty COPY is run.
        if (messages.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();

        for (IncomingMessage message : messages) {
            builder.append(
                    String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                            message.getId(),
                            message.getCustomerId(),
                            message.getCustomerConnectionId(),
                            quoteString(message.getSrcAddress()),
                            quoteString(message.getDstAddress()),
                            quoteString(pgFixStr(message.getText())),
                            message.getEncoding(),
                            message.getTotalSegments(),
                            message.getTs().toString(),
                            message.getRouterRate().isEmpty() ? "NULL" : quoteString(message.getRouterRate().toJson()),
                            quoteString(message.getAttachmentsInfo().stream().map(StoredObject::getId).collect(Collectors.joining(";")))
                    )
            );
        }
        StringReader stringReader = new StringReader(builder.toString());
        try {
            try (Connection connection = dataSource.getConnection()) {
                long t1 = System.currentTimeMillis();
                // With auto-commit off, create_temp_tabs, the COPY and
                // process_incoming_message_log share one transaction. The processing function sees
                // the rows just loaded, and commit is reached only after all three steps succeed.
                connection.setAutoCommit(false);
                connection.prepareStatement("select create_temp_tabs()").execute();
                CopyManager copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
                // The column list must match, in order, the eleven fields formatted into each CSV
                // line above. With NULL AS 'NULL', only the unquoted NULL written for an empty
                // router rate becomes SQL null. In CSV mode a quoted value is never read as null,
                // so every field passed through quoteString loads as text.
                copyManager.copyIn(String.format("COPY %s (id, customer_id, customer_connection_id, src_address, dst_address, \"text\", \"encoding\", total_segments, ts, customer_fees, attachment_id) FROM STDIN NULL AS 'NULL' CSV", "temp_incoming_message"), stringReader);
                PreparedStatement stmt = connection.prepareStatement("select process_incoming_message_log()");
                stmt.execute();
                connection.commit();
                long t2 = System.currentTimeMillis();
                // Elapsed time runs from before the auto-commit change to after the commit and
                // covers the COPY and the processing.
                logger.info("INCOMING {} - {} ms", messages.size(), t2 - t1);
            }
        } catch (SQLException | IOException ex) {
            logger.error("DAO error.", ex);
            // Errors are logged and then rethrown, so the caller can retry the same batch.
            throw ex;
        }
    }

    @Override
    public List<Domain> getDomains() throws SQLException {
        try {
            try (SimpleDbQuery query = createQuery()) {
                // The where fragment restricts the result to verified and enabled domains.
                return query.select(Domain.class, "verify_result and enabled");
            }
        } catch (SQLException ex) {
            logger.error("Cannot get domains.", ex);
            throw ex;
        }
    }

    @Override
    public List<Route> getRoutes(int customerId) {
        List<Route> result = new LinkedList<>();
        // Both branches are bound to the same customer, so parameters 1 and 2 must stay equal. The
        // first branch lists connections with no subtype as 'DEFAULT <rate plan>'. The second
        // lists one row per vendor gateway reached through the routing group. In PostgreSQL, ||
        // with a null plan name yields a null route_name.
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement("select * from (\nselect\n        id,\n        'DEFAULT' || ' ' || rp.rate_plan_name as route_name\nfrom customer_conn c\nleft join customer_rate_plan rp on rp.rate_plan_id = c.rate_plan_id\nwhere c.enabled = true and c.id in (\n        select\n                distinct(c.id)\n        from customer_conn c\n        where c.id is not null\n                and c.client_id = ?\n                and c.connection_subtype is null\n                and c.connection_type = 3\n)\n\nunion all\n\nselect\n        c.id as id,\n        vc.gateway_name as route_name\nfrom customer_conn c\nleft join routing_rule r on r.routing_group_id = c.routing_group_id\nleft join vendor_conn vc on vc.id = r.vendor_conn_id\nleft join connection_status s on s.id = vc.id and s.connection_type = 1\nwhere c.enabled = true and vc.id is not null\n        and c.client_id = ?\n        and c.connection_subtype is not null\n        and c.connection_type = 3\norder by route_name\n) route\n")
        ) {
            stmt.setInt(1, customerId);
            stmt.setInt(2, customerId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(new Route(rs.getInt("id"), rs.getString("route_name")));
                }
            }
        } catch (SQLException ex) {
            // Failures are only logged. The caller gets an empty or partly filled list and cannot
            // tell it apart from a customer with no routes.
            logger.error("DAO Error.", ex);
        }
        return result;
    }

    @Override
    public List<AttachmentInfo> getAttachmentInfoList(int customerId) {
        List<AttachmentInfo> result = new LinkedList<>();
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(GET_ATTACHMENT_INFO_LIST)
        ) {
            stmt.setInt(1, customerId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // last_use_ts may be null and maps to a null Instant. create_ts is converted
                    // directly, so a null there would throw NullPointerException.
                    Timestamp lastUsedTs = rs.getTimestamp("last_use_ts");
                    AttachmentInfo attachmentInfo = new AttachmentInfo(
                            rs.getString("attachment_id"),
                            rs.getInt("customer_id"),
                            rs.getString("attachment_name"),
                            rs.getTimestamp("create_ts").toInstant(),
                            lastUsedTs != null ? lastUsedTs.toInstant() : null
                    );
                    result.add(attachmentInfo);
                }
            }
        } catch (SQLException ex) {
            logger.error("DAO Error.", ex);
        }
        return result;
    }

    @Override
    public List<Campaign> getApiCampaigns(int customerId) {
        LinkedList<Campaign> result = new LinkedList<>();
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(SELECT_API_CAMPAIGNS_SQL)
        ) {
            stmt.setInt(1, customerId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Campaign campaign = readCampaign(rs);
                    result.add(campaign);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return result;
    }

    @Override
    public boolean deleteAttachmentInfo(int customerId, String imageId) {
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(DELETE_ATTACHMENT_INFO_SQL);
        ) {
            stmt.setInt(1, customerId);
            stmt.setString(2, imageId);
            int ret = stmt.executeUpdate();
            // True only when a row was removed. A missing row and a database error both yield
            // false.
            return ret > 0;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return false;
    }

    @Override
    public AttachmentInfo insertAttachmentInfo(AttachmentInfo attachmentInfo) throws SQLException {
        // Unlike the other methods here, this one lets SQLException reach the caller instead of
        // logging it.
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(INSERT_ATTACHMENT_INFO_SQL);
        ) {
            stmt.setString(1, attachmentInfo.getId());
            stmt.setInt(2, attachmentInfo.getCustomerId());
            stmt.setString(3, attachmentInfo.getName());
            // executeQuery is used because RETURNING makes the insert produce rows. With ON
            // CONFLICT DO NOTHING, a conflicting insert yields no row, and control falls through
            // to the lookup below.
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Returns the caller's object as given. Database defaults such as create_ts
                    // are not read back into it.
                    return attachmentInfo;
                }
            }
        }
        // Nothing returned on conflict: read the row that is already stored
        return getAttachmentInfo(attachmentInfo.getCustomerId(), attachmentInfo.getId()).get();
    }

    @Override
    public List<Country> getAvailableCountries(int customerId) {
        LinkedList<Country> result = new LinkedList<>();
        // The left join together with "client_id is null" also keeps capabilities tied to no
        // customer connection, so those countries are offered to every customer. DISTINCT
        // collapses a country reached through several connections.
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(GET_AVAILABLE_COUNTRIES_SQL)
        ) {
            stmt.setInt(1, customerId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Country country = new Country(
                            rs.getInt("country_id"),
                            rs.getString("country_name"),
                            rs.getString("country_iso2"),
                            rs.getString("country_code"));

                    result.add(country);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return result;
    }

    @Override
    public Optional<AttachmentInfo> getAttachmentInfo(int customerId, String attachmentId) {
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(SELECT_ATTACHMENT_SQL);
        ) {
            stmt.setInt(1, customerId);
            stmt.setString(2, attachmentId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    Timestamp lastUsedTs = rs.getTimestamp("last_use_ts");
                    AttachmentInfo attachmentInfo = new AttachmentInfo(
                            rs.getString("attachment_id"),
                            rs.getInt("customer_id"),
                            rs.getString("attachment_name"),
                            rs.getTimestamp("create_ts").toInstant(),
                            lastUsedTs != null ? lastUsedTs.toInstant() : null
                    );

                    return Optional.of(attachmentInfo);
                }
            }
        } catch (SQLException ex) {
            logger.error("Cannot get routes.", ex);
        }
        return Optional.empty();
    }

    @Override
    public void insertAttachmentsInfo(List<StoredObject> attachments) {
        // All rows go through one statement as a single batch. An empty list sends an empty batch.
        // Errors are logged and not reported to the caller.
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(INSERT_STORED_OBJECT_SQL);
        ) {
            for (StoredObject attachment : attachments) {
                stmt.setString(1, attachment.getId());
                stmt.setString(2, attachment.getFsId());
                stmt.setString(3, attachment.getFileName());
                stmt.setString(4, attachment.getContentType());
                stmt.setLong(5, attachment.getSize());
                stmt.setInt(6, attachment.getCustomerId());
                stmt.addBatch();
            }
            stmt.executeBatch();
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
        }
    }

    @Override
    public Optional<StoredObject> getStoredObjectInfo(int customerId, String id) {
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(SELECT_STORED_OBJECT_SQL);
        ) {
            stmt.setString(1, id);
            stmt.setInt(2, customerId);
            try (ResultSet rs = stmt.executeQuery()) {
                // At most one row is expected for an id and customer pair. The customer filter
                // keeps one customer from reading another's object by id.
                if (rs.next()) {
                    String fsId = rs.getString("fs_id");
                    String fileName = rs.getString("file_name");
                    String contentType = rs.getString("content_type");
                    Instant createTS = rs.getTimestamp("create_ts").toInstant();
                    int size = rs.getInt("size");
                    StoredObject storedObject = new StoredObject(id, fsId, fileName, contentType, size, createTS, customerId);
                    return Optional.of(storedObject);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    @Override
    public boolean deleteStoredObjectInfo(int customerId, String id) {
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(DELETE_STORED_OBJECT_SQL);
        ) {
            stmt.setString(1, id);
            stmt.setInt(2, customerId);
            // True only when a row matched both id and customer.
            int ret = stmt.executeUpdate();
            return ret > 0;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return false;
    }

    @Override
    public List<StoredObject> getStoredObjectInfoList(int customerId, Integer limit, Integer offset) {
        LinkedList<StoredObject> result = new LinkedList<>();
        String suffix = " ";
        if (limit != null) {
            suffix += String.format("LIMIT %d ", limit);
        }
        if (offset != null) {
            suffix += String.format("OFFSET %d", offset);
        }
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement("SELECT id, fs_id, file_name, content_type, \"size\", create_ts FROM stored_object WHERE customer_id = ? ORDER BY create_ts" + suffix)
        ) {
            stmt.setInt(1, customerId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String id = rs.getString("id");
                    String fsId = rs.getString("fs_id");
                    String fileName = rs.getString("file_name");
                    String contentType = rs.getString("content_type");
                    Instant createTS = rs.getTimestamp("create_ts").toInstant();
                    int size = rs.getInt("size");
                    StoredObject storedObject = new StoredObject(id, fsId, fileName, contentType, size, createTS, customerId);
                    result.add(storedObject);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return result;
    }

    @Override
    public long getStoredObjectInfoListCount(int customerId) {
        try (
                var connection = dataSource.getConnection()
        ) {
            // count() always yields exactly one row, so the 0 at the end is reached only after an
            // error.
            try (var stmt = connection.prepareStatement(SELECT_STORED_OBJECT_LIST_COUNT)
            ) {
                stmt.setInt(1, customerId);
                try (ResultSet rs = stmt.executeQuery()
                ) {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return 0;
    }

    @Override
    public List<Conversation> getAllInProgressConversations() {
        LinkedList<Conversation> result = new LinkedList<>();
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(SELECT_ALL_IN_PROGRESS_CONVERSATIONS_SQL);
                ResultSet rs = stmt.executeQuery()
        ) {
            while (rs.next()) {
                Conversation conversation = new Conversation(rs.getInt("id"),
                        rs.getInt("campaign_id"),
                        rs.getString("phone_number"),
                        rs.getString("system_phone_number"),
                        Conversation.State.valueOf(rs.getInt("state")),
                        rs.getTimestamp("create_ts").toInstant(),
                        rs.getString("chat"),
                        rs.getString("result")
                );
                result.add(conversation);
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return result;
    }

    @Override
    public void insertConversation(Conversation conversation) {
        // RETURNING id needs executeQuery. On success the generated id is written back into the
        // passed conversation. On failure it keeps whatever id it had.
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(INSERT_CONVERSATION_SQL)
        ) {
            stmt.setInt(1, conversation.getCampaignId());
            stmt.setString(2, conversation.getTargetPhoneNumber());
            stmt.setInt(3, conversation.getState().getValue());
            stmt.setTimestamp(4, Timestamp.from(conversation.getCreateTs()));
            // The JSON text is wrapped in a PGobject typed jsonb so the server takes it as jsonb
            // instead of rejecting a varchar for a jsonb column.
            PGobject conversationJsonObject = new PGobject();
            conversationJsonObject.setType("jsonb");
            conversationJsonObject.setValue(conversation.getConversationJsonStr());
            stmt.setObject(5, conversationJsonObject);
            PGobject conversationResJsonObject = new PGobject();
            conversationResJsonObject.setType("jsonb");
            conversationResJsonObject.setValue(conversation.getConversationResultJsonStr());
            stmt.setObject(6, conversationResJsonObject);
            stmt.setString(7, conversation.getSystemPhoneNumber());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int id = rs.getInt(1);
                    conversation.setId(id);
                }
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
        }
    }

    @Override
    public String insertCampaignMessage(int customerId, int campaignId, CampaignMessage campaignMessage) {
        // Calls a stored function. The ten parameters must match its signature in order and type.
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(EXECUTE_INSERT_MESSAGE_SQL)
        ) {
            stmt.setInt(1, customerId);
            stmt.setInt(2, campaignId);
            stmt.setString(3, campaignMessage.getSrcAddress());
            stmt.setString(4, campaignMessage.getDstAddress());
            stmt.setString(5, campaignMessage.getEncoding());
            stmt.setBoolean(6, campaignMessage.isIgnoreStopList());
            stmt.setString(7, campaignMessage.getMessageText());
            PGobject jsonObject = new PGobject();
            jsonObject.setType("jsonb");
            jsonObject.setValue(campaignMessage.getPlaceholdersStr());
            stmt.setObject(8, jsonObject);
            stmt.setInt(9, campaignMessage.getTotalSegments());
            // setObject leaves the SQL type to the driver, based on the Java type of the link
            // reference.
            stmt.setObject(10, campaignMessage.getLinkReference());
            try (ResultSet rs = stmt.executeQuery()) {
                // The function's single result column is the new message id. It is also stored on
                // the message. The method returns null when no row comes back or the call fails.
                if (rs.next()) {
                    String messageId = rs.getString(1);
                    campaignMessage.setMessageId(messageId);
                    return messageId;
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return null;
    }

    @Override
    public void updateConversationMessagesAndResult(Conversation conversation) {
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(UPDATE_CONVERSATION_MESSAGES_RESULT_AND_STATE_SQL)
        ) {
            PGobject conversationJson = new PGobject();
            conversationJson.setType("jsonb");
            conversationJson.setValue(conversation.getConversationJsonStr());
            stmt.setObject(1, conversationJson);
            PGobject conversationResultJson = new PGobject();
            conversationResultJson.setType("jsonb");
            conversationResultJson.setValue(conversation.getConversationResultJsonStr());
            stmt.setObject(2, conversationResultJson);
            stmt.setInt(3, conversation.getState().getValue());
            stmt.setInt(4, conversation.getId());

            stmt.execute();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public void updateConversationResult(Conversation conversation) {
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(UPDATE_CONVERSATION_RESULT_AND_STATE_SQL)
        ) {
            PGobject conversationResultJson = new PGobject();
            conversationResultJson.setType("jsonb");
            conversationResultJson.setValue(conversation.getConversationResultJsonStr());
            stmt.setObject(1, conversationResultJson);
            stmt.setInt(2, conversation.getState().getValue());
            stmt.setInt(3, conversation.getId());

            stmt.execute();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public void updateConversationMessages(Conversation conversation) {
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(UPDATE_CONVERSATION_MESSAGES_AND_STATE_SQL)
        ) {
            PGobject conversationJson = new PGobject();
            conversationJson.setType("jsonb");
            conversationJson.setValue(conversation.getConversationJsonStr());
            stmt.setObject(1, conversationJson);
            stmt.setInt(2, conversation.getState().getValue());
            stmt.setInt(3, conversation.getId());
            stmt.execute();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public List<LeadFieldValidator> getAllLeadFieldValidators() {
        LinkedList<LeadFieldValidator> result = new LinkedList<>();
        // Loads every validator with no filter. Regex strings are returned as stored and are not
        // compiled here.
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(SELECT_LEAD_FIELD_VALIDATORS_SQL);
                ResultSet rs = stmt.executeQuery()
        ) {
            while (rs.next()) {
                LeadFieldValidator leadFieldValidator = new LeadFieldValidator(rs.getInt("id"),
                        rs.getString("name"), rs.getString("regex")
                );
                result.add(leadFieldValidator);
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return result;
    }

    @Override
    public Optional<Conversation> getConversation(int campaignId, String number) {
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement stmt = connection.prepareStatement(SELECT_CONVERSATION_SQL)
        ) {
            stmt.setInt(1, campaignId);
            stmt.setString(2, number);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    Conversation conversation = new Conversation(rs.getInt("id"),
                            rs.getInt("campaign_id"),
                            rs.getString("phone_number"),
                            rs.getString("system_phone_number"),
                            Conversation.State.valueOf(rs.getInt("state")),
                            rs.getTimestamp("create_ts").toInstant(),
                            rs.getString("chat"),
                            rs.getString("result")
                    );
                    return Optional.of(conversation);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    /**
     * If no conversation has this id, the UPDATE matches nothing and no error is reported.
     */
    @Override
    public void updateConversationState(Conversation conversation) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(UPDATE_CONVERSATION_STATE_SQL)) {

            stmt.setInt(1, conversation.getState().getValue());
            stmt.setInt(2, conversation.getId());
            stmt.execute();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public List<ZipCode> getZipCodes() {
        List<ZipCode> codes = new LinkedList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SELECT_ZIP_CODES_SQL);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                ZipCode zipCode = new ZipCode(rs.getInt("id"), rs.getString("country"), rs.getString("code"));
                codes.add(zipCode);
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return codes;
    }

    /**
     * The refund is performed inside the SELECT: campaign_post_refund is called for each
     * campaign_billing row created more than an hour ago, joined to its campaign for the customer
     * id. The Java side only logs. When debug is enabled, it logs the first row's campaign id and
     * transaction id.
     */
    @Override
    public void executeCampaignPostRefundBatch() {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     SQL_EXECUTE_POST_REFUND_BATCH);
             ResultSet rs = stmt.executeQuery()) {

            if (logger.isDebugEnabled()) {
                if (rs.next()) {
                    String campaignId = rs.getString("campaign_id");
                    long trxId = rs.getLong("trx_id");
                    logger.debug("Campaign ID: {} refund trx id: {}", campaignId, trxId);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    /**
     * Maps one phone_book row. The getters are read in a fixed order because wasNull() reports
     * only the column read just before it, so folder_id must be checked before any other getter
     * runs. phone_book_ts is converted without a null check, so that column must be non-NULL.
     */
    private Phonebook readPhonebookResultSet(ResultSet rs) throws SQLException {
        // NULL Integer handling
        Integer folderId = null;
        int fId = rs.getInt("folder_id");
        if (!rs.wasNull())
            folderId = fId;

        return new Phonebook(
                rs.getInt("phone_book_id"),
                rs.getString("phone_book_name"),
                rs.getInt("customer_id"),
                folderId,
                rs.getTimestamp("phone_book_ts").toInstant(),
                rs.getInt("country_id"),
                rs.getInt("contact_id_seq")
        );
    }

    @Override
    public List<Phonebook> getPhonebooksNoFolder(int customerId, Integer limit, Integer offset) {
        // The suffix becomes e.g. "LIMIT 20 OFFSET 40" for limit 20 and offset 40. A null limit or
        // offset simply omits that clause. The trailing space after LIMIT separates it from
        // OFFSET. Both values are Integers formatted with %d, so only digits reach the SQL. The
        // ORDER BY in the query keeps pages stable between calls.
        String suffix = "";

        if (limit != null)
            suffix += String.format("LIMIT %d ", limit);

        if (offset != null)
            suffix += String.format("OFFSET %d", offset);

        List<Phonebook> books = new LinkedList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     String.format(SELECT_PHONEBOOKS_NO_FOLDER_SQL, suffix))) {
            stmt.setInt(1, customerId);
            try(ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Phonebook book = readPhonebookResultSet(rs);

                    books.add(book);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return books;
    }

    /**
     * Counts use the same WHERE as the matching list query, so a count and its paged pages
     * describe the same set. On error or no row, 0 is returned.
     */
    @Override
    public long getPhonebooksNoFolderCount(int customerId) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SELECT_PHONEBOOKS_NO_FOLDER_COUNT_SQL)) {
            stmt.setInt(1, customerId);
            try(ResultSet rs = stmt.executeQuery()) {
                if (rs.next())
                    return rs.getLong(1);
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return 0L;
    }

    @Override
    public List<Phonebook> getPhonebooksByFolder(int customerId, int folderId, Integer limit, Integer offset) {
        String suffix = "";

        if (limit != null)
            suffix += String.format("LIMIT %d ", limit);

        if (offset != null)
            suffix += String.format("OFFSET %d", offset);

        List<Phonebook> books = new LinkedList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     String.format(SELECT_PHONEBOOKS_BY_FOLDER_SQL, suffix))) {
            // The parameter order follows the SQL text: folder_id first, then customer_id.
            stmt.setInt(1, folderId);
            stmt.setInt(2, customerId);
            try(ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Phonebook book = readPhonebookResultSet(rs);

                    books.add(book);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return books;
    }

    @Override
    public long getPhonebooksByFolderCount(int customerId, int folderId) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SELECT_PHONEBOOKS_BY_FOLDER_COUNT_SQL)) {
            stmt.setInt(1, folderId);
            stmt.setInt(2, customerId);
            try(ResultSet rs = stmt.executeQuery()) {
                if (rs.next())
                    return rs.getLong(1);
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return 0L;
    }

    @Override
    public List<PhonebookFolder> getPhonebookFolders(int customerId, Integer limit, Integer offset) {
        String suffix = "";

        if (limit != null)
            suffix += String.format("LIMIT %d ", limit);

        if (offset != null)
            suffix += String.format("OFFSET %d", offset);

        List<PhonebookFolder> folders = new LinkedList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     String.format(SELECT_PHONEBOOK_FOLDERS_SQL, suffix)
             )) {
            stmt.setInt(1, customerId);
            try(ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    PhonebookFolder folder = new PhonebookFolder(
                            rs.getInt("folder_id"),
                            rs.getInt("customer_id"),
                            rs.getString("folder")
                    );
                    folders.add(folder);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return folders;
    }

    @Override
    public long getPhonebookFoldersCount(int customerId) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SELECT_PHONEBOOK_FOLDERS_COUNT_SQL)) {
            stmt.setInt(1, customerId);
            try(ResultSet rs = stmt.executeQuery()) {
                if (rs.next())
                    return rs.getLong(1);
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return 0L;
    }

    @Override
    public Optional<Phonebook> getPhonebookById(int customerId, int phonebookId) {
        try(Connection connection = dataSource.getConnection();
            PreparedStatement stmt = connection.prepareStatement(
                    SELECT_PHONEBOOK_BY_ID_SQL)) {
            stmt.setInt(1, phonebookId);
            stmt.setInt(2, customerId);

            try(ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    Phonebook book = readPhonebookResultSet(rs);

                    return Optional.of(book);
                }
            }
        } catch(SQLException e) {
            logger.error("DAO error.", e);
        }

        return Optional.empty();
    }

    /**
     * Returns 0 both when no matching phonebook exists and on SQL errors. A newly created
     * phonebook also starts with contact_id_seq 0, so callers cannot tell these cases apart.
     */
    @Override
    public int getPhonebookContactIdSecById(int customerId, int phonebookId) {
        try(Connection connection = dataSource.getConnection();
            PreparedStatement stmt = connection.prepareStatement(
                    SELECT_PHONEBOOK_CONTACT_ID_SEQ_SQL)) {
            stmt.setInt(1, phonebookId);
            stmt.setInt(2, customerId);

            try(ResultSet rs = stmt.executeQuery()) {
                if (rs.next())
                    return rs.getInt("contact_id_seq");
            }
        } catch(SQLException e) {
            logger.error("DAO error.", e);
        }

        return 0;
    }

    /**
     * Every nullable numeric, boolean or timestamp column is read and then checked with wasNull()
     * immediately. Putting another getter between a read and its check would attach the wrong
     * column's null flag. Primitive getters return 0 or false for NULL, which is why the boxed
     * locals stay null unless a value was present. String columns are passed through as returned.
     */
    private PhonebookContact readPhonebookContactResultSet(ResultSet rs) throws SQLException {

        Instant last_send_ts = null;
        Instant last_click_ts = null;
        Integer last_send_campaign_id = null;
        Integer last_click_campaign_id = null;
        Instant last_campaign_ts = null;
        Integer last_campaign_id = null;
        Integer last_click_submit_delta = null;
        Integer dnc_status = null;
        Instant last_dnc_ts = null;
        Instant last_mnp_ts = null;
        Boolean is_mobile = null;
        Integer nl_status = null;
        Integer provision_status = null;
        Integer online_status = null;
        Integer roaming_status = null;
        Instant last_hlr_ts = null;

        // NULL Timestamp handling
        Timestamp lastSendTs = rs.getTimestamp("last_send_ts");
        if (!rs.wasNull())
            last_send_ts = lastSendTs.toInstant();

        Timestamp lastClickTs = rs.getTimestamp("last_click_ts");
        if (!rs.wasNull())
            last_click_ts = lastClickTs.toInstant();

        // NULL Integer handling
        int lastSendCampaignId = rs.getInt("last_send_campaign_id");
        if (!rs.wasNull())
            last_send_campaign_id = lastSendCampaignId;

        int lastClickCampaignId = rs.getInt("last_click_campaign_id");
        if (!rs.wasNull())
            last_click_campaign_id = lastClickCampaignId;

        Timestamp lastCampaignTs = rs.getTimestamp("last_campaign_ts");
        if (!rs.wasNull())
            last_campaign_ts = lastCampaignTs.toInstant();

        int lastCampaignId = rs.getInt("last_campaign_id");
        if (!rs.wasNull())
            last_campaign_id = lastCampaignId;

        int lastClickSubmitDelta = rs.getInt("last_click_submit_delta");
        if (!rs.wasNull())
            last_click_submit_delta = lastClickSubmitDelta;

        int dncStatus = rs.getInt("dnc_status");
        if (!rs.wasNull())
            dnc_status = dncStatus;

        Timestamp lastDncTs = rs.getTimestamp("last_dnc_ts");
        if (!rs.wasNull())
            last_dnc_ts = lastDncTs.toInstant();

        Timestamp lastMnpTs = rs.getTimestamp("last_mnp_ts");
        if (!rs.wasNull())
            last_mnp_ts = lastMnpTs.toInstant();

        boolean isMobile = rs.getBoolean("is_mobile");
        if (!rs.wasNull())
            is_mobile = isMobile;

        int nlStatus = rs.getInt("nl_status");
        if (!rs.wasNull())
            nl_status = nlStatus;

        int provisionStatus = rs.getInt("provision_status");
        if (!rs.wasNull())
            provision_status = provisionStatus;

        int onlineStatus = rs.getInt("online_status");
        if (!rs.wasNull())
            online_status = onlineStatus;

        int roamingStatus = rs.getInt("roaming_status");
        if (!rs.wasNull())
            roaming_status = roamingStatus;

        Timestamp lastHlrTs = rs.getTimestamp("last_hlr_ts");
        if (!rs.wasNull())
            last_hlr_ts = lastHlrTs.toInstant();

        return new PhonebookContact(
                rs.getLong("contact_id"),
                rs.getInt("phone_book_id"),
                rs.getString("phone_number"),
                rs.getString("state"),
                rs.getString("tz"),
                rs.getString("first_name"),
                rs.getString("last_name"),
                rs.getString("gender"),
                rs.getString("custom_1"),
                rs.getString("custom_2"),
                rs.getString("custom_3"),
                rs.getString("opt_in_data"),
                last_send_ts,
                last_click_ts,
                last_send_campaign_id,
                last_click_campaign_id,
                last_campaign_ts,
                last_campaign_id,
                last_click_submit_delta,
                dnc_status,
                last_dnc_ts,
                last_mnp_ts,
                rs.getString("operator_name"),
                is_mobile,
                nl_status,
                provision_status,
                online_status,
                roaming_status,
                last_hlr_ts
        );
    }

    /**
     * The join to phone_book limits the lookup to contacts in phonebooks of this customer. A
     * contact id owned by another customer yields an empty Optional, as does any SQL error.
     */
    @Override
    public Optional<PhonebookContact> getPhonebookContactById(int customerId, long contactId) {

        try(Connection connection = dataSource.getConnection();
            PreparedStatement stmt = connection.prepareStatement(
                    SELECT_PHONEBOOK_CONTACT_BY_ID_SQL)) {

            stmt.setLong(1, contactId);
            stmt.setInt(2, customerId);

            try(ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    PhonebookContact contact = readPhonebookContactResultSet(rs);
                    return Optional.of(contact);
                }
            }
        } catch(SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    /**
     * Builds the FROM source for contact queries as a union of the phonebook's contact partitions,
     * named contact_ plus phonebookId * 1000 + index, zero-padded to seven digits. Table names
     * cannot be bound as parameters, so they are formatted into the SQL text. This runs its own
     * lookup on a separate connection before the caller's statement is prepared.
     */
    private String generateContactPartitionsUnionByPhonebookId(int customerId, int phonebookId) {
        Optional<Phonebook> phoneBookOpt = getPhonebookById(customerId, phonebookId);
        // An unknown phonebook, or one owned by another customer, still gets a single-table source
        // so the outer SQL stays well formed. Its WHERE on phone_book_id and customer_id then
        // decides what is returned.
        if (phoneBookOpt.isEmpty()) {
            int partitionId = phonebookId * 1000; // any partition at all for it to not break the query
            return String.format(SELECT_CONTACTS_SQL_FORMAT, partitionId);
        }

        Phonebook phoneBook = phoneBookOpt.get();
        int maxContactId = phoneBook.getContactIdSeq();
        // Each partition covers 1,000,000 contact ids, and contact_id_seq is the highest id handed
        // out. For example, phonebook 42 with seq 2,500,000 gives index 2, so the union reads
        // contact_0042000, contact_0042001 and contact_0042002. A seq of 0 or below 1,000,000
        // yields partition 0 only.
        int maxPartitionIndex = maxContactId / CONTACT_PART_SIZE;
        StringBuilder sb = new StringBuilder();
        int partitionId = phonebookId * 1000;
        sb.append(String.format(SELECT_CONTACTS_SQL_FORMAT, partitionId));
        // UNION rather than UNION ALL makes the database remove duplicate rows across partitions.
        // phonebookId * 1000 is int arithmetic and only stays positive for ids up to 2,147,483.
        for (int i = 1; i <= maxPartitionIndex; i++) {
            partitionId = phonebookId * 1000 + i;
            sb.append(" union ").append(String.format(SELECT_CONTACTS_SQL_FORMAT, partitionId));
        }

        return sb.toString();
    }

    /**
     * Contacts are read from the partition union rather than the contact table and filtered again
     * by phonebook and customer. The union text is formatted in first, then the paging suffix.
     * Returns an empty list on any SQL error.
     */
    @Override
    public List<PhonebookContact> getContactsByPhonebookId(int customerId, int phonebookId, Integer limit, Integer offset) {
        String suffix = "";

        if (limit != null)
            suffix += String.format("LIMIT %d ", limit);

        if (offset != null)
            suffix += String.format("OFFSET %d", offset);

        List<PhonebookContact> contacts = new LinkedList<>();
        try(Connection connection = dataSource.getConnection();
            PreparedStatement stmt = connection.prepareStatement(
                    String.format(SELECT_PHONEBOOK_CONTACTS_BY_PHONEBOOK_ID_SQL, generateContactPartitionsUnionByPhonebookId(customerId, phonebookId), suffix))) {
            stmt.setInt(1, phonebookId);
            stmt.setInt(2, customerId);
            try(ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    PhonebookContact contact = readPhonebookContactResultSet(rs);

                    contacts.add(contact);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }

        return contacts;
    }

    @Override
    public long getContactsByPhonebookIdCount(int customerId, int phonebookId) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     String.format(SELECT_PHONEBOOK_CONTACTS_BY_PHONEBOOK_ID_COUNT_SQL,
                             generateContactPartitionsUnionByPhonebookId(customerId, phonebookId)))) {
            stmt.setInt(1, phonebookId);
            stmt.setInt(2, customerId);
            try(ResultSet rs = stmt.executeQuery()) {
                if (rs.next())
                    return rs.getLong(1);
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return 0L;
    }

    /**
     * Uses INSERT ... RETURNING so the generated folder_id comes back in one round trip. The same
     * object is returned with its id set, or untouched if the insert failed.
     */
    @Override
    public PhonebookFolder createPhonebookFolder(PhonebookFolder folder) {
        try(Connection connection = dataSource.getConnection();
            PreparedStatement stmt = connection.prepareStatement(INSERT_PHONEBOOK_FOLDER_SQL)) {
            stmt.setString(1, folder.getFolderName());
            stmt.setInt(2, folder.getCustomerId());

            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                int folderId = rs.getInt("folder_id");
                folder.setId(folderId);
            }

        } catch(SQLException e) {
            logger.error("DAO error.", e);
        }
        return folder;
    }

    /**
     * Inserts with phone_book_ts set by the database clock and contact_id_seq starting at 0. The
     * generated id is copied into the passed object, which is returned either way. On failure its
     * id is left unchanged.
     */
    @Override
    public Phonebook createPhonebook(Phonebook phonebook) {
        try(Connection connection = dataSource.getConnection()) {

            try(PreparedStatement stmt = connection.prepareStatement(INSERT_PHONEBOOK_SQL)) {

                stmt.setInt(1, phonebook.getCustomerId());
                stmt.setInt(2, phonebook.getCountryId());
                stmt.setString(3, phonebook.getPhonebookName());

                // A null folder id is stored as SQL NULL, which places the phonebook in the
                // no-folder listing and count.
                if (phonebook.getFolderId() != null)
                    stmt.setInt(4, phonebook.getFolderId());
                else
                    stmt.setNull(4, Types.INTEGER);

                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    int phonebookId = rs.getInt("phone_book_id");
                    phonebook.setId(phonebookId);
                }
            }

        } catch(SQLException e) {
            logger.error("DAO error.", e);
        }

        return phonebook;
    }

    @Override
    public boolean deletePhonebook(int customerId, int phonebookId) {
        // Both ids must match, so a phonebook of another customer is not deleted. Returns false
        // both for no match and for a database error.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(DELETE_PHONEBOOK_SQL)) {
            stmt.setInt(1, customerId);
            stmt.setInt(2, phonebookId);
            int ret = stmt.executeUpdate();
            return ret > 0;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            return false;
        }
    }

    @Override
    public boolean deletePhonebookFolder(int customerId, int phonebookFolderId) throws SQLException {

        try (Connection connection = dataSource.getConnection(); PreparedStatement stmt = connection.prepareStatement(DELETE_PHONEBOOK_FOLDER_SQL)) {
            stmt.setInt(1, customerId);
            stmt.setInt(2, phonebookFolderId);
            int ret = stmt.executeUpdate();
            return ret > 0;
        }
    }

    @Override
    public boolean deletePhonebookContact(long contactId) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(DELETE_PHONEBOOK_CONTACT_SQL)) {
            stmt.setLong(1, contactId);
            int ret = stmt.executeUpdate();
            return ret > 0;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            return false;
        }
    }

    private String contactPartitionByPhonebookId(int phonebookId, int partitionNumber) {
        // Name is contact_ plus 1000 * phonebookId + partitionNumber, zero-padded to 7 digits.
        // Phonebook 42, partition 3 gives contact_0042003. partitionNumber must stay in 0..999, or
        // the name matches another phonebook's partition. Values past 7 digits just print longer.
        return String.format("contact_%07d", 1000 * phonebookId + partitionNumber);
    }

    @Override
    public void deleteContactsPartition(int phonebookId, int partitionNumber) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format(DROP_PHONEBOOK_CONTACT_PARTITION_SQL, contactPartitionByPhonebookId(phonebookId, partitionNumber)))) {
            // IF EXISTS makes dropping an absent partition a no-op. Errors are logged, not thrown.
            stmt.execute();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public int createPhonebookContacts(int customerId, int phonebookId, List<PhonebookContact> contacts) throws SQLException, IOException {
        // An empty list returns 0 without opening a connection.
        if (contacts.isEmpty()) {
            return 0;
        }

        StringBuilder builder = new StringBuilder();
        for (PhonebookContact contact : contacts) {
            String data = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                    quoteString(contact.getPhoneNumber()), quoteString(contact.getState()),
                    quoteString(contact.getTz()), quoteString(contact.getFirstName()),
                    quoteString(contact.getLastName()), quoteString(contact.getGender()),
                    quoteString(contact.getCustom1()), quoteString(contact.getCustom2()),
                    quoteString(contact.getCustom3()), quoteString(contact.getOptInData()));

            if(logger.isTraceEnabled()) {
                logger.trace("Message update data: {}", data);
            }
            builder.append(data);
        }

        StringReader stringReader = new StringReader(builder.toString());
        try (Connection connection = dataSource.getConnection()) {
            // Autocommit must be off: the temp table is ON COMMIT DELETE ROWS, so with autocommit
            // every statement would commit and empty it before the insert reads it.
            connection.setAutoCommit(false);
            // Temp tables live per session, and a pooled connection may already hold this one,
            // hence IF NOT EXISTS. Rows never outlive the transaction.
            connection.prepareStatement(CREATE_TMP_CONTACT_TABLE_SQL).execute();

            CopyManager copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
            // In CSV mode an unquoted NULL field loads as SQL null, while a quoted "NULL" stays
            // text.
            copyManager.copyIn("COPY tmp_contact_api FROM STDIN NULL AS 'NULL' CSV", stringReader);

            PreparedStatement stmt;
            ResultSet rs;
            // Each phonebook owns the contact_id range from 1000000000 * phonebookId up to
            // 1000000000 * (phonebookId + 1) - 1; for phonebook 7 that is 7000000000 to
            // 7999999999. The BIGINT cast keeps the product from overflowing int. Staged rows
            // whose phone number already exists in that range are dropped, so re-importing the
            // same numbers adds nothing.
            stmt = connection.prepareStatement(PHONEBOOK_CONTACT_REMOVE_DUPLICATES_SQL);
            stmt.setInt(1, phonebookId);
            stmt.setInt(2, phonebookId);
            stmt.execute();

            rs = connection.prepareStatement(SELECT_COUNT_TMP_CONTACTS_API_SQL).executeQuery();
            int contactsCount = 0;
            if(rs.next()) {
                contactsCount = rs.getInt(1);
            }
            // Every row was a duplicate. Roll back and report 0 without creating partitions.
            if(contactsCount == 0) {
                connection.rollback();
                return 0;
            }

            // The function is asked for exactly contactsCount ids in this phonebook. Only the
            // minimum is read, so the ids must form one contiguous block.
            stmt = connection.prepareStatement(EXECUTE_CREATE_CONTACT_PARTITION_SQL);
            stmt.setInt(1, phonebookId);
            stmt.setInt(2, contactsCount);
            rs = stmt.executeQuery();
            if(rs.next()) {
                long minContactId = rs.getLong("o_min_contact_id");
                // Ids are assigned as min - 1 + row_number(). With min 7000000501 and 3 rows, they
                // are 7000000501, 7000000502 and 7000000503. The OVER () has no ORDER BY, so which
                // staged row gets which id is not fixed.
                stmt = connection.prepareStatement(INSERT_CONTACTS_FROM_TMP_TABLE_SQL);
                stmt.setLong(1, minContactId);
                stmt.setInt(2, phonebookId);
                stmt.execute();
                // The commit also empties tmp_contact_api, so the connection goes back to the pool
                // with no staged rows.
                connection.commit();
                return contactsCount;
            } else {
                logger.error("Cannot create contacts partition.");
                connection.rollback();
                return 0;
            }
        } catch (SQLException | IOException ex) {
            logger.error("DAO error.", ex);
            // Unlike most methods here, failures are logged and then rethrown.
            throw ex;
        }
    }

    @Override
    public Optional<PhonebookFolder> getPhonebookFolderById(int customerId, int phonebookFolderId) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SELECT_PHONEBOOK_FOLDER_BY_ID_SQL)) {
            stmt.setInt(1, customerId);
            stmt.setInt(2, phonebookFolderId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    PhonebookFolder folder = new PhonebookFolder(rs.getInt("folder_id"),
                            rs.getInt("customer_id"), rs.getString("folder"));
                    return Optional.of(folder);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    @Override
    public boolean updatePhonebook(Phonebook phonebook) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(UPDATE_PHONEBOOK_SQL)) {
            stmt.setInt(1, phonebook.getCountryId());
            stmt.setString(2, phonebook.getPhonebookName());
            // A null folderId is stored as SQL NULL, leaving the phonebook outside any folder.
            if(phonebook.getFolderId() == null) {
                stmt.setNull(3, Types.INTEGER);
            } else {
                stmt.setInt(3, phonebook.getFolderId());
            }
            stmt.setInt(4, phonebook.getId());
            stmt.setInt(5, phonebook.getCustomerId());
            int ret = stmt.executeUpdate();
            return ret > 0;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            return false;
        }
    }

    @Override
    public boolean updatePhonebookFolder(PhonebookFolder phonebookFolder) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(UPDATE_PHONEBOOK_FOLDER_SQL)) {
            stmt.setString(1, phonebookFolder.getFolderName());
            stmt.setInt(2, phonebookFolder.getId());
            stmt.setInt(3, phonebookFolder.getCustomerId());
            int ret = stmt.executeUpdate();
            return ret > 0;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            return false;
        }
    }

    @Override
    public boolean updatePhonebookContact(PhonebookContact phonebookContact) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(UPDATE_PHONEBOOK_CONTACT_SQL)) {
            stmt.setString(1, phonebookContact.getPhoneNumber());
            stmt.setString(2, phonebookContact.getState());
            stmt.setString(3, phonebookContact.getTz());
            stmt.setString(4, phonebookContact.getFirstName());
            stmt.setString(5, phonebookContact.getLastName());
            stmt.setString(6, phonebookContact.getGender());
            stmt.setString(7, phonebookContact.getCustom1());
            stmt.setString(8, phonebookContact.getCustom2());
            stmt.setString(9, phonebookContact.getCustom3());
            stmt.setObject(10, phonebookContact.getOptInData(), Types.OTHER);
            stmt.setLong(11, phonebookContact.getContactId());
            int ret = stmt.executeUpdate();
            return ret > 0;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            return false;
        }
    }

    @Override
    public Map<String, Set<String>> getShortlinkHashtags() {
        HashMap<String, Set<String>> hashtagMap = new HashMap<>();

        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SELECT_SHORTLINK_HASHTAG_SQL);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                int customerId = rs.getInt("customer_id");
                String hashtag = rs.getString("hashtag");
                String domainName = rs.getString("domain_name");
                // Key is "customerId:hashtag" and each value is "customerId:domain_name". Customer
                // 5 with hashtag sale on domain d gives "5:sale" -> {"5:d"}. A hashtag linked to
                // several domains collects them all in one set.
                String key = String.format("%d:%s", customerId, hashtag);
                String value = String.format("%d:%s", customerId, domainName);
                Set<String> set = hashtagMap.computeIfAbsent(key, k -> new HashSet<>());
                set.add(value);
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        // On a database error the map holds only the rows read before the failure.
        return hashtagMap;
    }

    @Override
    public void updateCampaignMessageTemplates(Campaign campaign) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(UPDATE_CAMPAIGN_MESSAGE_TEMPLATES_SQL)) {
            // Typed as jsonb so the server accepts the parameter for the jsonb column without a
            // cast.
            PGobject jsonObject = new PGobject();
            jsonObject.setType("jsonb");
            jsonObject.setValue(MessageTemplate.toJsonString(campaign.getMessageTemplates()));
            stmt.setObject(1, jsonObject);
            stmt.setInt(2, campaign.getCampaignId());
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    /**
     * One series row per requested id. The result holds exactly count ids, in query order.
     */
    private List<Long> createShortLinkIds(int count) throws SQLException {
        LinkedList<Long> result = new LinkedList<>();
        try(SimpleDbQuery query = createQuery();
            ResultSet rs = query.execute(EXECUTE_GENERATE_SHORTLINK_IDS_SQL, count)
        ) {
            while(rs.next()) {
                result.add(rs.getLong("id"));
            }
        }
        return result;
    }

    @Override
    public void createShortLinkUrls(int campaignId, ArrayList<CampaignShortLink> shortlinks) throws SQLException {
        // Ids are drawn on a separate query before the insert. If the batch fails, those ids stay
        // consumed.
        List<Long> link_ids = createShortLinkIds(shortlinks.size());
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                 "    INSERT INTO mobius.shortlink(\n" +
                 "        link_id, campaign_id, position, message_reference)\n" +
                 "    VALUES (?, ?, ?, ?);\n" )) {
            int i = 0;
            for (Long id : link_ids) {
                CampaignShortLink shortlink = shortlinks.get(i++);
                // The encoded id is written onto the caller's objects before the batch runs, so
                // they carry it even if the insert fails.
                shortlink.setLinkId(ShortLinkEncoderDecoder.shortLinkEncode(id));
                stmt.setLong(1, id);
                stmt.setInt(2, campaignId);
                stmt.setInt(3, shortlink.getPosition());
                stmt.setLong(4, shortlink.getMessageReference());
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
    }

    @Override
    public Long createShortLinks(int campaignId, CampaignShortLink[] campaignShortLinks, List<CampaignShortLink> currentShortLinks) throws SQLException {
        // The first get_shortlink call gets a null reference. Each later call passes the reference
        // the previous call returned, so all links of one message share it. Returns null for an
        // empty array or when no call yields a row.
        Long messageReference = null;
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(EXECUTE_GET_SHORTLINK_SQL)) {
            // currentShortLinks is an output list. It is cleared first and holds only links filled
            // so far if an exception escapes.
            currentShortLinks.clear();
            for (CampaignShortLink shortLink : campaignShortLinks) {
                stmt.setInt(1, campaignId);
                stmt.setInt(2, shortLink.getPosition());
                if (messageReference != null) {
                    stmt.setLong(3, messageReference);
                } else {
                    stmt.setNull(3, Types.BIGINT);
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        String linkId = rs.getString("o_link_id");
                        messageReference = rs.getLong("o_message_reference");
                        // Copies are filled in, so the caller's array elements keep their original
                        // linkId.
                        CampaignShortLink link = shortLink.clone();
                        link.setLinkId(linkId);
                        currentShortLinks.add(link);
                    }
                } catch (CloneNotSupportedException e) {
                    throw new AssertionError(e);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
        return messageReference;
    }

    @Override
    public BalanceInfo getAccountBalance(int customerId) throws SQLException {
        // The first branch yields the account row (account_balance true). Its available amount is
        // credit_limit + posted_balance - hold_amount with nulls as 0: 100 + 20 - 5 = 115. The
        // second branch yields one row per unexpired bonus, with available = posted - hold. An
        // unknown customer yields no rows at all.
        try(SimpleDbQuery query = createQuery();
            ResultSet rs = query.execute(SELECT_ACCOUNT_BALANCE_SQL, customerId, customerId)
        ) {
            BalanceInfo balanceInfo = null;
            while(rs.next()) {
                if(balanceInfo == null) {
                    balanceInfo = new BalanceInfo();
                }
                String description = rs.getString("description");
                String currency = rs.getString("currency_id");
                Timestamp expDate = rs.getTimestamp("exp_date");
                boolean accountBalance = rs.getBoolean("account_balance");
                // getDouble returns 0 for SQL NULL. wasNull() tells the two apart, so a NULL
                // column maps to a null Double, not 0.0.
                double d;
                d = rs.getDouble("credit_limit");
                Double creditLimit = null;
                {
                    if(!rs.wasNull()) {
                        creditLimit = d;
                    }
                }
                d = rs.getDouble("posted_balance");
                Double postedBalance = null;
                {
                    if(!rs.wasNull()) {
                        postedBalance = d;
                    }
                }
                d = rs.getDouble("hold_amount");
                Double holdAmount = null;
                {
                    if(!rs.wasNull()) {
                        holdAmount = d;
                    }
                }
                d = rs.getDouble("available_amount");
                Double availableAmount = null;
                {
                    if(!rs.wasNull()) {
                        availableAmount = d;
                    }
                }
                if(accountBalance) {
                    balanceInfo.setCurrency(currency);
                    balanceInfo.setCreditLimit(creditLimit);
                    balanceInfo.setPostedBalance(postedBalance);
                    balanceInfo.setHoldAmount(holdAmount);
                    balanceInfo.setAvailableAmount(availableAmount);
                } else {
                    BalanceInfo.BonusInfo bonus = new BalanceInfo.BonusInfo(description, postedBalance, holdAmount, availableAmount, expDate != null ? expDate.toString() : null);
                    if(balanceInfo.getBonuses() == null) {
                        balanceInfo.setBonuses(new LinkedList<>());
                    }
                    balanceInfo.getBonuses().add(bonus);
                }
            }
            if(balanceInfo != null) {
                return balanceInfo;
            }
        }
        // Reached only when the query returned no rows.
        throw new RuntimeException("No balance record found.");
    }

    @Override
    public void updateConversationOptIn(Conversation conversation, Campaign initialCampaign, Integer operatorId) {
        // Only conversations started by an OPTIN campaign are recorded. Anything else returns
        // without touching the database.
        if(conversation == null || initialCampaign == null || initialCampaign.getCampaignType() != Campaign.CampaignType.OPTIN) {
            return;
        }

        // Result codes: 1 completed, 2 opted out, 3 error or timed out, 0 for any other state.
        int verificationResult = 0;
        if(conversation.getState() == Conversation.State.OPTED_OUT) {
            verificationResult = 2;
        } else if(conversation.getState() == Conversation.State.COMPLETED) {
            verificationResult = 1;
        } else if(conversation.getState() == Conversation.State.ERROR) {
            verificationResult = 3;
        } else if(conversation.getState() == Conversation.State.TIMED_OUT) {
            verificationResult = 3;
        }

        // First two incoming messages of the conversation are used as keywords
        String[] keywords = new String[2];
        int pos = 0;

        for(Conversation.ConversationItem c : conversation.getConversationItemList()) {
            if(!(c instanceof Conversation.InConversationItem)) {
                continue;
            }
            // Fills at most two slots. Slots with no incoming message stay null and are sent as
            // empty strings.
            keywords[pos++] = c.getMessage();
            if(pos >= keywords.length) {
                break;
            }
        }

        try(Connection connection = dataSource.getConnection()) {
            if(logger.isTraceEnabled()) {
                logger.trace("Campaign ID: {}, conversation ID: {}, keywords: {} {}, phone number: {}, system phone number: {}, opt-in result: {}",
                        initialCampaign.getCampaignId(),
                        conversation.getId(), keywords[0], keywords[1], conversation.getTargetPhoneNumber(), conversation.getSystemPhoneNumber(), verificationResult);
            }
            try(PreparedStatement stmt =
                    connection.prepareStatement(PROCESS_OPT_IN_SQL)) {
                stmt.setInt(1, initialCampaign.getCampaignId());
                stmt.setInt(2, verificationResult);
                stmt.setString(3, keywords[0] == null ? "" : keywords[0]);
                stmt.setString(4, keywords[1] == null ? "" : keywords[1]);
                stmt.setString(5, conversation.getTargetPhoneNumber());
                if(operatorId == null) {
                    stmt.setNull(6, Types.INTEGER);
                } else {
                    stmt.setInt(6, operatorId);
                }
                stmt.setInt(7, conversation.getId());
                stmt.setString(8, conversation.getSystemPhoneNumber());
                stmt.execute();
            } catch (SQLException e) {
                logger.error("DAO error.", e);
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public List<String> getPartitionsByContactIdSeq(int phoneBookId, int contactIdSeq) throws SQLException {
        return mobiusCommonsDao.getPartitionsByContactIdSeq(phoneBookId, contactIdSeq);
    }

    @Override
    public long getMaxContactIdFromCampaignMessages(int campaignId) throws SQLException {
        // max over no rows yields one null row and getLong maps it to 0, so 0 means no messages.
        // An error is logged and rethrown.
        long result = 0;
        String tabName = partitionNameByCampaignId("message", campaignId);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_MAX_CONTACT_ID_FROM_CAMPAIGN_MESSAGES_SQL, tabName))) {

            stmt.setInt(1, campaignId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result = rs.getLong("max_address_id");
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
        return result;
    }

    @Override
    public LinkedList<Long> getContactIdsFromCampaignMessages(int campaignId) throws SQLException {
        // A contact appears once per matching message row, so duplicates are possible. An error
        // is logged and rethrown.
        LinkedList<Long> contactIds = new LinkedList<>();
        String tabName = partitionNameByCampaignId("message", campaignId);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_CONTACT_IDS_FROM_CAMPAIGN_MESSAGES_SQL, tabName))) {
            stmt.setInt(1, campaignId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    contactIds.add(rs.getLong(1));
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
        return contactIds;
    }

    @Override
    public void insertDripCampaignLog(LinkedList<Long> contactIds, Integer campaignId) throws SQLException, IOException {
        StringBuilder builder = new StringBuilder();
        for (Long contactId : contactIds) {
            String data = String.format("%s,%s\n", quoteString(campaignId.toString()), quoteString(contactId.toString()));
            if (logger.isTraceEnabled()) {
                logger.trace("tmp_drip_log update data: {}", data);
            }
            builder.append(data);
        }
        StringReader stringReader = new StringReader(builder.toString());
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            // The staging table empties on commit, so auto-commit must stay off: the copied rows
            // have to survive from the COPY to the INSERT in one transaction. After the commit the
            // next call on the same session starts with an empty table.
            connection.prepareStatement(CREATE_TMP_DRIP_CAMPAIGN_LOG_TABLE_SQL).execute();

            CopyManager copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
            copyManager.copyIn("COPY tmp_drip_log FROM STDIN NULL AS 'NULL' CSV", stringReader);

            // "do nothing" on conflict makes a repeated (contact, campaign) pair a no-op, so
            // sending the same contacts twice adds no rows. An empty list copies nothing and
            // inserts nothing.
            PreparedStatement stmt = connection.prepareStatement(INSERT_DRIP_CAMPAIGN_LOG_SQL);
            stmt.execute();
            connection.commit();
        } catch (SQLException | IOException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    @Override
    public boolean dripCampaignLogIsEmpty(Integer campaignId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // The local holds 1 when a row exists and 0 otherwise, so the method returns true only
            // when the campaign has no log rows.
            PreparedStatement stmt = connection.prepareStatement(SELECT_DRIP_CAMPAIGN_LOG_IS_EMPTY_SQL);
            stmt.setInt(1, campaignId);
            ResultSet rs = stmt.executeQuery();
            int rowFound = 0;
            if (rs.next()) {
                rowFound = rs.getInt(1);
            }
            return rowFound == 0;
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    @Override
    public void updateCampaignMessagesTemplateId(int campaignId, List<String> messageIds, int templateId) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format("update %s set template_id = ? where message_id = any(?)",
                     partitionNameByCampaignId("message", campaignId)))) {
            stmt.setInt(1, templateId);
            stmt.setArray(2, connection.createArrayOf("text", messageIds.toArray()));
            stmt.executeUpdate();
        }
    }

    @Override
    public void setCampaignPriority(int campaignId) {
        try (SimpleDbQuery query = createQuery()) {
            // queue_priority is set to microseconds since the epoch, so a later call gives a
            // larger value. For example, 1.5 s past the epoch gives 1500000. The final true adds
            // the key when it is missing. Errors are only logged.
            query.executeNonQuery(SET_CAMPAIGN_PRIORITY_SQL, campaignId);
        } catch (SQLException ex) {
            logger.error("(Campaign ID: {}): Cannot set priority", campaignId, ex);
        }
    }


    @Override
    public List<AiPrompt> getAiPrompts() throws SQLException {
        List<AiPrompt> result = new LinkedList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_AI_PROMTS_SQL));
             ResultSet rs = stmt.executeQuery()
        ) {
            while (rs.next()) {
                AiPrompt aiPrompt = new AiPrompt(
                        rs.getString("ai_prompt_alias"),
                        rs.getString("ai_prompt_text"),
                        rs.getBigDecimal("creativity").doubleValue()
                );
                result.add(aiPrompt);
            }
        } catch (SQLException ex) {
            logger.error("Cannot get ai prompts.", ex);
            throw ex;
        }
        return result;
    }
    @Override
    public List<PhonebookContact> getContactsByPhonebookAndContactIdSeq(int customerId, int phoneBookId, int campaignId, int contactIdSeq, String filterStr) throws SQLException, MongoFilter.MongoFilterException {
        LinkedList<PhonebookContact> result = new LinkedList<>();
        MobiusCommonsDaoImpl.RequestData requestData = mobiusCommonsDao.getContactSelect(customerId, phoneBookId, contactIdSeq, filterStr, null, null);
        if (requestData == null) {
            logger.error("(Campaign ID: {} - No contact partitions found for phone book (ID: {}), ", campaignId, phoneBookId);
            return result;
        }

        // The join's placeholder is bound to campaignId before any filter binds. This assumes the
        // formatted SQL puts the join ahead of every placeholder that comes from the filter.
        requestData.getJoin().add("left join mobius.drip_campaign_log l on t.contact_id = l.contact_id and l.campaign_id = ?");
        requestData.getWhere().add("l.contact_id is null");

        // The select keeps only contacts that match the filter and have no log row for this
        // campaign yet.
        String selectSql = requestData.format(mobiusCommonsDao.getSelectContactSql());

        // The clause added above is the last in the list, so removing the last entry flips the
        // condition to "already logged" for the delete.
        requestData.getWhere().remove(requestData.getWhere().size() - 1);
        requestData.getWhere().add("l.contact_id is not null");

        // This deletes log rows for contacts that no longer match the filter, so they can be
        // selected again. The first ? is the delete's campaign_id, the second is the join's, then
        // the filter binds, matching the order of the setInt calls below.
        String deleteSql = requestData.format(DELETE_DRIP_LOG_SQL);

        // A SQLException is logged and rethrown.
        try (Connection connection = dataSource.getConnection()) {

            logger.trace("getContactsByPhonebookAndContactIdSeq delete SQL {}", deleteSql);
            try (PreparedStatement delStmt = connection.prepareStatement(deleteSql)) {
                int i = 1;
                delStmt.setInt(i++, campaignId);
                delStmt.setInt(i++, campaignId);
                if (requestData.getBinds() != null) {
                    for (Object val: requestData.getBinds()) {
                        delStmt.setObject(i++, val);
                    }
                }

                delStmt.execute();
            }

            logger.trace("getContactsByPhonebookAndContactIdSeq select SQL {}", selectSql);
            try (PreparedStatement stmt = connection.prepareStatement(selectSql)) {
                int i = 1;
                stmt.setInt(i++, campaignId);
                if (requestData.getBinds() != null) {
                    for (Object val: requestData.getBinds()) {
                        stmt.setObject(i++, val);
                    }
                }

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        result.add(new PhonebookContact(
                                rs.getLong("contact_id"),
                                phoneBookId, rs.getString("phone_number"),
                                rs.getString("state"),
                                rs.getString("tz"),
                                rs.getString("first_name"),
                                rs.getString("last_name"),
                                rs.getString("gender"),
                                rs.getString("custom_1"),
                                rs.getString("custom_2"),
                                rs.getString("custom_3"),
                                rs.getString("opt_in_data")
                        ));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
        return result;
    }

    @Override
    public List<PlatformRate> getPlatformRates() throws SQLException {
        LinkedList<PlatformRate> result = new LinkedList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     SELECT_PLATFORM_RATE_SQL);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                PlatformRate rate = new PlatformRate(rs.getInt("rate_id"),
                        rs.getInt("customer_id"),
                        rs.getString("rate"),
                        rs.getString("currency_id"),
                        rs.getTimestamp("start_date").toInstant(),
                        rs.getTimestamp("end_date").toInstant());
                result.add(rate);
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw  e;
        }
        return result;
    }

    @Override
    public void saveDomainUsageStat(DomainsManagementService.DomainUsageInfo domainUsageStat) throws SQLException {
        try (SimpleDbQuery query = createQuery();
             ResultSet rs = query.execute(INSERT_DOMAIN_USAGE_STAT_SQL,
                    domainUsageStat.getDomain().getName(),
                    domainUsageStat.getDomain().getCustomerId(),
                    domainUsageStat.getCampaignId(),
                    domainUsageStat.getConnectionId(),
                    domainUsageStat.getRoutesGroup(),
                    domainUsageStat.getStartUseTime() != null ? Timestamp.from(domainUsageStat.getStartUseTime()) : null,
                    domainUsageStat.getNumberOfMessagesSent()
            );
        ) {
            if (rs.next()) {
                domainUsageStat.setId(rs.getInt("id"));
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw  e;
        }
    }

    @Override
    public Optional<DomainsManagementService.DomainUsageInfo> findUsedDomain(List<String> domains,
                                                                             int customerId,
                                                                             int campaignId,
                                                                             String routesGroup,
                                                                             int connectionId,
                                                                             int maxMessagesSent,
                                                                             Instant minStartUseTime) throws SQLException {
        try (SimpleDbQuery query = createQuery();
             ResultSet rs = query.execute(FIND_USED_DOMAIN_SQL,
                customerId,
                domains.toArray(new String[0]),
                maxMessagesSent,
                Timestamp.from(minStartUseTime),
                campaignId,
                routesGroup,
                connectionId)
        ) {
            if (rs.next()) {
                DomainsManagementService.DomainUsageInfo usageStat = new DomainsManagementService
                        .DomainUsageInfo(
                        rs.getInt("id"),
                        new Domain(-1,
                                rs.getInt("customer_id"),
                                rs.getString("domain"),
                                true),
                        rs.getInt("campaign_id"),
                        rs.getInt("connection_id"),
                        rs.getString("routes_group")
                );
                usageStat.setStartUseTime(rs.getTimestamp("start_use_time").toInstant());
                usageStat.setNumberOfMessagesSent(rs.getInt("number_of_messages_sent"));
                return Optional.of(usageStat);
            } else {
                return Optional.empty();
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw  e;
        }
    }

    @Override
    public Set<String> excludeCoolingdownDomains(List<String> domains, int customerId, String routesGroup, int connectionId) throws SQLException {
        try (SimpleDbQuery query = createQuery();
             ResultSet rs = query.execute(CHECK_DOMAINS_COOLDOWN_SQL,
                domains.toArray(new String[0]),
                customerId,
                routesGroup,
                connectionId
             )
        ) {
            HashSet<String> result = new HashSet<>();
            while (rs.next()) {
                result.add(rs.getString("domain"));
            }
            return result;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw  e;
        }
    }

    @Override
    public void auditDomainsCooldown(Instant cooldownThreshold) throws SQLException {

        try (SimpleDbQuery query = createQuery()) {
            // Deleting old usage rows is what ends a domain's cooldown as
            // excludeCoolingdownDomains and findUsedDomain see it.
            query.executeNonQuery("delete from shortlink_domain_usage_info where start_use_time < ?", Timestamp.from(cooldownThreshold));
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw  e;
        }
    }

    @Override
    public void updateDomainUsageStat(Collection<DomainsManagementService.DomainUsageInfo> domainUsageStat) throws SQLException {
        // The array order follows the placeholders: count, campaign, then id.
        List<Object[]> params = domainUsageStat.stream().map(us -> new Object[] {us.getNumberOfMessagesSent(), us.getCampaignId(), us.getId()}).toList();
        try (CommonQuery query = createSingleTransactionQuery()) {
            query.executeNonQuery(UPDATE_DOMAIN_USAGE_STAT_SQL, params);
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw  e;
        }
    }

    @Override
    public List<RouteCooldownInfo> getRoutesCooldownInfo() throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            return query.select(RouteCooldownInfo.class, null);
        }
    }

    @Override
    public void saveRoutesCooldownInfo(Collection<RouteCooldownInfo> infoList) {
        List<Object[]> params = infoList.stream()
                .map(info -> new Object[] {
                        info.getRouteKey(),
                        info.getLastCooldownStartTime(),
                        info.getUsedDomainsCount(),
                        info.getLastUpdate()
                }).toList();

        try (SimpleDbQuery query = createQuery()) {
            // Rows are upserted by route_key, so saving the same route again overwrites its
            // values. Errors are only logged.
            query.executeNonQuery("insert into route_cooldown_info (route_key, last_cooldown_start_time, used_domains_count, last_update)\n" +
                "values (?, ?, ?, ?)\n" +
                "on conflict (route_key)\n" +
                "    do update set\n" +
                "        last_cooldown_start_time = EXCLUDED.last_cooldown_start_time,\n" +
                "        used_domains_count = EXCLUDED.used_domains_count,\n" +
                "        last_update = EXCLUDED.last_update\n", params);
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public void cleanDlrCache() throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            // With a timeout of 24, entries with ts older than now minus 24 hours are removed.
            query.executeNonQuery(
                    "delete from dlr_cache where ts < ?",
                    Timestamp.from(Instant.now().minus(config.getDlrCahceTimeoutHour(), ChronoUnit.HOURS))
            );
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
    }

    @Override
    public List<MobiusDAO.DlrCacheItemHolder> loadDlrsCache() throws SQLException {
        // Expired entries are purged first, so they are never loaded.
        cleanDlrCache();
        ArrayList<String> sqlParts = new ArrayList<>();
        try (SimpleDbQuery query = createQuery();
             ResultSet rs = query.execute("select distinct 'message_' || substr(message_id, 2, 6) as message_table_name from mobius.dlr_cache ")) {
            while (rs.next()) {
                // each part is parenthesized so that its own order by is allowed inside the union
                sqlParts.add(String.format(
                        "(select m.*, null as stop_list_id, c.id, c.part_number, c.router_message_id, c.state, c.ts\n" +
                        "from dlr_cache c\n" +
                        "join %s m on c.message_id = m.message_id\n" +
                        "order by c.message_id, part_number\n)", rs.getString("message_table_name")));
            }
        }

        if (sqlParts.isEmpty()) {
            return List.of();
        }

        // All rows of one message come from the same table, because that table is derived from its
        // id. This keeps them inside one ordered part, so they arrive together for the grouping
        // below.
        String sql = sqlParts.stream().collect(Collectors.joining(" union all "));

        try (SimpleDbQuery query = createQuery();
             ResultSet rs = query.execute(sql)) {

            ArrayList<MobiusDAO.DlrCacheItemHolder> result = new ArrayList<>();

            String messageId = "";
            CampaignMessage message = null;
            List<DlrCacheItem> dlrCacheItems = new ArrayList<>();

            // rows come ordered by message id; consecutive rows of one message are grouped into one holder
            while (rs.next()) {
                DlrCacheItem dlrChacheItem = ResultSetMapper.mapRow(rs, DlrCacheItem.class);
                // The null check catches the first row, since messageId starts empty. A new holder
                // starts whenever the message id changes.
                if (message == null || !messageId.equals(dlrChacheItem.getMessageId())) {
                    if (message != null) {
                        result.add(new MobiusDAO.DlrCacheItemHolder(message, dlrCacheItems));
                    }
                    message = readCampaignMessage(rs);
                    messageId = dlrChacheItem.getMessageId();
                    dlrCacheItems = new ArrayList<>();
                }
                dlrCacheItems.add(dlrChacheItem);
            }

            // The last group is never closed inside the loop, so it is added here. No rows means
            // no holder.
            if (message != null) {
                result.add(new MobiusDAO.DlrCacheItemHolder(message, dlrCacheItems));
            }

            return result;
        } catch (ReflectiveOperationException ex) {
            logger.error("DAO error.", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void saveDlrCache(List<DlrCacheItem> items) {
        try (SimpleDbQuery query = createQuery()) {
            // On conflict only the router message id and state are replaced, and ts keeps its
            // first value. cleanDlrCache therefore ages an entry from its first insert, not from
            // its last update.
            query.executeNonQuery(
                    UPSERT_DLR_CACHE_SQL,
                    items.stream()
                            .map(item -> new Object[]{item.getMessageId(), item.getPartNumber(), item.getRouterMessageId(), item.getState(), item.getTs()})
                            .collect(Collectors.toList())
            );

            // Every cache row whose message id is not in this batch is deleted, so afterwards the
            // table holds only the messages just saved. With an empty list, "!= ALL" of an empty
            // array is true for every row, so the whole table is emptied.
            String[] messageIdsToNotDelete = items.stream().map(DlrCacheItem::getMessageId).collect(Collectors.toSet()).toArray(new String[0]);
            query.executeNonQuery(
                    DELETE_DLR_CACHE_SQL,
                    (Object) messageIdsToNotDelete
            );

        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

}
