/*
 * Implements the FileServerClient operations over FTPS with the jscape Ftps client. connect opens
 * one session using the FSClientConfiguration singleton, switches it to binary mode and records
 * the server's initial working directory. Every transfer, listing and directory method first
 * changes back to that recorded directory, so relative remote paths resolve from the login
 * directory and not from wherever the previous call left the session. connect must run before any
 * other method, because they all use the session it creates. The recorded directory is a static
 * field, so every instance shares it and it holds the value from the most recent connect.
 */
package com.elrazo.ep.products.fsclient.ftps;

import com.elrazo.ep.products.fsclient.FSClientConfiguration;
import com.elrazo.ep.products.fsclient.FileServerClient;
import com.elrazo.ep.products.fsclient.RemoteFile;
import com.elrazo.ep.products.fsclient.exception.FileServerConnectionException;
import com.elrazo.ep.products.fsclient.exception.FileTransferException;
import com.elrazo.ep.products.fsclient.util.FileServerClientUtil;
import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpFile;
import com.jscape.inet.ftps.Ftps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public class FtpsFileServerClient implements FileServerClient {
	/**
	 * The single session created by connect; it stays null until connect has run.
	 */
	private Ftps ftpsClient;

	private static String homeDirPath;
	private static final int DEFAULT_PORT = 21;
	
	public FtpsFileServerClient(){
	}

	public void connect() throws FileServerConnectionException{
		final FSClientConfiguration config = FSClientConfiguration.getInstance();
		
		final String host = config.getHost();
		final String username = config.getUser();
		final String password = config.getPassword();

		// Port 21 is used unless the configuration explicitly marks a port as specified.
		int port = DEFAULT_PORT;
		if (config.isPortSpecified()) {
			port = config.getPort();
		}
		this.connect(host, username, password, port);
	}

	private void connect(String host, String username, String password, int port) throws FileServerConnectionException
	{		
		try {
			this.ftpsClient = new Ftps(host, username, password, port);
			// Order matters: the session must be connected before the transfer mode can be set,
			// and before getDir can report the login directory that later calls return to.
			this.ftpsClient.connect();
			this.setFileTransferMode(BINARY);
			FtpsFileServerClient.homeDirPath = this.ftpsClient.getDir();
			
		} catch(FtpException fe) {
			throw new FileServerConnectionException(fe);
		} catch(FileTransferException fe) {
			throw new FileServerConnectionException(fe);
		}
		
	}
	
	public void get(String localDir, String remoteDir, List fileList) throws FileTransferException {
		try {
			FileServerClientUtil.validateLocalDir(localDir);
			FileServerClientUtil.validateRemoteDir(remoteDir);
			FileServerClientUtil.validateFileList(fileList);
			
			// Resetting to the login directory first makes remoteDir relative to it; downloads
			// land in localDir under their remote names.
			this.setFtpsHomeDirASWorkingDir();

			File local_dir = new File(localDir);
			this.ftpsClient.setLocalDir(local_dir);
			
			this.ftpsClient.setDir(remoteDir);
			
			for (int index = 0; index < fileList.size(); index++) {				
				// Entries are turned into names with toString. A failure on one file stops the
				// loop, and files already downloaded stay in localDir.
				this.ftpsClient.download(fileList.get(index).toString());
			}

		} catch (FtpException ftpe) {
			throw new FileTransferException(ftpe);
		}
	}
	
	public void get(String localDir, String remoteDir, String filenameFilter) throws FileTransferException {
		try {
			FileServerClientUtil.validateLocalDir(localDir);
			FileServerClientUtil.validateRemoteDir(remoteDir);
			FileServerClientUtil.validateFilenameFilter(filenameFilter);
			
			this.setFtpsHomeDirASWorkingDir();
			
			File local_dir = new File(localDir);
			
			this.ftpsClient.setDir(remoteDir);
			this.ftpsClient.setLocalDir(local_dir);
			
			System.out.println("fileNameFilter " + filenameFilter);
			
			boolean downloadAll = false;

			// Exactly "*" or "*.*" downloads every file. Any other pattern has its asterisks
			// removed and becomes a case-insensitive substring test, so "*.CSV" becomes ".CSV" and
			// matches "report.csv".
			if(filenameFilter.equals("*") || filenameFilter.equals("*.*")) {
				downloadAll = true;
			} else {
				filenameFilter = filenameFilter.replace("*", "").trim();
			}
			
			Enumeration ftps_dirListing = this.ftpsClient.getDirListing();
			FtpFile ftp_remotefile;
			String filename;
			boolean filenameFilterMatched;
			while(ftps_dirListing.hasMoreElements()) {
				ftp_remotefile = (FtpFile)ftps_dirListing.nextElement();
				filename = ftp_remotefile.getFilename();
				// Directories in the listing are skipped, and subdirectories are not searched.
				if(!ftp_remotefile.isDirectory()) {
					filenameFilterMatched = (filename.toLowerCase().indexOf(filenameFilter.toLowerCase()) >= 0);
					// isInsideDir rejects a remote name that would resolve outside localDir once
					// it is joined to it.
					if((downloadAll || filenameFilterMatched) && isInsideDir(localDir, filename)) {
						this.ftpsClient.download(filename);
					}
				}
			}
		} catch (FtpException ftpe) {
			throw new FileTransferException(ftpe);
		}
	}
	
	public void get(String localFile, String remoteFile) throws FileTransferException {
		try{
			FileServerClientUtil.validateLocalFile(localFile,false);
			FileServerClientUtil.validateRemoteFile(remoteFile);

			this.setFtpsHomeDirASWorkingDir();

			// try-with-resources closes the local stream even when the download throws; the local
			// file is created or truncated before any data arrives.
			try (FileOutputStream fos = new FileOutputStream(new File(localFile))) {
				this.ftpsClient.download(fos, remoteFile);
			}

		} catch(FtpException ftpe){
			throw new FileTransferException(ftpe);
		} catch(IOException ie){
			throw new FileTransferException(ie);
		}				
	}

	public void put(String localDir, String remoteDir, List fileList) throws FileTransferException {
		try {
			FileServerClientUtil.validateLocalDir(localDir);
			FileServerClientUtil.validateRemoteDir(remoteDir);
			FileServerClientUtil.validateFileList(fileList);
			
			this.setFtpsHomeDirASWorkingDir();
		
			File local_dir = new File(localDir);
			this.ftpsClient.setDir(remoteDir);
			this.ftpsClient.setLocalDir(local_dir);
			
			File local_file = null;
					
			for (int index = 0; index < fileList.size(); index++) {				
				// A missing local file throws and ends the loop, so earlier files in the list are
				// already uploaded. Directories are reported on stdout and skipped; entries that
				// are neither file nor directory are passed over silently.
				local_file = new File(localDir + File.separator + fileList.get(index));
				if(!local_file.exists()) {
					throw new FileTransferException(" File [" + local_file.getAbsolutePath() + "] not found on local machine.");
				} else if(local_file.isDirectory()) {
					System.out.println(" Can not upload [" + local_file.getAbsolutePath() + "]. It is a directory.");
				}
				else if(local_file.isFile()) {
					this.ftpsClient.upload(local_file);
				}
			}
		} catch (FtpException ftpe) {
			throw new FileTransferException(ftpe);
		}

	}

	public void put(String localDir, String remoteDir, String filenameFilter) throws FileTransferException {

		try {
			FileServerClientUtil.validateLocalDir(localDir);
			FileServerClientUtil.validateRemoteDir(remoteDir);
			FileServerClientUtil.validateFilenameFilter(filenameFilter);

			this.setFtpsHomeDirASWorkingDir();

			File local_dir = new File(localDir);
			
			File[] files;			
			// Same pattern rule as the filtered get, but applied to local names through listFiles;
			// the substring test is case-insensitive because both the names and FILTER are
			// lowercased.
			if(filenameFilter.equals("*") || filenameFilter.equals("*.*")) {
				files = local_dir.listFiles();
			} else {				
				final String FILTER = filenameFilter.replace("*", "").trim().toLowerCase();
				FilenameFilter fileNameFilter = new FilenameFilter() {
			        public boolean accept(File dir, String f) {
			        	f = f.toLowerCase();
			            return (f.indexOf(FILTER) >= 0);
			        }
			     };

				files = local_dir.listFiles(fileNameFilter);				
			}
			// The remote directory is changed only after the local listing is built; each upload
			// keeps its local name inside remoteDir.
			this.ftpsClient.setDir(remoteDir);
			this.ftpsClient.setLocalDir(local_dir);
			
			File localFile;
			for(int index = 0; index<files.length; index++) {
				localFile = files[index];
				if(localFile.isDirectory()) {
					System.out.println(" Can not upload [" + localFile.getAbsolutePath() + "]. It is a directory.");
				}
				else if(localFile.isFile()) {
					this.ftpsClient.upload(localFile);
				}
			}
			
		} catch (FtpException ftpe) {
			throw new FileTransferException(ftpe);
		}

	}

	public void put(String localFile, String remoteFile) throws FileTransferException {
		try{
			FileServerClientUtil.validateLocalFile(localFile,true);
			FileServerClientUtil.validateRemoteFile(remoteFile);
			this.setFtpsHomeDirASWorkingDir();

			File local_file = new File(localFile);
			// remoteFile is resolved relative to the login directory set just above.
			this.ftpsClient.upload(local_file, remoteFile);

		} catch(FtpException ftpe){
			throw new FileTransferException(ftpe);
		}
	}

	public void mkDir(String remoteDir) throws FileTransferException {
		boolean dirExists = false;

		try{
			FileServerClientUtil.validateRemoteDir(remoteDir);
			this.setFtpsHomeDirASWorkingDir();

			// Backslashes become slashes, and StringTokenizer drops empty segments, so "a\b//c"
			// walks the segments a, b, c in turn.
			remoteDir = remoteDir.replace('\\','/').trim();
			StringTokenizer dirTokens = new StringTokenizer(remoteDir,"/");
			String dirName;
			FtpFile ftp_remotefile;
			while(dirTokens.hasMoreElements()) {
				dirName = dirTokens.nextToken().trim();
				Enumeration ftps_dirListing = this.ftpsClient.getDirListing();
				dirExists = false;
					while(ftps_dirListing.hasMoreElements() && !dirExists) {
						ftp_remotefile = (FtpFile)ftps_dirListing.nextElement();
						// Any entry with the same name, compared ignoring case, counts as
						// existing, whether it is a file or a directory.
						if(ftp_remotefile.getFilename().equalsIgnoreCase(dirName))
							dirExists = true;
					}
					if(!dirExists)
						this.ftpsClient.makeDir(dirName);
					
					// Changing into each segment makes the next listing and makeDir apply one
					// level deeper; the session stays in the last segment until the next call
					// resets it.
					this.ftpsClient.setDir(dirName);
			}

		} catch(FtpException ftpe){
			throw new FileTransferException(ftpe);
		}
	}


	public String[] list(String remoteDir) throws FileTransferException {
		List list = new ArrayList();

		try{
			FileServerClientUtil.validateRemoteDir(remoteDir);
			this.setFtpsHomeDirASWorkingDir();

			this.ftpsClient.setDir(remoteDir);

			Enumeration ftps_dirListing = this.ftpsClient.getDirListing();
			FtpFile ftp_remotefile;
			String filename;
			while(ftps_dirListing.hasMoreElements())
			{
				ftp_remotefile = (FtpFile)ftps_dirListing.nextElement();
				filename = ftp_remotefile.getFilename();		
				// Only names are collected, directories included, in the order the server lists
				// them.
				list.add(filename);
			}

		} catch(FtpException ftpe){
			throw new FileTransferException(ftpe);
		}
		return (String[])list.toArray(new String[list.size()]);
	}

	public RemoteFile[] listFiles(String remoteDir) throws FileTransferException {
		List list = new ArrayList();
		
		try {
			FileServerClientUtil.validateRemoteDir(remoteDir);
			this.setFtpsHomeDirASWorkingDir();

			this.ftpsClient.setDir(remoteDir);
			
			FtpFile ftp_remotefile;
			Enumeration ftps_dirListing = this.ftpsClient.getDirListing();

			while(ftps_dirListing.hasMoreElements()) {
				ftp_remotefile = (FtpFile)ftps_dirListing.nextElement();
				list.add(new RemoteFile(ftp_remotefile));
			}

		} catch(FtpException ftpe) {
			throw new FileTransferException(ftpe);			
		}
		
		return (RemoteFile[])list.toArray(new RemoteFile[list.size()]);
	}

	public boolean exists(String path) throws FileTransferException {
		boolean exists = false;
		try {
			FileServerClientUtil.validateRemoteFile(path);
			this.setFtpsHomeDirASWorkingDir();
			
			// A file is detected by asking for its timestamp. If that fails, the path is tried as
			// a directory by changing into it and listing it, and false is returned only when both
			// attempts fail.
			this.ftpsClient.getFileTimestamp(path);
			exists = true;
		} catch(FtpException ftpe) {
			// check dir
			try {
				this.ftpsClient.setDir(path);
				
				this.ftpsClient.getDirListingAsString();
				
				exists = true;
			} catch(FtpException fe) {
				exists = false;
			}
		}
		return exists;
	}

	public void disconnect() throws FileServerConnectionException {
		try {
			// The working directory is not reset here; the session is simply closed.
			this.ftpsClient.disconnect();
		} catch (FtpException e) {
			throw new FileServerConnectionException(e);
		}
	}

	/**
	 * Both paths are made canonical, so ".." and links are resolved before the prefix check. With
	 * dir "/data/in", "../etc/x" gives "/data/etc/x" and fails. Appending the separator keeps
	 * "/data/inbox/f" from passing as a child of "/data/in".
	 */
	private static boolean isInsideDir(String dir, String filename) throws FileTransferException {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, filename).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException ie) {
			throw new FileTransferException(ie);
		}
	}

	private void setFtpsHomeDirASWorkingDir() throws FileTransferException {
		try {
			this.ftpsClient.setDir(homeDirPath);
		} catch (FtpException e) {
			throw new FileTransferException(e);
		}
	}
	
	public void setFileTransferMode(int mode) throws FileTransferException {
		try {
			// anything but ASCII selects binary
			if(mode == ASCII) {
				this.ftpsClient.setAscii();				
			} else {
				this.ftpsClient.setBinary();
			}
		} catch (FtpException e) {
			throw new FileTransferException(e);
		}
	}
	
	public void deleteDir(String dirName) throws FileTransferException {
		try {
			FileServerClientUtil.validateRemoteDir(dirName);
			
			// A directory that does not exist returns without error, so a repeated delete does
			// nothing.
			boolean exists = this.exists(dirName);
			if(!exists) return;

			// exists() may have left the working directory inside dirName
			this.setFtpsHomeDirASWorkingDir();
			this.ftpsClient.deleteDir(dirName, true);
		} catch(FtpException ftpe) {
			throw new FileTransferException(ftpe);
		}
	}
}
