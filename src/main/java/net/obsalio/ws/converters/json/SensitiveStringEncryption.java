package net.obsalio.ws.converters.json;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** How sensitive strings travel in JSON: through the crypter set for the thread, unchanged when none is. */
public final class SensitiveStringEncryption {

	public interface Crypter {

		String encrypt(String text);

		String decrypt(String text);
	}

	private static final ThreadLocal<Crypter> THREAD_CRYPTER = new ThreadLocal<Crypter>();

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
		byte[] data = crypt(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8));
		return (Base64.getEncoder().encodeToString(data));
	}

	public static String decrypt(final String text, final String key) {
		return (new String(crypt(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8));
	}

	private static byte[] crypt(final int mode, final String key, final byte[] data) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
			return (cipher.doFinal(data));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
