/*
 * Jersey client filter that lets the context's request filter edit headers before the request
 * passes down the chain. It finds the context on the RequestInfo set as the request entity, so it
 * must run before any filter that sets that entity to null.
 */
package net.obsalio.xra.javaclient.jersey;

import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import net.obsalio.xra.javaclient.XraContext;

/** Hands the request headers to the context's request filter. */
final class XraClientFilter extends ClientFilter {

	@Override
	public ClientResponse handle(final ClientRequest request) {
		XraContext.RequestFilter filter = ((RequestInfo<?, ?, ?>) request.getEntity()).context.getRequestFilter();
		if(filter != null) {
			filter.filter(request.getHeaders());
		}
		return (getNext().handle(request));
	}
}
