/*
 * Request failure for an unavailable subsystem, always with HTTP status 503.
 */
package net.obsalio.ws;

public class SubsystemUnavailable extends RequestException {

	public SubsystemUnavailable(final String message) {
		super(message, null, 503);
	}
}
