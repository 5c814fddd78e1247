/*
 * Holds the name, size and file-or-directory flag of one remote listing entry, filled from an SFTP
 * entry, an FTP entry or a local java.io.File, so callers get one type for every protocol. Setters
 * can change the values afterwards, and isDirectory is always the negation of the file flag.
 */
package com.elrazo.ep.products.fsclient;

import com.elrazo.ep.products.fsclient.exception.FileTransferException;
import com.jscape.inet.ftp.FtpFile;
import com.jscape.inet.sftp.SftpException;
import com.jscape.inet.sftp.SftpFile;

import java.io.File;

public class RemoteFile {
    private String path;
    private String name;
    private long size;
    private boolean file;

    /**
     * Leaves name null, size 0 and file false, so the entry reads as a directory until
     * setFile(true) is called.
     */
    public RemoteFile(){
    }

    /**
     * SftpFile getters can throw SftpException, which is wrapped so callers only handle
     * FileTransferException.
     */
    public RemoteFile(SftpFile sftpFile) throws FileTransferException {
        try {
            this.name = sftpFile.getFilename();
            this.size = sftpFile.getFilesize();
            this.file = !sftpFile.isDirectory();
        } catch (SftpException e) {
            throw new FileTransferException(e);
        }
    }

    public RemoteFile(File file){
        this.name = file.getName();
        this.size = file.length();
        // File.isFile is false for a missing path as well as a directory, so both are reported as
        // directories.
        this.file = file.isFile();
    }

    public RemoteFile(FtpFile ftpFile){
        this.name = ftpFile.getFilename();
        this.size = ftpFile.getFilesize();
        this.file = !ftpFile.isDirectory();
    }

    public boolean isDirectory() {
        return !isFile();
    }

    public boolean isFile() {
        return this.file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String toString(){
        StringBuffer buffer = new StringBuffer();
        buffer.append("RemoteFile[ ")
            .append("FileName: " + getName())
            .append(" FileSize: " + getSize())
            .append(" Directory: " + isDirectory())
            .append(" ]");
        return buffer.toString();
    }


}
