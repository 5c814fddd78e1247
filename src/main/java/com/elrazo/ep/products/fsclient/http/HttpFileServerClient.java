/*
 * Implements FileServerClient over HTTP by posting form parameters to a file server. Each
 * operation builds a Properties set with an action such as LIST, GET or PUT, the username and
 * usually a filePath, sends it through a new HttpRequester, then has HttpResponseHandler parse and
 * handle the reply. connect stores the host, port, credentials and proxy settings in fields and
 * sends CONNECT_USER. createRequester reads those fields, so connect must run before any other
 * call. The password is sent only with the connect request; later requests carry the username
 * alone. Downloads stream the response body to a local file when the server marks success with a
 * header, and uploads go as multipart requests.
 */
package com.elrazo.ep.products.fsclient.http;

import com.elrazo.ep.products.fileserver.http.protocol.HttpFileServerProtocol;
import com.elrazo.ep.products.fileserver.http.protocol.HttpFileServerRequestParameters;
import com.elrazo.ep.products.fsclient.FSClientConfiguration;
import com.elrazo.ep.products.fsclient.FileServerClient;
import com.elrazo.ep.products.fsclient.RemoteFile;
import com.elrazo.ep.products.fsclient.exception.FileServerConnectionException;
import com.elrazo.ep.products.fsclient.exception.FileTransferException;
import com.elrazo.ep.products.fsclient.util.FileServerClientUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Properties;

public class HttpFileServerClient implements FileServerClient, HttpFileServerProtocol, HttpFileServerRequestParameters {
	/**
	 * Connection settings filled by connect and read by createRequester for every later request.
	 */
	private String username;
	private String password;
	private String hostName;
	private String proxyHost;
	private int proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	private int port;
	
	private static final int DEFAULT_PORT = 80;
	
	public void connect() throws FileServerConnectionException {
		final FSClientConfiguration config = FSClientConfiguration.getInstance();
		
		final String host = config.getHost();
		final String username = config.getUser();
		final String password = config.getPassword();

		// Port 80 is used unless the configuration marks a port as specified. The proxy values are
		// always read and passed on, whatever they hold.
		int port = DEFAULT_PORT;
		if (config.isPortSpecified()) {
			port = config.getPort();
		}
		final String proxyHost = config.getProxyHost();
		final String proxyUsername = config.getProxyUser();
		final String proxyPassword = config.getProxyPassword();
		final int proxyPort = config.getProxyPort();
		this.connect(host, username, password, port, proxyHost, proxyPort, proxyUsername, proxyPassword);
	}
	
	public void get(String localDir, String remoteDir, List fileList) throws FileTransferException {
		FileServerClientUtil.validateLocalDir(localDir);
		FileServerClientUtil.validateRemoteDir(remoteDir);
		FileServerClientUtil.validateFileList(fileList);

		this.getByList(localDir, remoteDir, fileList);
	}

	public void get(String localDir, String remoteDir, String filenameFilter) throws FileTransferException {
		FileServerClientUtil.validateLocalDir(localDir);
		FileServerClientUtil.validateRemoteDir(remoteDir);
		FileServerClientUtil.validateFilenameFilter(filenameFilter);

		this.getByFilter(localDir, remoteDir, filenameFilter);
	}

	public void get(String localPath, String remotePath) throws FileTransferException {

		FileServerClientUtil.validateLocalFile(localPath, false);
		FileServerClientUtil.validateRemoteFile(remotePath);
		
		// The parent of localPath is validated as a local directory as well, before any request is
		// sent.
		String localDir = new File(localPath).getParent();
		FileServerClientUtil.validateLocalDir(localDir);
		
		this.downloadFile(localPath, remotePath);
	}

	public void put(String localDir, String remoteDir, List fileList) throws FileTransferException {
		try {
			FileServerClientUtil.validateLocalDir(localDir);
			FileServerClientUtil.validateRemoteDir(remoteDir);
			FileServerClientUtil.validateFileList(fileList);
			
			this.putByList(localDir, remoteDir, fileList);
		} catch(MalformedURLException ex) {
			// Checked I/O errors from building or sending uploads are rewrapped so callers only
			// see FileTransferException.
			throw new FileTransferException(ex);
		} catch(IOException ex) {
			throw new FileTransferException(ex);
		}
	}

	public void put(String localDir, String remoteDir, String filenameFilter) throws FileTransferException {

		try {
			FileServerClientUtil.validateLocalDir(localDir);
			FileServerClientUtil.validateRemoteDir(remoteDir);
			FileServerClientUtil.validateFilenameFilter(filenameFilter);

			this.putByFilter(localDir, remoteDir, filenameFilter);
		} catch(FileTransferException ex) {
			throw new FileTransferException(ex);
		} catch(MalformedURLException ex) {
			throw new FileTransferException(ex);
		} catch(IOException ex) {
			throw new FileTransferException(ex);
		}
	}

	public void put(String localPath, String remotePath) throws FileTransferException {

		FileServerClientUtil.validateLocalFile(localPath, true);
		FileServerClientUtil.validateRemoteFile(remotePath);

		this.uploadFile(new File(localPath), remotePath);
	}

	public String[] list(String remoteDir) throws FileTransferException {
		FileServerClientUtil.validateRemoteDir(remoteDir);
			
		Properties postParameters = new Properties();
		postParameters.put("action", "LIST");
		postParameters.put("username", this.username);
		postParameters.put("filePath", remoteDir);
		
		HttpRequester requester = this.createRequester();
		
		// The reply is parsed and handled before the name list is read from the same handler.
		requester.sendPostRequest(postParameters);
		HttpResponseHandler responseHandler = new HttpResponseHandler(requester);
		responseHandler.parseResponse();
			
		responseHandler.handleResponse();
		String[] filenameList = responseHandler.getFilenameList();
		
		return filenameList;
	}
	
	public RemoteFile[] listFiles(String remoteDir) throws FileTransferException {
		FileServerClientUtil.validateRemoteDir(remoteDir);
		
		Properties postParameters = new Properties();
		postParameters.put("action", "LIST_FILES");
		postParameters.put("username", this.username);
		postParameters.put("filePath", remoteDir);

		HttpRequester requester = this.createRequester();
		
		requester.sendPostRequest(postParameters);
		HttpResponseHandler responseHandler = new HttpResponseHandler(requester);
		responseHandler.parseResponse();
		
		responseHandler.handleResponse();
		// getByFilter relies on this array for its listing and checks it for null before using it.
		RemoteFile[] remoteFileList = responseHandler.getFileList();
		
		return remoteFileList;
	}

	public void mkDir(String remoteDir) throws FileTransferException {
		FileServerClientUtil.validateRemoteDir(remoteDir);
		
		Properties postParameters = new Properties();
		postParameters.put("action", "MK_DIR");
		postParameters.put("username", this.username);
		postParameters.put("filePath", remoteDir);

		HttpRequester requester = this.createRequester();
		
		requester.sendPostRequest(postParameters);
		
		HttpResponseHandler responseHandler = new HttpResponseHandler(requester);
		responseHandler.parseResponse();
		
		responseHandler.handleResponse();
	}

	public boolean exists(String remotePath) throws FileTransferException {
		FileServerClientUtil.validateRemoteFile(remotePath);
		
		boolean exists = false;
		try {
			Properties postParameters = new Properties();
			postParameters.put("action", "EXISTS");
			postParameters.put("username", this.username);
			postParameters.put("filePath", remotePath);
	
			HttpRequester requester = this.createRequester();
			
			requester.sendPostRequest(postParameters);
	
			HttpResponseHandler responseHandler = new HttpResponseHandler(requester);
			responseHandler.parseResponse();
	
			// Any FileTransferException raised while sending, parsing or handling the EXISTS reply
			// is taken to mean the path is absent, so false does not separate a missing path from
			// another failure reported that way.
			responseHandler.handleResponse();
			
			exists = true;
		} catch(FileTransferException ex) {
			exists = false;			
		}
		
		return exists;
	}

	public void disconnect() throws FileServerConnectionException{
		try {
			Properties postParameters = new Properties();
			postParameters.put("action", "DISCONNECT_USER");
			postParameters.put("username", this.username);
	
			HttpRequester requester = this.createRequester();
			
			requester.sendPostRequest(postParameters);

			// reading the reply sends the request
			HttpResponseHandler responseHandler = new HttpResponseHandler(requester);
			responseHandler.parseResponse();
			
			responseHandler.handleResponse();
		} catch(FileTransferException ex) {
			// Failures during disconnect are reported as connection errors rather than transfer
			// errors.
			throw new FileServerConnectionException(ex);
		}
	}

	private void connect(String hostName, String username, String password, int port, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword) throws FileServerConnectionException{
		try {
			// The fields are stored before the request is sent because createRequester builds the
			// CONNECT_USER request from them.
			this.hostName = hostName;
			this.username = username;
			this.password = password;
			this.port = port;			
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
			this.proxyUsername = proxyUsername;
			this.proxyPassword = proxyPassword;
			
			Properties postParameters = new Properties();
			postParameters.put("action", "CONNECT_USER");
			postParameters.put("username", username);
			postParameters.put("password", password);
	
			HttpRequester requester = this.createRequester();
			
			requester.sendPostRequest(postParameters);
	
			HttpResponseHandler responseHandler = new HttpResponseHandler(requester);
			responseHandler.parseResponse();
			
			responseHandler.handleResponse();
		} catch(FileTransferException ex) {
			throw new FileServerConnectionException(ex);
		}
	}
	
	private void getByList(String localDir, String remoteDir, List fileList) throws FileTransferException{
        for(int index = 0; index < fileList.size(); index++)
        {
        	String filename = fileList.get(index).toString();
        	// Remote paths always join with "/" while local paths use the platform separator: with
        	// localDir "/tmp/x", remoteDir "in" and "a.txt", the local path is "/tmp/x/a.txt" and
        	// the remote path "in/a.txt". A failed download stops the remaining ones.
        	String remoteFileName = remoteDir + "/" + filename;
			this.downloadFile(localDir + File.separator + filename, remoteFileName);
        }
	}
	
	private void getByFilter(String localDir, String remoteDir, String filenameFilter) throws FileTransferException{		
		boolean downloadAll = false;
		String filterInWithoutStars = "";
		
		// In download-all mode filterInWithoutStars stays empty, and lastIndexOf("") returns 0, so
		// the match flag is true for every name anyway.
		if(filenameFilter.equals("*") || filenameFilter.equals("*.*")) {
			downloadAll = true;
		} else {
			filterInWithoutStars = filenameFilter.replace("*", "").trim();
		}
		
		RemoteFile[] remoteFilesList = this.listFiles(remoteDir);
		
		if(remoteFilesList!=null){
	        for(int index = 0; index < remoteFilesList.length; index++) {
	        	RemoteFile remoteFile = remoteFilesList[index];
	        	String filename = remoteFile.getName();
	        	String localPath = localDir + File.separator + filename;
	        	String remotePath = remoteDir + "/" + filename;
	        	boolean isFile = remoteFile.isFile();
	        	// lastIndexOf above -1 is a plain substring test: filter "*.LOG" becomes ".LOG"
	        	// and, lowercased, matches "app.log".
	        	boolean filenameFilterMatch = (filename.toLowerCase().lastIndexOf(filterInWithoutStars.toLowerCase()) > -1);
	        	// A name is downloaded only if the listing marks it as a file, the pattern matches
	        	// and isInsideDir keeps its local path under localDir.
	        	if (isFile &&  (downloadAll || filenameFilterMatch) && isInsideDir(localDir, filename)) {
	        		this.downloadFile(localPath, remotePath);
	        	}
	        }
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links before the prefix check: with dir "/data/in",
	 * "../etc/x" gives "/data/etc/x" and fails, and the trailing separator keeps "/data/inbox/f"
	 * from passing.
	 */
	private static boolean isInsideDir(String dir, String filename) throws FileTransferException {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, filename).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch(IOException ex) {
			throw new FileTransferException(ex);
		}
	}

	private void downloadFile(String localPath, String remotePath) throws FileTransferException{
		try {
			Properties postParameters = new Properties();
			postParameters.put("action", "GET");
			postParameters.put("username", this.username);
			postParameters.put("filePath", remotePath);
	
			HttpRequester requester = this.createRequester();
			
			requester.sendPostRequest(postParameters);
	
			// The SUCCESS header, if present, means the body is the file content rather than a
			// status reply.
			String status = requester.getHeader("SUCCESS");
			if (status != null) { // File exists
				InputStream inputStream = requester.getInputStream();
				try (BufferedInputStream bis = new BufferedInputStream(inputStream);
						FileOutputStream fos = new FileOutputStream(localPath)) {
					// Copies in 4096-byte chunks until read returns -1; try-with-resources closes
					// both streams even when a read or write throws.
					byte[] buf = new byte[4096];
					int bytesRead = 0;
					while((bytesRead = bis.read(buf, 0, buf.length)) != -1){
						fos.write(buf, 0, bytesRead);
					}
				}
			}
			else {
				// Without the SUCCESS header the body is handed to the response handler like any
				// other reply.
				HttpResponseHandler responseHandler = new HttpResponseHandler(requester);
				responseHandler.parseResponse();
			
				responseHandler.handleResponse();
			}
		} catch(MalformedURLException ex) {
			throw new FileTransferException(ex);
		} catch(IOException ex) {
			throw new FileTransferException(ex);
		}
	}
	
	private void putByList(String localDir, String remoteDir, List fileList) throws FileTransferException, IOException{
		String filename = null;
		String localPath = null;
		File localFile = null;
		for (int index = 0; index < fileList.size(); index++) {
			filename = fileList.get(index).toString();
			localPath = localDir + File.separator + filename;
			localFile = new File(localPath);
			// A missing file throws and ends the loop, leaving earlier files uploaded. Directories
			// are reported on stdout and skipped.
			if(!localFile.exists()) {
				throw new FileTransferException("File [" + localFile.getAbsolutePath() + "] not found.");
			} else if(localFile.isDirectory()) {
				System.out.println(" Can not upload [" + localFile.getAbsolutePath() + "]. It is a directory.");
			}
			else {
				this.uploadFile(localFile, remoteDir + "/" + filename);
			}
		}
	}

	private void putByFilter(String localDir, String remoteDir, String filenameFilter) throws FileTransferException, IOException{
		File localFile = null;
		String filename = null;
		File local_dir = new File(localDir);
		File[] files;
		if(filenameFilter.equals("*") || filenameFilter.equals("*.*")) {
			files = local_dir.listFiles();
		} else {
			// Same pattern rule as getByFilter, applied to local names; "*" and "*.*" list every
			// entry.
			final String FILTER = filenameFilter.replace("*", "").trim().toLowerCase();
			FilenameFilter fileNameFilter = new FilenameFilter() {
		        public boolean accept(File dir, String f) {
		        	f = f.toLowerCase();
		            return (f.lastIndexOf(FILTER) > -1);
		        }
		     };

			files = local_dir.listFiles(fileNameFilter);
		}
		
		for(int index = 0; index < files.length; index++) {
			localFile = files[index];
			// Only regular files are uploaded; directories and other entries are skipped without a
			// message.
			if(localFile.isFile()) {
				filename = localFile.getName();
				this.uploadFile(localFile, remoteDir + "/" + filename);
			}
		}
	}
	
	private void uploadFile(File localFile, String remotePath) throws FileTransferException{
		Properties postParameters = new Properties();
		postParameters.put("action", "PUT");
		postParameters.put("username", this.username);
		postParameters.put("filePath", remotePath);

		HttpRequester requester = this.createRequester();

		// Sent as a multipart request carrying the form parameters together with the file's
		// content.
		requester.sendMultiPartRequest(postParameters, localFile);
		
		HttpResponseHandler responseHandler = new HttpResponseHandler(requester);
		responseHandler.parseResponse();
	
		responseHandler.handleResponse();
	}
	
	/**
	 * A new requester is built for every request, each using the stored host, port and proxy
	 * settings.
	 */
	private HttpRequester createRequester() throws FileTransferException {
		HttpRequester requester = new HttpRequester(this.hostName, this.port);
		requester.setProxy(this.proxyHost, this.proxyPort, this.proxyUsername, this.proxyPassword);
		return requester;
	}
	
	public void setFileTransferMode(int mode) throws FileTransferException {
		// its not supported
	}

	/**
	 * A single DELETE_DIR request is sent; existence is not checked beforehand, so the server's
	 * reply decides whether a missing directory is an error.
	 */
	public void deleteDir(String dirName) throws FileTransferException {
		FileServerClientUtil.validateRemoteDir(dirName);
		
		Properties postParameters = new Properties();
		postParameters.put("action", "DELETE_DIR");
		postParameters.put("username", this.username);
		postParameters.put("filePath", dirName);

		HttpRequester requester = this.createRequester();
		
		requester.sendPostRequest(postParameters);
		
		HttpResponseHandler responseHandler = new HttpResponseHandler(requester);
		responseHandler.parseResponse();
		
		responseHandler.handleResponse();
	}
}
