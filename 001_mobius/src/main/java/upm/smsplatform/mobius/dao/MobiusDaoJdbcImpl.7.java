package upm.smsplatform.mobius.dao;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.postgresql.util.PGobject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import upm.commons.jdbc.SimpleDbDao;
import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.entities.AttachmentInfo;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.Country;
import upm.smsplatform.mobius.entities.LeadFieldValidator;
import upm.smsplatform.mobius.entities.Route;
import upm.smsplatform.mobius.entities.StoredObject;

@Component("dao")
@Qualifier("dao")
@DependsOn("configuration")
public class MobiusDaoJdbcImpl extends SimpleDbDao implements MobiusDAO {

    private final Logger logger = LogManager.getLogger(this.getClass().getName());
    private final BasicDataSource dataSource = new BasicDataSource();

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
                    Route domain = new Route(rs.getInt("id"), rs.getString("route_name"));
                    result.add(domain);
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
                PreparedStatement stmt = connection.prepareStatement("SELECT attachment_id, customer_id, attachment_name, create_ts, last_use_ts\nFROM attachment\nWHERE customer_id = ?")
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
                PreparedStatement stmt = connection.prepareStatement("select\n    c.campaign_id,\n    c.address_book_id,\n    c.campaign_uuid,\n    c.customer_id,\n    c.web_user_id,\n    c.campaign_name,\n    c.campaign_status,\n    c.country_id,\n    c.src_address,\n    c.schedule_enabled,\n    c.schedule_tz,\n    c.schedule_times,\n    c.campaign_description,\n    c.boost,\n    c.impression_url,\n    c.\"type\",\n    c.related_campaign_id,\n    c.stop_ts,\n    c.connection_id,\n    c.reply_connection_id,\n    c.attachment_id,\n    c.params,\n    c.priority,\n    c.messages_total,\n    c.messages_sent_total,\n    c.messages_failed_total,\n    c.conversation_template,\n    c.create_ts,\n    c.message_templates,\n    a.attachment_name\nfrom campaign c\nleft join attachment a on c.attachment_id = a.attachment_id and c.customer_id = a.customer_id\nwhere c.type = 1 and c.campaign_status <> 6 and c.customer_id = ?\n")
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
                PreparedStatement stmt = connection.prepareStatement("DELETE FROM attachment WHERE customer_id=? AND attachment_id=?");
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
                PreparedStatement stmt = connection.prepareStatement("INSERT INTO attachment(attachment_id, customer_id, attachment_name) VALUES(?, ?, ?) ON CONFLICT DO NOTHING RETURNING customer_id, attachment_id");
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
                PreparedStatement stmt = connection.prepareStatement("select distinct c.country_id, country_name, country_iso2, country_code from country_capability cc inner join country c on cc.country_id = c.country_id left join customer_conn conn on cc.connection_id = conn.id where client_id = ? or client_id is null")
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
                PreparedStatement stmt = connection.prepareStatement("SELECT attachment_id, customer_id, attachment_name, create_ts, last_use_ts FROM attachment WHERE customer_id = ? and attachment_id = ?");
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
                PreparedStatement stmt = connection.prepareStatement("INSERT INTO stored_object (id, fs_id, file_name, content_type, \"size\", customer_id) VALUES(?, ?, ?, ?, ?, ?)");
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
                PreparedStatement stmt = connection.prepareStatement("SELECT fs_id, file_name, content_type, \"size\", create_ts FROM stored_object WHERE id = ? AND customer_id = ?");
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
                PreparedStatement stmt = connection.prepareStatement("DELETE FROM stored_object WHERE id=? and customer_id = ?");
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
            try (var stmt = connection.prepareStatement("SELECT count(id) FROM stored_object WHERE customer_id = ? ")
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
                PreparedStatement stmt = connection.prepareStatement("SELECT id, campaign_id, phone_number, system_phone_number, state, create_ts, chat, \"result\" FROM conversation WHERE state in (0,3,4,5,6)");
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
                PreparedStatement stmt = connection.prepareStatement("INSERT INTO conversation (campaign_id, phone_number, state, create_ts, chat, \"result\", system_phone_number) VALUES(?, ?, ?, ?, ?, ?, ?) returning id")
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
                PreparedStatement stmt = connection.prepareStatement("SELECT insert_campaign_message(?,?,?,?,?,?,?,?,?,?)")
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
                PreparedStatement stmt = connection.prepareStatement("UPDATE conversation SET chat=?, result=?, state=? WHERE id=?")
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
                PreparedStatement stmt = connection.prepareStatement("UPDATE conversation SET result=?, state=? WHERE id=?")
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
                PreparedStatement stmt = connection.prepareStatement("UPDATE conversation SET chat=?, state=? WHERE id=?")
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
                PreparedStatement stmt = connection.prepareStatement("SELECT id, \"name\", regex FROM lead_field_validator");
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
                PreparedStatement stmt = connection.prepareStatement("SELECT id, campaign_id, phone_number, system_phone_number, state, create_ts, chat, \"result\" FROM conversation WHERE state in (4,5,6) and campaign_id = ? and phone_number = ?")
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

}
