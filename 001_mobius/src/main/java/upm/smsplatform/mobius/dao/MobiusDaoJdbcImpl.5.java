package upm.smsplatform.mobius.dao;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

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
import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.api.ApiResponse;
import upm.smsplatform.mobius.api.ApiStopList;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.InsertCampaignMessageResult;
import upm.smsplatform.mobius.entities.ReplyAction;
import upm.smsplatform.mobius.entities.StopListItem;
import upm.smsplatform.mobius.entities.WebUser;
import upm.smsplatform.mobius.services.executor.Message;

@Component("dao")
@Qualifier(value = "dao")
@DependsOn(value = "configuration")
public class MobiusDaoJdbcImpl extends SimpleDbDao implements MobiusDAO {
    private final Logger logger = LogManager.getLogger(this.getClass().getName());
    private final BasicDataSource dataSource = new BasicDataSource();
    private Configuration config;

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
                 PreparedStatement stmt = connection.prepareStatement("select password,web_user_id, customer_id, api_token from web_user where enabled and user_name = ?")) {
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
        int val = rs.getInt("delivery_status");
        // getInt returns 0 for SQL null, so wasNull separates a missing delivery status from a
        // real code. Codes outside 1 to 8 also map to null.
        if (rs.wasNull()) {
            deliveryStatusStr = null;
        } else {
            deliveryStatusStr = switch (val) {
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
        final double doubleVal = rs.getDouble("billed_amount");
        final Double cost;
        // billed_amount uses the same wasNull check, so an unbilled message has a null cost rather
        // than 0.0.
        if (!rs.wasNull()) {
            cost = doubleVal;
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
                setSubmitStatus(message_status.toString());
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
                PreparedStatement stmt = connection.prepareStatement(String.format("select conversation_id, customer_transaction_id, " +
                    "src_address, dst_address, message_status, delivery_status, total_segments, " +
                    "billed_amount, submit_resp_ts, delivery_ts from %s where message_id " +
                            "= ? and customer_id = ?", partitionNameByCampaignId("message", campaignId)))) {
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
                    try (PreparedStatement stmt = connection.prepareStatement(String.format("select message_id, conversation_id, customer_transaction_id," +
                            " src_address, dst_address, message_status, delivery_status," +
                            " total_segments, billed_amount, submit_resp_ts, delivery_ts" +
                            " from " + "%s where message_id in (" + "%s) " +
                            "and customer_id = ?", partitionNameByCampaignId("message", campaignId), questionMarks))) {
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
            try (PreparedStatement stmt = connection.prepareStatement(String.format("SELECT stop_list_id, stop_log_id, stop_log_ts," +
                    " customer_id, l.country_id, phone_number, country_iso2, user_comments FROM " +
                    "stop_list l JOIN %s.country c ON l.country_id = c.country_id WHERE customer_id = ? " +
                    "ORDER BY phone_number %s", config.getDbMasterSchema(), suffix))) {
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
                        "SELECT count(stop_list_id) FROM stop_list l WHERE customer_id = ? ")) {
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
            try (PreparedStatement stmt = connection.prepareStatement(String.format("SELECT stop_list_id, stop_log_id, stop_log_ts," +
                    " customer_id, l.country_id, phone_number, country_iso2, user_comments FROM " +
                    "stop_list l JOIN %s.country c ON l.country_id = c.country_id WHERE customer_id = ? " +
                    "AND phone_number = ANY(?::text[])", config.getDbMasterSchema()))) {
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
                        "delete from stop_list where customer_id = ? and phone_number in (%s)",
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
            PreparedStatement stmt = connection.prepareStatement("delete from stop_list where customer_id = ?")) {
            stmt.setInt(1, customerId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }

    @Override
    public void insertStopListLegacy(int customerId, ApiStopList list) {
        try (Connection connection = this.dataSource.getConnection()) {
            Instant now = Instant.now();
            // ON CONFLICT DO NOTHING keeps an existing stop_list row unchanged. The stop_log row
            // for that number is still inserted.
            try (PreparedStatement stopListStmt = connection.prepareStatement("INSERT INTO stop_list (stop_log_ts, customer_id, country_id, phone_number, user_comments, stop_log_id) VALUES(?, ?, ?, ?, ?, ?) ON CONFLICT DO NOTHING")) {
                try (PreparedStatement stopLogStmt = connection.prepareStatement("INSERT INTO stop_log (stop_log_ts, customer_id, country_id, phone_number, reply_action) VALUES(?, ?, ?, ?, ?) RETURNING stop_log_id")) {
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
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }
}
