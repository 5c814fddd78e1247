package com.jscape.inet.ftp;

/**
 * Stand-in for the directory entry of a commercial FTP library that no registry here serves: one
 * entry of Ftp.getDirListing().
 */
public class FtpFile {
    private String filename;
    private long filesize;
    private boolean directory;

    FtpFile(String filename, long filesize, boolean directory) {
        this.filename = filename;
        this.filesize = filesize;
        this.directory = directory;
    }

    public String getFilename() {
        return filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public boolean isDirectory() {
        return directory;
    }
}
