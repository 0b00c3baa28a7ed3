/*
 * Wraps AesCipher for the JSON exchanged with the service. encrypt turns UTF-8 text into Base64
 * ciphertext, and decrypt reverses it. Both take their two key inputs from the ScrambledValue
 * singleton through getValue and doubled. On any exception, encrypt returns null and decrypt
 * returns an empty string.
 */
package arx.net.dranevex.utils;

import android.util.Base64;

import net.dranevex.AesCipher;

public class CipherUtil {
	public static String encrypt(final String message) {
        String result = null;
        try {
            final byte[] doubledKey = ScrambledValue.getInstance().doubled().getBytes("UTF-8");        
            final byte[]  msg = AesCipher.encrypt( ScrambledValue.getInstance().getValue().getBytes("UTF-8"), doubledKey, message.getBytes("UTF-8"));
            result = Base64.encodeToString(msg, Base64.DEFAULT);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
    
    public static String decrypt(final String response) {
        final String decodedResponse;
        try {
            final byte[] doubledKey =ScrambledValue.getInstance().doubled().getBytes("UTF-8");
            decodedResponse = new String(AesCipher.decrypt( ScrambledValue.getInstance().getValue().getBytes("UTF-8"), doubledKey, Base64.decode(response, Base64.DEFAULT)), "UTF-8");
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return "";
        }
        return decodedResponse;
    }

}
