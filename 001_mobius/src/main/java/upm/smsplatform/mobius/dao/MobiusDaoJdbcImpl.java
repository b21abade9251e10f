package upm.smsplatform.mobius.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import upm.commons.jdbc.SimpleDbDao;
import upm.commons.jdbc.SimpleDbQuery;
import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.commons.dao.MobiusCommonsDao;
import upm.smsplatform.mobius.commons.dao.MobiusCommonsDaoImpl;
import upm.smsplatform.mobius.commons.entities.CountryCapability;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignStatus;
import upm.smsplatform.mobius.entities.Country;
import upm.smsplatform.mobius.entities.CountryCode;
import upm.smsplatform.mobius.entities.CountryConnectionStat;
import upm.smsplatform.mobius.entities.CountryStat;

/**
 * The configuration bean must exist first, because init() reads connection settings from it.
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
        dataSource.setUrl(String.format("jdbc:postgresql://%s:%d/%s?currentSchema=%s;",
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
    public List<CountryCode> getCountryCodes() {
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
        }
        return result;
    }

    @Override
    public List<CountryCapability> getCountryCapabilities() throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            // An empty condition selects every capability row.
            List<CountryCapability> result = query.select(CountryCapability.class, "");
            return result;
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

}
