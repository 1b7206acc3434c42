/*
 * Request failure for missing authentication, always carrying HTTP status 401.
 */
package net.obsalio.ws;

public class AuthenticationRequired extends RequestException {

	public AuthenticationRequired(final String message) {
		super(message, null, 401);
	}
}
