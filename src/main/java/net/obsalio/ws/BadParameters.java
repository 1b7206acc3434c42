/*
 * Request failure for rejected parameters, with a caller-given status code.
 */
package net.obsalio.ws;

public class BadParameters extends RequestException {

	public BadParameters(final String message, final int statusCode) {
		super(message, null, statusCode);
	}
}
