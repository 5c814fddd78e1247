/*
 * Checked exception for a protocol the file server client cannot handle; the constructors that
 * take a protocol name put it into a fixed message.
 */
package com.elrazo.ep.products.fsclient.exception;

public class ProtocolNotSupportedException extends FileServerClientException {

	public ProtocolNotSupportedException() {
		super("Protocol is not supported by FileServer Client.");
	}
	
	public ProtocolNotSupportedException(String protocol) {
		// For protocol "sftp" the message reads "Protocol sftp is not supported by FileServer
		// Client."; a null protocol is appended as the text "null".
		super(new StringBuffer().append(
						"Protocol ")
						.append(protocol).append(
								" is not supported by FileServer Client.")
						.toString());
	}
	
	public ProtocolNotSupportedException(Throwable cause) {
		super(cause);
	}
	
	public ProtocolNotSupportedException(String protocol, Throwable cause) {
		// Builds the same message as the one-argument constructor and keeps cause for chaining.
		super(
			new StringBuffer().append(
					"Protocol ").append(
					protocol).append(
					" is not supported by FileServer Client.").toString(),
					cause);
	}
	
}
