/*
 * Request failure for implementation errors, with a caller-given status code and, through the
 * second constructor, a cause.
 */
package net.obsalio.ws;

public class ImplementationError extends RequestException {

	public ImplementationError(final String message, final int statusCode) {
		super(message, null, statusCode);
	}

	public ImplementationError(final String message, final Throwable cause, final int statusCode) {
		super(message, cause, statusCode);
	}
}
