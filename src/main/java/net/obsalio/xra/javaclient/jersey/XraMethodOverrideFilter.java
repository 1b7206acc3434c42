package net.obsalio.xra.javaclient.jersey;

import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

/** Sends a non-POST request as POST with X-HTTP-Method-Override when the context asks for it. */
final class XraMethodOverrideFilter extends ClientFilter {

	@Override
	public ClientResponse handle(final ClientRequest request) {
		if(((RequestInfo<?, ?, ?>) request.getEntity()).context.usePostMethod() && !HttpMethod.POST.name().equals(request.getMethod())) {
			request.getHeaders().putSingle("X-HTTP-Method-Override", request.getMethod());
			request.setMethod(HttpMethod.POST.name());
		}
		return (getNext().handle(request));
	}
}
