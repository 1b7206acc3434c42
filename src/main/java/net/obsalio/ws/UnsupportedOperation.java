/*
 * Request failure for an unimplemented operation, always with HTTP status 501.
 */
package net.obsalio.ws;

public class UnsupportedOperation extends RequestException {

	public UnsupportedOperation(final String message) {
		super(message, null, 501);
	}
}
