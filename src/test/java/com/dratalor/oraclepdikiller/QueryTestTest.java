package com.dratalor.oraclepdikiller;

import static com.dratalor.oraclepdikiller.SwingTestHelper.insert;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QueryTestTest {

    @Test
    public void printsOneLinePerSessionAndTheClosingLine() throws Exception {
        DatabaseConnections dc = new DatabaseConnections();
        dc.setIp("orcl.sample.example");
        dc.setPort("1521");
        dc.setSID("orcl");
        dc.setPass("PASSWORD_PLACEHOLDER");
        try (Connection conn = DatabaseConnetor.openConnections(dc)) {
            // Clearing first leaves exactly these two rows, so the first two printed lines are
            // fully known.
            conn.createStatement().execute("delete from gv$session");
            insert(conn, "gv$session", 1, 20, 200, "APP", "ana", "pc1", "app.exe", "ACTIVE", null, null, null, 5);
            insert(conn, "gv$session", 2, 7, 70, "SYS", "oracle", "db2", "sqlplus", "INACTIVE", null, null, null, 9);
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            QueryTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, so the lines match whatever separator println uses.
        List<String> lines = Arrays.asList(printed.toString("UTF-8").split("\\R"));
        assertEquals(Arrays.asList("1|20,200|APP|ACTIVE", "2|7,70|SYS|INACTIVE"), lines.subList(0, 2));
        assertEquals("End of dbms_output!", lines.get(lines.size() - 1));
    }
}
