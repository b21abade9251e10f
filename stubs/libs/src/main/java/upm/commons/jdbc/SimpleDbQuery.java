// Stand-in for the maker's library upm.commons.jdbc: a query object on one pooled connection.
package upm.commons.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs any number of statements on one connection. The SQL is passed to the driver as it is and
 * the ? placeholders take the values in argument order. A String[] value is bound as one SQL
 * array (for any(?), unnest(?), != ALL(?)) and an Instant as a Timestamp; null binds SQL NULL.
 */
public class SimpleDbQuery implements CommonQuery {
    private final Connection connection;
    private final boolean singleTransaction;
    // Statements of execute() stay open until close(), because the caller reads their result sets
    // after execute() returns.
    private final List<Statement> openStatements = new ArrayList<>();

    SimpleDbQuery(Connection connection, boolean singleTransaction) throws SQLException {
        this.connection = connection;
        this.singleTransaction = singleTransaction;
        if (singleTransaction) {
            try {
                connection.setAutoCommit(false);
            } catch (SQLException ex) {
                connection.close();
                throw ex;
            }
        }
    }

    /**
     * Returns the rows of a SELECT, or of an INSERT ... RETURNING. The result set stays valid until
     * close().
     */
    public ResultSet execute(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        openStatements.add(statement);
        bind(statement, params);
        return statement.executeQuery();
    }

    public void executeNonQuery(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            statement.execute();
            commit();
        } catch (SQLException ex) {
            rollback(ex);
            throw ex;
        }
    }

    @Override
    public void executeNonQuery(String sql, List<Object[]> rows) throws SQLException {
        if (rows.isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(statement, row);
                statement.addBatch();
            }
            statement.executeBatch();
            commit();
        } catch (SQLException ex) {
            rollback(ex);
            throw ex;
        }
    }

    /**
     * Selects every mapped column of type from the table named after it in snake_case, e.g.
     * RouteCooldownInfo from route_cooldown_info. A null or blank where selects every row.
     */
    public <T> List<T> select(Class<T> type, String where) throws SQLException {
        String sql = "select " + ResultSetMapper.mappedFields(type).stream()
                .map(ResultSetMapper::columnName)
                .collect(Collectors.joining(", "))
                + " from " + tableName(type);
        if (where != null && !where.isBlank()) {
            sql += " where " + where;
        }
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            List<T> result = new ArrayList<>();
            while (rs.next()) {
                result.add(ResultSetMapper.mapRow(rs, type));
            }
            return result;
        } catch (ReflectiveOperationException ex) {
            throw new SQLException("Cannot map a row of " + tableName(type) + " to " + type.getName(), ex);
        }
    }

    /**
     * Closes the statements, turns autocommit back on and gives the connection back.
     */
    @Override
    public void close() throws SQLException {
        try {
            for (Statement statement : openStatements) {
                statement.close();
            }
            if (singleTransaction) {
                connection.setAutoCommit(true);
            }
        } finally {
            connection.close();
        }
    }

    private void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof String[] strings) {
                value = connection.createArrayOf("varchar", strings);
            } else if (value instanceof Instant instant) {
                value = Timestamp.from(instant);
            }
            statement.setObject(i + 1, value);
        }
    }

    private void commit() throws SQLException {
        if (singleTransaction) {
            connection.commit();
        }
    }

    private void rollback(SQLException cause) {
        if (singleTransaction) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                cause.addSuppressed(ex);
            }
        }
    }

    // CountryCapability -> country_capability
    private static String tableName(Class<?> type) {
        return type.getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }
}
