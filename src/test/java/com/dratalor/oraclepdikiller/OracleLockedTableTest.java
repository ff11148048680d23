/*
 * Drives an OracleLockedTable panel directly, without login, through its whole cycle on the seeded
 * orcl1: listing locks, selecting a row, killing its session, refreshing, writing a report and
 * logging out. A temporary install directory holds the lock script with an extra ";" and newline,
 * so the report meets a blank final query. The panel's action events are collected to check which
 * ones it fires.
 */
package com.dratalor.oraclepdikiller;

import static com.dratalor.oraclepdikiller.SwingTestHelper.answer;
import static com.dratalor.oraclepdikiller.SwingTestHelper.click;
import static com.dratalor.oraclepdikiller.SwingTestHelper.field;
import static com.dratalor.oraclepdikiller.SwingTestHelper.idle;
import static com.dratalor.oraclepdikiller.SwingTestHelper.openSessions;
import static com.dratalor.oraclepdikiller.SwingTestHelper.row;
import static com.dratalor.oraclepdikiller.SwingTestHelper.seed;
import static com.dratalor.oraclepdikiller.SwingTestHelper.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class OracleLockedTableTest {

    @Test
    public void listsTheHeldLocksAndKillsTheSelectedSession() throws Exception {
        seed();
        // An install directory whose script ends its last query with ";" and a newline.
        File install = Files.createTempDirectory("install").toFile();
        new File(install, "etc").mkdir();
        String script = new String(Files.readAllBytes(Paths.get("etc/script_blocker.sql")), StandardCharsets.UTF_8);
        Files.write(Paths.get(install.getPath(), "etc", "script_blocker.sql"), (script + ";\n").getBytes(StandardCharsets.UTF_8));
        // Stops at the licence check, having set the install directory the tables read.
        SwingUtilities.invokeAndWait(() -> new OracleKillerMain(install.getPath()).dispose());
        OracleLockedTable locks = new OracleLockedTable(OracleKillerMain.path);
        List<String> commands = new ArrayList<String>();
        locks.addActionListener(e -> commands.add(e.getActionCommand()));

        assertTrue(locks.setServer(server("orcl1")));
        JTable table = field(locks, "pidTable");
        assertEquals(2, table.getRowCount());
        // Only the two blocking holders, 20 and 40, are listed; session 30's waiting lock (mode 0,
        // block 0) is not. The last column is ctime in minutes: 900 s gives 15 and 720 s gives 12.
        assertEquals(Arrays.asList("orcl1", "1", "APP", "20,200", "Row-X (SX)", "None", "TM", "APP.PEDIDOS", "15"), row(table, 0));
        assertEquals(Arrays.asList("40,400", "Exclusive", "APP.ITENS", "12"),
                Arrays.asList(table.getValueAt(1, 3), table.getValueAt(1, 4), table.getValueAt(1, 7), table.getValueAt(1, 8)));

        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(1, 1));
        assertEquals("1", ((JTextField) field(locks, "tfSid")).getText());
        assertEquals("40,400", ((JTextField) field(locks, "tfPid")).getText());
        click(field(locks, "btKill"));
        assertTrue(answer(JOptionPane.YES_OPTION).contains("40,400,@1"));
        assertTrue(answer(JOptionPane.OK_OPTION).contains("encerrado"));

        // Counted before the refresh, so equality after it shows the refresh leaves no extra
        // session open.
        int open = openSessions("orcl1");
        click(field(locks, "btRefresh"));
        idle();
        assertEquals(1, table.getRowCount());
        assertEquals(open, openSessions("orcl1"));

        click(field(locks, "btReport"));
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Relatório gerado em " + install.getPath()));
        click(field(locks, "btLogout"));
        idle();
        // Kill, refresh and report fire no action command; only logout reaches the listener.
        assertEquals(Arrays.asList("logout"), commands);
    }
}
