// Stand-in for the maker's library upm.commons.jdbc: what every query object offers.
package upm.commons.jdbc;

import java.sql.SQLException;
import java.util.List;

public interface CommonQuery extends AutoCloseable {

    /**
     * Runs the statement once per element, each element holding the values of the ? placeholders
     * in order (a JDBC batch). An empty list does nothing.
     */
    void executeNonQuery(String sql, List<Object[]> rows) throws SQLException;

    /**
     * Closes the statements and gives the connection back.
     */
    @Override
    void close() throws SQLException;
}
