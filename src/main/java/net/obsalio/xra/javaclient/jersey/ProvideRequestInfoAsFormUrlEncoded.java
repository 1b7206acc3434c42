/*
 * Writes a request's entity parameters as an application/x-www-form-urlencoded body. The
 * parameters are first flattened with the context's entity parameter format, and each name and
 * value is encoded as UTF-8.
 */
package net.obsalio.xra.javaclient.jersey;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

@Produces(MediaType.APPLICATION_FORM_URLENCODED)
public final class ProvideRequestInfoAsFormUrlEncoded extends ProvideRequestInfoAsOther {

	@Override
	void write(final RequestInfo<?, ?, ?> requestInfo, final MultivaluedMap<String, Object> headers,
			final OutputStream out) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, List<String>> field : RequestInfo.formQueryStringMap(requestInfo.entityParams,
				requestInfo.context.getEntityParameterFormat()).entrySet()) {
			for (String value : field.getValue()) {
				// Each value of a name becomes its own pair joined by &: a name a with values 1
				// and 2 gives a=1&a=2, and URLEncoder turns spaces into +.
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), XraConstants.UTF8))
					.append('=').append(URLEncoder.encode(value, XraConstants.UTF8));
			}
		}
		out.write(form.toString().getBytes(XraConstants.UTF8));
	}
}
