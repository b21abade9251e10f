package upm.smsplatform.mobius.dao;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import upm.commons.jdbc.SimpleDbDao;

@Component("dao")
@Qualifier("dao")
@DependsOn("configuration")
public class MobiusDaoJdbcImpl extends SimpleDbDao implements MobiusDAO {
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
                "left join bill_bonus b on b.account_id = a.account_id " +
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
}
