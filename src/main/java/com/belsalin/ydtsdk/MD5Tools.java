package com.belsalin.ydtsdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具
 */
public final class MD5Tools {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private MD5Tools() {
	}

	/**
	 * Returns the MD5 of the string's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String getMD5ofStr(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// A null s throws NullPointerException.
			byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The mask is applied after the shift because a byte is sign-extended. 0xAB gives
				// "a" then "b".
				out[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0F];
				out[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0F];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides MD5.
			throw new IllegalStateException(e);
		}
	}
}
