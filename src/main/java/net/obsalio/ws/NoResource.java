/*
 * Request failure for an absent resource, with a caller-given status code.
 */
package net.obsalio.ws;

public class NoResource extends RequestException {

	public NoResource(final String message, final int statusCode) {
		super(message, null, statusCode);
	}
}
