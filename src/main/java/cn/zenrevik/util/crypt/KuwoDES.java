/*
 * Encrypts a byte range with DES and turns every failure into an unchecked exception.
 */
package cn.zenrevik.util.crypt;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class KuwoDES {
	/** Standard DES (ECB, PKCS5 padding) of the first length bytes, keyed by the first keyLength bytes of key. */
	public static byte[] encrypt(byte[] data, int length, byte[] key, int keyLength) {
		try {
			// DESKeySpec reads the first 8 bytes of the copy, so a keyLength below 8 fails and
			// ends as IllegalStateException.
			DESKeySpec spec = new DESKeySpec(Arrays.copyOf(key, keyLength));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec));
			return cipher.doFinal(data, 0, length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
