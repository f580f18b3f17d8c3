/*
 * Command layer of the key cards (contact chip cards) that the key-loading screens read, over
 * IccCardReader.transmitApdu. Commands are ISO 7816-4 APDUs built from the constants below; each
 * call gives the card's status word as hex ("9000" = success). The PIN goes to the card in VERIFY
 * as an ISO 9564 format 2 block (2, PIN length, digits, F padding; 8 bytes).
 * Files are read by short file id (SFI in READ BINARY P1 / READ RECORD P2), so every read names
 * its file; a file's id for SELECT is its SFI as two bytes.
 * - Key card (switch 0): application KEY_CARD_AID, PIN reference 0x81, file MASTER_KEY_FILE holds
 *   the terminal master key (16 bytes, READ BINARY); loadKeysFromCard writes it to the PIN pad.
 * - Sipa cards A and B: application SIPA_CARD_AID. Card A: PIN reference 0x81, record files
 *   PUBLIC_KEY_FILE (record 1 RSA modulus, record 2 public exponent) and PRIVATE_KEY_FILE (record
 *   1 modulus, record 2 private exponent); they are kept in Application (merchantId/token and
 *   userName/terminalId) for card B. Card B: PIN reference 0x82, binary files FACTORY_KEY_FILE and
 *   ENCRYPTED_MASTER_KEY_FILE, each an RSA cryptogram (raw RSA, no padding) under card A's public
 *   key whose last 16 bytes are the key.
 */
package app.payment;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import apdu.ApduResponse;
import app.bankcard.FormatUtils;
import app.device.PinPad;
import app.prefs.AppPreferences;
import cardreader.IccCardReader;
import ir.co.meldavo.pos.model.Application;

public class CardProtocol {
    public static final String SUCCESS_CODE = "9000";
    public static final String successStatus = SUCCESS_CODE;

    public static final String KEY_CARD_AID = "F0000000010001";
    public static final String SIPA_CARD_AID = "F0000000020001";
    public static final int MASTER_KEY_FILE = 1;
    public static final int PUBLIC_KEY_FILE = 2;
    public static final int PRIVATE_KEY_FILE = 3;
    public static final int FACTORY_KEY_FILE = 4;
    public static final int ENCRYPTED_MASTER_KEY_FILE = 5;
    public static final String KEY_CARD_PIN = "81";
    public static final String CARD_A_PIN = "81";
    public static final String CARD_B_PIN = "82";

    private static final String SELECT_AID = "00A40400";     // + Lc + AID
    private static final String SELECT_EF = "00A4020C02";    // + file id, under the current DF
    private static final String VERIFY = "002000";           // + P2 (PIN reference) + 08 + PIN block
    private static final String READ_BINARY = "00B0";        // + 80|SFI + offset 00 + Le
    private static final String READ_RECORD = "00B2";        // + record number + SFI<<3|04 + Le 00
    private static final String RSA_CIPHER = "RSA/ECB/NoPadding";

    /** Sends one APDU (hex) and gives the status word as hex ("" when the reader fails); the reply data goes to data[0]. */
    private static String transmit(IccCardReader reader, String apdu, String[] data) {
        ApduResponse sw = new ApduResponse();
        ApduResponse rsp = new ApduResponse();
        if (reader.transmitApdu(FormatUtils.hexToBytes(apdu), sw, rsp) != 0 || sw.data == null) {
            return "";
        }
        if (data != null) {
            data[0] = rsp.data == null ? "" : FormatUtils.bytesToHex(rsp.data);
        }
        return FormatUtils.bytesToHex(sw.data);
    }

    private static String select(IccCardReader reader, String aid) {
        return transmit(reader, SELECT_AID + String.format("%02X", aid.length() / 2) + aid, null);
    }

    private static String selectFile(IccCardReader reader, int sfi) {
        return transmit(reader, SELECT_EF + String.format("%04X", sfi), null);
    }

    private static String verify(IccCardReader reader, String pinReference, String pin) {
        StringBuilder block = new StringBuilder("2").append(Integer.toHexString(pin.length())).append(pin);
        while (block.length() < 16) {
            block.append('F');
        }
        return transmit(reader, VERIFY + pinReference + "08" + block, null);
    }

    /** The whole of a binary file as hex, or null when the card refuses. */
    private static String readBinary(IccCardReader reader, int sfi, String le) {
        String[] data = new String[1];
        if (!transmit(reader, READ_BINARY + String.format("%02X", 0x80 | sfi) + "00" + le, data).equalsIgnoreCase(SUCCESS_CODE)) {
            return null;
        }
        return data[0];
    }

    /** Records 1 and 2 (modulus and exponent) of a key file, as hex. */
    private static String[] readKeyRecords(IccCardReader reader, int sfi) throws InvalidKeySpecException {
        String[] records = new String[2];
        String[] data = new String[1];
        String status = SUCCESS_CODE;
        for (int i = 0; i < 2 && status.equalsIgnoreCase(SUCCESS_CODE); i++) {
            status = transmit(reader, READ_RECORD + String.format("%02X%02X", i + 1, sfi << 3 | 4) + "00", data);
            records[i] = data[0];
        }
        if (!status.equalsIgnoreCase(SUCCESS_CODE)) {
            throw new InvalidKeySpecException("key file " + sfi + ": card answered " + status);
        }
        return records;
    }

    public static String selectApplication(IccCardReader reader) {
        return select(reader, KEY_CARD_AID);
    }

    public static String checkCard(IccCardReader reader) {
        return select(reader, SIPA_CARD_AID);
    }

    // card A: its public key file
    public static String selectKeyFileStatus(IccCardReader reader) {
        String status = checkCard(reader);
        return status.equalsIgnoreCase(SUCCESS_CODE) ? selectFile(reader, PUBLIC_KEY_FILE) : status;
    }

    // card B: its factory key file
    public static String selectKeyFileData(IccCardReader reader) {
        String status = checkCard(reader);
        return status.equalsIgnoreCase(SUCCESS_CODE) ? selectFile(reader, FACTORY_KEY_FILE) : status;
    }

    public static String verifyPin(String pin, IccCardReader reader) {
        return verify(reader, KEY_CARD_PIN, pin);
    }

    public static String verifyPinCardA(String pin, IccCardReader reader) {
        return verify(reader, CARD_A_PIN, pin);
    }

    public static String verifyPinCardB(String pin, IccCardReader reader) {
        return verify(reader, CARD_B_PIN, pin);
    }

    /** Writes the key card's master key to the PIN pad; true once the pad has taken it. */
    public static boolean loadKeysFromCard(IccCardReader reader) {
        String masterKey = readBinary(reader, MASTER_KEY_FILE, "10");
        if (masterKey == null) {
            return false;
        }
        new PinPad().updateMasterKey(masterKey);
        return AppPreferences.getInstance().isGkeyInserted(-1);
    }

    /** Card A's public key (X.509 encoding, hex); its modulus and exponent go to merchantId and token. */
    public static String readPublicKey(IccCardReader reader) throws NoSuchAlgorithmException, InvalidKeySpecException {
        String[] key = readKeyRecords(reader, PUBLIC_KEY_FILE);
        PublicKey publicKey = generatePublicKey(key[0], key[1]);
        Application.merchantId = key[0];
        Application.token = key[1];
        return FormatUtils.bytesToHex(publicKey.getEncoded());
    }

    /**
     * Card A's private key; kept (modulus and exponent in userName and terminalId) only when it
     * opens what the public key read before seals.
     */
    public static PrivateKey readPrivateKey(IccCardReader reader) throws NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException {
        String[] key = readKeyRecords(reader, PRIVATE_KEY_FILE);
        PrivateKey privateKey = generatePrivateKey(key[0], key[1]);
        byte[] probe = FormatUtils.hexToBytes(SIPA_CARD_AID);
        Cipher cipher = Cipher.getInstance(RSA_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, generatePublicKey(Application.merchantId, Application.token));
        byte[] opened = decryptWithPrivateKey(privateKey, cipher.doFinal(probe));
        if (!new BigInteger(1, opened).equals(new BigInteger(1, probe))) {
            throw new InvalidKeyException("private key does not match the card's public key");
        }
        Application.userName = key[0];
        Application.terminalId = key[1];
        return privateKey;
    }

    public static String readFactoryKey(IccCardReader reader) {
        return readBinary(reader, FACTORY_KEY_FILE, "00");
    }

    public static String readMasterKey(IccCardReader reader) {
        return readBinary(reader, ENCRYPTED_MASTER_KEY_FILE, "00");
    }

    // RSA keys from hex modulus and exponent
    public static PublicKey generatePublicKey(String modulus, String exponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
    }

    public static PrivateKey generatePrivateKey(String modulus, String exponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
    }

    // raw RSA: the result is as long as the modulus, the plain value at its end
    public static byte[] decryptWithPrivateKey(PrivateKey privateKey, byte[] data) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(RSA_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    public static void injectMasterKey(String masterKey) {
        new PinPad().updateMasterKey(masterKey);
    }
}
