package com.elrazo.ep.products.fsclient.exception;

/**
 * Raised when the configuration file is missing, unreadable or defines a property wrongly, and
 * when FileServerClientFactory is used before it is initialized.
 */
public class ConfigurationException extends FileServerClientException {

	public ConfigurationException(String message) {
		super(message);
	}
	
	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
