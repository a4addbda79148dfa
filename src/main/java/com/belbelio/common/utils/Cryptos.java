/*
 * Stateless decryption helper: decrypt derives the AES key from the key text, turns the hex cipher
 * text into bytes, and runs a fresh Cipher on each call, so calls share no state.
 */
package com.belbelio.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric decryption of stored passwords.
 * <p>
 * Format assumed here: the stored value is the hex text of AES/ECB/PKCS5Padding cipher bytes,
 * and the 128-bit AES key is the first 16 bytes of SHA-256 over the UTF-8 bytes of the key text
 * (the user's login name). Whatever writes the stored passwords must use the same format.
 */
public class Cryptos {

	private static final String AES = "AES";
	private static final String AES_ECB = "AES/ECB/PKCS5Padding";

	/**
	 * Decrypts hexText with the key text and returns the plain text as UTF-8.
	 */
	public static String decrypt(String hexText, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(AES_ECB);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey(key), AES));
		return new String(cipher.doFinal(hexToBytes(hexText)), StandardCharsets.UTF_8);
	}

	private static byte[] aesKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		// Keeping the first 16 of the 32 digest bytes gives the 128-bit key length AES needs.
		return Arrays.copyOf(digest, 16);
	}

	private static byte[] hexToBytes(String hex) {
		// Two hex digits make one byte, so an odd length cannot be decoded; characters that are
		// not hex make Integer.parseInt throw NumberFormatException instead.
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("密文长度错误");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// parseInt yields 0 to 255 and the cast keeps the low eight bits, so "ff" becomes byte
			// -1.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
