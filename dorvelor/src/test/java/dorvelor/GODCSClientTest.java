/*
 * Tests GODCSClient against a live MariaDB. The right password lists the one configured database,
 * the samples table and its two rows. A wrong password gives null, blanks the stored password and
 * leaves the client disconnected, and an empty database name gives an empty table list. The dialog
 * tests build a client without a password: a helper thread finds the dialog, fills the password
 * field and clicks a button while Swing's thread is blocked in openConnection.
 */
package dorvelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Runs against the MariaDB that .ci/mariadb sets up; the settings dorvelor.host, .database, .user
 * and .password (or DORVELOR_HOST and so on) point elsewhere. The dialog needs a display (xvfb-run).
 */
public class GODCSClientTest {
    /**
     * Resolved once, when the class loads; every test shares these values.
     */
    static final String HOST = setting("host", "localhost");
    static final String DATABASE = setting("database", "geo");
    static final String USER = setting("user", "dorvelor");
    static final String PASSWORD = setting("password", "dorvelor-pw");

    private GODCSClient client;

    /**
     * A system property wins over the environment variable, which wins over the fallback:
     * setting("host", "localhost") reads DORVELOR_HOST, then dorvelor.host.
     */
    static String setting(String name, String fallback) {
        String env = System.getenv("DORVELOR_" + name.toUpperCase());
        return System.getProperty("dorvelor." + name, env != null ? env : fallback);
    }

    @After
    public void close() {
        // Runs after every test, failed ones too; each test assigns client before anything that
        // can fail, so it is not null here.
        client.closeConnection();
    }

    @Test
    public void rightPasswordListsDatabasesTablesAndRows() {
        client = new GODCSClient(HOST, DATABASE, USER, PASSWORD);
        assertEquals(List.of(DATABASE), client.getDatabaseList());
        assertEquals(List.of("samples"), client.getTableList());
        Object[][] rows = GODCSClient.resultSetToObjectArray(client.query("SELECT id, name FROM samples ORDER BY id"));
        // The second row's name is expected as an empty string, not null.
        assertArrayEquals(new Object[][] {{1, "alpha"}, {2, ""}}, rows);
    }

    @Test
    public void wrongPasswordGivesNullAndClearsIt() {
        client = new GODCSClient(HOST, DATABASE, USER, "wrong-" + PASSWORD);
        assertNull(client.openConnection());
        assertEquals("", client.getPassword());
        assertFalse(client.isConnected());
        // A fresh client is queried without an explicit openConnection, and the test expects query
        // to give null on the wrong password too.
        assertNull(new GODCSClient(HOST, DATABASE, USER, "wrong-" + PASSWORD).query("SELECT 1"));
    }

    @Test
    public void failedQueryListsNoTables() {
        // With an empty database name the test expects an empty list, neither null nor an
        // exception.
        client = new GODCSClient(HOST, "", USER, PASSWORD);
        assertEquals(List.of(), client.getTableList());
    }

    /** Opens the connection on Swing's thread, as an application would, while the dialog is answered. */
    private Connection openThroughDialog(String password, String button, AtomicReference<String> info) throws Exception {
        // The three-argument constructor gives no password, so openConnection is expected to show
        // MysqlConnectionPasswordDialog.
        client = new GODCSClient(HOST, DATABASE, USER);
        Thread answer = new Thread(() -> {
            try {
                MysqlConnectionPasswordDialog dialog = null;
                // Polls up to 200 times, 50 ms apart (about ten seconds), for a dialog that is
                // showing.
                for (int i = 0; i < 200 && dialog == null; i++, Thread.sleep(50)) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof MysqlConnectionPasswordDialog && w.isShowing()) {
                            dialog = (MysqlConnectionPasswordDialog) w;
                        }
                    }
                }
                // The dialog is modal, so its own event loop keeps dispatching while
                // openConnection blocks; that is what lets this invokeAndWait run.
                Component[] parts = dialog.getContentPane().getComponents();
                SwingUtilities.invokeAndWait(() -> {
                    for (Component c : parts) {
                        // The label holding '@' shows the login target; it is captured for the
                        // check in dialogAsksForThePasswordAndConnects.
                        if (c instanceof JLabel && ((JLabel) c).getText().contains("@")) {
                            info.set(((JLabel) c).getText());
                        } else if (c instanceof JPasswordField) {
                            ((JPasswordField) c).setText(password);
                        }
                    }
                    // A second pass, so the password is in place before any button is clicked,
                    // whatever order the components are in.
                    for (Component c : parts) {
                        if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(button)) {
                            ((AbstractButton) c).doClick();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        answer.start();
        AtomicReference<Connection> result = new AtomicReference<>();
        // Blocks the test thread until the dialog closes and openConnection returns.
        SwingUtilities.invokeAndWait(() -> result.set(client.openConnection()));
        // Waiting for the helper ensures info has been set before the caller reads it.
        answer.join();
        return result.get();
    }

    @Test
    public void dialogAsksForThePasswordAndConnects() throws Exception {
        AtomicReference<String> info = new AtomicReference<>();
        assertNotNull(openThroughDialog(PASSWORD, "Connect", info));
        // With the default settings the label reads "dorvelor@localhost: geo".
        assertEquals(USER + "@" + HOST + ": " + DATABASE, info.get());
        assertTrue(client.isConnected());
    }

    @Test
    public void cancelledDialogGivesNull() throws Exception {
        assertNull(openThroughDialog("", "Cancel", new AtomicReference<>()));
        assertFalse(client.isConnected());
    }
}
