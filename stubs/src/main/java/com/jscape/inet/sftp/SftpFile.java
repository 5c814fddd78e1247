package com.jscape.inet.sftp;

/**
 * Stand-in for the directory entry of a commercial SFTP library that no registry here serves: one
 * entry of Sftp.getDirListing().
 */
public class SftpFile {
    private String filename;
    private long filesize;
    private boolean directory;

    SftpFile(String filename, long filesize, boolean directory) {
        this.filename = filename;
        this.filesize = filesize;
        this.directory = directory;
    }

    public String getFilename() throws SftpException {
        return filename;
    }

    public long getFilesize() throws SftpException {
        return filesize;
    }

    public boolean isDirectory() throws SftpException {
        return directory;
    }
}
