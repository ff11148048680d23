/*
 * Builds a Swing panel that shows the rows returned by a SQL script and lets the user kill the
 * selected process, refresh, log out or produce a report. Subclasses supply the script path, the
 * result column labels and the header captions. setServer opens a connection, runs each query in
 * the script and hands the collected rows to loadTable. Selecting a row copies two of its values
 * into read-only fields, which the kill button passes to DatabaseConnetor.killProcess together
 * with the connection that setServer left in con. Logout reaches outside listeners as an action
 * event with the command "logout".
 */
package com.dratalor.oraclepdikiller;

import com.dratalor.oraclepdikiller.reports.Report;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public abstract class OracleKillerTable extends JPanel {
	
	/**
	 * Last server given to setServer; Refresh reruns setServer with this same value.
	 */
	protected DatabaseConnections currentConnection;
	/**
	 * Replaced on each setServer call, and null before the first one or after openConnections
	 * yields null; the kill and report buttons pass on whatever it holds at click time.
	 */
	protected Connection con = null;
	protected ImageIcon image;
	/**
	 * Set by subclass constructors and only passed on to Report.generateReport.
	 */
	protected String path;

	/**
	 * Captions shown by position above the values that getTableColummn reads, so both must list
	 * their entries in the same order.
	 */
	public abstract Vector<String> getHeader();
	/**
	 * Labels read with getString for each result row; their order sets the order of the values in
	 * each table row.
	 */
	public abstract String[] getTableColummn();
	/**
	 * Opened with java.io.File, so a relative path resolves against the working directory.
	 */
	public abstract String getSQLScript();
	
	public OracleKillerTable() {
		// Field initializers at the end of the class run before this body, so the components exist
		// when initComponents wires them. The image may load afterwards because only paContent's
		// painting reads it.
		this.initComponents();
		// carregando imagem de fundo
		URL imgURL = this.getClass().getResource("/images/fundo.jpg");
		this.image = new ImageIcon(imgURL);
	}
	

	/**
	 * Returns false when no connection opens or the script file is missing; the table and server
	 * label then keep their previous content. An SQLException while querying is only printed, and
	 * the method still updates the label and returns true with the old rows left in the table.
	 */
	public boolean setServer(DatabaseConnections dc) {	
		
		this.currentConnection = dc;
		File f = new File(this.getSQLScript());
		try {
			// Closing first means each refresh replaces the connection rather than adding another
			// one.
			if(con!=null)
				con.close();
			this.con = DatabaseConnetor.openConnections( this.currentConnection);
			
			if(con==null)
				return false;

			Statement stmt = con.createStatement();
			
			Scanner scanner = null;
			try {
				// Each chunk between semicolons is sent as one executeQuery call, so every
				// statement in the script must be a query. Blank chunks, such as what follows a
				// final semicolon, are skipped.
				scanner = new Scanner(f).useDelimiter(";");
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return false;
			}
			// Rows from all statements are appended here, so a script with two queries yields one
			// table holding both result sets in script order.
			Vector<Vector> tableValues = new Vector<Vector>(); // esse vetor que alimentara a TABELA dos registros.
			
			while(scanner.hasNext()) {
				String rawStatement = scanner.next();
				if(rawStatement.trim().isEmpty())
					continue;
				ResultSet rs = stmt.executeQuery(rawStatement);
				while(rs.next()) {
					Vector<String> values = new Vector<String>();
					// Values are read by label, so a label missing from a query's result makes
					// getString throw, which abandons the whole load.
					for(String column:this.getTableColummn()) {
						if(column==null)
							column = "(null)";
					    System.out.println(column);
						values.add(rs.getString(column));
					}
					tableValues.add(values);
				}
			}
			scanner.close();
			
			this.loadTable(tableValues);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		lbServer.setText("Oracle Server: "+currentConnection.getIp() + ":" + currentConnection.getSID() +" Port:"+currentConnection.getPort());
		return true;
	}
	
	
	
	/**
	 * Each element of values is one row vector whose positions line up with getHeader.
	 */
	public void loadTable(java.util.Vector values) {    
        final DefaultTableModel model = new DefaultTableModel(values, this.getHeader());
        model.setColumnIdentifiers(this.getHeader()); 
        pidTable.setModel(model);
	}
	
	/**
	 * Reopens the connection and rereads the script file through the full setServer sequence.
	 */
	private void refreshTable() {
		this.setServer(currentConnection);
	}
	
	/**
	 * Lays out a header row of seven cells, then the table, then a bottom row with the server
	 * label and the report button. In the header, only the two text fields take extra width, and
	 * the table is the only cell given extra height.
	 */
	private void initComponents() {
		this.setLayout(new BorderLayout());
		
		this.add(paContent, BorderLayout.CENTER);
		
		paHeader.setLayout(new GridBagLayout());
        paHeader.add(lbSid, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 2, 2, 2), 0, 0));
        paHeader.add(tfSid, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 2, 2, 2), 0, 0));
        
        paHeader.add(lbPid, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 10, 2, 2), 0, 0));
        paHeader.add(tfPid, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 2, 2, 2), 0, 0));
        
        paHeader.add(btKill, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 2, 2, 2), 0, 0));
        
        paHeader.add(btRefresh, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 2, 2, 2), 0, 0));
        
        paHeader.add(btLogout, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 2, 2, 2), 0, 0));

		
	    paContent.setBackground(Color.yellow);
	    paContent.setOpaque(true);

		paContent.setLayout(new GridBagLayout());
		
		paContent.add(paHeader, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(2, 2, 2, 2), 0, 0));
		
		paTable.setLayout(new BorderLayout());
		paTable.add(new JScrollPane(pidTable), BorderLayout.CENTER);
		paContent.add(paTable, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 10, 0, 10), 0, 0));
		
		
		paContent.add(lbServer, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 10, 4, 10), 0, 0));

		paContent.add(btReport, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 4, 5), 0, 0));
		
		
		pidTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		ListSelectionModel selectionModel = pidTable.getSelectionModel(); 
		selectionModel.addListSelectionListener(new ListSelectionListener() { 

			public void valueChanged(ListSelectionEvent e) {
				int row = pidTable.getSelectedRow(); 
				// selecao limpa (ex.: ao recarregar a tabela)
				if(row < 0)
					return;
				// Columns 1 and 3 are read by position whatever the header says, so a subclass
				// must put the instance ID and the SID / Serial# value there.
				tfSid.setText((String)pidTable.getModel().getValueAt(row, 1));			
				tfPid.setText((String)pidTable.getModel().getValueAt(row, 3));	
			}
		});
		
		pidTable.setDragEnabled(false);
		pidTable.setShowVerticalLines( true );
		pidTable.setShowHorizontalLines( true );
		pidTable.setShowGrid( true );
		pidTable.setRowMargin( 5 );

		pidTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		
		pidTable.setBackground(Color.LIGHT_GRAY);
		btKill.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				// Passes the two field values and the current con.
				DatabaseConnetor.killProcess(tfSid.getText(), tfPid.getText(), con);
			}
		});

		btRefresh.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				refreshTable();
			}
		});

		btLogout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {				
				// The event's source is this anonymous listener, not the panel, so receivers
				// should tell events apart by the "logout" command.
				fireActionPerformed(new ActionEvent(this,
				 					0, "logout"));
			}
		});
		
		btReport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Report.generateReport(path,
										  con,
										  currentConnection
										  );
				
			}
		});
		
		// Only the selection listener fills these fields, so the kill target always comes from a
		// table row.
		tfPid.setEditable(false);
		tfSid.setEditable(false);
		lbServer.setOpaque(true);
		
		lbServer.setFont(new Font("Arial", Font.PLAIN, 10));
		btReport.setFont(new Font("Arial", Font.PLAIN, 10));
		
	}
	
	private JTable pidTable = new JTable();
	private JPanel paTable = new JPanel();
	private JLabel lbSid = new JLabel("Instance ID");
	private JTextField tfSid = new JTextField();
	private JLabel lbPid = new JLabel("SID / Serial#");
	private JTextField tfPid = new JTextField();
	/**
	 * After the default yellow fill, the image is drawn at its natural size from the top-left
	 * corner, so any area it does not cover stays yellow.
	 */
	private JPanel paContent = new JPanel(){

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.drawImage(image.getImage(),0,0,null);
		}
		
	};
	private JPanel paHeader = new JPanel();
	private JButton btKill = new JButton("Kill Process");
	private JButton btRefresh = new JButton("Atualizar");
	private JButton btLogout = new JButton("Logout");
	private JButton btReport = new JButton("Relat\u00f3rio");
	private JLabel lbServer = new JLabel();
	/**
	 * Each change swaps in a new list instead of editing this one, so fireActionPerformed can walk
	 * the list it read without copying or locking.
	 */
	private transient List<ActionListener> actionListeners;

    /**
     * A listener already registered is not added again, so one listener gets one call per event.
     */
    public synchronized void addActionListener(ActionListener l) {		
		java.util.List<ActionListener> v = null;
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
			final List<ActionListener> v = new ArrayList<ActionListener>(
					actionListeners);
			v.remove(l);
			actionListeners = v;
		}
	}

	/**
	 * Reads the list once; listeners added or removed during delivery only affect later events.
	 */
	protected void fireActionPerformed(final ActionEvent e) {
		if (actionListeners != null) {
			final List<ActionListener> listeners = actionListeners;
			final int count = listeners.size();
			for (int i = 0; i < count; i++) {
				listeners.get(i).actionPerformed(e);
			}
		}
	}
}
