package upm.smsplatform.mobius.dao;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.commons.jdbc.CommonQuery;
import upm.commons.jdbc.ResultSetMapper;
import upm.commons.jdbc.SimpleDbDao;
import upm.commons.jdbc.SimpleDbQuery;
import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.commons.dao.MobiusCommonsDao;
import upm.smsplatform.mobius.commons.dao.MobiusCommonsDaoImpl;
import upm.smsplatform.mobius.commons.entities.PhonebookContact;
import upm.smsplatform.mobius.commons.utils.MongoFilter;
import upm.smsplatform.mobius.entities.AiPrompt;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.DlrCacheItem;
import upm.smsplatform.mobius.entities.Domain;
import upm.smsplatform.mobius.entities.PlatformRate;
import upm.smsplatform.mobius.entities.RouteCooldownInfo;
import upm.smsplatform.mobius.services.DomainsManagementService;

/**
 * Created after the configuration bean, whose values, such as the DLR cache timeout, this DAO
 * reads.
 */
@Component("dao")
@Qualifier("dao")
@DependsOn("configuration")
public class MobiusDaoJdbcImpl extends SimpleDbDao implements MobiusDAO {
    private final Logger logger = LogManager.getLogger(this.getClass().getName());

    private final BasicDataSource dataSource = new BasicDataSource();

    private Configuration config;

    private MobiusCommonsDao mobiusCommonsDao;

    @Override
    public List<String> getPartitionsByContactIdSeq(int phoneBookId, int contactIdSeq) throws SQLException {
        return mobiusCommonsDao.getPartitionsByContactIdSeq(phoneBookId, contactIdSeq);
    }

    @Override
    public long getMaxContactIdFromCampaignMessages(int campaignId) throws SQLException {
        // max over no rows yields one null row and getLong maps it to 0. So 0 means either no
        // messages or an error that was logged.
        long result = 0;
        String tabName = partitionNameByCampaignId("message", campaignId);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format("select max(m.address_id) as max_address_id from %s m where m.campaign_id = ?", tabName))) {

            stmt.setInt(1, campaignId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result = rs.getLong("max_address_id");
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return result;
    }

    @Override
    public LinkedList<Long> getContactIdsFromCampaignMessages(int campaignId) throws SQLException {
        // A contact appears once per matching message row, so duplicates are possible. An error
        // leaves the list empty or partial.
        LinkedList<Long> contactIds = new LinkedList<>();
        String tabName = partitionNameByCampaignId("message", campaignId);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format("select m.address_id as contact_id from %s m where m.campaign_id = ?", tabName))) {
            stmt.setInt(1, campaignId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    contactIds.add(rs.getLong(1));
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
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
            connection.prepareStatement("create temporary table if not exists tmp_drip_log " +
                    "(campaign_id INTEGER," +
                    "contact_id BIGINT) with (fillfactor=100, oids=false) on commit delete rows").execute();

            CopyManager copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
            copyManager.copyIn("COPY tmp_drip_log FROM STDIN NULL AS 'NULL' CSV", stringReader);

            // "do nothing" on conflict makes a repeated (contact, campaign) pair a no-op, so
            // sending the same contacts twice adds no rows. An empty list copies nothing and
            // inserts nothing.
            PreparedStatement stmt = connection.prepareStatement("INSERT INTO drip_campaign_log (contact_id,campaign_id) SELECT contact_id,campaign_id FROM tmp_drip_log on conflict (contact_id, campaign_id) do nothing");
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
            PreparedStatement stmt = connection.prepareStatement("select 1 from drip_campaign_log where campaign_id = ? limit 1");
            stmt.setInt(1, campaignId);
            ResultSet rs = stmt.executeQuery();
            int isEmpty = 0;
            if (rs.next()) {
                isEmpty = rs.getInt(1);
            }
            return isEmpty == 0;
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    @Override
    public void setCampaignPriority(int campaignId) {
        try (SimpleDbQuery query = createQuery()) {
            // queue_priority is set to microseconds since the epoch, so a later call gives a
            // larger value. For example, 1.5 s past the epoch gives 1500000. The final true adds
            // the key when it is missing. Errors are only logged.
            query.executeNonQuery("update campaign\n" +
                    "set params = jsonb_set(params, '{queue_priority}', ((extract(epoch from now())*1000000)::bigint::text)::jsonb, true)\n" +
                    "where campaign_id = ?\n", campaignId);
        } catch (SQLException ex) {
            logger.error("(Campaign ID: {}): Cannot set priority", campaignId, ex);
        }
    }


    @Override
    public List<AiPrompt> getAiPrompts() throws SQLException {
        List<AiPrompt> result = new LinkedList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format("select\n" +
                     "ai_prompt_alias,\n" +
                     "ai_prompt_text,\n" +
                     "creativity\n" +
                     "from ai_prompt\n"
             ));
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
        String deleteSql = requestData.format(
                "delete from mobius.drip_campaign_log\n" +
                "where campaign_id = ?\n" +
                "    and contact_id not in (\n" +
                "        %s\n" +
                "        select\n" +
                "            t.contact_id\n" +
                "        from (%s) t\n" +
                "        %s\n" +
                "        %s\n" +
                "        %s\n" +
                "        %s\n" +
                "    )"
        );

        // A SQLException is logged and not rethrown, so the caller gets an empty or partial list.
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
        }
        return result;
    }

    @Override
    public List<PlatformRate> getPlatformRates() throws SQLException {
        LinkedList<PlatformRate> result = new LinkedList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     "SELECT rate_id, customer_id, fees as rate, currency_id, start_date, end_date FROM customer_pl_rate WHERE end_date > now() and start_date <= now()");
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
             ResultSet rs = query.execute("insert into shortlink_domain_usage_info (\n" +
                "    domain,\n" +
                "    customer_id,\n" +
                "    campaign_id,\n" +
                "    connection_id,\n" +
                "    routes_group,\n" +
                "    start_use_time,\n" +
                "    number_of_messages_sent\n" +
                ") values (?, ?, ?, ?, ?, ?, ?) returning id\n",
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
             ResultSet rs = query.execute("select * from (\n" +
                     "    with u as (\n" +
                     "        select s.*\n" +
                     "        from shortlink_domain_usage_info s\n" +
                     "        join campaign c\n" +
                     "            on s.campaign_id = c.campaign_id\n" +
                     "        where s.customer_id = ? and s.domain = any(?) and number_of_messages_sent < ? and start_use_time > ? and c.campaign_status not in (1, 2, 7)\n" +
                     "    )\n" +
                     "    select * from u where campaign_id = ? union all\n" +
                     "    select * from u where routes_group is not null and TRIM(routes_group) <> '' and routes_group = ? union all\n" +
                     "    select * from u where connection_id = ?\n" +
                     ") t limit 1\n",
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
             ResultSet rs = query.execute("SELECT unnest(?) AS domain\n" +
                "EXCEPT\n" +
                "select domain from shortlink_domain_usage_info\n" +
                "where customer_id = ? and ((routes_group is not null and TRIM(routes_group) <> '' and routes_group = ?) or connection_id = ?)\n",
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
            query.executeNonQuery("update shortlink_domain_usage_info\n" +
                "set\n" +
                "    number_of_messages_sent = ?,\n" +
                "    campaign_id = ?\n" +
                "where id = ?\n", params);
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw  e;
        }
    }

    @Override
    public List<RouteCooldownInfo> getRoutesCooldownInfo() throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            List<RouteCooldownInfo> data = query.select(RouteCooldownInfo.class, null);
            return data;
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
                    "insert into dlr_cache (message_id, part_number, router_message_id, state, ts)\n" +
                    "values (?, ?, ?, ?, ?)\n" +
                    "on conflict (message_id, part_number)\n" +
                    "do update set\n" +
                    "    router_message_id = EXCLUDED.router_message_id,\n" +
                    "    state = EXCLUDED.state\n",
                    items.stream()
                            .map(item -> new Object[]{item.getMessageId(), item.getPartNumber(), item.getRouterMessageId(), item.getState(), item.getTs()})
                            .collect(Collectors.toList())
            );

            // Every cache row whose message id is not in this batch is deleted, so afterwards the
            // table holds only the messages just saved. With an empty list, "!= ALL" of an empty
            // array is true for every row, so the whole table is emptied.
            String[] messageIdsToNotDelete = items.stream().map(DlrCacheItem::getMessageId).collect(Collectors.toSet()).toArray(new String[0]);
            query.executeNonQuery(
                    "delete from dlr_cache where message_id != ALL(?)\n",
                    (Object) messageIdsToNotDelete
            );

        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
    }
}
