package com.belsalin.netsdk;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Edits the user table the device returns for command 0x38 and takes back with 0x39.
 * <p>
 * Layout (little-endian):
 * <pre>
 *   [0..3]             user count N (int)
 *   [4 + 48*i .. +31]  user name of slot i, in the device's name charset, zero-padded (32 bytes)
 *   [4 + 48*i + 32 .. +47] password of slot i, same charset, zero-padded (16 bytes)
 * </pre>
 */
public class UserParameter {
	private static final int COUNT_LENGTH = 4;
	private static final int NAME_LENGTH = 32;
	private static final int PASSWORD_LENGTH = 16;
	private static final int SLOT_LENGTH = NAME_LENGTH + PASSWORD_LENGTH;

	private String mCharset;

	/**
	 * @param charset charset of names and passwords in the block ("GB2312" or "UTF-8")
	 */
	public UserParameter(String charset) {
		mCharset = charset;
	}

	/**
	 * Writes a new password into the slot of a user, in place.
	 *
	 * @param userData    the 0x38 block
	 * @param userName    the user whose password changes
	 * @param newPassword the new password, at most 16 bytes in the charset
	 * @return true only when the user was found and the password written
	 */
	public boolean setPassword(byte[] userData, String userName, String newPassword) {
		if (userData == null || userName == null || newPassword == null
				|| userData.length < COUNT_LENGTH) {
			return false;
		}
		try {
			byte[] password = newPassword.getBytes(mCharset);
			// The limit is in encoded bytes, not characters. In UTF-8 six CJK characters take 18
			// bytes and are rejected.
			if (password.length > PASSWORD_LENGTH) {
				return false;
			}
			ByteBuffer buffer = ByteBuffer.wrap(userData);
			buffer.order(null);
			// The count is only an upper bound. A negative count finds no user, and a count beyond
			// the block stops at the last whole slot.
			int nCount = buffer.getInt(0);
			for (int i = 0; i < nCount; i++) {
				int nPos = COUNT_LENGTH + i * SLOT_LENGTH;
				if (nPos + SLOT_LENGTH > userData.length) {
					break;
				}
				int nNameLength = NetDataTypeTransform.getValidCharacterCounts(userData, nPos, NAME_LENGTH);
				String name = new String(userData, nPos, nNameLength, mCharset);
				// The match is exact and case-sensitive, and only the first matching slot is
				// changed.
				if (name.equals(userName)) {
					int nPasswordPos = nPos + NAME_LENGTH;
					for (int j = 0; j < PASSWORD_LENGTH; j++) {
						// The rest of the field is zero-filled, so no byte of a longer old
						// password survives. "1234" gives 4 bytes and then 12 zeros.
						userData[nPasswordPos + j] = j < password.length ? password[j] : 0;
					}
					return true;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
}
