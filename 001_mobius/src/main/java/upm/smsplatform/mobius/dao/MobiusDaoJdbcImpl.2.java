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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.postgresql.util.PGobject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import upm.commons.jdbc.SimpleDbDao;
import upm.commons.jdbc.SimpleDbQuery;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.CampaignRun;
import upm.smsplatform.mobius.entities.CampaignRunIncreaseHoldResult;
import upm.smsplatform.mobius.entities.CampaignStopResult;
import upm.smsplatform.mobius.entities.ReplyAction;
import upm.smsplatform.mobius.services.executor.Message;
import upm.smsplatform.mobius.utils.ComplexBilledAmount;

@Component(value = "dao")
@Qualifier("dao")
@DependsOn("configuration")
public class MobiusDaoJdbcImpl extends SimpleDbDao implements MobiusDAO {
    private final Logger logger = LogManager.getLogger(getClass().getName());
    /**
     * The pool is created with the bean. All methods take a connection from it and close it in
     * try-with-resources, which returns it to the pool.
     */
    private final BasicDataSource dataSource = new BasicDataSource();

    @Override
    public Optional<Campaign> getCampaign(int campaignId) {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement("" +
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
                    "where c.campaign_id = ?\n" +
                    "")) {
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
            try (PreparedStatement stmt = connection.prepareStatement("" +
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
                    "where c.campaign_id = ANY (?)\n" +
                    "")) {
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
            try (PreparedStatement stmt = connection.prepareStatement("" +
                    "select o_error_code,o_campaign_run_id,o_customer_conn_id,o_campaign_status,o_priority from start_campaign(i_campaign_id := ?,i_web_user_id := ?,s_start_ts  := ?)"
            )) {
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
            try (PreparedStatement stmt = connection.prepareStatement("" +
                    "update campaign set start_ts = ? where campaign_id = ?"
            )) {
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
            try (PreparedStatement stmt = connection.prepareStatement("" +
                    "select o_error_code,o_hold_amount from campaign_run_increase_hold(i_campaign_run_id := ?,i_prev_hold_amount := ?)"
            )) {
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
            try (PreparedStatement stmt = connection.prepareStatement("" +
                    "select o_error_code from stop_campaign(i_campaign_run_id := ?,i_campaign_status := ?,i_campaign_status_string := ?)"
            )) {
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

        CampaignMessage result = new CampaignMessage(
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
        return result;
    }

    @Override
    public Optional<CampaignMessage> getCampaignMessage(String messageId) {
        String partition = partitionNameByMessageId(messageId);
        try (Connection connection = dataSource.getConnection()) {
            // The table name is formatted into the SQL because identifiers cannot be bound as
            // parameters. Only the message ID is bound.
            try (PreparedStatement stmt = connection.prepareStatement(
                            String.format("" +
                                    "select " +
                                    "m.message_id," +
                                    "m.conversation_id," +
                                    "m.customer_transaction_id," +
                                    "m.src_address," +
                                    "m.dst_address," +
                                    "null as stop_list_id," +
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
                                    "from %s m " +
                                    "where m.message_id = ?", partition)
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
    public Optional<CampaignMessage> getCampaignMessageBySrcAddress(int campaignId, String srcAddress, String MessageText) {
        String partition = partitionNameByCampaignId("message", campaignId);
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(
                            String.format("" +
                                    "select " +
                                    "m.message_id," +
                                    "m.conversation_id," +
                                    "m.customer_transaction_id," +
                                    "m.src_address," +
                                    "m.dst_address," +
                                    "null as stop_list_id," +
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
                                    "from %s m " +
                                    "where m.campaign_id = ? and src_address = ? and message_text = ?", partition)
                    )
            ) {
                stmt.setInt(1, campaignId);
                stmt.setString(2, srcAddress);
                stmt.setString(3, MessageText);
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
                            String.format("" +
                                    "select\n" +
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
                                    "limit ?\n", tabName)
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
                     String.format("select distinct placeholders -> 'tz' as tz from message_%06d where campaign_id = ? and message_status = 0", partitionsId),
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
        String rdata = data.replace("\"", "\"\"");
        return String.format("\"%s\"", rdata);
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
            try (PreparedStatement stmt = connection.prepareStatement("" +
                    "update shortlink set campaign_count = campaign_count + ? where shortlink_id = ?"
            )) {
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

}
