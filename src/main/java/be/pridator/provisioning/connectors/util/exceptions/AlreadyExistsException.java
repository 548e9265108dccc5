/*
 * A checked exception that carries only a message.
 */
package be.pridator.provisioning.connectors.util.exceptions;

public class AlreadyExistsException extends Exception {

	public AlreadyExistsException(String message) {
		super(message);
	}

}
