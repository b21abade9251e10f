package upm.smsplatform.mobius.dao;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.postgresql.util.PGobject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import upm.commons.jdbc.SimpleDbDao;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignRun;
import upm.smsplatform.mobius.entities.CustomerConnection;
import upm.smsplatform.mobius.entities.DlrLog;
import upm.smsplatform.mobius.entities.ReplyAction;
import upm.smsplatform.mobius.entities.ReplyLog;
import upm.smsplatform.mobius.entities.WebUser;
import upm.smsplatform.mobius.utils.ComplexBilledAmount;

@Component("dao")
@Qualifier("dao")
@DependsOn(value = "configuration")
public class MobiusDaoJdbcImpl extends SimpleDbDao implements MobiusDAO {

    private final Logger logger = LogManager.getLogger(this.getClass().getName());
    private final BasicDataSource dataSource = new BasicDataSource();

    @Override
    public void processDlrLog(int campaignId, List<DlrLog> dlrLogList) throws IOException, SQLException {


        HashMap<String, DlrLog> d = new HashMap<>();

        // a later status of 1 or lower does not replace a status already collected for the message
        for (DlrLog r : dlrLogList) {
            if (!(d.containsKey(r.getMessageId()) && (r.getDeliveryStatus() <= 1))) {
                d.put(r.getMessageId(), r);
            }
        }

        StringBuilder builder = new StringBuilder();
        for (DlrLog dlr : d.values()) {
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
            logger.info("(Campaign ID: {}): DLR {} - {} ms", campaignId, d.size(), (t2 - t1));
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
    public List<CustomerConnection> getCustomerConnections() {
        LinkedList<CustomerConnection> result = new LinkedList<>();

        String sql = "select\n" +
                "    c.id, c.client_id, c.bill_campaigns_on_delivery\n" +
                "from sms_master.customer_conn c\n" +
                "join mobius.account a\n" +
                "    on c.client_id = a.customer_id\n" +
                "join sms_master.customer cus\n" +
                "    on a.customer_id = cus.customer_id\n" +
                "where c.enabled and c.connection_type = 3 and cus.customer_enabled\n";


        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql)) {
            try (final ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(new CustomerConnection(rs.getInt("client_id"), rs.getInt("id"), rs.getBoolean("bill_campaigns_on_delivery")));
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }

        return result;
    }

    @Override
    public void createCampaign(Campaign campaign) {
        createCampaign(campaign, false);
    }

    @Override
    public void createCampaign(Campaign campaign, boolean generateProductType) {
        try (Connection connection = dataSource.getConnection()) {

            int campaignId = 0;

            try (PreparedStatement stmt = connection.prepareStatement("select o_campaign_id from get_campaign_partition(?, ?)")) {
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
                    ("insert into campaign(campaign_id, type, campaign_uuid, customer_id, web_user_id, campaign_name, campaign_status, country_id, src_address, campaign_description, schedule_enabled,schedule_tz,schedule_times, impression_url, related_campaign_id, connection_id, priority, attachment_id, params) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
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
                try (PreparedStatement stmt = connection.prepareStatement("update attachment set last_use_ts = " +
                        "now() where customer_id = ? and attachment_id = ?")) {

                    stmt.setInt(1, campaign.getCustomerId());
                    stmt.setString(2, campaign.getAttachment());

                    stmt.executeUpdate();
                }
            }

        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }

    }

    @Override
    public List<CampaignRun> restoreCampaignRuns(Campaign.CampaignType type) {

        LinkedList<CampaignRun> result = new LinkedList<>();

        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement("select\n" +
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
                     "where r.stop_ts is null and c.type = ?\n")) {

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
        }

        return result;
    }

    // numeric part of the highest message id stored for the campaign, 0 if there is none
    private int getMaxMessageIdInt(int campaignId) {
        try (Connection connection = dataSource.getConnection()) {

            String tabName = partitionNameByCampaignId("message", campaignId);

            try (PreparedStatement stmt = connection.prepareStatement(String.format("select cast(substring(max(message_id), 12, 24) as integer) from %s where campaign_id = ?", tabName))) {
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
        }

        return 0;
    }

    private final Map<String, List<WebUser>> webUserCacheMap = new ConcurrentHashMap<>();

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

}
