/*
 * Modal Swing login dialog that asks for the password of a GODCSClient whose host, database and
 * user are already set, and shows them as user@host: database. Connect or Enter disposes the
 * dialog, writes the password into that same client and calls its openConnection, so the client
 * ends up holding the new connection. The caller, GODCSClient.openConnection, then reads
 * isCancelled and the client's connection. Cancel sets the cancelled flag, and a failed connect
 * clears the client's password so the next attempt prompts again.
 */
package dorvelor;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;

public class MysqlConnectionPasswordDialog extends JDialog {

	/**
	 * The client passed in by the caller; the password and connection are written into this
	 * object.
	 */
	private GODCSClient conn;
	/**
	 * Only Cancel sets this to true; closing the window through the title bar leaves it false.
	 */
	private boolean cancelled = false;

	private JButton cancelBtn;

	private JButton connectBtn;

	private JLabel jInfoLabel;

	private JLabel jPasswordLable;

	private JPasswordField passwordTxtField;

	public MysqlConnectionPasswordDialog(JFrame parent, boolean modal, GODCSClient repocon) {
		super(parent, modal);
		initComponents();

		try {
			// Loads the MySQL driver class as GODCSClient's constructor does; a failure is only
			// logged.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(MysqlConnectionPasswordDialog.class.getName()).log(
					Level.SEVERE, null, ex);
		}

		conn = repocon;

		if (conn != null) {
			jInfoLabel.setText(conn.getUsername() + "@" + conn.getHostname() + ": "
					+ conn.getDatabase());
		} else {
			// With no client the label shows "null".
			jInfoLabel.setText("null");
		}

		// size the info label to fit its text
		FontMetrics fm = jInfoLabel.getFontMetrics(jInfoLabel.getFont());
		int width = fm.stringWidth(jInfoLabel.getText());
		jInfoLabel.setPreferredSize(new Dimension(width, jInfoLabel
				.getPreferredSize().height));
		jInfoLabel.setMaximumSize(new Dimension(width, jInfoLabel
				.getPreferredSize().height));
		jInfoLabel.invalidate();
		pack();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public GODCSClient getConn() {
		return conn;
	}

	public void setConn(GODCSClient conn) {
		this.conn = conn;
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {
		jPasswordLable = new JLabel();
		passwordTxtField = new JPasswordField();
		connectBtn = new JButton();
		cancelBtn = new JButton();
		jInfoLabel = new JLabel();

		// Closing through the title bar disposes the dialog, which also ends the caller's blocking
		// setVisible call.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Login");
		setLocationByPlatform(true);

		jPasswordLable.setHorizontalAlignment(SwingConstants.RIGHT);
		jPasswordLable.setText("password");

		// Pressing Enter in the password field does the same as clicking Connect.
		passwordTxtField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				passwordTxtFieldActionPerformed(evt);
			}
		});

		connectBtn.setText("Connect");
		connectBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				connectBtnActionPerformed(evt);
			}
		});

		cancelBtn.setText("Cancel");
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelBtnActionPerformed(evt);
			}
		});

		jInfoLabel.setText("username@hostname: database");

		// The info label sits on top, then the password row with the field at a preferred width of
		// 217 that may grow, then Cancel and Connect aligned to the trailing edge.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												layout
														.createParallelGroup(
																org.jdesktop.layout.GroupLayout.LEADING)
														.add(
																org.jdesktop.layout.GroupLayout.TRAILING,
																layout
																		.createSequentialGroup()
																		.add(
																				cancelBtn)
																		.addPreferredGap(
																				org.jdesktop.layout.LayoutStyle.RELATED)
																		.add(
																				connectBtn))
														.add(
																layout
																		.createSequentialGroup()
																		.add(
																				jPasswordLable)
																		.addPreferredGap(
																				org.jdesktop.layout.LayoutStyle.RELATED)
																		.add(
																				passwordTxtField,
																				org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																				217,
																				Short.MAX_VALUE))
														.add(jInfoLabel))
										.addContainerGap()));
		// Vertically there are fixed gaps of 15, 18 and 18 between the info label, the password
		// row and the button row.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								layout
										.createSequentialGroup()
										.add(15, 15, 15)
										.add(jInfoLabel)
										.add(18, 18, 18)
										.add(
												layout
														.createParallelGroup(
																org.jdesktop.layout.GroupLayout.BASELINE)
														.add(jPasswordLable)
														.add(
																passwordTxtField,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
										.add(18, 18, 18)
										.add(
												layout
														.createParallelGroup(
																org.jdesktop.layout.GroupLayout.BASELINE)
														.add(connectBtn)
														.add(cancelBtn))
										.addContainerGap(
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		pack();
	}

	private void connectBtnActionPerformed(ActionEvent evt) {
		connectToRepository();
	}

	private void cancelBtnActionPerformed(ActionEvent evt) {
		cancelled = true;
		dispose();
	}

	private void passwordTxtFieldActionPerformed(ActionEvent evt) {
		connectToRepository();
	}

	private void connectToRepository() {

		// The dialog is disposed before connecting, so it is gone even when the login fails; there
		// is no retry inside the dialog.
		dispose();
		String password = new String(passwordTxtField.getPassword());
		conn.setPassword(password);
		// The password is now non-empty, so the nested openConnection skips the prompt and goes
		// straight to DriverManager, and on SQLException it clears the password itself.
		conn.openConnection();

		if (conn.isConnected()) {
			cancelled = false;
		} else {
			// Clearing the password again covers every path that leaves the client unconnected, so
			// the next openConnection call prompts once more.
			conn.setPassword("");
		}

	}

}
