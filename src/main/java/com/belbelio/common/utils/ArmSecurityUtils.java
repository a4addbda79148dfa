/*
 * Static helper that turns text into its SHA-256 digest written as hex.
 */
package com.belbelio.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers.
 */
public class ArmSecurityUtils {

	/**
	 * SHA-256 of the UTF-8 bytes of text, as 64 lower-case hex digits.
	 */
	public static String sha256(String text) {
		try {
			// A null text throws NullPointerException at getBytes, before any digest is made.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from sign-extending, so byte -1 prints as
				// "ff" and not "ffffffff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
