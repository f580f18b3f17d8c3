/*
 * Decrypts a hex-encoded message with Triple DES in ECB mode without padding and returns the
 * plaintext as hex. decrypt parses the input, builds the key through createKey and runs a single
 * doFinal, so the whole message is handled in one call.
 */
package crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import util.codec.HexUtils;

public class DesCipher {
    public static String transformation = "DESede/ECB/NoPadding";

    public static String decrypt(String data, String encryptionKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // With NoPadding the decoded message must be a multiple of 8 bytes (16 hex characters),
        // otherwise doFinal throws IllegalBlockSizeException.
        byte[] message = HexUtils.fromHexString(data);
        SecretKey key = createKey(encryptionKey);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decryptedData = cipher.doFinal(message);

        return HexUtils.toHexString(decryptedData);
    }

    public static SecretKey createKey(String encryptionKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
        // Build a 24-byte Triple DES key (K1|K2|K1) from the 16-byte hex key
        byte[] arrB = HexUtils.fromHexString(encryptionKey);

        // The decoded key must hold at least 16 bytes or arraycopy throws, and bytes past the 16th
        // are ignored; for example a 32-hex-character key fills positions 0-15, then its bytes 0-7
        // are copied again into positions 16-23.
        byte[] encryptionKey24 = new byte[24];
        System.arraycopy(arrB, 0, encryptionKey24, 0, 16);
        System.arraycopy(arrB, 0, encryptionKey24, 16, 8);
        DESedeKeySpec keySpec = new DESedeKeySpec(encryptionKey24);

        // Create the key factory
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");

        // Get the SecretKey
        return keyFactory.generateSecret(keySpec);
    }
}
