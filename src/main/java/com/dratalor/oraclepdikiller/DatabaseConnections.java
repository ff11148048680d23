package com.dratalor.oraclepdikiller;

/**
 * Login data of one Oracle server: address, port, SID (one instance, or several separated by ";"
 * as read from the properties file) and the sys password typed at login.
 */
public class DatabaseConnections {

    /**
     * Only the address is shown by toString, so entries of one server that differ only in SID or
     * port look alike in the combo box.
     */
    private String ip;
    private String port;
    private String SID;
    private String pass;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSID() {
        return SID;
    }

    public void setSID(String SID) {
        this.SID = SID;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    /**
     * A copy, so that narrowing the SID or setting the password leaves the listed server as it is.
     */
    public DatabaseConnections getClone() {
        // Every field is an immutable String, so the copy shares nothing that a setter on either
        // object could change.
        DatabaseConnections dc = new DatabaseConnections();
        dc.setIp(ip);
        dc.setPort(port);
        dc.setSID(SID);
        dc.setPass(pass);
        return dc;
    }

    /**
     * Shown by the server combo box.
     */
    @Override
    public String toString() {
        return ip;
    }
}
