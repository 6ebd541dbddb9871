/*
 * Wraps Android's Base64 so callers get the encoding as a char array.
 */
package cn.zenrevik.util.crypt;

import android.util.Base64;

public class Base64Coder {
	/** Standard Base64 of the first length bytes, without line breaks. */
	public static char[] encode(byte[] data, int length) {
		return Base64.encodeToString(data, 0, length, Base64.NO_WRAP).toCharArray();
	}
}
