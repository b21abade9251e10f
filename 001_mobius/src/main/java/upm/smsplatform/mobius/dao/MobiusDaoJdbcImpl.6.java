package upm.smsplatform.mobius.dao;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import upm.commons.jdbc.SimpleDbDao;
import upm.commons.jdbc.SimpleDbQuery;
import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.api.ApiStopList;
import upm.smsplatform.mobius.entities.Account;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.CampaignStatus;
import upm.smsplatform.mobius.entities.Domain;
import upm.smsplatform.mobius.entities.IncomingMessage;
import upm.smsplatform.mobius.entities.Operator;
import upm.smsplatform.mobius.entities.ReplyAction;
import upm.smsplatform.mobius.entities.StoredObject;
import upm.smsplatform.mobius.entities.WebUser;

/**
 * JDBC implementation of MobiusDAO on PostgreSQL. Most methods log SQLException and return null,
 * empty or partial results. getOperators, insertIncomingMessages and getDomains rethrow instead.
 */
@Component("dao")
@Qualifier("dao")
@DependsOn("configuration")
public class MobiusDaoJdbcImpl extends SimpleDbDao implements MobiusDAO {
    private final Logger logger = LogManager.getLogger(this.getClass().getName());
    
    /**
     * Connection pool held by this bean. Each method borrows its own connection and returns it
     * when its try-with-resources block ends.
     */
    private final BasicDataSource dataSource = new BasicDataSource();
    private Configuration config;

    /**
     * Maps an ISO country code to country_id for insertStopList. Concurrent because the bean is
     * shared across request threads.
     */
    private final ConcurrentHashMap<String, Integer> isoCodeToCountryIdMap = new ConcurrentHashMap<>();

    @Override
    public void insertStopList(int customerId, ApiStopList list) {
        try (Connection connection = dataSource.getConnection()) {
            // stop_list insert statement
            PreparedStatement stopListStmt = connection.prepareStatement(
                    "INSERT INTO stop_list (stop_log_ts, customer_id, country_id, phone_number, user_comments, stop_log_id) VALUES(?, ?, ?, ?, ?, ?) ON CONFLICT DO NOTHING");
            // stop_log insert statement
            PreparedStatement stopLogStmt = connection.prepareStatement(
                    "INSERT INTO stop_log (stop_log_ts, customer_id, country_id, phone_number, reply_action) VALUES(?, ?, ?, ?, ?) RETURNING stop_log_id");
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
        } catch (SQLException e) {
            // Errors are logged, not rethrown, so the caller is not told that only part of the
            // list was stored.
            logger.error("DAO error.", e);
        }
    }

    @Override
    public List<Account> getAccounts() {
        LinkedList<Account> result = new LinkedList<>();
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement("select customer_id, callback_url_start, callback_url_stop, callback_url_help, callback_url_delivery, callback_url_reply, callback_url_incoming, callback_trigger_regular, callback_trigger_api from account")) {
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
                                "select\n" +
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
                                "where c.type = 1 and c.campaign_status <> 6 and c.campaign_id = ?\n")) {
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
                        "select\n" +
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
                                "where c.type = 1 and c.campaign_status <> 6 and c.customer_id = ? and (c.campaign_name like ? or c.campaign_name like ?)\n")) {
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
                 PreparedStatement stmt = connection.prepareStatement(String.format("select operator_id, country_id, operator_name from %s.operator", config.getDbMasterSchema()));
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
            try (PreparedStatement stmt = connection.prepareStatement("select a.id, a.action_type, a.campaign_id, a.message_template, k.keyword_text from reply_action a inner join reply_keyword k on a.id = k.reply_action_id where a.campaign_id = ? order by a.id")) {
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
                try (PreparedStatement stmt = connection.prepareStatement("select user_name, password,web_user_id, customer_id, api_token from web_user where enabled and api_token = ?")) {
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
                        "select\n" +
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
                                "    and (select campaign_run_id from campaign_run cr where c.campaign_id = cr.campaign_id limit 1) is null\n");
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
    public void updateCampaignStatus(int campaignId, CampaignStatus status, String statuString) {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement("update campaign set campaign_status = ?, campaign_status_string = ? where campaign_id = ?")) {
                stmt.setInt(1, status.getValue());
                stmt.setString(2, statuString);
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
                try (PreparedStatement stmt = connection.prepareStatement(
                        String.format(
                                "select m.message_id,m.src_address,m.dst_address,sl.stop_list_id,m.message_text,m.encoding,m.total_segments,m.billed_segments,m.billed_amount_platform,m.billed_amount_router,m.billed_amount,m.ignore_stop_list,m.placeholders,m.template_id,m.link_reference,m.sim_phone_number,m.create_ts from %s m where m.message_id = ?",
                                tabName)
                )) {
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
                try (PreparedStatement stmt = connection.prepareStatement("vacuum full country_stat")) {
                    stmt.execute();
                }
            }
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement("vacuum full campaign")) {
                    stmt.execute();
                }
            }
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement("vacuum full route_cooldown_info")) {
                    stmt.execute();
                }
            }
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement("vacuum full shortlink_domain_usage_info")) {
                    stmt.execute();
                }
            }
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement stmt = connection.prepareStatement("vacuum full dlr_cache")) {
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
                        "select campaign_id from campaign where related_campaign_id = ?")) {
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
                        "select\n" +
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
                                "where c.related_campaign_id = ?\n")) {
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
                List<Domain> result = query.select(Domain.class, "verify_result and enabled");
                return result;
            }
        } catch (SQLException ex) {
            logger.error("Cannot get domains.", ex);
            throw ex;
        }
    }

}
