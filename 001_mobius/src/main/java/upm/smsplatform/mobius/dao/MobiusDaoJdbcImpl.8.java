package upm.smsplatform.mobius.dao;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import upm.commons.jdbc.SimpleDbDao;
import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.commons.entities.PhonebookContact;
import upm.smsplatform.mobius.entities.Phonebook;
import upm.smsplatform.mobius.entities.PhonebookFolder;
import upm.smsplatform.mobius.entities.ZipCode;

/**
 * Every DAO method here catches SQLException, logs it and returns a fallback instead of throwing.
 * The fallbacks are an empty list, empty Optional, 0, or the unchanged input. Callers therefore
 * cannot distinguish "no data" from a failed query.
 */
@Component("dao")
@Qualifier("dao")
@DependsOn("configuration")
public class MobiusDaoJdbcImpl extends SimpleDbDao implements MobiusDAO {
    private final Logger logger = LogManager.getLogger(getClass().getName());
    private final BasicDataSource dataSource = new BasicDataSource();

    /**
     * If no conversation has this id, the UPDATE matches nothing and no error is reported.
     */
    @Override
    public void updateConversationState(Conversation conversation) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement("UPDATE conversation SET state=? WHERE id=?")) {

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
             PreparedStatement stmt = connection.prepareStatement("SELECT id, country, code FROM zip_code");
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
                     "select b.campaign_id, (select o_trx_id from campaign_post_refund(i_customer_id := c.customer_id, i_campaign_id := b.campaign_id) limit 1) as trx_id from campaign_billing b " +
                             "inner join campaign c on c.campaign_id = b.campaign_id " +
                             "where b.create_ts < now() - interval '1' hour"
             );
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

        Phonebook book = new Phonebook(
                rs.getInt("phone_book_id"),
                rs.getString("phone_book_name"),
                rs.getInt("customer_id"),
                folderId,
                rs.getTimestamp("phone_book_ts").toInstant(),
                rs.getInt("country_id"),
                rs.getInt("contact_id_seq")
        );
        return book;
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
                     String.format("SELECT phone_book_id, phone_book_ts, customer_id, country_id, phone_book_name, contact_id_seq, folder_id " +
                             "FROM phone_book WHERE folder_id is null and customer_id = ? " +
                             "ORDER BY phone_book_id %s", suffix))) {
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
             PreparedStatement stmt = connection.prepareStatement("SELECT count(phone_book_id) FROM phone_book WHERE folder_id is null and customer_id = ?")) {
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
                     String.format("SELECT phone_book_id, phone_book_ts, customer_id, country_id, phone_book_name, contact_id_seq, folder_id " +
                             "FROM phone_book WHERE folder_id = ? AND customer_id = ? " +
                             "ORDER BY phone_book_id %s", suffix))) {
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
             PreparedStatement stmt = connection.prepareStatement("SELECT count(phone_book_id) FROM phone_book WHERE folder_id = ? AND customer_id = ?")) {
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
                     String.format("SELECT folder_id, folder, customer_id FROM phone_book_folder WHERE customer_id = ? ORDER BY folder_id %s", suffix)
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
             PreparedStatement stmt = connection.prepareStatement("SELECT count(folder_id) FROM phone_book_folder WHERE customer_id = ?")) {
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
                    "SELECT phone_book_id, phone_book_ts, customer_id, country_id, phone_book_name, contact_id_seq, folder_id " +
                            "FROM phone_book WHERE phone_book_id = ? AND customer_id = ?")) {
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
                    "SELECT contact_id_seq FROM phone_book WHERE phone_book_id = ? AND customer_id = ?")) {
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

        PhonebookContact book = new PhonebookContact(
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
        return book;
    }

    /**
     * The join to phone_book limits the lookup to contacts in phonebooks of this customer. A
     * contact id owned by another customer yields an empty Optional, as does any SQL error.
     */
    @Override
    public Optional<PhonebookContact> getPhonebookContactById(int customerId, long contactId) {

        try(Connection connection = dataSource.getConnection();
            PreparedStatement stmt = connection.prepareStatement(
                    "SELECT contact_id, c.phone_book_id, phone_number, state, tz, first_name, last_name, gender, custom_1, custom_2, custom_3, last_send_ts, last_click_ts, last_send_campaign_id, last_click_campaign_id, last_campaign_ts, last_campaign_id, last_click_submit_delta, dnc_status, last_dnc_ts, last_mnp_ts, operator_name, is_mobile, nl_status, provision_status, online_status, roaming_status, last_hlr_ts, opt_in_data " +
                        "FROM contact c INNER JOIN phone_book b ON c.phone_book_id = b.phone_book_id " +
                            "WHERE c.contact_id = ? AND b.customer_id = ?")) {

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
            return String.format("select * from contact_%07d", partitionId);
        }

        Phonebook phoneBook = phoneBookOpt.get();
        int maxContactId = phoneBook.getContactIdSeq();
        // Each partition covers 1,000,000 contact ids, and contact_id_seq is the highest id handed
        // out. For example, phonebook 42 with seq 2,500,000 gives index 2, so the union reads
        // contact_0042000, contact_0042001 and contact_0042002. A seq of 0 or below 1,000,000
        // yields partition 0 only.
        int maxPartitionIndex = maxContactId / 1_000_000;
        StringBuilder sb = new StringBuilder();
        int partitionId = phonebookId * 1000;
        sb.append(String.format("select * from contact_%07d", partitionId));
        // UNION rather than UNION ALL makes the database remove duplicate rows across partitions.
        // phonebookId * 1000 is int arithmetic and only stays positive for ids up to 2,147,483.
        for (int i = 1; i <= maxPartitionIndex; i++) {
            partitionId = phonebookId * 1000 + i;
            sb.append(" union ").append(String.format("select * from contact_%07d", partitionId));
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
                    String.format("SELECT contact_id, c.phone_book_id, phone_number, state, tz, first_name, last_name, gender, custom_1, custom_2, custom_3, last_send_ts, last_click_ts, last_send_campaign_id, last_click_campaign_id, last_campaign_ts, last_campaign_id, last_click_submit_delta, dnc_status, last_dnc_ts, last_mnp_ts, operator_name, is_mobile, nl_status, provision_status, online_status, roaming_status, last_hlr_ts, opt_in_data " +
                                 "FROM (%s) c INNER JOIN phone_book b ON c.phone_book_id = b.phone_book_id " +
                                 "WHERE c.phone_book_id = ? AND customer_id = ? " +
                                 "ORDER BY contact_id %s", generateContactPartitionsUnionByPhonebookId(customerId, phonebookId), suffix))) {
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
                     String.format("SELECT count(contact_id) " +
                             "FROM (%s) c INNER JOIN phone_book b ON c.phone_book_id = b.phone_book_id " +
                             "WHERE c.phone_book_id = ? AND customer_id = ?",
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
            PreparedStatement stmt = connection.prepareStatement("INSERT INTO phone_book_folder (folder, customer_id) VALUES(?, ?) RETURNING folder_id")) {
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

            try(PreparedStatement stmt = connection.prepareStatement("INSERT INTO phone_book (phone_book_ts, customer_id, country_id, phone_book_name, contact_id_seq, folder_id) VALUES(now(), ?, ?, ?, 0, ?) RETURNING phone_book_id")) {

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

}
