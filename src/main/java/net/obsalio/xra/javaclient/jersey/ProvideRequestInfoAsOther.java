/*
 * Acts as the Jersey body writer for RequestInfo entities and copies the streaming input into the
 * request body. Subclasses replace write to produce other formats, and writeTo chooses which write
 * runs.
 */
package net.obsalio.xra.javaclient.jersey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

/** Writes a RequestInfo's streaming input as the request body; the base of the other RequestInfo writers. */
@Produces(MediaType.WILDCARD)
public class ProvideRequestInfoAsOther implements MessageBodyWriter<RequestInfo<?, ?, ?>> {

	@Override
	public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
			final MediaType mediaType) {
		// Matches only RequestInfo itself, not its subclasses.
		return (type == RequestInfo.class);
	}

	@Override
	public long getSize(final RequestInfo<?, ?, ?> requestInfo, final Class<?> type, final Type genericType,
			final Annotation[] annotations, final MediaType mediaType) {
		// -1 tells JAX-RS that the body length is unknown ahead of time.
		return (-1);
	}

	/**
	 * A stream with no parameters goes through a fresh base writer, so a subclass picked for its
	 * media type still sends the raw bytes; in every other case this writer's own write runs.
	 */
	@Override
	public void writeTo(final RequestInfo<?, ?, ?> requestInfo, final Class<?> type, final Type genericType,
			final Annotation[] annotations, final MediaType mediaType, final MultivaluedMap<String, Object> headers,
			final OutputStream out) throws IOException {
		// An entity that is the stream alone is the stream, whatever its media type
		boolean streamOnly = requestInfo.streamingInput != null && requestInfo.entityParams.size() == 0;
		(streamOnly ? new ProvideRequestInfoAsOther() : this).write(requestInfo, headers, out);
	}

	void write(final RequestInfo<?, ?, ?> requestInfo, final MultivaluedMap<String, Object> headers,
			final OutputStream out) throws IOException {
		// Requires streamingInput to be set; the stream is read to its end in chunks of the
		// session's default size and is not closed here.
		InputStream in = requestInfo.streamingInput.read();
		byte[] buffer = new byte[JerseySession.DEFAULT_CHUNK_SIZE];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
	}
}
