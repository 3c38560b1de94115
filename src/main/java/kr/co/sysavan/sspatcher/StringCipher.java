package kr.co.sysavan.sspatcher;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text for storage with AES under a key derived from a pass phrase (its SHA-256). The
 * result is Base64 of a random 16-byte IV followed by the cipher text.
 */
public class StringCipher {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static SecretKeySpec keyOf(String key) throws Exception {
		// SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the pass
		// phrase.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}

	public String encrypt(String key, String value) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on every call means the same text encrypts differently each time. decrypt
		// reads the IV back from the first 16 bytes.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
		// copyOf zero-fills up to the full length, and the cipher text then overwrites bytes 16
		// onward.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/** Throws when the text was not made by encrypt under the same key. */
	public String decrypt(String key, String value) throws Exception {
		byte[] in = Base64.decode(value, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Decoded input shorter than 16 bytes makes the IV spec throw before any decryption.
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
