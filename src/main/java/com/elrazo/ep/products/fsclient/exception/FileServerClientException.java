/*
 * Checked exception at the root of the file server client's errors, so callers can catch
 * connection, transfer and protocol failures together.
 */
package com.elrazo.ep.products.fsclient.exception;

public class FileServerClientException extends Exception {

	public FileServerClientException() {
	}
	
	public FileServerClientException(String message) {
		super(message);
	}
	
	public FileServerClientException(Throwable cause) {
		super(cause);
	}
	
	public FileServerClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
