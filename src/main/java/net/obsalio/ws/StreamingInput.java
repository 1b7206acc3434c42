/*
 * Source of streamed content, giving its media type and an input stream.
 */
package net.obsalio.ws;

import java.io.InputStream;

public interface StreamingInput {

	WSMediaType getMediaType();

	InputStream read();
}
