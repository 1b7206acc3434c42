/*
 * Immutable media type rendered as type/subtype, adding a charset parameter only when one is set.
 * For example, text, plain and utf-8 give text/plain; charset=utf-8.
 */
package net.obsalio.ws;

public final class WSMediaType {

	private final String type;
	private final String subtype;
	private final String charset;

	public WSMediaType(final String type, final String subtype, final String charset) {
		this.type = type;
		this.subtype = subtype;
		this.charset = charset;
	}

	@Override
	public String toString() {
		return (this.type + "/" + this.subtype + (this.charset == null ? "" : "; charset=" + this.charset));
	}
}
