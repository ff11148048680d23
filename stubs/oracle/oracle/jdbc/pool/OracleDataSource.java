/*
 * STAND-IN for the Oracle server and its thin driver, used by the tests in place of ojdbc11: no
 * Oracle server can be had here. Each SID is an H2 in-memory database in Oracle mode, kept for the
 * JVM's life, whose first login sets its password. The dictionary views the etc/ scripts read are
 * plain tables that the tests fill. Anonymous PL/SQL blocks write DBMS_OUTPUT through their
 * dbms_output.put_line calls, read back with dbms_output.get_line, and ALTER SYSTEM KILL SESSION
 * removes the session. Everything else goes to H2.
 */
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDataSource {

    /**
     * Only the host:port:SID form is accepted here. URLs with //host:port/service or a connect
     * descriptor, which the thin driver takes, throw SQLException in this stub.
     */
    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@([^:]+):(\\d+):(\\w+)");
    private static final Pattern KILL = Pattern.compile("(?is)\\s*alter\\s+system\\s+kill\\s+session\\s+'(\\d+),(\\d+),@(\\d+)'(\\s+immediate)?\\s*");
    private static final Pattern LOOP_OR_LINE = Pattern.compile("(?i)\\bfor\\s+(\\w+)\\s+in\\s*\\(|dbms_output\\.put_line\\s*\\(");
    private static final Pattern PUT_LINE = Pattern.compile("(?i)dbms_output\\.put_line\\s*\\(");
    private static final Pattern END_LOOP = Pattern.compile("(?i)\\bend\\s+loop\\b");
    private static final String[] DICTIONARY = {
        "create table if not exists gv$instance (inst_id int, instance_number int, instance_name varchar(16), host_name varchar(64))",
        "create table if not exists gv$session (inst_id int, sid int, serial# int, username varchar(128), osuser varchar(128),"
                + " machine varchar(64), program varchar(64), status varchar(8), sql_id varchar(13),"
                + " blocking_instance int, blocking_session int, last_call_et int)",
        "create table if not exists gv$sqlarea (inst_id int, sql_id varchar(13), sql_text varchar(1000))",
        "create table if not exists gv$lock (inst_id int, sid int, type varchar(2), id1 int, id2 int, lmode int, request int, ctime int, block int)",
        "create table if not exists dba_objects (object_id int, owner varchar(128), object_name varchar(128), object_type varchar(23))"
    };

    private String url;
    private Properties properties;

    public void setURL(String url) {
        this.url = url;
    }

    public void setConnectionProperties(Properties properties) {
        this.properties = properties;
    }

    public Connection getConnection() throws SQLException {
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            throw new SQLException("Invalid Oracle URL specified: " + url);
        }
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + m.group(3) + ";MODE=Oracle;DB_CLOSE_DELAY=-1",
                properties.getProperty("user"), properties.getProperty("password"));
        try (Statement stmt = h2.createStatement()) {
            for (String table : DICTIONARY) {
                stmt.execute(table);
            }
        }
        LinkedList<String> output = new LinkedList<String>();
        return proxy(Connection.class, (p, method, args) -> {
            if (method.getName().equals("prepareCall") && args.length == 1) {
                return prepareCall(h2, (String) args[0], output);
            }
            // Kill handling exists only on the no-argument createStatement and its one-argument
            // execute. prepareStatement, executeUpdate or createStatement with arguments pass
            // ALTER SYSTEM KILL SESSION to H2, whereas Oracle would end the session through any of
            // them.
            if (method.getName().equals("createStatement") && args == null) {
                Statement stmt = h2.createStatement();
                return proxy(Statement.class, (s, call, callArgs) -> {
                    Matcher kill = KILL.matcher(call.getName().equals("execute") && callArgs.length == 1 ? (String) callArgs[0] : "");
                    if (!kill.matches()) {
                        return forward(stmt, call, callArgs);
                    }
                    kill(h2, Integer.parseInt(kill.group(3)), Integer.parseInt(kill.group(1)), Integer.parseInt(kill.group(2)));
                    return false;
                });
            }
            return forward(h2, method, args);
        });
    }

    private static Object prepareCall(Connection h2, String sql, LinkedList<String> output) {
        if (sql.replaceAll("\\s", "").equalsIgnoreCase("{callsys.dbms_output.get_line(?,?)}")) {
            String[] line = new String[1];
            int[] status = new int[1];
            return proxy(CallableStatement.class, (p, method, args) -> {
                switch (method.getName()) {
                    case "execute":
                        status[0] = output.isEmpty() ? 1 : 0;
                        line[0] = output.poll();
                        return false;
                    case "getString":
                        return line[0];
                    case "getInt":
                        return status[0];
                    default:
                        return unsupported(method);
                }
            });
        }
        // Other blocks run only their put_line calls and the queries of their for loops, ignoring
        // the rest of the PL/SQL that Oracle would execute. Parameter setters throw here, while
        // the real driver supports them.
        return proxy(CallableStatement.class, (p, method, args) -> {
            if (method.getName().equals("execute")) {
                runBlock(h2, sql, output);
                return false;
            }
            return unsupported(method);
        });
    }

    /**
     * Each put_line call outside a loop is selected from dual; the put_line calls inside
     * "for r in (query) loop ... end loop" become one select over (query) r, whose rows append
     * their values in order.
     */
    private static void runBlock(Connection h2, String block, List<String> output) throws SQLException {
        Matcher part = LOOP_OR_LINE.matcher(block);
        int from = 0;
        while (part.find(from)) {
            int close = closing(block, part.end() - 1);
            String select;
            if (part.group(1) == null) {
                select = "select " + block.substring(part.end(), close) + " from dual";
                from = close;
            } else {
                Matcher end = END_LOOP.matcher(block);
                if (!end.find(close)) {
                    throw new SQLException("PLS-00103: loop without end loop");
                }
                String body = block.substring(close, end.start());
                List<String> expressions = new ArrayList<String>();
                Matcher line = PUT_LINE.matcher(body);
                while (line.find()) {
                    expressions.add(body.substring(line.end(), closing(body, line.end() - 1)));
                }
                select = "select " + String.join(", ", expressions) + " from (" + block.substring(part.end(), close) + ") " + part.group(1);
                from = end.end();
            }
            try (Statement stmt = h2.createStatement(); ResultSet rs = stmt.executeQuery(select)) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    for (int i = 1; i <= columns; i++) {
                        output.add(rs.getString(i));
                    }
                }
            }
        }
    }

    /**
     * Index of the parenthesis that closes the one at open, skipping quoted text.
     */
    private static int closing(String text, int open) throws SQLException {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return i;
            }
        }
        throw new SQLException("PLS-00103: unbalanced parenthesis");
    }

    private static void kill(Connection h2, int instance, int sid, int serial) throws SQLException {
        if (update(h2, "delete from gv$session where inst_id = ? and sid = ? and serial# = ?", instance, sid, serial) == 0) {
            throw new SQLException("ORA-00030: User session ID does not exist.", "72000", 30);
        }
        update(h2, "delete from gv$lock where inst_id = ? and sid = ?", instance, sid);
        update(h2, "update gv$session set blocking_instance = null, blocking_session = null"
                + " where blocking_instance = ? and blocking_session = ?", instance, sid);
    }

    private static int update(Connection h2, String sql, int... values) throws SQLException {
        try (PreparedStatement stmt = h2.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setInt(i + 1, values[i]);
            }
            return stmt.executeUpdate();
        }
    }

    private static Object unsupported(Method method) throws SQLException {
        // register calls record nothing here, so getString and getInt return the captured line and
        // status whatever out type was registered; close releases nothing.
        if (method.getName().equals("close") || method.getName().startsWith("register") || method.getName().equals("getResultSet")) {
            return null;
        }
        throw new SQLException("Not supported by the Oracle stand-in: " + method.getName());
    }

    private static Object forward(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
