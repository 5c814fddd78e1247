package com.jscape.inet.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the SFTP client of a commercial SFTP library that no registry here serves. It holds
 * only the members that SftpFileServerClient calls and hands the work on to JSch's ChannelSftp,
 * logging in with the password. No known-hosts file is configured, so the server's host key is
 * taken as offered.
 */
public class Sftp {
    private SshParameters parameters;
    private Session session;
    private ChannelSftp channel;
    private File localDir;

    public Sftp(SshParameters parameters) {
        this.parameters = parameters;
    }

    public void connect() throws SftpException {
        try {
            session = new JSch().getSession(parameters.getUser(), parameters.getHost(), parameters.getPort());
            session.setPassword(parameters.getPassword());
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
        } catch (JSchException e) {
            disconnect();
            throw new SftpException(e);
        }
    }

    public void disconnect() {
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    public String getDir() throws SftpException {
        try {
            return channel.pwd();
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e);
        }
    }

    public void setDir(String dir) throws SftpException {
        try {
            channel.cd(dir);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e);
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
    public void download(String remoteFile) throws SftpException {
        try {
            channel.get(remoteFile, new File(localDir, new File(remoteFile).getName()).getPath());
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e);
        }
    }

    public void download(OutputStream out, String remoteFile) throws SftpException {
        try {
            channel.get(remoteFile, out);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e);
        }
    }

    /**
     * Uploads a local file into the current remote directory under its own name.
     */
    public void upload(File file) throws SftpException {
        upload(file, file.getName());
    }

    public void upload(File file, String remoteFile) throws SftpException {
        try {
            channel.put(file.getPath(), remoteFile);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e);
        }
    }

    /**
     * Lists the current remote directory, without "." and "..".
     *
     * @return an Enumeration of SftpFile.
     */
    public Enumeration getDirListing() throws SftpException {
        Vector listing = new Vector();
        Vector entries = list(".");
        for (int i = 0; i < entries.size(); i++) {
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) entries.get(i);
            listing.add(new SftpFile(entry.getFilename(), entry.getAttrs().getSize(), entry.getAttrs().isDir()));
        }
        return listing.elements();
    }

    /**
     * Lists the current remote directory in long form, one entry a line.
     */
    public String getDirListingAsString() throws SftpException {
        StringBuffer listing = new StringBuffer();
        Vector entries = list(".");
        for (int i = 0; i < entries.size(); i++) {
            listing.append(((ChannelSftp.LsEntry) entries.get(i)).getLongname()).append("\n");
        }
        return listing.toString();
    }

    public void makeDir(String dir) throws SftpException {
        try {
            channel.mkdir(dir);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e);
        }
    }

    /**
     * Returns the modification time of a remote file; fails for a missing file.
     */
    public Date getFileTimestamp(String remoteFile) throws SftpException {
        try {
            return new Date(channel.stat(remoteFile).getMTime() * 1000L);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e);
        }
    }

    /**
     * Removes a remote directory; when recursive, everything it holds first.
     */
    public void deleteDir(String dir, boolean recursive) throws SftpException {
        try {
            if (recursive) {
                Vector entries = list(dir);
                for (int i = 0; i < entries.size(); i++) {
                    ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) entries.get(i);
                    String path = dir + "/" + entry.getFilename();
                    if (entry.getAttrs().isDir()) {
                        deleteDir(path, true);
                    } else {
                        channel.rm(path);
                    }
                }
            }
            channel.rmdir(dir);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e);
        }
    }

    /**
     * SFTP carries bytes unchanged in either mode, so there is nothing to switch.
     */
    public void setAscii() {
    }

    /**
     * SFTP carries bytes unchanged in either mode, so there is nothing to switch.
     */
    public void setBinary() {
    }

    /**
     * Lists a remote directory, without "." and "..".
     */
    private Vector list(String dir) throws SftpException {
        try {
            Vector kept = new Vector();
            Vector entries = channel.ls(dir);
            for (int i = 0; i < entries.size(); i++) {
                String name = ((ChannelSftp.LsEntry) entries.get(i)).getFilename();
                if (!name.equals(".") && !name.equals("..")) {
                    kept.add(entries.get(i));
                }
            }
            return kept;
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException(e);
        }
    }
}
