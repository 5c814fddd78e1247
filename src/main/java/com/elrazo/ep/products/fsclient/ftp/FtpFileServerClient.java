/*
 * Implements FileServerClient over FTP with the com.jscape Ftp class. connect reads the host,
 * credentials, port and optional proxy from FSClientConfiguration, opens the session in binary
 * mode and records the server's working directory after login. Each transfer, listing and
 * directory call then validates its arguments through FileServerClientUtil and resets the remote
 * working directory to that login directory, so remote paths never depend on where an earlier call
 * left the session. connect must run before any other method, because ftpClient is only created
 * there. FtpException is rethrown as FileTransferException, or as FileServerConnectionException
 * for connect and disconnect.
 */
package com.elrazo.ep.products.fsclient.ftp;

import com.elrazo.ep.products.fsclient.FSClientConfiguration;
import com.elrazo.ep.products.fsclient.FileServerClient;
import com.elrazo.ep.products.fsclient.RemoteFile;
import com.elrazo.ep.products.fsclient.exception.FileServerConnectionException;
import com.elrazo.ep.products.fsclient.exception.FileTransferException;
import com.elrazo.ep.products.fsclient.util.FileServerClientUtil;
import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public class FtpFileServerClient implements FileServerClient {
	
	/**
	 * Used when the configuration specifies no port; 21 is the standard FTP control port.
	 */
	private final static int DEFAULT_PORT = 21;
	
	/**
	 * Created by connect; every other method dereferences it, so calling them before connect
	 * throws NullPointerException.
	 */
	private Ftp ftpClient;
	
	/**
	 * Remote directory right after login, restored before each operation. Being static, it is
	 * shared by all instances, and the latest connect on any of them overwrites it.
	 */
	private static String homeDirPath;

	public void connect() throws FileServerConnectionException {
		
		FSClientConfiguration clientConfig = FSClientConfiguration.getInstance();
		String host = clientConfig.getHost();
		String user = clientConfig.getUser();
		String password = clientConfig.getPassword();
		int port = DEFAULT_PORT;
		if(clientConfig.isPortSpecified()) {
			port = clientConfig.getPort();
		}
		
		// The proxy port is passed even when no proxy host is configured; the private connect
		// applies proxy settings only for a non-empty proxyHost.
		String proxyHost = clientConfig.getProxyHost();
		String proxyUser = clientConfig.getProxyUser();
		String proxyPassword = clientConfig.getProxyPassword();
		
		this.connect(host, user, password, port, proxyHost, clientConfig.getProxyPort(), proxyUser, proxyPassword);
	}
	
	private void connect(String host, String user, String password, 
			int port, String proxyHost, int proxyPort,
			String proxyUser, String proxyPassword) throws FileServerConnectionException {
		
		try {			
			ftpClient = new Ftp(host, user,
					password, port);
			
			// Block transfer size of 10*1024 = 10240 bytes.
			ftpClient.setBlockTransferSize(10*1024);
			
			// The proxy is configured before ftpClient.connect() is called. User and password are
			// applied only when both are non-null.
			if(proxyHost != null && proxyHost.length() > 0) {
				this.setProxyHost(proxyHost, proxyPort);
				this.setProxyAuthentication(proxyUser, proxyPassword);
			}
			
			ftpClient.connect();
			
			// Every session starts in binary mode; a failure here is reported as a connection
			// error.
			setFileTransferMode(BINARY);
			// Captured after login so setFTPHomeDirASWorkingDir can return here before each later
			// operation.
			homeDirPath = ftpClient.getDir();
			
		} catch (FtpException ex) {
			throw new FileServerConnectionException(ex);
		} catch (FileTransferException e) {
			throw new FileServerConnectionException(e);
		}
		
	}

	/**
	 * Downloads each named file from remoteDir into localDir, taking each name from the element's
	 * toString(). The first FtpException stops the loop, and files already downloaded stay in
	 * place.
	 */
	public void get(String localDir, String remoteDir, List fileList)
			throws FileTransferException {
		
		try {
			
			// validation
			FileServerClientUtil.validateLocalDir(localDir);
			FileServerClientUtil.validateRemoteDir(remoteDir);
			FileServerClientUtil.validateFileList(fileList);
			
			// Reset first so that remoteDir is resolved from the login directory, not from
			// wherever a previous call left the session.
			setFTPHomeDirASWorkingDir();
			File localDirFile = new File(localDir);
			ftpClient.setLocalDir(localDirFile);
			ftpClient.setDir(remoteDir);
			
			for(int i = 0 ; i < fileList.size() ; i++) {				
				ftpClient.download(fileList.get(i).toString());
			}

		} catch (FtpException e) {
			throw new FileTransferException(e);
		}
		
	}

	/**
	 * Downloads the plain files of remoteDir whose names match the filter; subdirectories are
	 * skipped and never searched.
	 */
	public void get(String localDir, String remoteDir, String filter)
			throws FileTransferException {
		
		try {
			// validation
			FileServerClientUtil.validateLocalDir(localDir);
			FileServerClientUtil.validateRemoteDir(remoteDir);
			FileServerClientUtil.validateFilenameFilter(filter);
			
			setFTPHomeDirASWorkingDir();
			
			File localDirFile = new File(localDir);
			ftpClient.setDir(remoteDir);
			ftpClient.setLocalDir(localDirFile);			
			FtpFile ftpFile;
			String filename;
			boolean downloadAll = false;
			boolean matchFound;
			
			// "*" and "*.*" take everything. Otherwise each '*' is dropped and the ends are
			// trimmed, giving a case-insensitive substring test: "*.txt" becomes ".txt", matching
			// "A.TXT" and "b.txt.bak", while "a*b" becomes "ab".
			if(filter.equals("*") || filter.equals("*.*")) {
				downloadAll = true;
			} else {
				filter = filter.replace("*", "").trim();
			}
			
			Enumeration dirEnum = ftpClient.getDirListing();
			while(dirEnum.hasMoreElements()) {
				ftpFile = (FtpFile)dirEnum.nextElement();
				filename = ftpFile.getFilename();
				if(ftpFile.isDirectory()) {
					continue;
				}
				
				matchFound = (filename.toLowerCase().indexOf(
						filter.toLowerCase()) >= 0);
				
				if(downloadAll || matchFound ) {
					ftpClient.download(filename);
				}
			}
			
		} catch (FtpException e) {
			throw new FileTransferException(e);
		}
		
	}
	
	/**
	 * Downloads one remote file, resolved from the login directory, to the local path.
	 * Try-with-resources closes the stream even when the download fails.
	 */
	public void get(String localFile, String remoteFile)
			throws FileTransferException {
		
		try {
			// validation
			FileServerClientUtil.validateLocalFile(localFile, false);
			FileServerClientUtil.validateRemoteFile(remoteFile);
			
			setFTPHomeDirASWorkingDir();
			try (FileOutputStream fos = new FileOutputStream(new File(localFile))) {
				ftpClient.download(fos, remoteFile);
			}
			
		} catch (FtpException e) {
			throw new FileTransferException(e);
		} catch (FileNotFoundException e) {
			throw new FileTransferException(e);
		} catch (IOException e) {
			throw new FileTransferException(e);
		}
		
	}

	/**
	 * Uploads each named file from localDir into remoteDir. Directories are skipped with a message
	 * on standard output. A missing file throws FileTransferException and stops the loop, and
	 * files uploaded before it stay on the server.
	 */
	public void put(String localDir, String remoteDir, List fileList)
			throws FileTransferException {
		
		try {
			
			// validation
			FileServerClientUtil.validateLocalDir(localDir);
			FileServerClientUtil.validateRemoteDir(remoteDir);
			FileServerClientUtil.validateFileList(fileList);
			
			setFTPHomeDirASWorkingDir();
			File localDirFile = new File(localDir);
			ftpClient.setDir(remoteDir);
			ftpClient.setLocalDir(localDirFile);			
			
			File fileToUpload;
			for(int i = 0 ; i < fileList.size() ; i++) {
				// Joins the parts with the platform separator, so localDir "/tmp/out" and name
				// "a.csv" give "/tmp/out/a.csv".
				fileToUpload = new File(localDir + File.separator + fileList.get(i));
				if(fileToUpload.exists()) {
					if(fileToUpload.isDirectory()) {
						System.out.println(
								new StringBuffer()
									.append(" Can not upload ")
									.append("[")
									.append(fileToUpload.getAbsolutePath())
									.append("]")
									.append(". It is a directory.")
									.toString());
						continue;
					} else if(fileToUpload.isFile()) {
						// Only regular files are uploaded; an existing entry that is neither a
						// file nor a directory is passed over without a message.
						ftpClient.upload(fileToUpload);
					}
				} else {
					throw new FileTransferException(
							new StringBuffer()
								.append(" File ")
								.append("[")
								.append(fileToUpload.getAbsolutePath())
								.append("]")
								.append(" not found on local machine.")
								.toString());
				}				
			}
			
		} catch (FtpException e) {
			throw new FileTransferException(e);
		}
		
	}

	/**
	 * Uploads the entries of localDir whose names match the filter. It uses the same '*' rules as
	 * the filtered get, but applies them to the local listing.
	 */
	public void put(String localDir, String remoteDir, String filter)
			throws FileTransferException {
		
		try {
			
			// validation
			FileServerClientUtil.validateLocalDir(localDir);
			FileServerClientUtil.validateRemoteDir(remoteDir);
			FileServerClientUtil.validateFilenameFilter(filter);
			
			setFTPHomeDirASWorkingDir();
			File localDirFile = new File(localDir);
			File files[] = null;
			if(filter.equals("*") || filter.equals("*.*")) {
				// "*" and "*.*" take every entry, subdirectories included; the loop below skips
				// the subdirectories.
				files = localDirFile.listFiles();
			} else {
				// Lowercased once and made final so the anonymous FilenameFilter can capture it.
				// For example, "*Report*" becomes "report" and accepts "q1_REPORT.pdf".
				final String FILTER = filter.replace("*", "").trim().toLowerCase();
				files = localDirFile.listFiles(
						new FilenameFilter() {
							public boolean accept(File dir, String name) {
								return (name.toLowerCase().indexOf(
										FILTER) >= 0);
							}
						}
					);			
			}	
			
			ftpClient.setDir(remoteDir);
			ftpClient.setLocalDir(localDirFile);			
			
			File fileToUpload;
			for(int i = 0 ; i < files.length ; i++) {
				fileToUpload = files[i];
				if(fileToUpload.isDirectory()) {
					System.out.println(
							new StringBuffer()
								.append(" Can not upload ")
								.append("[")
								.append(fileToUpload.getAbsolutePath())
								.append("]")
								.append(". It is a directory.")
								.toString());
					continue;					
				} else if(fileToUpload.isFile()) {
					ftpClient.upload(fileToUpload);
				} 
			}
			
		} catch (FtpException e) {
			throw new FileTransferException(e);
		}
		
	}
	
	/**
	 * Uploads one local file under the remote name remoteFile, resolved from the login directory.
	 */
	public void put(String localFile, String remoteFile)
			throws FileTransferException {
		
		try {
			
			// validation
			FileServerClientUtil.validateLocalFile(localFile, true);
			FileServerClientUtil.validateRemoteFile(remoteFile);
			
			setFTPHomeDirASWorkingDir();
			
			File fileToUpload = new File(localFile);
			ftpClient.upload(fileToUpload, remoteFile);
			
		} catch (FtpException e) {
			throw new FileTransferException(e);
		} 
		
	}

	/**
	 * Returns the name of every entry in remoteDir, directories included, in the order the server
	 * listing yields them; an empty directory gives an empty array.
	 */
	public String[] list(String remoteDir) throws FileTransferException {
		
		List fileList = new ArrayList();
		try {
			
			// validation
			FileServerClientUtil.validateRemoteDir(remoteDir);
			
			setFTPHomeDirASWorkingDir();
			ftpClient.setDir(remoteDir);
			
			Enumeration dirEnum = ftpClient.getDirListing();
			while(dirEnum.hasMoreElements()) {
				fileList.add(((FtpFile)dirEnum.nextElement()).getFilename());
			}
			
		} catch (FtpException e) {
			throw new FileTransferException(e);
		}
		
		return (String[])fileList.toArray(new String[fileList.size()]);
	}
	
	/**
	 * Walks the listing as list does, but wraps each entry in a RemoteFile built from its FtpFile.
	 */
	public RemoteFile[] listFiles(String remoteDir) throws FileTransferException {
		
		List fileList = new ArrayList();
		try {
			
			// validation
			FileServerClientUtil.validateRemoteDir(remoteDir);
			
			setFTPHomeDirASWorkingDir();
			ftpClient.setDir(remoteDir);
			
			Enumeration dirEnum = ftpClient.getDirListing();
			FtpFile ftpFile;
			while(dirEnum.hasMoreElements()) {
				ftpFile = (FtpFile)dirEnum.nextElement();
				fileList.add(new RemoteFile(ftpFile));
			}
			
		} catch (FtpException e) {
			throw new FileTransferException(e);
		}
		
		return (RemoteFile[])fileList.toArray(new RemoteFile[fileList.size()]);
	}
	
	/**
	 * Closes the session opened by connect; homeDirPath keeps its value.
	 */
	public void disconnect() throws FileServerConnectionException {
		
		try {
			ftpClient.disconnect();
		} catch (FtpException e) {
			throw new FileServerConnectionException(e);
		}
		
	}
	
	/**
	 * ASCII and BINARY come from the FileServerClient interface; connect selects BINARY.
	 */
	public void setFileTransferMode(int mode) throws FileTransferException {
		
		try {
			// anything but ASCII selects binary mode
			if(mode == ASCII) {
				ftpClient.setAscii();
			} else {
				ftpClient.setBinary();
			}
		} catch (FtpException e) {
			throw new FileTransferException(e);
		}
	}
	
	/**
	 * Called first by each transfer, listing and directory operation, so relative remote paths
	 * always start from the login directory.
	 */
	private void setFTPHomeDirASWorkingDir() throws FtpException {
		ftpClient.setDir(homeDirPath);
	}
	
	private void setProxyAuthentication(String user, String password)  {

		if(user != null && password != null) {
			// Applied through static methods of Ftp, not on the ftpClient instance.
			Ftp.setProxyAuthentication(user, password);
		}
	}
	
	private void setProxyHost(String host, int port) {
		if(host != null) {
			Ftp.setProxyHost(host, port);
		}
	}
	
	/**
	 * Creates each missing level of remoteDir in turn, starting from the login directory.
	 * Backslashes count as separators, so "a\b/c" yields the tokens a, b and c. For each token the
	 * current directory is listed, and the name is created if no entry matches it
	 * case-insensitively. The session then moves into "a", then "a/b", then "a/b/c". A leading '/'
	 * produces no empty token, so the path is still built under the login directory.
	 */
	public void mkDir(String remoteDir) throws FileTransferException {
	
		try {
			
			//validation
			FileServerClientUtil.validateRemoteDir(remoteDir);

			setFTPHomeDirASWorkingDir();
			remoteDir = remoteDir.replace('\\', '/').trim();
					
			StringTokenizer remoteDirTokens = new StringTokenizer(remoteDir,"/");
			String dirPath = "";
			while(remoteDirTokens.hasMoreElements()) {
				String dirName = remoteDirTokens.nextToken();
					
				Enumeration dirEnum = ftpClient.getDirListing();
				boolean dirExist = false;
				while(dirEnum.hasMoreElements()) {
					if(((FtpFile)dirEnum.nextElement()).getFilename().equalsIgnoreCase(dirName)) {
						dirExist = true;
					}
				}

				if(!dirExist) {
					ftpClient.makeDir(dirName);
				}
				if(dirPath.length() == 0) {
					dirPath = dirName.trim();
				} else {
					dirPath = dirPath + "/" + dirName.trim();
				}
				// dirPath is taken from the login directory
				setFTPHomeDirASWorkingDir();
				ftpClient.setDir(dirPath);
			}
			
		} catch(FtpException ex) {
			throw new FileTransferException(ex);
		}
	}
	
	/**
	 * Reports whether remoteFile names a file or a directory. A file is detected when its
	 * timestamp can be read; otherwise the path is entered and listed as a directory. Validation
	 * runs outside the try, so its exception reaches the caller instead of becoming false.
	 */
	public boolean exists(String remoteFile) throws FileTransferException {
		
		FileServerClientUtil.validateRemoteFile(remoteFile);
		
		boolean exist = false;
		try {
				setFTPHomeDirASWorkingDir();
				ftpClient.getFileTimestamp(remoteFile);
				exist = true;
		} catch (FtpException e) {
				// File does not exist
				// Check if it is a directory
				try {
					// On success this leaves the working directory inside remoteFile; later
					// operations reset it before use. Any FtpException in this second attempt,
					// whatever its cause, yields false.
					ftpClient.setDir(remoteFile);
					ftpClient.getDirListingAsString();
					exist = true;
				} catch(FtpException fe) {
					// Directory does not exist
					exist = false;
				}
		} 
		
		return exist;
	}
	
	/**
	 * Deletes remoteDir with ftpClient.deleteDir and its flag set to true. A path for which exists
	 * returns false is ignored without error.
	 */
	public void deleteDir(String remoteDir) throws FileTransferException {
		
		try {
			
			// validation
			FileServerClientUtil.validateRemoteDir(remoteDir);
			
			if(!exists(remoteDir)) {
				return;
			}
			
			// Needed because exists may have left the session inside remoteDir, and remoteDir must
			// be resolved from the login directory.
			setFTPHomeDirASWorkingDir();
			ftpClient.deleteDir(remoteDir, true);
			
		} catch(FtpException ex) {
			throw new FileTransferException(ex);
		}
	}
	
}
