package arx.net.dranevex.utils;

import android.util.Base64;

import net.dranevex.AesCipher;

/**
 * Encrypts the stored password: AES with the given key and the app's fixed IV, so the same
 * text always gives the same stored value and can be compared later.
 */
public class Crypto {

	public static String getKey() {
		return ScrambledValue.getInstance().doubled();
	}

	public static String encrypt(String text, String key) {
		try {
			return Base64.encodeToString(AesCipher.encrypt(ScrambledValue.getInstance().getValue().getBytes("UTF-8"),
					key.getBytes("UTF-8"), text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
