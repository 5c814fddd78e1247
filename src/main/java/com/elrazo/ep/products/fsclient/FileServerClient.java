package com.elrazo.ep.products.fsclient;

import com.elrazo.ep.products.fsclient.exception.FileServerConnectionException;
import com.elrazo.ep.products.fsclient.exception.FileTransferException;

import java.util.List;

/**
 * The file server client interface.
 */
public interface FileServerClient {
    /**
     * Constant variable that identifies the binary file transfer mode.
     */
    public final static int BINARY = 0;

    /**
     * Constant variable that identifies the ASCII file transfer mode.
     */
    public final static int ASCII  = 1;

    /**
     * Connects to sepcified file server according to configuration 
     * parameters set by the {@link FileServerClientFactory}.
     *
     * @throws FileServerConnectionException if unable to connect to file server.
     */
    public void connect() throws FileServerConnectionException;

    /**
     * Retrieves all the specified files from a remote host to a local host.
     *
     * @param remoteDirectory the name of directory to retrieve files from on the remote server.
     * @param localDirectory the directory on the local file system where the file(s) to be placed.
     * @param files a list of file names located in the remote directory to retrieve.
     *
     * @throws FileTransferException if transferring files failed. (details are in exception message)
     */
    public void get(String remoteDirectory, String localDirectory, List files) throws FileTransferException;

    /**
     * Retrieves a specified file from a remote host and saves it on a local host
     * using the same file name.
     * <p/>
     * The local and remote hosts are specified in configuration file.
     *
     * @param remoteDirectory the name of directory to retrieve files from on the remote server.
     * @param localDirectory the directory on the local file system where the file(s) to be placed.
     * @param fileName the name of a file located in the remote directory to retrieve.
     *
     * @throws FileTransferException if transferring file failed. (details are in exception message)
     */
    public void get(String remoteDirectory, String localDirectory, String fileName) throws FileTransferException;

    /**
     * Retrieves all files from a remote directory to a local directory.
     *
     * @param remoteDirectory the name of directory to retrieve files from on the remote server.
     * @param localDirectory the directory on the local file system where the file(s) to be placed.
     *
     * @throws FileTransferException if transferring files failed. (details are in exception message)
     */
    public void get(String remoteDirectory, String localDirectory) throws FileTransferException;

    /**
     * Sends the specified file(s) from the local host to the remote host.
     * <p/>
     * The local and remote hosts are specified in configuration file.
     *
     * @param localDirectory the directory on the local file system where the file(s) is located.
     * @param remoteDirectory the remote directory on the server to upload file to.
     * @param files a list of file names located in the local directory to upload.
     *
     * @throws FileTransferException if transferring files failed. (details are in exception message)
     */
    public void put(String localDirectory, String remoteDirectory, List files) throws FileTransferException;

    /**
     * Sends the specified file from the local directory to the remote host.
     * <p/>
     * The local and remote hosts are specified in configuration file.
     *
     * @param localDirectory the directory on the local file system where the file is located.
     * @param remoteDirectory the remote directory on the server to upload file to.
     * @param fileName the file name located in the local directory to upload.
     *
     * @throws FileTransferException if transferring file failed. (details are in exception message)
     */
    public void put(String localDirectory, String remoteDirectory, String fileName) throws FileTransferException;

    /**
     * Sends all files from the local directory to the remote host.
     * <p/>
     * The local and remote hosts are specified in configuration file.
     *
     * @param localDirectory the directory on the local file system where the files are located.
     * @param remoteDirectory the remote directory on the server to upload files to.
     *
     * @throws FileTransferException if transferring file failed. (details are in exception message)
     */
    public void put(String localDirectory, String remoteDirectory) throws FileTransferException;

    /**
     * Creates a directory on remote server.
     *
     * @param remoteDirectory full path of directory to create.
     *
     * @throws FileTransferException if making a directory fails.
     */
    public void mkDir(String remoteDirectory) throws FileTransferException;

    /**
     * Gets the list of files or directories located in the remote directory.
     *
     * @param remoteDirectory the server directory to retrieve files from.
     *
     * @return a string array of files and directories located in the remote directory.
     *
     * @throws FileTransferException if listing fails.
     */
    public String[] list(String remoteDirectory) throws FileTransferException;
    
    /**
     * Gets the list of files or directories located in the remote directory.
     *
     * @param remoteDirectory the server directory to retrieve files from.
     *
     * @return a RemoteFile array of files and directories located in the remote directory.
     *
     * @throws FileTransferException if listing fails.
     */
    public RemoteFile[] listFiles(String remoteDirectory) throws FileTransferException;

    /**
     * Checks to see if file exists on the remote server.
     *
     * @param filePath file path to check.
     *
     * @return <code>true</code> if file exists, <code>false</code> otherwise.
     *
     * @throws FileTransferException if checking existence fails.
     */
    public boolean exists(String filePath) throws FileTransferException;

    /**
     * Disconnect from file server.
     *
     * @throws FileServerConnectionException if disconnecting fails.
     */
    public void disconnect() throws FileServerConnectionException;

    /**
     * Sets the file transfer mode to either binary or ASCII.
     *
     * @param transferMode the transfer mode, one of the following constants:
     *        {@link FileServerClient#BINARY} or {@link FileServerClient#ASCII}
     *
     * @throws FileTransferException if setting transfer mode fails.
     */
    public void setFileTransferMode(int transferMode) throws FileTransferException;

    /**
     * Delete a remote directory on server.
     *
     * @param fullDirectoryPath full path of directory to delete.
     *
     * @throws FileTransferException if deleting directory fails.
     */
    public void deleteDir(String fullDirectoryPath) throws FileTransferException ;

}
