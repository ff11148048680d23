package com.dratalor.oraclepdikiller;

import static org.junit.Assert.fail;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the main window behind the licence check, reaches its parts, and answers its modal
 * dialogs, for the tests that run the program on the Oracle stand-in of stubs/oracle.
 */
class SwingTestHelper {

    static final String PASSWORD = "senha";

    /**
     * Built as main builds it (it stops at the licence check), then the steps its constructor
     * takes after a valid licence.
     */
    static OracleKillerMain openMainWindow() throws Exception {
        OracleKillerMain[] main = new OracleKillerMain[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                main[0] = new OracleKillerMain(".");
                for (String step : new String[] {"initComponents", "selectServer"}) {
                    Method method = OracleKillerMain.class.getDeclaredMethod(step);
                    method.setAccessible(true);
                    method.invoke(main[0]);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return main[0];
    }

    /**
     * A sys connection to the instance of etc/oracleKiller.properties, opened by the program.
     */
    static Connection sys(String instance) {
        DatabaseConnections dc = new DatabaseConnections();
        dc.setIp("127.0.0.1");
        dc.setPort("1521");
        dc.setSID(instance);
        dc.setPass(PASSWORD);
        return DatabaseConnetor.openConnections(dc);
    }

    static void insert(Connection conn, String table, Object... row) throws SQLException {
        String marks = String.join(", ", Collections.nCopies(row.length, "?"));
        try (PreparedStatement stmt = conn.prepareStatement("insert into " + table + " values (" + marks + ")")) {
            for (int i = 0; i < row.length; i++) {
                stmt.setObject(i + 1, row[i]);
            }
            stmt.executeUpdate();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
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
     * Clicks later on the event thread, so that a modal dialog it opens does not block the test.
     */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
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
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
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
