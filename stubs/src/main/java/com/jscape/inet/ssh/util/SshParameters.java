package com.jscape.inet.ssh.util;

/**
 * Stand-in for the SSH connection parameters of a commercial SFTP library that no registry here
 * serves: where and as whom Sftp connects.
 */
public class SshParameters {
    private String host;
    private int port;
    private String user;
    private String password;

    public SshParameters(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
