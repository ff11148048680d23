/*
 * STAND-IN for the Oracle JDBC driver's connection interface, used by the tests in place of
 * ojdbc11 (see OracleDataSource in this folder).
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
