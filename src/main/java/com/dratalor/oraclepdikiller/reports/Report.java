/*
 * Turns the rows of a SQL script into one HTML table file. generateReport reads the script with a
 * Scanner split on ";" and runs each non-blank piece on the given connection. It appends every row
 * as table cells under a header taken from the first query. It then writes the page as UTF-8 under
 * reports and shows the path, or the error, in a dialog.
 */
package com.dratalor.oraclepdikiller.reports;

import com.dratalor.oraclepdikiller.DatabaseConnections;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import javax.swing.JOptionPane;

/**
 * HTML report of the locks listed by etc/script_blocker.sql, written under the install directory.
 */
public class Report {

    /**
     * Runs every ";"-separated query of path/etc/script_blocker.sql on conn, blank ones skipped,
     * writes their rows to path/reports/report_yyyyMMdd_HHmmss.html, then tells the user where the
     * file is.
     */
    public static void generateReport(String path, Connection conn, DatabaseConnections dc) {
        String separator = System.getProperty("file.separator");
        File script = new File(path + separator + "etc" + separator + "script_blocker.sql");
        Date now = new Date();
        StringBuffer result = new StringBuffer();
        result.append("<html><head><meta charset=\"UTF-8\"><title>Relatório</title></head><body>");
        result.append("<p>Oracle Server: " + dc.getIp() + ":" + dc.getSID() + " Port:" + dc.getPort() + "</p>");
        result.append("<p>Data: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(now) + "</p>");
        result.append("<table border=\"1\">");
        // Both resources are closed however the block ends. A missing script raises
        // FileNotFoundException, which is an IOException, so it too ends in the error dialog.
        try (Scanner scanner = new Scanner(script).useDelimiter(";"); Statement stmt = conn.createStatement()) {
            boolean headerDone = false;
            while (scanner.hasNext()) {
                String query = scanner.next();
                // A script ending in ";" and a newline leaves a whitespace-only last piece, which
                // is skipped here rather than run.
                if (query.trim().isEmpty()) {
                    continue;
                }
                ResultSet rs = stmt.executeQuery(query);
                ResultSetMetaData meta = rs.getMetaData();
                // The header comes from the first query only, so any later query should return the
                // same columns in the same order.
                if (!headerDone) {
                    result.append("<tr>");
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        result.append("<th>" + meta.getColumnLabel(i) + "</th>");
                    }
                    result.append("</tr>");
                    headerDone = true;
                }
                while (rs.next()) {
                    result.append("<tr>");
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // A SQL NULL is written as the text null.
                        result.append("<td>" + rs.getString(i) + "</td>");
                    }
                    result.append("</tr>");
                }
                rs.close();
            }
            result.append("</table></body></html>");

            File reports = new File(path + separator + "reports");
            reports.mkdirs();
            // The same now also dated the page, so the file name and the header show the same
            // second.
            File report = new File(reports, "report_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(now) + ".html");
            Files.write(report.toPath(), result.toString().getBytes(StandardCharsets.UTF_8));
            JOptionPane.showMessageDialog(null, "Relatório gerado em " + report.getPath());
        } catch (SQLException | IOException ex) {
            JOptionPane.showMessageDialog(null, "Erro ao gerar o relatório\n" + ex.toString());
        }
    }
}
