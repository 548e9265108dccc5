/*
 * A checked exception built from a message, optionally with its underlying cause.
 */
package be.pridator.provisioning.connectors.util.exceptions;

public class InvalidConfigurationException extends Exception {

	public InvalidConfigurationException(String message) {
		super(message);
	}

	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}
