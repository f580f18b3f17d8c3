/*
 * Encrypts the secrets AppPreferences stores (passwords and keys) under a password, and decrypts
 * what it wrote: d gives Base64 text of a 12-byte random IV followed by the AES-256-GCM
 * ciphertext and tag, with the key the SHA-256 of the password's UTF-8 bytes; b reverses it.
 * Text that d did not write under the same password, such as the fixed default literals, fails
 * the GCM tag check, and a null value is refused; both throw GeneralSecurityException, so the
 * callers' own failure path runs.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /** Decrypts Base64 text that d wrote with the same password. */
    public static String b(String password, String encoded) throws GeneralSecurityException {
        if (encoded == null) {
            throw new GeneralSecurityException("nothing to decrypt");
        }
        byte[] data;
        try {
            data = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64", e);
        }
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(password), new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_LENGTH)));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** Encrypts value under password as Base64 text. */
    public static String d(String password, String value) throws GeneralSecurityException {
        if (value == null) {
            throw new GeneralSecurityException("nothing to encrypt");
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(password), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, data, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static SecretKeySpec key(String password) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
