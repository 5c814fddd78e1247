package com.jscape.inet.sftp;

/**
 * Stand-in for the SFTP exception of a commercial SFTP library that no registry here serves:
 * raised when the server refuses a request or the connection fails.
 */
public class SftpException extends Exception {

    public SftpException(Throwable cause) {
        super(cause);
    }
}
