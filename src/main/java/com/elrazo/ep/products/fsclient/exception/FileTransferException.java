/*
 * Checked exception for failed file operations. FtpFileServerClient wraps FtpException and local
 * I/O errors in it, and throws it directly when a named upload file is missing.
 */
package com.elrazo.ep.products.fsclient.exception;

public class FileTransferException extends FileServerClientException {

	public FileTransferException() {
	}
	
	public FileTransferException(String message) {
		super(message);
	}
	
	public FileTransferException(Throwable cause) {
		super(cause);
	}
	
	public FileTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
