/*
 * Writes a two-part multipart/mixed request body under a fresh random boundary. The first part
 * holds the parameters and the second the copied streaming input.
 */
package net.obsalio.xra.javaclient.jersey;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MultivaluedMap;

import net.obsalio.xra.javaclient.XraContext;

/** The parameters part, as JSON or as a form, then the streaming input. */
@Produces("multipart/mixed")
public final class ProvideRequestInfoAsMultipart extends ProvideRequestInfoAsOther {

	@Override
	void write(final RequestInfo<?, ?, ?> requestInfo, final MultivaluedMap<String, Object> headers,
			final OutputStream out) throws IOException {
		String boundary = UUID.randomUUID().toString();
		// The header is set before anything is written to out, since a JAX-RS writer may change
		// headers only until the body starts.
		headers.putSingle("Content-Type", XraConstants.MULTIPART_MIXED_TYPE + "; boundary=" + boundary);
		// entityTypes must hold at least two media types: the first heads the parameter part and
		// the second the stream part.
		out.write(("--" + boundary + "\r\nContent-Type: " + requestInfo.entityTypes.get(0) + "\r\n\r\n").getBytes(XraConstants.UTF8));
		// DIRECT_JSON writes the parameter part as JSON; every other format writes it as a form.
		ProvideRequestInfoAsOther parameters = requestInfo.context.getEntityParameterFormat() == XraContext.ParameterFormat.DIRECT_JSON
				? new ProvideRequestInfoAsJson() : new ProvideRequestInfoAsFormUrlEncoded();
		parameters.write(requestInfo, headers, out);
		out.write(("\r\n--" + boundary + "\r\nContent-Type: " + requestInfo.entityTypes.get(1) + "\r\n\r\n").getBytes(XraConstants.UTF8));
		// The base class's write copies the streaming input into the second part.
		super.write(requestInfo, headers, out);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(XraConstants.UTF8));
	}
}
