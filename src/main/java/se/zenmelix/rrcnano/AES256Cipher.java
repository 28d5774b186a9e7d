/*
 * Encrypts or decrypts a whole byte array in one call with AES in CBC mode. The caller supplies
 * the same IV and key to both methods.
 */
package se.zenmelix.rrcnano;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {

    // Encrypts bytes with AES/CBC/PKCS7Padding
    public static byte[]
    encrypt(byte[] IV, byte[] Key, byte[] plainBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        IvParameterSpec ivSpec = new IvParameterSpec(IV);

        SecretKeySpec secretKey = new SecretKeySpec(Key, "AES");

        // The key length picks the AES variant, so 16, 24 or 32 bytes are accepted. A different
        // length makes init throw InvalidKeyException. An IV that is not 16 bytes makes init throw
        // InvalidAlgorithmParameterException.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        // Padding always adds at least one byte, so output is the next multiple of 16. A 20-byte
        // input gives 32 bytes, and a 16-byte input also gives 32.
        return cipher.doFinal(plainBytes);
    }

    // Decrypts bytes with AES/CBC/PKCS7Padding
    public static byte[]
    decrypt(byte[] IV, byte[] Key, byte[] encryptedBytes)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {

        IvParameterSpec ivSpec = new IvParameterSpec(IV);

        SecretKeySpec secretKey = new SecretKeySpec(Key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

        // Input that is not a multiple of 16 throws IllegalBlockSizeException. A wrong key or IV,
        // or altered data, usually throws BadPaddingException.
        return cipher.doFinal(encryptedBytes);
    }

}
