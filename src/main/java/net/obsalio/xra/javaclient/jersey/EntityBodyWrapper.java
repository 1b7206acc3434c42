/*
 * Splits a response body by its media type into a parsed JSON object, a stream, or both. A JSON
 * body fills only json. For a multipart/mixed body, the first part becomes the JSON and the second
 * the stream, with that part's own media type. Any other type, including none, leaves json null
 * and keeps the whole body as the stream.
 */
package net.obsalio.xra.javaclient.jersey;

import com.sun.jersey.api.client.ClientHandlerException;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.core.MediaType;

import net.obsalio.ws.WSMediaType;
import net.obsalio.ws.converters.json.JsonSupport;

import org.codehaus.jackson.node.ObjectNode;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

/** A response body: JSON, a stream, or a multipart/mixed body of the JSON and then the stream. */
final class EntityBodyWrapper {

	private ObjectNode json;
	private WSMediaType mediaType;
	private InputStream stream;

	EntityBodyWrapper(final MediaType type, final InputStream body) {
		try {
			if(type != null && type.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
				this.json = (ObjectNode) JsonSupport.MAPPER.readTree(body);
			} else if(type != null && type.isCompatible(XraConstants.MULTIPART_MIXED_TYPE)) {
				// The boundary comes from the Content-Type parameters; the part reads below expect
				// at least two parts.
				MIMEMessage message = new MIMEMessage(body, type.getParameters().get("boundary"));
				this.json = (ObjectNode) JsonSupport.MAPPER.readTree(message.getPart(0).read());
				MIMEPart part = message.getPart(1);
				setStream(MediaType.valueOf(part.getContentType()), part.read());
			} else {
				setStream(type, body);
			}
		} catch (IOException e) {
			// Read and parse failures come out as Jersey's unchecked ClientHandlerException.
			throw new ClientHandlerException(e);
		}
	}

	private void setStream(final MediaType type, final InputStream body) {
		// With no media type, mediaType stays null, but the stream is still kept.
		if(type != null) {
			this.mediaType = new WSMediaType(type.getType(), type.getSubtype(), type.getParameters().get("charset"));
		}
		this.stream = body;
	}

	ObjectNode getJson() {
		return (this.json);
	}

	WSMediaType getMediaType() {
		return (this.mediaType);
	}

	InputStream read() {
		return (this.stream);
	}
}
