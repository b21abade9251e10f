package upm.smsplatform.mobius.dao;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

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
import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.commons.entities.PhonebookContact;
import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;
import upm.smsplatform.mobius.entities.BalanceInfo;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.MessageTemplate;
import upm.smsplatform.mobius.entities.Phonebook;
import upm.smsplatform.mobius.entities.PhonebookFolder;

@Component("dao")
@Qualifier("dao")
@DependsOn("configuration")
public class MobiusDaoJdbcImpl extends SimpleDbDao implements MobiusDAO {

    private final Logger logger = LogManager.getLogger(getClass().getName());

    private final BasicDataSource dataSource = new BasicDataSource();

    @Override
    public boolean deletePhonebook(int customerId, int phonebookId) {
        // Both ids must match, so a phonebook of another customer is not deleted. Returns false
        // both for no match and for a database error.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement("DELETE FROM phone_book WHERE customer_id = ? AND phone_book_id = ?")) {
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

        try (Connection connection = dataSource.getConnection(); PreparedStatement stmt = connection.prepareStatement("DELETE FROM phone_book_folder WHERE customer_id = ? AND folder_id = ?")) {
            stmt.setInt(1, customerId);
            stmt.setInt(2, phonebookFolderId);
            int ret = stmt.executeUpdate();
            return ret > 0;
        }
    }

    @Override
    public boolean deletePhonebookContact(long contactId) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement("DELETE FROM contact WHERE contact_id = ?")) {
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
             PreparedStatement stmt = connection.prepareStatement(String.format("drop table if exists %s", contactPartitionByPhonebookId(phonebookId, partitionNumber)))) {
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
            connection.prepareStatement("create temporary table if not exists tmp_contact_api (phone_number VARCHAR NOT NULL," +
                    "state VARCHAR," +
                    "tz VARCHAR," +
                    "first_name VARCHAR," +
                    "last_name VARCHAR," +
                    "gender VARCHAR," +
                    "custom_1 VARCHAR," +
                    "custom_2 VARCHAR," +
                    "custom_3 VARCHAR," +
                    "opt_in_data JSONB" +
                    ") with (fillfactor=100, oids=false) on commit delete rows").execute();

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
            stmt = connection.prepareStatement("delete from tmp_contact_api src using contact tgt where tgt.contact_id BETWEEN CAST(1000000000 AS BIGINT) * ? AND CAST(1000000000 AS BIGINT) * (? + 1) - 1 and src.phone_number = tgt.phone_number");
            stmt.setInt(1, phonebookId);
            stmt.setInt(2, phonebookId);
            stmt.execute();

            rs = connection.prepareStatement("select count(*) from tmp_contact_api").executeQuery();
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
            stmt = connection.prepareStatement("select o_min_contact_id, o_max_contact_id from create_contact_partitions(?, ?)");
            stmt.setInt(1, phonebookId);
            stmt.setInt(2, contactsCount);
            rs = stmt.executeQuery();
            if(rs.next()) {
                long minContactId = rs.getLong("o_min_contact_id");
                // Ids are assigned as min - 1 + row_number(). With min 7000000501 and 3 rows, they
                // are 7000000501, 7000000502 and 7000000503. The OVER () has no ORDER BY, so which
                // staged row gets which id is not fixed.
                stmt = connection.prepareStatement("INSERT INTO contact (contact_id,phone_book_id,phone_number,state,tz,first_name,last_name,gender,custom_1,custom_2,custom_3,opt_in_data) " +
                        "SELECT ? - 1 + row_number() over (),?,phone_number,state,tz,first_name,last_name,gender,custom_1,custom_2,custom_3,opt_in_data FROM tmp_contact_api");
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
             PreparedStatement stmt = connection.prepareStatement("SELECT folder_id, folder, customer_id FROM phone_book_folder WHERE customer_id = ? and folder_id = ?")) {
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
             PreparedStatement stmt = connection.prepareStatement("UPDATE phone_book SET country_id=?, phone_book_name=?, folder_id=? WHERE phone_book_id=? and customer_id=?")) {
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
             PreparedStatement stmt = connection.prepareStatement("UPDATE phone_book_folder SET folder=? WHERE folder_id=? and customer_id=?")) {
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
             PreparedStatement stmt = connection.prepareStatement("UPDATE contact SET phone_number=?, state=?, tz=?, first_name=?, last_name=?, gender=?, custom_1=?, custom_2=?, custom_3=?, opt_in_data=? WHERE contact_id = ?")) {
            stmt.setString(1, phonebookContact.getPhoneNumber());
            stmt.setString(2, phonebookContact.getState());
            stmt.setString(3, phonebookContact.getTz());
            stmt.setString(4, phonebookContact.getFirstName());
            stmt.setString(5, phonebookContact.getLastName());
            stmt.setString(6, phonebookContact.getGender());
            stmt.setString(7, phonebookContact.getCustom1());
            stmt.setString(8, phonebookContact.getCustom2());
            stmt.setString(9, phonebookContact.getCustom3());
            stmt.setString(10, phonebookContact.getOptInData());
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
             PreparedStatement stmt = connection.prepareStatement("select sd.customer_id, hashtag, domain_name from shortlink_hashtag ht " +
                     "inner join shortlink_hashtag_domain htd on ht.hashtag_id = htd.hashtag_id " +
                     "inner join shortlink_domain sd on htd.domain_id = sd.domain_id");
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
             PreparedStatement stmt = connection.prepareStatement("update campaign set message_templates = ? where campaign_id = ?")) {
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
        final String SQL =
                "select\n" +
                "generate_series(1,?) as index,\n" +
                "get_shortlink_url_next_link_id() as id\n";
        LinkedList<Long> result = new LinkedList<>();
        try(SimpleDbQuery query = createQuery();
            ResultSet rs = query.execute(SQL, count)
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
             PreparedStatement stmt = connection.prepareStatement("select o_link_id, o_message_reference from get_shortlink(?,?,?)")) {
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
        final String QUERY =
            "select c.customer_id, 'Account'::text AS description, a.currency_id, a.credit_limit, a.posted_balance, NULL AS exp_date, a.hold_amount, coalesce(a.credit_limit, 0)::numeric + coalesce(a.posted_balance, 0::numeric) - coalesce(a.hold_amount, 0::numeric) AS available_amount, true AS account_balance from customer c " +
            "left join bill_account a on a.account_id = c.account_id " +
            "where c.customer_id = ? " +
            "union all select c.customer_id, case when b.module_id = 'BILLING' then 'Bonus'::text else 'Bonus '::text || b.module_id::text end AS description, a.currency_id, NULL::integer AS credit_limit, b.posted_balance, b.exp_date, b.hold_amount, coalesce(b.posted_balance, 0::numeric) - coalesce(b.hold_amount, 0::numeric) AS available_amount, false AS account_balance from customer c " +
            "left join bill_account a on a.account_id = c.account_id " +
            "left join bill_bonus b on b.account_id = a.account_id " +
            "where c.customer_id = ? and (b.exp_date is null or b.exp_date > now())";
        try(SimpleDbQuery query = createQuery();
            ResultSet rs = query.execute(QUERY, customerId, customerId)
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
                    connection.prepareStatement("select process_opt_in(?, ?, ?, ?, ?, ?, ?, ?)")) {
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
}
