/*
 * Client-side implementation error whose status is 0, meaning no HTTP status.
 */
package net.obsalio.ws;

public class ClientImplementationError extends ImplementationError {

	public ClientImplementationError(final String message, final Throwable cause) {
		super(message, cause, 0);
	}
}
