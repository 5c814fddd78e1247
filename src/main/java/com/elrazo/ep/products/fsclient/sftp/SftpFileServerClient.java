/*
 * Implements the file-server client operations over SFTP using the jscape Sftp class. connect
 * reads host, credentials and port (22 unless one is configured) from the FSClientConfiguration
 * singleton, opens the session, selects binary transfer and records the session's starting
 * directory. Every transfer and listing method validates its arguments with FileServerClientUtil
 * and then returns to that starting directory. Remote paths therefore resolve from that directory
 * no matter where an earlier call left the working directory. Name filters in the get and put
 * variants share one rule: "*" or "*.*" select everything, and any other filter loses its
 * asterisks and must occur, ignoring case, in the file name.
 */
package com.elrazo.ep.products.fsclient.sftp;

import com.elrazo.ep.products.fsclient.FSClientConfiguration;
import com.elrazo.ep.products.fsclient.FileServerClient;
import com.elrazo.ep.products.fsclient.RemoteFile;
import com.elrazo.ep.products.fsclient.exception.FileServerConnectionException;
import com.elrazo.ep.products.fsclient.exception.FileTransferException;
import com.elrazo.ep.products.fsclient.util.FileServerClientUtil;
import com.jscape.inet.sftp.Sftp;
import com.jscape.inet.sftp.SftpException;
import com.jscape.inet.sftp.SftpFile;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public class SftpFileServerClient implements FileServerClient
{
    private static final int 	DEFAULT_PORT = 22;
    private Sftp				sFtpClient;
    /**
     * Static, so all instances share it: each connect overwrites the directory that every
     * instance's later calls return to.
     */
    private static String   	homeDirPath;
    
    public SftpFileServerClient() {
        super();
    }

    public void connect() throws FileServerConnectionException 
    {
    	FSClientConfiguration configuration = FSClientConfiguration.getInstance();
    	String hostname = configuration.getHost();
    	String username = configuration.getUser();
    	String password = configuration.getPassword();
    	int 	port = DEFAULT_PORT;
    	if (configuration.isPortSpecified())
    	{
    		port = configuration.getPort();
    	}
    	connect(hostname, port, username, password);
    }

    private void connect(String lHost, int lPort, String lUser, String lPassword) 
    	throws FileServerConnectionException {
        try {
        	SshParameters params = new SshParameters(lHost , lPort , lUser, lPassword);
            // A new Sftp object is built on each connect; operations called before connect fail
            // because sFtpClient is still null.
            sFtpClient = new Sftp(params);
                       
            sFtpClient.connect();
            // Must follow the session connect, because setFileTransferMode calls the session
            // directly; its FileTransferException becomes a connection exception below.
            setFileTransferMode(BINARY);
            // Read right after login, so this is the directory the server starts the session in.
            homeDirPath = sFtpClient.getDir();
        } catch (SftpException e) {
            throw new FileServerConnectionException(e);
        } catch (FileTransferException e) {
            throw new FileServerConnectionException(e);
        }
    }

    public void get(String localDir, String remoteDir, List fileNameList)
        throws FileTransferException {
        try {
            FileServerClientUtil.validateLocalDir(localDir);
            FileServerClientUtil.validateRemoteDir(remoteDir);
            FileServerClientUtil.validateFileList(fileNameList);
            // Returning to the starting directory first makes remoteDir relative to it, not to
            // wherever a previous operation moved.
            setSftpHomeDirASWorkingDir();

            File lDir = new File(localDir);
            sFtpClient.setLocalDir(lDir);
            sFtpClient.setDir(remoteDir);
            // Names are downloaded one by one into localDir; a failure on any name throws and
            // leaves earlier downloads in place.
            for (int i = 0; i < fileNameList.size(); i++) {
            	sFtpClient.download(fileNameList.get(i).toString());
            }
        } catch (SftpException e) {
            throw new FileTransferException(e);
        }
    }

    public void get(String localDir, String remoteDir, String remoteFileNameFilter) 
    	throws FileTransferException {
        try {
            FileServerClientUtil.validateLocalDir(localDir);
            FileServerClientUtil.validateRemoteDir(remoteDir);
            FileServerClientUtil.validateFilenameFilter(remoteFileNameFilter);
            setSftpHomeDirASWorkingDir();
            
            File lDir = new File(localDir);
            sFtpClient.setDir(remoteDir);
            sFtpClient.setLocalDir(lDir);
            
            boolean download = false;
            String filenameFilter = remoteFileNameFilter;
            // Example: "*.CSV" becomes ".csv" and matches "report.csv" and also "a.csv.bak"; with
            // "*" or "*.*" every file is downloaded regardless of the match.
            if (filenameFilter.equals("*") || filenameFilter.equals("*.*")) {
            	download = true;
            } else {
            	// Wildcards are dropped; the rest is matched as a case-insensitive substring
            	filenameFilter = filenameFilter.replace("*", "").trim();
            }
            
            Enumeration sftpFiles = sFtpClient.getDirListing();
            while (sftpFiles.hasMoreElements()) {
            	SftpFile sftpFile = (SftpFile) sftpFiles.nextElement();
            	String filename = sftpFile.getFilename();
            	boolean add = false;
            	// Directories are never downloaded, even when every file is selected.
            	if (!sftpFile.isDirectory()) {
            		if (filename.toLowerCase().indexOf(filenameFilter.toLowerCase()) >= 0) {
            			add = true;
            		}
            		if (download || add) {
            			sFtpClient.download(filename);
            		}
            	}
            }
        } catch (SftpException e) {
            throw new FileTransferException(e);
        }
    }

    public void get(String localFile, String remoteFile)
        throws FileTransferException {
        try {
            FileServerClientUtil.validateLocalFile(localFile, false);
            FileServerClientUtil.validateRemoteFile(remoteFile);
            setSftpHomeDirASWorkingDir();
            
            // FileOutputStream creates or truncates localFile, and try-with-resources closes it
            // after the download or on failure.
            try (FileOutputStream fos = new FileOutputStream(new File(localFile))) {
                sFtpClient.download(fos , remoteFile);
            }
        } catch (SftpException e) {
            throw new FileTransferException(e);
        } catch (IOException e) {
            throw new FileTransferException(e);
        }
    }

    public void put(String srcDir, String destDir, List fileNameList)
        throws FileTransferException {
        try {
            FileServerClientUtil.validateLocalDir(srcDir);
            FileServerClientUtil.validateRemoteDir(destDir);
            FileServerClientUtil.validateFileList(fileNameList);
            setSftpHomeDirASWorkingDir();
            
            File sDir = new File(srcDir);
            sFtpClient.setDir(destDir);
            sFtpClient.setLocalDir(sDir);
            File sfi = null;
            
            for (int i = 0; i < fileNameList.size(); i++) {
                // Each name is joined to srcDir with the platform separator; for example "out" and
                // "a.txt" give "out/a.txt" on Unix.
                String sFileName = new StringBuffer().append(srcDir)
                    .append(File.separator).append(fileNameList.get(i)).toString();
                    sfi = new File(sFileName);
                    
                    // A directory is reported on standard output and skipped, but a missing name
                    // throws and stops the loop, leaving earlier uploads on the server.
                    if (sfi.exists()) {
                        if (sfi.isDirectory()) {
                            System.out.println(
                                " Can not upload [" + sfi.getAbsolutePath() +
                                "]. It is a directory.");
                        } else if (sfi.isFile()) {
                        	sFtpClient.upload(sfi);
                        }
                    } else {
                        throw new FileTransferException(
                            " File [" + sfi.getAbsolutePath() +
                            "] not found on local machine.");
                    }
            }
        } catch (SftpException e) {
            throw new FileTransferException(e);
        }
    }

    public void put(String srcDir, String destDir, String localFileNameFilter)
        throws FileTransferException {
        try {
            FileServerClientUtil.validateLocalDir(srcDir);
            FileServerClientUtil.validateRemoteDir(destDir);
            FileServerClientUtil.validateFilenameFilter(localFileNameFilter);
            setSftpHomeDirASWorkingDir();
            
            File sDir = new File(srcDir);
            File[] matchingFiles;
            
            if (localFileNameFilter.equals("*") || localFileNameFilter.equals("*.*")) {
            	// The unfiltered listing includes subdirectories; the loop below reports and skips
            	// them.
            	matchingFiles = sDir.listFiles();
            } else {
            	// Same filter rule as the remote get: "*" is dropped, and the rest must appear,
            	// ignoring case, somewhere in the name.
            	final String FILTER = localFileNameFilter.replace("*", "").trim().toLowerCase();
            	// Example: "Data*" becomes "data" and matches "mydata.txt" and "DATA_OLD"; FILTER
            	// is lowercased once, and each name is lowercased before the test.
            	matchingFiles = sDir.listFiles(new FilenameFilter()
            			{
            				public boolean accept(File dir, String name)
            				{
            					return name.toLowerCase().indexOf(FILTER) >= 0;
            				}
            			});
            }

            // The remote directory is set only after the local listing and resolves from the
            // starting directory set above.
            sFtpClient.setDir(destDir);
            sFtpClient.setLocalDir(sDir);
            File sfi = null;
            
            for (int i = 0; i < matchingFiles.length; i++) {
            	sfi = matchingFiles[i];
                if (sfi.isDirectory()) {
                    System.out.println(
                        " Can not upload [" + sfi.getAbsolutePath() +
                        "]. It is a directory.");
                } else if (sfi.isFile()) {
                	sFtpClient.upload(sfi);
                }
            }
        } catch (SftpException e) {
            throw new FileTransferException(e);
        }
    }

    public void put(String localFile, String remoteFile)
        throws FileTransferException {
        try {
            FileServerClientUtil.validateLocalFile(localFile, true);
            FileServerClientUtil.validateRemoteFile(remoteFile);
            setSftpHomeDirASWorkingDir();
            
            File sfi = new File(localFile);
            // remoteFile resolves from the starting directory, so a bare name lands there.
            sFtpClient.upload(sfi, remoteFile);
        } catch (SftpException e) {
            throw new FileTransferException(e);
        }
    }

    public void mkDir(String dirPath) throws FileTransferException {
        try {
            FileServerClientUtil.validateRemoteDir(dirPath);
            setSftpHomeDirASWorkingDir();
            // Backslashes count as separators and StringTokenizer drops empty parts, so "a\b" and
            // "/a//b/" both become the steps a, b; a leading slash does not make the path
            // absolute, because the walk starts in the starting directory.
            String cDirPath = dirPath.replace('\\', '/').trim();
            StringTokenizer st = new StringTokenizer(cDirPath, "/");

            // Walk the path, creating each missing component and descending into it
            while (st.hasMoreElements()) {
                String dirName = st.nextToken().trim();
                // Lists the current level; any entry with this name, compared ignoring case,
                // counts as present whatever its type.
                Enumeration sftpFiles = sFtpClient.getDirListing();
                boolean childDirExists = false;
                while(sftpFiles.hasMoreElements() && childDirExists == false){
                	SftpFile sftpFile = (SftpFile) sftpFiles.nextElement();
                	       
                	if(sftpFile.getFilename().equalsIgnoreCase(dirName))
                	{
                		childDirExists = true;
                	}
                }
                if(childDirExists == false){
                	sFtpClient.makeDir(dirName);
                }
                // Descending after each step makes the next token a child of this one; the working
                // directory ends inside the last component.
                sFtpClient.setDir(dirName);
            }
        } catch (SftpException e) {
            throw new FileTransferException(e);
        }
    }

    public String[] list(String dirPath) throws FileTransferException {
        List fileNameList = new ArrayList();
        try {
            FileServerClientUtil.validateRemoteDir(dirPath);
            setSftpHomeDirASWorkingDir();
            sFtpClient.setDir(dirPath);

            Enumeration sftpFiles = sFtpClient.getDirListing();
            while (sftpFiles.hasMoreElements()) {
            	SftpFile sftpFile = (SftpFile) sftpFiles.nextElement();
            	// Collects the name of every entry, directories included, in listing order.
            	fileNameList.add(sftpFile.getFilename());
            }
        } catch (SftpException e) {
            throw new FileTransferException(e);
        }
        return (String[]) fileNameList.toArray(new String[fileNameList.size()]);
    }

    public RemoteFile[] listFiles(String dirPath) throws FileTransferException {
        List fileList = new ArrayList();

        try {
            FileServerClientUtil.validateRemoteDir(dirPath);
            setSftpHomeDirASWorkingDir();
            // Leaves the working directory at dirPath; the next operation resets it before use.
            sFtpClient.setDir(dirPath);
            
            Enumeration sftpFiles = sFtpClient.getDirListing();
            while (sftpFiles.hasMoreElements()) {
            	SftpFile sftpFile = (SftpFile) sftpFiles.nextElement();
            	fileList.add(new RemoteFile(sftpFile));
            }
        } catch (SftpException e) {
            throw new FileTransferException(e);
        }
        return (RemoteFile[]) fileList.toArray(
            new RemoteFile[fileList.size()]);
    }

    public boolean exists(String fileName) throws FileTransferException {
        boolean exists = false;
        try {
        	FileServerClientUtil.validateRemoteFile(fileName);
            setSftpHomeDirASWorkingDir();
            // A successful timestamp read is taken as proof that fileName exists; the timestamp
            // itself is not used.
            sFtpClient.getFileTimestamp(fileName);
            exists = true;
        } catch(SftpException e) {
            // Not a readable file; check whether it is a directory instead
            try {
            	// On success this fallback leaves the working directory at fileName; later
            	// operations reset it before use.
            	sFtpClient.setDir(fileName);
            	sFtpClient.getDirListingAsString();
            	exists = true;
            } catch (SftpException se) {
                exists = false;
            }
        }
        return exists;
    }

    public void disconnect() throws FileServerConnectionException {
    	// Requires a prior connect, since sFtpClient is null until then.
    	sFtpClient.disconnect();
    }

    private void  setSftpHomeDirASWorkingDir() throws SftpException{
    	// homeDirPath is the directory saved by the most recent connect on any instance.
    	sFtpClient.setDir(homeDirPath);
    }
    
	/**
	 * Needs a prior connect. connect() calls this itself with BINARY right after the session opens.
	 */
	public void setFileTransferMode(int fileTxfMode)
		throws FileTransferException {
		// anything but ASCII selects binary mode
		if (fileTxfMode == ASCII) {
			sFtpClient.setAscii();
		} else {
			sFtpClient.setBinary();
		}
	}
	
	public void deleteDir(String dirPath) throws FileTransferException
	{
		try {
			FileServerClientUtil.validateRemoteDir(dirPath);
			if (exists(dirPath) == true)
			{
				// exists may leave the working directory inside dirPath after probing, so the
				// starting directory is set again before deleting.
				setSftpHomeDirASWorkingDir();
				sFtpClient.deleteDir(dirPath , true);
			}
		} catch (SftpException e) {
			throw new FileTransferException(e);
		}
	}

}
