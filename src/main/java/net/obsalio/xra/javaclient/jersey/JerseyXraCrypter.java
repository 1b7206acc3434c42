/*
 * Encrypts and decrypts sensitive strings for one session. When the session asks for plaintext,
 * both directions return the text unchanged. Otherwise encryption uses the session's encryption
 * key and decryption its decryption key. The mode and keys are read from the session on every
 * call.
 */
package net.obsalio.xra.javaclient.jersey;

import net.obsalio.ws.converters.json.SensitiveStringEncryption;

/** Sensitive strings as the session's signing mode and secrets ask. */
final class JerseyXraCrypter implements SensitiveStringEncryption.Crypter {

	private final JerseySession session;

	JerseyXraCrypter(final JerseySession session) {
		this.session = session;
	}

	@Override
	public String encrypt(final String text) {
		return (this.session.usePlaintextEncryptionForSensitiveStrings() ? text
				: SensitiveStringEncryption.encrypt(text, this.session.getSensitiveStringEncryptionKey()));
	}

	@Override
	public String decrypt(final String text) {
		return (this.session.usePlaintextEncryptionForSensitiveStrings() ? text
				: SensitiveStringEncryption.decrypt(text, this.session.getSensitiveStringDecryptionKey()));
	}
}
