package net.obsalio.xra.javaclient.jersey;

import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

/** Takes out a RequestInfo that has no entity to send, so that GET and DELETE go without a body. */
final class XraEntityRemoverFilter extends ClientFilter {

	@Override
	public ClientResponse handle(final ClientRequest request) {
		if(((RequestInfo<?, ?, ?>) request.getEntity()).entityTypes.isEmpty()) {
			request.setEntity(null);
		}
		return (getNext().handle(request));
	}
}
