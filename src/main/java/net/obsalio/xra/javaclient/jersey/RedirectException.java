/*
 * Request failure carrying the redirect target URI, with status 302 from ResponseStatus.FOUND.
 */
package net.obsalio.xra.javaclient.jersey;

import java.net.URI;

import net.obsalio.ws.RequestException;

final class RedirectException extends RequestException {

	final URI newUri;

	RedirectException(final URI newUri) {
		super("Redirect to " + newUri, null, ResponseStatus.FOUND.getStatusCode());
		this.newUri = newUri;
	}
}
