/*
 * Request failure for a forbidden call, always carrying HTTP status 403.
 */
package net.obsalio.ws;

public class NotAuthorized extends RequestException {

	public NotAuthorized(final String message) {
		super(message, null, 403);
	}
}
