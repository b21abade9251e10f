package upm.smsplatform.mobius.commons.dao;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.dbcp2.BasicDataSource;

import upm.smsplatform.mobius.commons.utils.MongoFilter;

/**
 * JDBC implementation on a pool it is given and does not close. Partitions are found through the
 * connection's search_path.
 */
public class MobiusCommonsDaoImpl implements MobiusCommonsDao {

    /**
     * Six slots, filled by RequestData.format: prefix, row source (aliased t), joins, where, order,
     * limit.
     */
    private static final String SELECT_CONTACT_SQL =
            "%s\n" +
            "select\n" +
            "    t.contact_id, t.phone_number, t.state, t.tz, t.first_name, t.last_name, t.gender,\n" +
            "    t.custom_1, t.custom_2, t.custom_3, t.opt_in_data\n" +
            "from (%s) t\n" +
            "%s\n" +
            "%s\n" +
            "%s\n" +
            "%s";

    private final BasicDataSource dataSource;

    /**
     * The pieces of a contact select: the row source, joins and where conditions (both lists may be
     * extended by the caller), and the values for the placeholders of the where conditions and of
     * limit/offset, in that order. A placeholder the caller adds in a join comes before all of them.
     */
    public static class RequestData {
        private final String source;
        private final List<String> join = new ArrayList<>();
        private final List<String> where = new ArrayList<>();
        private final List<Object> binds = new ArrayList<>();
        private String order = "";
        private String limit = "";

        RequestData(String source) {
            this.source = source;
        }

        public List<String> getJoin() {
            return join;
        }

        public List<String> getWhere() {
            return where;
        }

        public Iterable<Object> getBinds() {
            return binds;
        }

        /**
         * Fills six %s slots: an empty prefix, the row source, the joins (one a line), "where" with
         * the conditions joined by "and" (empty without conditions), the order and the
         * limit/offset (empty unless a limit or offset was asked for).
         */
        public String format(String sqlFormat) {
            return String.format(sqlFormat, "", source, String.join("\n", join),
                    where.isEmpty() ? "" : "where " + String.join("\n    and ", where), order, limit);
        }
    }

    public MobiusCommonsDaoImpl(BasicDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Names the partitions contact_%07d of phoneBookId * 1000 + i for i = 0 .. contactIdSeq /
     * 1,000,000 and returns, in that order, those that exist. Empty when none does.
     */
    @Override
    public List<String> getPartitionsByContactIdSeq(int phoneBookId, int contactIdSeq) throws SQLException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i <= contactIdSeq / 1_000_000; i++) {
            names.add(String.format("contact_%07d", phoneBookId * 1000 + i));
        }
        List<String> result = new LinkedList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     "select p.name from unnest(?::text[]) with ordinality as p(name, n)\n" +
                     "where to_regclass(p.name) is not null\n" +
                     "order by p.n")) {
            Array array = connection.createArrayOf("text", names.toArray());
            stmt.setArray(1, array);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        }
        return result;
    }

    /**
     * Contacts of the phonebook, only if it belongs to customerId, that match filter (see
     * MongoFilter). With a limit or offset the rows are ordered by contact_id. Returns null when the
     * phonebook has no partition. The filter is checked before the database is asked.
     */
    @Override
    public RequestData getContactSelect(int customerId, int phoneBookId, int contactIdSeq, String filter,
                                        Integer limit, Integer offset)
            throws SQLException, MongoFilter.MongoFilterException {
        MongoFilter mongoFilter = new MongoFilter(filter, "t");
        List<String> partitions = getPartitionsByContactIdSeq(phoneBookId, contactIdSeq);
        if (partitions.isEmpty()) {
            return null;
        }

        RequestData requestData = new RequestData(partitions.stream()
                .map(p -> "select * from " + p)
                .collect(Collectors.joining(" union all ")));
        requestData.where.add("exists (select 1 from phone_book b where b.phone_book_id = ? and b.customer_id = ?)");
        requestData.binds.add(phoneBookId);
        requestData.binds.add(customerId);
        requestData.where.addAll(mongoFilter.getConditions());
        requestData.binds.addAll(mongoFilter.getBinds());
        if (limit != null || offset != null) {
            requestData.order = "order by t.contact_id";
        }
        if (limit != null) {
            requestData.limit = "limit ?";
            requestData.binds.add(limit);
        }
        if (offset != null) {
            requestData.limit += (limit != null ? " " : "") + "offset ?";
            requestData.binds.add(offset);
        }
        return requestData;
    }

    @Override
    public String getSelectContactSql() {
        return SELECT_CONTACT_SQL;
    }
}
