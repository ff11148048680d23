/*
 * Shows sessions that block other sessions and lets the user end the blocker. setServer reads an
 * SQL script from a file, runs it on a new sysdba connection from DatabaseConnetor and collects
 * the dbms_output lines into blocks; refreshTable turns each block into a waiting row and a
 * blocking row. Selecting either row of a pair selects both, fills the details pane through
 * loadDetails and copies the blocking session's instance, SID and serial into the read-only fields
 * that the Kill button passes to killProcess. Logout goes out as an action event to listeners
 * registered through addActionListener.
 */
package com.dratalor.oraclepdikiller;

import com.dratalor.oraclepdikiller.reports.Report;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class OracleBlockingPane extends javax.swing.JPanel {
    protected DatabaseConnections currentConnection;
    private Connection conn;
    private String path;
    /**
     * One entry per blocking pair: the dbms_output lines between two "-" separator lines, each in
     * the form label|waiting value|blocking value. Block n fills table rows 2n and 2n+1.
     */
    private List<List<String>> values;
    /**
     * Column 0 holds the row type and the rest fill in the order the script prints its lines, so
     * the script must print the labels in this order for the selection listener's column indexes
     * 1, 3 and 4 to hold instance ID, Oracle SID and serial.
     */
    private String[] header = {"Type", "Instance ID", "Instance Name", "Oracle SID", "Serial#", "O/S User", "Lock Time", "Status",};
    /**
     * Used only as a filter: a line reaches the table when its label is one of these; the order
     * here has no effect on column order.
     */
    private Vector headerValues = new Vector();

    public OracleBlockingPane(String path) {
        this.path = path;
        headerValues.add("Instance ID");
        headerValues.add("Type");
        headerValues.add("Instance Name");
        headerValues.add("Oracle SID");
        headerValues.add("Serial#");
        headerValues.add("O/S User");
        headerValues.add("Lock Time");
        headerValues.add("Status");

        // init uses the fields declared at the end of the class; their initializers run before
        // this constructor body, so they already exist here.
        init();
    }

    public void init() {

        setLayout(new GridBagLayout());

        paHeader.setLayout(new GridBagLayout());

        paHeader.add(lbInstaceID, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        paHeader.add(tfInstanceID, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        paHeader.add(lbSIDSerial, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 2), 0, 0));
        paHeader.add(tfSIDSerial, new GridBagConstraints(3, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        paHeader.add(btKill, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        paHeader.add(btRefresh, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        paHeader.add(btLogout, new GridBagConstraints(6, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        add(paHeader, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 2), 0, 0));

        add(new JScrollPane(blockingTable), new GridBagConstraints(0, 1, 2, 1, 1, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));

        add(details, new GridBagConstraints(0, 2, 2, 1, 1, 0.6, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));

        add(lbServer, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        add(btReport, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));


        // One contiguous interval is enough for the two rows of a pair that the listener selects.
        blockingTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        blockingTable.setDragEnabled(false);
        blockingTable.setShowVerticalLines(false);
        blockingTable.setShowHorizontalLines(false);
        blockingTable.setRowMargin(0);

        blockingTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        ListSelectionModel selectionModel = blockingTable.getSelectionModel();
        selectionModel.addListSelectionListener(new ListSelectionListener() {

            // rows come in waiting/blocking pairs; select both rows of the pair
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (blockingTable.getSelectedRowCount() > 0) {
                    int rowStart = blockingTable.getSelectedRow();
                    int rowEnd = blockingTable.getSelectedRow();
                    // Even rows are waiting rows and the row after each is its blocking row:
                    // clicking row 4 selects rows 4-5, clicking row 3 selects rows 2-3.
                    if (rowStart % 2 == 0) {
                        rowEnd = rowStart + 1;
                    } else {
                        rowEnd = rowStart - 1;
                    }
                    selectionModel.setSelectionInterval(rowStart, rowEnd);
                    
                    // Integer division maps both rows of a pair to the same block; row 2 and row 3
                    // both give block 1.
                    loadDetails(rowStart / 2);

                    // Reads the blocking (odd) row of the pair, whichever of its rows was clicked.
                    String instanceID = (String) blockingTable.getValueAt(Math.max(rowStart, rowEnd), 1);
                    String oracleSID = (String) blockingTable.getValueAt(Math.max(rowStart, rowEnd), 3);
                    String serial = (String) blockingTable.getValueAt(Math.max(rowStart, rowEnd), 4);
                    tfInstanceID.setText(instanceID);
                    tfSIDSerial.setText(oracleSID + "," + serial);

                }
            }
        });

        btRefresh.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Clearing first makes the listener see no selected rows, so it does nothing; the
                // Instance ID and SID/Serial# fields keep the last pick, which Kill still uses
                // after the reload.
                blockingTable.clearSelection();
                setServer(currentConnection);
            }
        });

        btLogout.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // The event's source is this anonymous listener, not the pane; the main window's
                // listener looks at neither source nor command.
                fireActionPerformed(new ActionEvent(this, 0, "logout"));
            }
        });

        btReport.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Passes the current sysdba connection, which stays null until a setServer call
                // has connected.
                Report.generateReport(path, conn, currentConnection);
            }
        });

        lbServer.setOpaque(true);
        lbServer.setFont(new Font("Arial", Font.PLAIN, 10));
        btReport.setFont(new Font("Arial", Font.PLAIN, 10));

        details.setContentType("text/html");
        details.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Filled only by the selection listener.
        tfInstanceID.setEditable(false);
        tfSIDSerial.setEditable(false);

        btKill.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Nothing happens until setServer has opened a connection.
                if (conn != null) {
                    // killProcess takes the instance ID as its sid argument and the "SID,serial"
                    // text as its serial, so instance 2 with text 45,1234 builds KILL SESSION
                    // '45,1234,@2'; with nothing picked the empty text makes it report that no
                    // process was selected.
                    DatabaseConnetor.killProcess(tfInstanceID.getText(), tfSIDSerial.getText(), conn);
                }

            }
        });

    }

    /**
     * Runs the script on a fresh sysdba connection each call, closing the previous one, and
     * reloads the table. Returns false when the script file is missing or the login fails, else
     * true, also when the query failed, which a message then tells.
     */
    public boolean setServer(DatabaseConnections dc) {
        try {
            currentConnection=dc;
            
            // Resolved against the process working directory, not the install path given to the
            // constructor.
            File f = new File("etc/AdvisersIT.cta");
            Scanner scanner = null;
            try {
                scanner = new Scanner(f).useDelimiter("&");
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return false;
            }
            // Only the text up to the first "&" in the file is used as the statement.
            final String rawStatement = scanner.next();
            scanner.close();
            // Each call, each refresh included, replaces the session, and the old one is closed
            // first. If closing fails, the catch below skips the new query and the table is
            // redrawn from the previous values.
            if (conn != null) {
                conn.close();
            }
            conn=DatabaseConnetor.openConnections(dc);
            // openConnections has already shown its own error dialog; returning false keeps
            // openPIDTable from switching away from the server selection card.
            if (conn == null) {
                return false;
            }

            // Reset before the script runs, so a failed run or read leaves the table empty rather
            // than showing old data.
            values = new ArrayList<List<String>>();
            CallableStatement oracs = conn.prepareCall(rawStatement);


            // retrieve result
            oracs.execute();
            oracs.getResultSet();
            // dbms_output buffers belong to one session, so the lines must be read on the
            // connection that ran the script. Only blocks that the output closes with a "-" line
            // are added to values.
            DatabaseConnetor.getDbmsOutput(conn, values);
            oracs.close();
           


        } catch (SQLException sqlex) {
            System.out.println("General SQL exception encountered:");
            sqlex.printStackTrace();
            JOptionPane.showMessageDialog(null, "Erro ao executar o script no servidor\n" + sqlex.toString());
        }

        // Runs even after an SQL error, redrawing the table emptied above.
        refreshTable();
        lbServer.setText("Oracle Server: " + dc.getIp() + ":" + dc.getSID() + " Port:" + dc.getPort());
        return true;

    }

    private void loadDetails(int row) {
        // row is a block index, not a table row. Each line must split on "|" into at least a label
        // and a waiting value; a third field is the blocking value.
        List<String> blockValue = this.values.get(row);
        String lastValue = "";
        StringBuffer result = new StringBuffer();
        result.append("<html><table>");
        result.append("<tr><td></td><td><b>WAITING</b></td><td><b>BLOCKING</b></td></tr>");
        for (String s : blockValue) {
            String line[] = s.split("\\|");
            result.append("<tr><td>" + line[0] + "</td>");
            // The "Waiting SQL" line ends the table: its row keeps only the label cell, its value
            // is placed after the table as free text, and any lines after it are skipped.
            if (line[0].equals("Waiting SQL")) {
               lastValue=line[1];
               break;
            }
            result.append("<td>" + line[1] + "</td>");
            if (line.length>2){
                result.append("<td>" + line[2] + "</td>");
            }
            
        }
        result.append("</table> "+lastValue+" </html>");
        details.setText(result.toString());

    }

    /**
     * Builds a new model from values on each call, so block n becomes rows 2n (waiting) and 2n+1
     * (blocking); an empty values list gives headings and no rows.
     */
    public void refreshTable() {
        Vector lines = new Vector();
        for (List<String> block : this.values) {
            Vector waitingRow = new Vector();
            Vector blockingRow = new Vector();
            waitingRow.add("Waiting");
            blockingRow.add("Bloking");
            for (String lineValue : block) {
                String[] splitValue = lineValue.split("\\|");
                // Lines whose label is not in headerValues, such as "Waiting SQL", are left to the
                // details pane.
                if (headerValues.contains(splitValue[0])) {
                    waitingRow.add(splitValue[1]);
                    // A line with only two fields fills the waiting row alone, so each kept line
                    // needs three fields for the two rows to line up by column.
                    if (splitValue.length > 2) {
                        blockingRow.add(splitValue[2]);
                    }
                }
            }
            lines.add(waitingRow);
            lines.add(blockingRow);
        }
        Vector headerValue = new Vector();
        for (String h : this.header) {
            headerValue.add(h);
        }

        DefaultTableModel model = new DefaultTableModel(lines, headerValue);

        model.setColumnIdentifiers(headerValue);
        blockingTable.setModel(model);
    }

    /**
     * Copy-on-write: a new list replaces the old one, so a fire in progress keeps iterating its
     * own list. Adding a listener that is already registered changes nothing.
     */
    public synchronized void addActionListener(ActionListener l) {
        List<ActionListener> v = null;
        if (actionListeners == null) {
            v = new ArrayList<ActionListener>();
        } else {
            v = new ArrayList<ActionListener>(actionListeners);
        }
        if (!v.contains(l)) {
            v.add(l);
            actionListeners = v;
        }
    }

    public synchronized void removeActionListener(ActionListener l) {
        if (actionListeners != null && actionListeners.contains(l)) {
            List<ActionListener> v = new ArrayList<ActionListener>(actionListeners);
            v.remove(l);
            actionListeners = v;
        }
    }

    /**
     * Reads the list field once and calls the listeners on the caller's thread in registration
     * order.
     */
    protected void fireActionPerformed(ActionEvent e) {
        if (actionListeners != null) {
            List<ActionListener> listeners = actionListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                listeners.get(i).actionPerformed(e);
            }
        }
    }

    private transient List<ActionListener> actionListeners;
    private JPanel paHeader = new JPanel();
    private JLabel lbInstaceID = new JLabel("Instance ID");
    private JLabel lbSIDSerial = new JLabel("SID/Serial#");
    private JTextField tfInstanceID = new JTextField();
    private JTextField tfSIDSerial = new JTextField();
    private JButton btKill = new JButton("Kill");
    private JButton btRefresh = new JButton("Atualizar");
    private JButton btLogout = new JButton("Logout");
    private JButton btReport = new JButton("Relatório");
    private JLabel lbServer = new JLabel();
    private JTable blockingTable = new JTable() {

        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
            Component c = super.prepareRenderer(renderer, row, column);

            Color color = new Color(220, 220, 220);

            // getSelectedRow returns the lowest selected index, which after the listener's pairing
            // is the even waiting row, so this paints it and the blocking row below it.
            if (getSelectedRow() >= 0 && (row == getSelectedRow() || row == getSelectedRow() + 1)) {
                color = getSelectionBackground();
            } else if (((row / 2) % 2) == 0) {
                color = new Color(200, 200, 200);
            }

            c.setBackground(color);
            return c;
        }
    };
    private JTextPane details = new JTextPane();
}
