/*
 * Starts the program from one command-line argument, the install directory, and keeps it in a
 * static field that other classes read. The constructor checks a license and only then builds a
 * window with a card layout: a server selection card and a tabbed card holding the blocking pane.
 * Choosing OK on the selection card connects through OracleBlockingPane.setServer and shows the
 * tabbed card; a logout from any registered panel clears the password and returns to selection.
 */
package com.dratalor.oraclepdikiller;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import liccontroll.ValidadeLicense;

public class OracleKillerMain extends JFrame {

    private static final String SELECT_SERVER = "selectServer";
    private static final String TABLE = "table";    
    /**
     * Set first in the constructor; OracleBlockerTable builds its script path from it.
     */
    protected static String path;

    public OracleKillerMain(String fileName) {
        super("Oracle PID Killer");
        path = fileName;
        String publicKey = path + System.getProperty("file.separator") + "etc" + System.getProperty("file.separator") + "Cilbup.Yek";
        String licDirectory = path + System.getProperty("file.separator") + "lic";
        ValidadeLicense vl = new ValidadeLicense(publicKey, licDirectory);
        // When the license check fails the constructor ends before any component is built or
        // shown, so main returns with no window.
        if (!vl.validadeLicence()) {
            return;
        }


        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        initComponents();
        selectServer();
    }

    private void selectServer() {
        // A null list, after a missing or unreadable file, is passed on as it is.
        List<DatabaseConnections> databaseConnections = loadPropertiesFile();
        serverSelect.setDatabaseConnections(databaseConnections);
        serverSelect.setVisible(true);
    }

    private void openPIDTable() {
        DatabaseConnections dc = serverSelect.getValue();
        // setServer returns false on a missing script or a failed login, so the selection card
        // stays up for another try.
        if (this.oracleBlockingPane.setServer(dc)) {
            changeCard(TABLE);
        }
    }

    private List<DatabaseConnections> loadPropertiesFile() {
        List<DatabaseConnections> servers = new ArrayList<DatabaseConnections>();

        try {
            
            String filePath = path + System.getProperty("file.separator") + "etc" + System.getProperty("file.separator") + "oracleKiller.properties";
            System.out.println(filePath);
            FileInputStream in = new FileInputStream(filePath);
            Properties p = new Properties();
            p.load(in);
            in.close();
            // servers_count=2 reads server0_ip, server0_port and server0_instance, then the
            // server1_ entries; an absent entry key leaves that field null.
            int serverCount = Integer.parseInt(p.getProperty("servers_count"));
            for (int i = 0; i < serverCount; i++) {
                DatabaseConnections dc = new DatabaseConnections();
                dc.setIp(p.getProperty("server" + i + "_ip"));
                dc.setPort(p.getProperty("server" + i + "_port"));
                dc.setSID(p.getProperty("server" + i + "_instance"));
                servers.add(dc);
            }
            return servers;
        } catch (IOException ioErro) {
            JOptionPane.showMessageDialog(null, "Arquivo de configuraçao não encontrado. (fileName)");
        }
        return null;
    }

    public void changeCard(String cardName) {

        // cardName must be one of the two names registered in initComponents; CardLayout.show does
        // nothing for an unknown name.
        CardLayout cl =
                (CardLayout) cardPane.getLayout();
        cl.show(cardPane, cardName);

    }

    private void initComponents() {
        this.oracleBlockerTable = new OracleBlockerTable(path);
        this.oracleLockerTable = new OracleLockedTable(path);
        this.oracleBlockingPane = new OracleBlockingPane(path);
        
        
        
        setSize(new Dimension(1000, 600));
        
        cardPane.setLayout(new CardLayout());
        cardPane.add(serverSelect, SELECT_SERVER);
        cardPane.add(tabbedPane, TABLE);        
        // The tabbed card holds one tab, the blocking pane.
        this.tabbedPane.addTab("Blocking", this.oracleBlockingPane);
        
        changeCard(SELECT_SERVER);

        serverSelect.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // The selection card reports its buttons through these two action commands; any
                // other command is ignored.
                if (ae.getActionCommand().equals("ok")) {
                    openPIDTable();
                } else if (ae.getActionCommand().equals("cancel")) {
                    dispose();
                }
            }
        });
        this.oracleBlockerTable.addActionListener(this.tableListener);
        this.oracleLockerTable.addActionListener(this.tableListener);
        this.oracleBlockingPane.addActionListener(this.tableListener);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(cardPane, BorderLayout.CENTER);

        setVisible(true);



    }
    /**
     * Shared by all three panels; as a field initializer it exists before the constructor calls
     * initComponents.
     */
    private ActionListener tableListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent ae) {
            serverSelect.clearPasswort();
            changeCard(SELECT_SERVER);
        }
    };
    /**
     * These initializers run before the constructor body, so initComponents can use the
     * components.
     */
    private JPanel cardPane = new JPanel();
    private SelectServer serverSelect = new SelectServer();
    private OracleBlockerTable oracleBlockerTable;
    private OracleLockedTable oracleLockerTable;
    private OracleBlockingPane oracleBlockingPane;
    private JTabbedPane tabbedPane = new JTabbedPane();
    
    
    public static void main(String[] args) {
        // The argument is the install directory under which etc and lic are looked up.
        if (args.length != 1) {
            System.out.print("Falta o argumento da localização do arquivo de configuraçao.\n");
            return;
        }
        new OracleKillerMain(args[0]);
    }

}
