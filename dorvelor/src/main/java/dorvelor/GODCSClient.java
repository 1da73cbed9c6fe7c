/*
 * Wraps one MySQL JDBC connection built from the hostname, database, username and password fields,
 * and opens it lazily: every query helper first calls openConnection, which reuses a still-open
 * connection or creates one through DriverManager. When the password is empty, openConnection
 * shows a modal MysqlConnectionPasswordDialog that writes the password back into this same object
 * and calls openConnection again, so the result lands in the shared conn field. A failed login
 * clears the password, so the next call prompts again. Results come back as raw ResultSets or,
 * through resultSetToObjectArray, as a row-by-column Object grid.
 */
package dorvelor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class GODCSClient {
    /**
     * Fields start as empty strings, not null, so the equals("") checks in openConnection never
     * meet null; the setters keep this by ignoring null arguments.
     */
    private String hostname = "";
    private String database = "";
    private String username = "";
    
    private String password = "";
    /**
     * Shared by every query helper; null until a connection succeeds and again after
     * closeConnection succeeds.
     */
    private Connection conn = null;

    public GODCSClient() {
        try {
            // Loads the MySQL driver class so DriverManager can find it; a missing driver is only
            // logged, and the failure surfaces later when getConnection throws.
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(GODCSClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public GODCSClient(String aHost, String aDB, String aUser){
        // Chains to the no-argument constructor so the driver is loaded before the fields are set.
        this();
        hostname =  aHost;
        database = aDB;
        username =  aUser;
    }
    
    
    public GODCSClient(String aHost, String aDB, String aUser, String aPassword){
        this(aHost, aDB, aUser);
        // Going through setPassword means a null password leaves the field empty, so
        // openConnection will prompt for it.
        setPassword(aPassword);
    }

    
    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        if (database != null) {
            this.database = database;
        }
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        if (hostname != null) {
            this.hostname = hostname;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (password != null) {
            this.password = password;
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        if (username != null) {
            this.username = username;
        }
    }

    public Connection getConn() {
        return conn;
    }
    
    
    public String getURL(){
        return  "jdbc:mysql://"+hostname+"/"+database;
    }
    
    /**
     * Returns null when rs is null or when reading the metadata or row count throws; an exception
     * during row reading leaves a partly filled array.
     */
    public static Object[][] resultSetToObjectArray(ResultSet rs){
        Object[][] objects = null;
        if(rs != null){
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                int Ncol = rsmd.getColumnCount();
                // Counts rows by moving to the last row and reading its number, then rewinds
                // before the copy loop, so rs must support scrolling; an empty result gives a
                // zero-row array.
                rs.last();
                int Nrow = rs.getRow();
                rs.beforeFirst();
                objects = new Object[Nrow][Ncol];
                int kk = 0;
                while(rs.next()){
                    for(int ll = 0; ll < Ncol; ++ll){
                        Object o = rs.getObject(ll+1);
                        // SQL NULL becomes "" so cells are never null; a row (5, NULL) becomes {5,
                        // ""}.
                        if(o == null){
                            objects[kk][ll] = "";
                        }else{
                            objects[kk][ll] = o;
                        }
                    }
                    ++kk;
                }
            } catch (SQLException ex) {
                Logger.getLogger(GODCSClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        return objects;
    }
    
        
    public Connection openConnection(){
        if(getHostname().equals("")){
            //then warn and do nothing
            JOptionPane.showMessageDialog(null, "Please set a repository hostname.", "Connection error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        if(getUsername().equals("")){
            //then warn and do nothing
            JOptionPane.showMessageDialog(null, "Please set a username to log in to the repository", "Connection error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // An empty password triggers the prompt; the dialog sets the password on this object and
        // runs the nested openConnection itself.
        if(getPassword().equals("")){
           //ask for the password and try logging in to the database
           ArrayList<String> hosts = new ArrayList<String>();
           hosts.add(getHostname());

           // The dialog is modal, so setVisible blocks until it is disposed by Connect, Cancel or
           // closing the window.
           MysqlConnectionPasswordDialog rpwdd = new MysqlConnectionPasswordDialog(null, true, this);
           rpwdd.setVisible(true);
           if(rpwdd.isCancelled()){
                System.err.println("cancelled");
                return null;
           }
           // The dialog's getConn returns this client, so this reads back the conn field that the
           // nested openConnection call set.
           conn = rpwdd.getConn().getConn();
        }
        
        try {
          // An already open connection is returned as is, with no new login.
          if(isConnected()){
              return conn;
          }
          conn = DriverManager.getConnection(getURL() ,username, password);
        } catch (SQLException ex) {
          System.err.println("error: "+ex);
          // Clearing the password makes the next openConnection call prompt again instead of
          // retrying the same credentials.
          setPassword("");
          return null;
        }
        return conn;
    }
    
    public boolean isConnected(){
        if(conn == null){
            return false;
        }
        try {
    	    return ! conn.isClosed();
        } catch (SQLException ex) {
        	return false;
        }
    }
    
    public void closeConnection(){
        if(conn != null){
            try {
                conn.close();
                // conn is reset only after a successful close; if close throws, the old reference
                // stays in place.
                conn = null;
            } catch (SQLException ex) {
                JOptionPane.showMessageDialog(null, "Failed to close connection to the repository.", "Connection close error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    public ArrayList<String> getTableList(){
    	openConnection();
        ArrayList<String> tables = new ArrayList<String>();
        try {
            ResultSet rs = query("show tables;");
            while (rs != null && rs.next()) {
                tables.add(rs.getString(1));
            }
        } catch (SQLException ex) {
            Logger.getLogger(GODCSClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        return tables;
    }
    
    /**
     * Each call opens a new Statement on the shared connection and hands the ResultSet to the
     * caller; an SQLException is logged and null is returned, as it is when no connection opens.
     */
    public ResultSet query(String aQuery){
    	try {
            if (openConnection() == null) {
                return null;
            }
            Statement stmt = conn.createStatement();
            return stmt.executeQuery(aQuery);
        } catch (SQLException ex) {
            Logger.getLogger(GODCSClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
        
    }
    
    /**
     * An SQLException is logged and null is returned, as it is when no connection opens.
     */
    public Statement createStatement(){
        try {
            if (openConnection() == null) {
                return null;
            }
            return conn.createStatement();
        } catch (SQLException ex) {
            Logger.getLogger(GODCSClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    public ArrayList<String> getDatabaseList(){
        //fill in db names:
        ArrayList<String> dbs = new ArrayList<String>();
        openConnection();
        if(isConnected()){
        	try {
               ResultSet rs = query("SHOW DATABASES");
               while (rs != null && rs.next()) {
                   String str = rs.getString(1);
                   System.out.println("database: " + str);
                   // Of "geo", "mysql" and "test" only "geo" is added.
                   if(!str.equals("information_schema") && !str.equals("test") && !str.equals("mysql")){ //skip system schemas
                       dbs.add(str);
                   }
               }
           } catch (SQLException ex) {
               JOptionPane.showMessageDialog(null, "Failed to retrieve a database list from the repository.", "Query error", JOptionPane.ERROR_MESSAGE);
            }
        }else{
            JOptionPane.showMessageDialog(null, "This repository connection is not connected. Please connect first.", "Connection error", JOptionPane.ERROR_MESSAGE);
        }
        
        return dbs;
    }
    
    public void display(){
        System.out.println("--- Repository connection ----- ");
        System.out.println(getDescription());
        System.out.println(" connected: " + isConnected());
        System.out.println("------------------------------- ");
    }
    
    public String getDescription(){
        return hostname +"/"+ database + " as "+username;
    }
    @Override
    public String toString() {
        return getDescription();
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Closes a still-open connection when the object is finalized, as a last resort if
        // closeConnection was never called.
        if(conn != null){
            conn.close();
            conn = null;
        }
        super.finalize();
    }
}
