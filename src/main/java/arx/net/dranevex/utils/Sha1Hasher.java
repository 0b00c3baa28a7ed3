/*
 * Hashes a string with SHA-1 and renders the 20-byte digest as 40 lowercase hex characters.
 */
package arx.net.dranevex.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher {
	private static String toHex(byte[] bytes) {   
		StringBuilder builder = new StringBuilder(); 
		for (byte b : bytes) { 
			// Each byte is written as two digits: the loop runs twice, first for the high nibble
			// and then for the low one. For example, 0xAF gives "a" then "f". The & 0x0F drops the
			// sign extension of negative bytes.
			int halfbyte = (b >>> 4) & 0x0F; 
			long two_halfs = 0; 
			do{ 
				if (0 <= halfbyte && halfbyte <= 9) 
					builder.append((char)('0' + halfbyte)); 
				else  
					builder.append((char)('a' + (halfbyte - 10))); 
				halfbyte = b & 0x0F; 
			} while(two_halfs++ < 1);  
		}  
		return builder.toString(); 
	} 

	public static String sha1(String input) throws UnsupportedEncodingException, NoSuchAlgorithmException {   
		MessageDigest mDigest = MessageDigest.getInstance("SHA-1"); 
		// ISO-8859-1 maps each char to one byte, so input.length() equals the byte count.
		// Characters above 0xFF become "?".
		mDigest.update(input.getBytes("iso-8859-1"), 0, input.length());
		byte[] result = mDigest.digest(); 			
		return toHex(result);
	}
}
