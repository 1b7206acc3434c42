/*
 * Jersey client filter that logs each request's method, URI and response status at FINE once the
 * rest of the chain returns. It uses the calling thread's current context logger, not the context
 * stored with the request. If the chain throws, nothing is logged.
 */
package net.obsalio.xra.javaclient.jersey;

import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import net.obsalio.xra.javaclient.XraContext;
import net.obsalio.xra.javaclient.XraLogger;

final class XraLoggingFilter extends ClientFilter {

	@Override
	public ClientResponse handle(final ClientRequest request) {
		ClientResponse response = getNext().handle(request);
		XraContext.getContext().getLogger().log(XraLogger.Level.FINE,
				request.getMethod() + " " + request.getURI() + ": " + response.getStatus());
		return (response);
	}
}
