/*
 * A checked exception that carries only a message.
 */
package be.pridator.provisioning.connectors.util.exceptions;

public class NotFoundException extends Exception {

	public NotFoundException(String message) {
		super(message);
	}

}
