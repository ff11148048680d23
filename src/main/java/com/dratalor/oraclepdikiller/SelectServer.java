/*
 * Shows a login panel with a server list, an instance list and a password field, and reports the
 * user's choice to outside listeners. Choosing a server fills the instance list by splitting that
 * server's SID on ';'. OK, or Enter in the password field, fires an "ok" event with id 1, and
 * Cancel fires "cancel" with id 0. After "ok", getValue returns the selected server with the
 * chosen instance and the typed password set.
 */
package com.dratalor.oraclepdikiller;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class SelectServer extends JPanel {
	
	private ImageIcon background;
	private ImageIcon logo;
	
	/**
	 * The images load before initComponents because it hands logo to lbLogo; field initializers
	 * have already created the components by then.
	 */
	public SelectServer() {
		URL imgURL_back = this.getClass().getResource("/images/fundo.jpg");
		background = new ImageIcon(imgURL_back);
		URL imgURL_logo = this.getClass().getResource("/images/logomarca.png");
		logo = new ImageIcon(imgURL_logo);
		this.initComponents();
	}
	
	public void clearPasswort() {
		tfPassword.setText("");
	}
	
	/**
	 * The background is drawn at its natural size from the top-left corner, after the default
	 * paint and beneath the child components.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);	
		g.drawImage(background.getImage(),0,0,null);
	}


	/**
	 * Adding the first item selects it, which fires the cbServers action listener and fills the
	 * instance list for that server. Clearing the list fires it with no server, which empties the
	 * instance list.
	 */
	public void setDatabaseConnections(List<DatabaseConnections> servers) {
		cbServers.removeAllItems();
		for(DatabaseConnections server :servers) {			
			cbServers.addItem(server);
		}
	}
	
	/**
	 * A null server, as passed while the server list is cleared, leaves the instance list empty. A
	 * SID of "orcl;test" gives the items "orcl" and "test", and adding the first item selects it.
	 */
	public void loadInstance(DatabaseConnections dc) {
		cbInstance.removeAllItems();
		if(dc==null)
			return;
		String[] values = dc.getSID().split(";");
		for(String s:values) {
			cbInstance.addItem(s);
		}
	}
	
	/**
	 * Requires a selected server, since the null from getSelectedItem would fail on getClone; with
	 * no instance selected the SID becomes null. The SID and password are set on the object that
	 * getClone returns, so as long as that is a separate object, the combo entry keeps its full
	 * ';' list.
	 */
	public DatabaseConnections getValue() {
		DatabaseConnections dc = ( (DatabaseConnections)cbServers.getSelectedItem()).getClone(); 
		dc.setSID((String)cbInstance.getSelectedItem());
		dc.setPass(tfPassword.getText());
		return dc;
	}
	
	private void initComponents() {
		
		this.setLayout(new BorderLayout());
		this.add(lbLogo, BorderLayout.NORTH);
		this.add(pane, BorderLayout.SOUTH);
		
		lbLogo.setIcon(logo);
		pane.setLayout(new GridBagLayout());
		pane.add(lbServer, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 10, 0, 0), 0, 0));
		pane.add(cbServers, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 3, 0, 0), 0, 0));
		
		pane.add(cbInstance, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 3), 0, 0));
		
		pane.add(lbPassword, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The password field spans both the server and the instance columns.
		pane.add(tfPassword, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 3, 0, 3), 0, 0));
		pane.add(buttonPane, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		
		buttonPane.add(btCancel);
		buttonPane.add(btOk);
		tfPassword.setFocusable(true);
		
		
		cbServers.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
				loadInstance((DatabaseConnections)cbServers.getSelectedItem());
			}
			
		});

		
		btCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				fireActionPerformed(new ActionEvent(this,
						0, "cancel"));
			}
		});
		
		btOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {				
				fireActionPerformed(new ActionEvent(this,
						1, "ok"));
			}
		});
		
		// Sends the same "ok" event as the OK button. Each event source in this panel is an
		// anonymous listener, not the panel, so receivers should go by the command string.
		tfPassword.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {			
				if(ke.getKeyCode()==KeyEvent.VK_ENTER) {
					fireActionPerformed(new ActionEvent(this,
						1, "ok"));
				}
			}
		});
	}
	
	/**
	 * Add and remove build a new list and swap it in, so fireActionPerformed can walk the list it
	 * read without locking. A listener removed during delivery still gets the current event.
	 */
	private transient List<ActionListener> actionListeners;
	
	/**
	 * A listener already present is not added again.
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

    protected void fireActionPerformed(final ActionEvent e) {
		if (actionListeners != null) {
			final List<ActionListener> listeners = actionListeners;
			final int count = listeners.size();
			for (int i = 0; i < count; i++) {
				listeners.get(i).actionPerformed(e);
			}
		}
	}
	
	private JPanel pane = new JPanel();
	private JLabel lbLogo = new JLabel();
	private JPanel buttonPane = new JPanel();
	private JButton btCancel = new JButton("Cancel");
	private JButton btOk = new JButton("OK");
	private JLabel lbServer = new JLabel("Servidor:");
	private JComboBox cbServers = new JComboBox();
	private JComboBox cbInstance = new JComboBox();
	private JLabel lbPassword = new JLabel("Senha:");
	private JPasswordField tfPassword = new JPasswordField();
}
