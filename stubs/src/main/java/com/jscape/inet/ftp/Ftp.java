package com.jscape.inet.ftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the FTP client of a commercial FTP library that no registry here serves. It holds
 * only the members that the file server clients call and hands the work on to commons-net's
 * FTPClient, with passive data connections. When a proxy host is set, the control and data
 * connections go through that HTTP proxy (CONNECT), with the proxy credentials if any.
 */
public class Ftp {
    private static String proxyHost;
    private static int proxyPort;
    private static String proxyUser;
    private static String proxyPassword;

    private String host;
    private String user;
    private String password;
    private int port;
    private int blockTransferSize;
    private File localDir;

    /**
     * The commons-net client of the current connection.
     */
    protected FTPClient client;

    public Ftp(String host, String user, String password, int port) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.port = port;
    }

    /**
     * Sets the HTTP proxy used by every Ftp connected afterwards; a null or empty host means none.
     */
    public static void setProxyHost(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    }

    public static void setProxyAuthentication(String user, String password) {
        proxyUser = user;
        proxyPassword = password;
    }

    public void setBlockTransferSize(int size) {
        blockTransferSize = size;
    }

    /**
     * Returns a new commons-net client for this connection.
     */
    protected FTPClient createClient() {
        if (proxyHost != null && proxyHost.length() > 0) {
            return new FTPHTTPClient(proxyHost, proxyPort, proxyUser, proxyPassword);
        }
        return new FTPClient();
    }

    /**
     * Connects and logs in; the session starts in the login directory.
     */
    public void connect() throws FtpException {
        client = createClient();
        client.setBufferSize(blockTransferSize);
        try {
            client.connect(host, port);
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, password)) {
                String reply = client.getReplyString();
                client.disconnect();
                throw new FtpException(reply.trim());
            }
            client.enterLocalPassiveMode();
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    public void disconnect() throws FtpException {
        try {
            client.logout();
            client.disconnect();
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    public String getDir() throws FtpException {
        try {
            String dir = client.printWorkingDirectory();
            check(dir != null);
            return dir;
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    public void setDir(String dir) throws FtpException {
        try {
            check(client.changeWorkingDirectory(dir));
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    /**
     * Sets the local directory that download(String) writes into.
     */
    public void setLocalDir(File dir) {
        localDir = dir;
    }

    /**
     * Downloads a remote file into the local directory under its own name.
     */
    public void download(String remoteFile) throws FtpException {
        try {
            OutputStream out = new FileOutputStream(new File(localDir, new File(remoteFile).getName()));
            try {
                download(out, remoteFile);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    public void download(OutputStream out, String remoteFile) throws FtpException {
        try {
            check(client.retrieveFile(remoteFile, out));
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    /**
     * Uploads a local file into the current remote directory under its own name.
     */
    public void upload(File file) throws FtpException {
        upload(file, file.getName());
    }

    public void upload(File file, String remoteFile) throws FtpException {
        try {
            InputStream in = new FileInputStream(file);
            try {
                check(client.storeFile(remoteFile, in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    /**
     * Lists the current remote directory, without "." and "..".
     *
     * @return an Enumeration of FtpFile.
     */
    public Enumeration getDirListing() throws FtpException {
        Vector listing = new Vector();
        FTPFile[] files = listFiles(null);
        for (int i = 0; i < files.length; i++) {
            listing.add(new FtpFile(files[i].getName(), files[i].getSize(), files[i].isDirectory()));
        }
        return listing.elements();
    }

    /**
     * Lists the current remote directory as the server wrote it, one entry a line.
     */
    public String getDirListingAsString() throws FtpException {
        StringBuffer listing = new StringBuffer();
        FTPFile[] files = listFiles(null);
        for (int i = 0; i < files.length; i++) {
            listing.append(files[i].getRawListing()).append("\r\n");
        }
        return listing.toString();
    }

    public void makeDir(String dir) throws FtpException {
        try {
            check(client.makeDirectory(dir));
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    /**
     * Returns the modification time of a remote file (MDTM); fails for a missing file.
     */
    public Date getFileTimestamp(String remoteFile) throws FtpException {
        try {
            Calendar time = client.mdtmCalendar(remoteFile);
            check(time != null);
            return time.getTime();
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    /**
     * Removes a remote directory; when recursive, everything it holds first.
     */
    public void deleteDir(String dir, boolean recursive) throws FtpException {
        try {
            if (recursive) {
                FTPFile[] files = listFiles(dir);
                for (int i = 0; i < files.length; i++) {
                    String path = dir + "/" + files[i].getName();
                    if (files[i].isDirectory()) {
                        deleteDir(path, true);
                    } else {
                        check(client.deleteFile(path));
                    }
                }
            }
            check(client.removeDirectory(dir));
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    public void setAscii() throws FtpException {
        setFileType(FTP.ASCII_FILE_TYPE);
    }

    public void setBinary() throws FtpException {
        setFileType(FTP.BINARY_FILE_TYPE);
    }

    private void setFileType(int fileType) throws FtpException {
        try {
            check(client.setFileType(fileType));
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    /**
     * Lists a remote directory (the current one for null), without "." and "..".
     */
    private FTPFile[] listFiles(String dir) throws FtpException {
        try {
            FTPFile[] files = client.listFiles(dir);
            check(FTPReply.isPositiveCompletion(client.getReplyCode()));
            Vector kept = new Vector();
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null && !files[i].getName().equals(".") && !files[i].getName().equals("..")) {
                    kept.add(files[i]);
                }
            }
            return (FTPFile[]) kept.toArray(new FTPFile[kept.size()]);
        } catch (IOException e) {
            throw new FtpException(e);
        }
    }

    /**
     * Raises the server's last reply when a command was refused.
     */
    private void check(boolean done) throws FtpException {
        if (!done) {
            throw new FtpException(client.getReplyString().trim());
        }
    }
}
