// Stand-in for the maker's library upm.commons.jdbc: the DAO base class.
package upm.commons.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Hands out query objects, each on a connection of its own taken from the data source. Closing
 * the query object gives the connection back.
 */
public abstract class SimpleDbDao {
    private DataSource dataSource;

    protected void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Every statement of this query commits on its own (autocommit).
     */
    protected SimpleDbQuery createQuery() throws SQLException {
        return new SimpleDbQuery(dataSource.getConnection(), false);
    }

    /**
     * Each executeNonQuery of this query runs in one transaction: committed when it succeeds,
     * rolled back when it fails.
     */
    protected CommonQuery createSingleTransactionQuery() throws SQLException {
        return new SimpleDbQuery(dataSource.getConnection(), true);
    }
}
