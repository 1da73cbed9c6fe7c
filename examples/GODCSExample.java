/*
 * Example for dorvelor: logs in to a repository through GODCSClient with no password, so that the
 * login dialog asks for it (it needs a display); prints the databases and tables; runs a query and
 * prints its rows; then sends a string, an int and a double through MNet over an in-memory stream
 * and reads them back.
 *
 * Run from dorvelor, with the dependencies on the class path (see the README):
 *   java -cp CLASSPATH ../examples/GODCSExample.java HOST DATABASE USER QUERY
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import dorvelor.GODCSClient;
import dorvelor.MNet;

public class GODCSExample {
    public static void main(String[] args) throws Exception {
        GODCSClient client = new GODCSClient(args[0], args[1], args[2]);
        // the login dialog is modal: open it on Swing's thread, which waits for Connect or Cancel
        SwingUtilities.invokeAndWait(client::openConnection);
        if (!client.isConnected()) {
            System.out.println("Not connected");
            System.exit(1);
        }
        client.display();
        System.out.println("Databases: " + client.getDatabaseList());
        System.out.println("Tables: " + client.getTableList());
        System.out.println("Rows of " + args[3] + ":");
        for (Object[] row : GODCSClient.resultSetToObjectArray(client.query(args[3]))) {
            System.out.println("  " + Arrays.toString(row));
        }
        client.closeConnection();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        MNet.fsendString(out, client.getDescription());
        MNet.fsendInt(out, -42);
        out.write(MNet.pack_double(1.0));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        System.out.println("MNet read back: \"" + MNet.freadString(in) + "\", " + MNet.freadInt(in) + ", " + MNet.freadDouble(in));
        System.exit(0);
    }
}
