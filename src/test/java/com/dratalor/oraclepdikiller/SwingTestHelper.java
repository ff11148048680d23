package com.dratalor.oraclepdikiller;

import static org.junit.Assert.fail;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Starts the main window behind the licence check, reaches its parts, and answers its modal
 * dialogs, for the tests that run the program on the Oracle stand-in of stubs/oracle.
 */
class SwingTestHelper {

    /**
     * The password of every sys login. Each SID's database keeps the password of its first login,
     * so all connections must use this one.
     */
    static final String PASSWORD = "senha";

    /**
     * Built as main builds it (it stops at the licence check), then the steps its constructor
     * takes after a valid licence.
     */
    static OracleKillerMain openMainWindow() throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        OracleKillerMain[] main = new OracleKillerMain[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // "." makes the working directory the install directory, so etc/ and reports/ are
                // resolved there.
                main[0] = new OracleKillerMain(".");
                // These private methods are called by name, so renaming either of them breaks
                // every test that opens the window.
                for (String step : new String[] {"initComponents", "selectServer"}) {
                    Method method = OracleKillerMain.class.getDeclaredMethod(step);
                    method.setAccessible(true);
                    method.invoke(main[0]);
                }
            } catch (ReflectiveOperationException e) {
                // invokeAndWait delivers this wrapped in an InvocationTargetException, which fails
                // the test.
                throw new IllegalStateException(e);
            }
        });
        return main[0];
    }

    static DatabaseConnections server(String instance) {
        DatabaseConnections dc = new DatabaseConnections();
        dc.setIp("127.0.0.1");
        dc.setPort("1521");
        dc.setSID(instance);
        // The host and port do not choose the database in the stub, but they appear in the report
        // header.
        dc.setPass(PASSWORD);
        return dc;
    }

    /**
     * A sys connection to the instance of etc/oracleKiller.properties, opened by the program.
     */
    static Connection sys(String instance) {
        return DatabaseConnetor.openConnections(server(instance));
    }

    /**
     * Sessions open on the instance, the one that counts them included.
     */
    static int openSessions(String instance) throws SQLException {
        try (Connection conn = sys(instance); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("select count(*) from information_schema.sessions")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Instance orcl1 afresh: session 30 waits for 20 on APP.PEDIDOS, and 50 waits for 40.
     */
    static void seed() throws SQLException {
        try (Connection conn = sys("orcl1"); Statement stmt = conn.createStatement()) {
            // Only rows are deleted; the tables and anything altered in them persist for the JVM's
            // life.
            for (String table : new String[] {"gv$instance", "gv$session", "gv$sqlarea", "gv$lock", "dba_objects"}) {
                stmt.execute("delete from " + table);
            }
            insert(conn, "gv$instance", 1, 1, "orcl1", "db1");
            // The values follow the stub's column order: inst_id, sid, serial#, username, osuser,
            // machine, program, status, sql_id, blocking_instance, blocking_session, last_call_et.
            // For example, session 30 is blocked by instance 1, session 20.
            insert(conn, "gv$session", 1, 20, 200, "APP", "ana", "pc1", "app.exe", "INACTIVE", null, null, null, 900);
            insert(conn, "gv$session", 1, 30, 300, "APP", "bia", "pc2", "app.exe", "ACTIVE", "q30", 1, 20, 60);
            insert(conn, "gv$session", 1, 40, 400, "APP", "caio", "pc3", "app.exe", "INACTIVE", null, null, null, 720);
            insert(conn, "gv$session", 1, 50, 500, "APP", "davi", "pc4", "app.exe", "ACTIVE", "q50", 1, 40, 30);
            insert(conn, "gv$sqlarea", 1, "q30", "update pedidos set status = 2");
            insert(conn, "gv$sqlarea", 1, "q50", "delete from itens");
            // Columns: inst_id, sid, type, id1, id2, lmode, request, ctime, block. Session 20
            // holds mode 3 on object 73001 and blocks; 30 requests mode 6 on it.
            insert(conn, "gv$lock", 1, 20, "TM", 73001, 0, 3, 0, 900, 1);
            insert(conn, "gv$lock", 1, 30, "TM", 73001, 0, 0, 6, 60, 0);
            insert(conn, "gv$lock", 1, 40, "TM", 73002, 0, 6, 0, 720, 1);
            insert(conn, "dba_objects", 73001, "APP", "PEDIDOS", "TABLE");
            insert(conn, "dba_objects", 73002, "APP", "ITENS", "TABLE");
        }
    }

    static void insert(Connection conn, String table, Object... row) throws SQLException {
        String marks = String.join(", ", Collections.nCopies(row.length, "?"));
        // The values are positional, so row must give every column in table order.
        try (PreparedStatement stmt = conn.prepareStatement("insert into " + table + " values (" + marks + ")")) {
            for (int i = 0; i < row.length; i++) {
                stmt.setObject(i + 1, row[i]);
            }
            stmt.executeUpdate();
        }
    }

    static List<Object> row(JTable table, int row) {
        List<Object> values = new ArrayList<Object>();
        for (int column = 0; column < table.getColumnCount(); column++) {
            values.add(table.getValueAt(row, column));
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // Walks up through the superclasses, because a part may be declared in a parent class.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Clicks later on the event thread, so that a modal dialog it opens does not block the test;
     * get() on the result waits for the click and throws what it threw.
     */
    static Future<?> click(AbstractButton button) {
        FutureTask<Object> task = new FutureTask<Object>(button::doClick, null);
        SwingUtilities.invokeLater(task);
        return task;
    }

    /**
     * Waits until the event thread has run what was queued before.
     */
    static void idle() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Waits for the modal dialog, answers it with value (JOptionPane.YES_OPTION, OK_OPTION...)
     * and returns its message.
     */
    static String answer(int value) throws Exception {
        // Polls up to 100 times, 100 ms apart, so it gives up after about ten seconds.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                // Takes the first showing JDialog, so any other dialog left open would be answered
                // instead.
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    // Setting the value of the JOptionPane closes its dialog and lets the blocked
                    // click go on.
                    SwingUtilities.invokeAndWait(() -> pane.setValue(value));
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(100);
        }
        fail("no dialog was shown");
        return null;
    }
}
