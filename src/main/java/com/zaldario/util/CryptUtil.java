/*
 * Hex-encodes the MD5 digest of raw bytes.
 */
package com.zaldario.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtil {

	// MD5 of data as 32 lower-case hex digits.
	public static String md5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder builder = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking after the shift drops sign extension, so byte -89 (0xA7) gives 'a' then
				// '7'.
				builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this exception is not expected.
			throw new IllegalStateException(e);
		}
	}
}
