package com.belsalin.netsdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Login hash: a 16-byte MD5 digest keyed by the one-byte seed the device sends in its 0x40 reply.
 * The digest is MD5 over the seed byte followed by src[0..srcLen).
 */
public class HBMD5Encode {

	/**
	 * @param seed   the seed byte
	 * @param src    the bytes to hash
	 * @param srcLen how many bytes of src to hash
	 * @param out    receives the 16-byte digest
	 */
	public void MD5enc(byte seed, byte[] src, int srcLen, byte[] out) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(seed);
			// The seed byte is hashed before src. srcLen must not exceed src.length.
			md5.update(src, 0, srcLen);
			byte[] digest = md5.digest();
			// out must hold at least 16 bytes, and only out[0..16) is written.
			System.arraycopy(digest, 0, out, 0, 16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
