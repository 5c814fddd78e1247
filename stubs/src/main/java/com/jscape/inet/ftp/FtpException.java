package com.jscape.inet.ftp;

/**
 * Stand-in for the FTP exception of a commercial FTP library that no registry here serves: raised
 * when the server refuses a command (with its reply) or the connection fails.
 */
public class FtpException extends Exception {

    public FtpException(String message) {
        super(message);
    }

    public FtpException(Throwable cause) {
        super(cause);
    }
}
