/*
 * STAND-IN for the Oracle JDBC driver's callable statement interface, used by the tests in place
 * of ojdbc11 (see OracleDataSource in this folder).
 */
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement {
}
