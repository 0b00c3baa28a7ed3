/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a
 * caller-supplied IV and raw key. Both methods build fresh key and IV specs and a new Cipher on
 * every call, so no state is shared between calls. Any configuration or padding error is passed up
 * to the caller as a checked exception.
 */
package net.dranevex;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * The IV must be 16 bytes, or InvalidAlgorithmParameterException is thrown, and the key must
     * be 16, 24 or 32 bytes, or InvalidKeyException is thrown. Output is padded up to the next
     * multiple of 16, so 20 bytes give 32, and an exact 16 still gives 32 because a full padding
     * block is added.
     */
    public static byte[] encrypt(byte[] initializationVector, byte[] key, byte[] cleartextBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initializationVector);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;

        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
        return cipher.doFinal(cleartextBytes);
    }

    /**
     * Must use the same key and IV as encryption. A wrong key usually surfaces as
     * BadPaddingException, while a wrong IV garbles only the first 16-byte block. Input whose
     * length is not a multiple of 16 throws IllegalBlockSizeException.
     */
    public static byte[] decrypt(byte[] initializationVector, byte[] key, byte[] cryptogramBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initializationVector);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
        return cipher.doFinal(cryptogramBytes);
    }
}
