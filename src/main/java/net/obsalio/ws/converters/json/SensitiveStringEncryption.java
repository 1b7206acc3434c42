/*
 * Passes sensitive strings through JSON either unchanged or through a Crypter set for the calling
 * thread, and also offers a password-based AES/GCM pair of methods. The two-argument encrypt
 * yields Base64 of a random salt, a random IV and the GCM output, and the two-argument decrypt
 * reads that same layout back.
 */
package net.obsalio.ws.converters.json;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** How sensitive strings travel in JSON: through the crypter set for the thread, unchanged when none is. */
public final class SensitiveStringEncryption {

	public interface Crypter {

		String encrypt(String text);

		String decrypt(String text);
	}

	/**
	 * Held per thread, so setThreadCrypter affects only calls made on the thread that set it, and
	 * setting null brings back the pass-through.
	 */
	private static final ThreadLocal<Crypter> THREAD_CRYPTER = new ThreadLocal<Crypter>();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int SALT_SIZE = 16;
	private static final int IV_SIZE = 12;

	private SensitiveStringEncryption() {
	}

	public static void setThreadCrypter(final Crypter crypter) {
		THREAD_CRYPTER.set(crypter);
	}

	public static String encrypt(final String text) {
		Crypter crypter = THREAD_CRYPTER.get();
		return (crypter == null ? text : crypter.encrypt(text));
	}

	public static String decrypt(final String text) {
		Crypter crypter = THREAD_CRYPTER.get();
		return (crypter == null ? text : crypter.decrypt(text));
	}

	public static String encrypt(final String text, final String key) {
		// The 28 random head bytes are the 16-byte salt followed by the 12-byte IV, so encrypting
		// the same text twice with one key gives different output.
		byte[] head = new byte[SALT_SIZE + IV_SIZE];
		RANDOM.nextBytes(head);
		byte[] data = crypt(Cipher.ENCRYPT_MODE, key, head, text.getBytes(StandardCharsets.UTF_8), 0);
		return (Base64.getEncoder().encodeToString(ByteBuffer.allocate(head.length + data.length).put(head).put(data).array()));
	}

	public static String decrypt(final String text, final String key) {
		byte[] data = Base64.getDecoder().decode(text);
		// The decoded bytes serve both as the head, whose first 28 bytes hold the salt and IV, and
		// as the data from offset 28 on; altered input fails the GCM tag check and comes back as
		// IllegalArgumentException.
		return (new String(crypt(Cipher.DECRYPT_MODE, key, data, data, SALT_SIZE + IV_SIZE), StandardCharsets.UTF_8));
	}

	/** AES/GCM with a PBKDF2 key; head holds the salt, then the IV; data from offset on is the input. */
	private static byte[] crypt(final int mode, final String key, final byte[] head, final byte[] data, final int offset) {
		try {
			// PBKDF2 derives a fresh 256-bit AES key on every call, from the key string and the
			// salt, with 65536 iterations.
			PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), Arrays.copyOf(head, SALT_SIZE), 65536, 256);
			byte[] aesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The GCM tag is 128 bits, and the IV is the 12 head bytes after the salt.
			cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, head, SALT_SIZE, IV_SIZE));
			return (cipher.doFinal(data, offset, data.length - offset));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
