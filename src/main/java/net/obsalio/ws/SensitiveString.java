/*
 * Wraps a string that Jackson writes and reads only in encrypted form. toJson passes the value
 * through SensitiveStringEncryption.encrypt, and the annotated factory fromJson decrypts the text
 * before wrapping it.
 */
package net.obsalio.ws;

import net.obsalio.ws.converters.json.SensitiveStringEncryption;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

public final class SensitiveString {

	private final String string;

	public SensitiveString(final String string) {
		this.string = string;
	}

	public String getString() {
		return (this.string);
	}

	@JsonValue
	public String toJson() {
		return (SensitiveStringEncryption.encrypt(this.string));
	}

	@JsonCreator
	public static SensitiveString fromJson(final String text) {
		return (new SensitiveString(SensitiveStringEncryption.decrypt(text)));
	}
}
