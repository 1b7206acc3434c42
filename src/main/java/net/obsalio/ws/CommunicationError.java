/*
 * Request failure with no HTTP status, so its status code is 0.
 */
package net.obsalio.ws;

public class CommunicationError extends RequestException {

	public CommunicationError(final String message) {
		super(message, null, 0);
	}
}
