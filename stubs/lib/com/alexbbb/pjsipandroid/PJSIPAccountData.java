/*
 * Stand-in for the PJSIP Android library, which is not served. Registration opens a TCP
 * connection to the SIP server; events go out as broadcasts through the initialized context.
 */
package com.alexbbb.pjsipandroid;

public class PJSIPAccountData {
    private String username;
    private String password;
    private String host;
    private long port;
    private String realm;
    private boolean tcpTransport;

    public String getIdUri() {
        return "sip:" + username + "@" + host;
    }

    public String getHost() {
        return host;
    }

    public long getPort() {
        return port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(long port) {
        this.port = port;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setTcpTransport(boolean tcpTransport) {
        this.tcpTransport = tcpTransport;
    }
}
