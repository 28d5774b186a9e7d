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

/**
 * Static helpers around one AES/CBC cipher; the key length chooses the AES variant and the IV must
 * be 16 bytes.
 */
public class AES256Cipher {

    // Encrypts bytes with AES/CBC/PKCS7Padding
    public static byte[]
    encrypt(byte[] IV, byte[] Key, byte[] O_cByteValue)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        // A new Cipher is built on every call, so these methods hold no shared state between
        // threads.
        IvParameterSpec i_vIv = new IvParameterSpec(IV);

        SecretKeySpec i_vSecretKey = new SecretKeySpec(Key, "AES");

        // PKCS7Padding is the name the Android provider accepts; a plain JCE provider may only
        // know PKCS5Padding and throw NoSuchAlgorithmException.
        Cipher i_vCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        i_vCipher.init(Cipher.ENCRYPT_MODE, i_vSecretKey, i_vIv);

        return i_vCipher.doFinal(O_cByteValue);
    }

    // Decrypts bytes with AES/CBC/PKCS7Padding
    public static byte[]
    decrypt(byte[] IV, byte[] Key, byte[] OaByteValue)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {

        // Wrong key or IV usually surfaces as BadPaddingException from doFinal rather than garbage
        // output.
        IvParameterSpec i_vIv = new IvParameterSpec(IV);

        SecretKeySpec i_vSecretKey = new SecretKeySpec(Key, "AES");

        Cipher i_vCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        i_vCipher.init(Cipher.DECRYPT_MODE, i_vSecretKey, i_vIv);

        return i_vCipher.doFinal(OaByteValue);
    }

}
