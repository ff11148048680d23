/*
 * Exercises the main window from login to logout against orcl1, reseeded before each test. The
 * tests cover the server list and password check, a missing or failing script, the blocking
 * table's pairs and selected details, kill, refresh, logout and the HTML report. Clicks run queued
 * on the event thread while dialogs are answered from the test thread, so a modal dialog never
 * blocks the test. Parts are reached by field name through reflection, so renaming a field in the
 * window breaks these tests.
 */
package com.dratalor.oraclepdikiller;

import static com.dratalor.oraclepdikiller.SwingTestHelper.PASSWORD;
import static com.dratalor.oraclepdikiller.SwingTestHelper.answer;
import static com.dratalor.oraclepdikiller.SwingTestHelper.click;
import static com.dratalor.oraclepdikiller.SwingTestHelper.field;
import static com.dratalor.oraclepdikiller.SwingTestHelper.idle;
import static com.dratalor.oraclepdikiller.SwingTestHelper.openMainWindow;
import static com.dratalor.oraclepdikiller.SwingTestHelper.openSessions;
import static com.dratalor.oraclepdikiller.SwingTestHelper.row;
import static com.dratalor.oraclepdikiller.SwingTestHelper.seed;
import static com.dratalor.oraclepdikiller.SwingTestHelper.server;
import static com.dratalor.oraclepdikiller.SwingTestHelper.sys;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The main window's jobs on instance orcl1 of the Oracle stand-in, as SwingTestHelper.seed fills it.
 */
public class OracleBlockingPaneTest {

    private OracleKillerMain main;
    private SelectServer login;
    private JPasswordField password;

    @Before
    public void setUp() throws Exception {
        seed();
        main = openMainWindow();
        login = field(main, "serverSelect");
        password = field(login, "tfPassword");
    }

    @After
    public void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(main::dispose);
    }

    @Test
    public void loginListsTheServersAndOpensTheBlockingTabOnlyWithTheRightPassword() throws Exception {
        JComboBox<?> servers = field(login, "cbServers");
        JComboBox<?> instances = field(login, "cbInstance");
        assertEquals("127.0.0.1", servers.getSelectedItem().toString());
        assertEquals(Arrays.asList("orcl1", "orcl2"), Arrays.asList(instances.getItemAt(0), instances.getItemAt(1)));

        password.setText("errada");
        // The error dialog must be answered before ok.get(), since the click does not return while
        // the modal dialog is up.
        Future<?> ok = click(field(login, "btOk"));
        assertTrue(answer(JOptionPane.OK_OPTION).contains("verifique seu usuario e senha"));
        ok.get();
        assertTrue(login.isVisible());

        password.setText(PASSWORD);
        // Enter in the password field also logs in; the key event is dispatched on the event
        // thread through invokeAndWait.
        SwingUtilities.invokeAndWait(() -> password.dispatchEvent(
                new KeyEvent(password, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
        JTabbedPane tabs = field(main, "tabbedPane");
        assertTrue(tabs.isVisible());
        assertEquals("Blocking", tabs.getTitleAt(0));

        SwingUtilities.invokeAndWait(() -> login.setDatabaseConnections(Arrays.asList(server("orcl3"))));
        assertEquals("orcl3", instances.getSelectedItem());

        click(field(login, "btCancel"));
        idle();
        // Cancel on the login disposes the main window too.
        assertFalse(main.isDisplayable());
    }

    @Test
    public void aMissingScriptKeepsTheLoginAndAFailingOneIsShownWithAnEmptyTable() throws Exception {
        // With etc/AdvisersIT.cta missing, OK leaves the login showing and opens no modal dialog:
        // get() is called without answering one, so a dialog would hang the test here.
        File script = new File("etc/AdvisersIT.cta");
        File moved = new File("etc/AdvisersIT.cta.moved");
        assertTrue(script.renameTo(moved));
        try {
            password.setText(PASSWORD);
            click(field(login, "btOk")).get();
            assertTrue(login.isVisible());
        } finally {
            moved.renameTo(script);
        }

        try (Connection conn = sys("orcl1"); Statement stmt = conn.createStatement()) {
            // Renaming instance_name breaks the queries that read it, so the next login gets an
            // error dialog and an empty blocking table. The column is renamed back in finally
            // because seed only deletes rows and the in-memory orcl1 outlives this test.
            stmt.execute("alter table gv$instance alter column instance_name rename to instance_moved");
            try {
                Future<?> ok = click(field(login, "btOk"));
                assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Erro"));
                ok.get();
                assertEquals(0, ((JTable) pane("blockingTable")).getRowCount());
            } finally {
                stmt.execute("alter table gv$instance alter column instance_moved rename to instance_name");
            }
        }
    }

    @Test
    public void selectingEitherRowOfAPairShowsItsDetailsAndTheBlocker() throws Exception {
        JTable table = loggedIn("blockingTable");
        // Four rows: each of the two seeded pairs shows the waiter above its blocker, 30 over 20
        // and 50 over 40.
        assertEquals(4, table.getRowCount());
        // The columns are role, inst_id, instance name, sid, serial#, osuser, last_call_et and
        // status.
        assertEquals(Arrays.asList("Waiting", "1", "orcl1", "30", "300", "bia", "60", "ACTIVE"), row(table, 0));
        assertEquals(Arrays.asList("Bloking", "1", "orcl1", "20", "200", "ana", "900", "INACTIVE"), row(table, 1));

        // Clicking either row of the second pair selects both. It shows the waiter's SQL with the
        // blocker's instance and sid,serial: 50 runs delete from itens while 40,400 on instance 1
        // blocks it.
        for (int clicked : new int[] {3, 2}) {
            SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(clicked, clicked));
            assertArrayEquals(new int[] {2, 3}, table.getSelectedRows());
            assertTrue(((JTextPane) pane("details")).getText().contains("delete from itens"));
            assertEquals("1", ((JTextField) pane("tfInstanceID")).getText());
            assertEquals("40,400", ((JTextField) pane("tfSIDSerial")).getText());
        }
    }

    @Test
    public void killAsksAndEndsTheBlockerOrSaysNothingIsSelected() throws Exception {
        JTable table = loggedIn("blockingTable");
        click(pane("btKill"));
        // With nothing selected, Kill only warns and the session list is unchanged.
        assertEquals("Nenhum processo foi selecionado!", answer(JOptionPane.OK_OPTION));
        assertEquals(Arrays.asList("20", "30", "40", "50"), sessions());

        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        click(pane("btKill"));
        // Row 0 is the waiter 30, yet the confirmation names 20,200,@1: Kill ends the blocker of
        // the selected pair.
        assertTrue(answer(JOptionPane.YES_OPTION).contains("20,200,@1"));
        assertTrue(answer(JOptionPane.OK_OPTION).contains("encerrado"));
        assertEquals(Arrays.asList("30", "40", "50"), sessions());
    }

    @Test
    public void refreshDropsThePairOfAKilledBlocker() throws Exception {
        JTable table = loggedIn("blockingTable");
        int open = openSessions("orcl1");
        try (Connection conn = sys("orcl1");
                PreparedStatement kill = conn.prepareStatement("delete from gv$session where sid = ?");
                PreparedStatement release = conn.prepareStatement("update gv$session set blocking_session = null where sid = ?")) {
            kill.setInt(1, 20);
            kill.executeUpdate();
            release.setInt(1, 30);
            release.executeUpdate();
        }
        click(pane("btRefresh"));
        idle();
        // Refresh reloads the table, leaving only the 40/50 pair with waiter 50 on top. Afterwards
        // as many sessions are open as before, so refresh leaves no connection behind.
        assertEquals(2, table.getRowCount());
        assertEquals("50", table.getValueAt(0, 3));
        assertEquals(open, openSessions("orcl1"));
    }

    @Test
    public void logoutGoesBackToTheLoginWithTheFieldCleared() throws Exception {
        loggedIn("blockingTable");
        click(pane("btLogout"));
        idle();
        assertTrue(login.isVisible());
        // Logging out clears the password, so returning to the login asks for it again.
        assertEquals("", new String(password.getPassword()));
    }

    @Test
    public void reportWritesTheServerAndItsLocksUnderTheInstallDirectory() throws Exception {
        click(loggedIn("btReport"));
        String message = answer(JOptionPane.OK_OPTION);
        // The path is taken after the last space of the message, which works only while the
        // working directory has no space in it.
        File report = new File(message.substring(message.lastIndexOf(' ') + 1));
        try {
            // The main window was opened with ".", so reports land in ./reports.
            assertEquals(new File("reports").getCanonicalFile(), report.getParentFile().getCanonicalFile());
            String html = new String(Files.readAllBytes(report.toPath()), "UTF-8");
            assertTrue(html.contains("Oracle Server: 127.0.0.1:orcl1 Port:1521"));
            assertTrue(html.contains("<th>SID_SERIAL</th>"));
            assertTrue(html.contains("<td>20,200</td>") && html.contains("<td>APP.ITENS</td>"));
        } finally {
            report.delete();
        }
    }

    /**
     * Logs in with the first listed instance, orcl1. The click is not waited on; idle waits
     * instead because the click was queued before it on the event thread.
     */
    private <T> T loggedIn(String part) throws Exception {
        password.setText(PASSWORD);
        click(field(login, "btOk"));
        idle();
        return pane(part);
    }

    private <T> T pane(String part) throws ReflectiveOperationException {
        return field(field(main, "oracleBlockingPane"), part);
    }

    private static List<String> sessions() throws Exception {
        List<String> sids = new ArrayList<String>();
        try (Connection conn = sys("orcl1"); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("select sid from gv$session order by sid")) {
            while (rs.next()) {
                sids.add(rs.getString(1));
            }
        }
        return sids;
    }
}
