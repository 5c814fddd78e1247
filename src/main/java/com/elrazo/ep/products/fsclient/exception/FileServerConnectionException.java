/*
 * Checked exception for failures while connecting to or disconnecting from the file server.
 * FtpFileServerClient wraps both FtpException and a failed transfer-mode switch during connect in
 * it.
 */
package com.elrazo.ep.products.fsclient.exception;

public class FileServerConnectionException extends FileServerClientException {

	public FileServerConnectionException() {
	}
	
	public FileServerConnectionException(String message) {
		super(message);
	}
	
	public FileServerConnectionException(Throwable cause) {
		super(cause);
	}
	
	public FileServerConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
