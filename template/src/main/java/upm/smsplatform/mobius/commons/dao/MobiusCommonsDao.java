package upm.smsplatform.mobius.commons.dao;

import java.sql.SQLException;
import java.util.List;

import upm.smsplatform.mobius.commons.utils.MongoFilter;

/**
 * Contact reads shared by the services: which contact partitions a phonebook has, and the pieces of
 * a select over them.
 */
public interface MobiusCommonsDao {

    List<String> getPartitionsByContactIdSeq(int phoneBookId, int contactIdSeq) throws SQLException;

    MobiusCommonsDaoImpl.RequestData getContactSelect(int customerId, int phoneBookId, int contactIdSeq, String filter,
                                                      Integer limit, Integer offset)
            throws SQLException, MongoFilter.MongoFilterException;

    String getSelectContactSql();
}
