package com.jscape.inet.ftps;

import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftp.FtpException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.IOException;

/**
 * Stand-in for the FTPS client of a commercial FTP library that no registry here serves. It is Ftp
 * over explicit TLS (AUTH TLS) through commons-net's FTPSClient, with the data connections
 * protected too (PBSZ 0, PROT P).
 */
public class Ftps extends Ftp {

    public Ftps(String host, String user, String password, int port) {
        super(host, user, password, port);
    }

    protected FTPClient createClient() {
        return new FTPSClient(false);
    }

    public void connect() throws FtpException {
        super.connect();
        try {
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }
}
