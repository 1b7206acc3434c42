/*
 * Writes a request's entity parameter tree as the request's UTF-8 JSON body, with nothing around
 * it.
 */
package net.obsalio.xra.javaclient.jersey;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import net.obsalio.ws.converters.json.JsonSupport;

@Produces(MediaType.APPLICATION_JSON)
public final class ProvideRequestInfoAsJson extends ProvideRequestInfoAsOther {

	@Override
	void write(final RequestInfo<?, ?, ?> requestInfo, final MultivaluedMap<String, Object> headers,
			final OutputStream out) throws IOException {
		out.write(JsonSupport.storeTree(requestInfo.entityParams).getBytes(XraConstants.UTF8));
	}
}
