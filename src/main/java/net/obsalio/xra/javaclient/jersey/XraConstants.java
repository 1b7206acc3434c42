/*
 * Holds the charset name and the bare multipart/mixed media type that the body writers and the
 * response reader share.
 */
package net.obsalio.xra.javaclient.jersey;

import javax.ws.rs.core.MediaType;

final class XraConstants {

	static final String UTF8 = "utf-8";
	static final MediaType MULTIPART_MIXED_TYPE = new MediaType("multipart", "mixed");

	private XraConstants() {
	}
}
