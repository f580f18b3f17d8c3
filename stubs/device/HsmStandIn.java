/*
 * Stand-in for the terminal's security service registered as "com.pos.service.security": the PIN
 * pad and its key store, as HsmManager reaches them.
 * - Keys: writeKey stores the destination key (type, index); a key whose source type is not 0
 *   arrives encrypted under the source key and is decrypted with it (3DES ECB).
 * - PIN entry: calcMac is the call the app makes for an online PIN (PinPad.startOnlinePin): the first
 *   argument is the PIN key index (key type 3), the data holds the PAN field as 16 ASCII hex
 *   characters, the text the shortest PIN length. The pad shows its keyboard (onKeyboardShow with
 *   the key codes '1'..'9', Esc, '0', Clear, Enter); calcKcv takes the key bounds the app sends
 *   back.
 * - The person at the pad: HsmStandIn.pressKeys("1234") presses digit keys (each reported with
 *   onKeyboardInput and the count entered), pressClear(), pressCancel() (onError 0xfffd) and
 *   pressEnter(), which gives the ISO 9564 format 0 PIN block encrypted under the PIN key through
 *   onPedPinBlockRet(0, [8, block]).
 * Offline PIN verification with a chip card (getRsaPinBlock) is not offered and answers -1.
 */
package device;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pos.hsm.HsmCallback;
import pos.hsm.HsmService;
import pos.hsm.KcvInfo;
import pos.hsm.KeyInfo;
import pos.hsm.RsaPinKey;

public class HsmStandIn extends HsmService.HsmServiceStub {
    static final HsmStandIn INSTANCE = new HsmStandIn();

    private static final int PIN_KEY_TYPE = 3;
    private static final int CANCELLED = 0xfffd;
    private static final int KEY_MISSING = 0xfffc;
    private static final byte[] KEYBOARD = { '1', '2', '3', '4', '5', '6', '7', '8', '9', 27, '0', 8, 13 };

    private final Map<String, byte[]> keys = new HashMap<>();
    private HsmCallback callback;
    private byte[] keyBounds;
    // The PIN entry under way: its key and PAN field, the shortest PIN and the digits so far.
    private byte[] pinKey;
    private String panField;
    private int minPinLength;
    private StringBuilder pin;

    public static void pressKeys(String digits) {
        synchronized (INSTANCE) {
            for (char digit : digits.toCharArray()) {
                if (INSTANCE.pin != null && INSTANCE.pin.length() < 12) {
                    INSTANCE.pin.append(digit);
                    INSTANCE.callback.onKeyboardInput(INSTANCE.pin.length());
                }
            }
        }
    }

    public static void pressClear() {
        synchronized (INSTANCE) {
            if (INSTANCE.pin != null) {
                INSTANCE.pin.setLength(0);
                INSTANCE.callback.onKeyboardInput(0);
            }
        }
    }

    public static void pressCancel() {
        synchronized (INSTANCE) {
            if (INSTANCE.pin != null) {
                INSTANCE.pin = null;
                INSTANCE.callback.onError(0, CANCELLED);
            }
        }
    }

    public static void pressEnter() {
        synchronized (INSTANCE) {
            if (INSTANCE.pin == null || INSTANCE.pin.length() < INSTANCE.minPinLength) {
                return;
            }
            String pinField = "0" + Integer.toHexString(INSTANCE.pin.length()) + INSTANCE.pin;
            while (pinField.length() < 16) {
                pinField += "F";
            }
            byte[] clear = IccCardReaderStandIn.fromHex(pinField);
            byte[] pan = IccCardReaderStandIn.fromHex(INSTANCE.panField);
            for (int i = 0; i < 8; i++) {
                clear[i] ^= pan[i];
            }
            byte[] block = des3(Cipher.ENCRYPT_MODE, INSTANCE.pinKey, clear);
            byte[] result = new byte[9];
            result[0] = 8;
            System.arraycopy(block, 0, result, 1, 8);
            INSTANCE.pin = null;
            INSTANCE.callback.onPedPinBlockRet(0, result);
        }
    }

    private HsmStandIn() {
    }

    @Override
    public synchronized void registerCallback(HsmCallback callback) {
        this.callback = callback;
    }

    // 1 while a PIN entry is under way, else 0.
    @Override
    public synchronized int getStatus(IBinder token) {
        return pin != null ? 1 : 0;
    }

    // 0: the pad is untampered.
    @Override
    public int getHsmState() {
        return 0;
    }

    @Override
    public synchronized int calcMac(int sMode, int kIdx, int len, int hit, byte[] data, String packageName, IBinder token) {
        pinKey = keys.get(PIN_KEY_TYPE + ":" + sMode);
        if (pinKey == null) {
            callback.onError(0, KEY_MISSING);
            return -1;
        }
        panField = new String(data, 0, 16);
        minPinLength = Integer.parseInt(packageName);
        pin = new StringBuilder();
        callback.onKeyboardShow(KEYBOARD.clone(), KEYBOARD.length);
        return 0;
    }

    @Override
    public synchronized int calcKcv(byte[] kcvBuf, int kcvLen) {
        keyBounds = kcvBuf;
        return 0;
    }

    @Override
    public int getRsaPinBlock(int checkMode, int pinMaxLen, int pinTimeout, String pinLimit, RsaPinKey key, IBinder token) {
        return -1;
    }

    @Override
    public synchronized int eraseKey(int keyType, int keyIndex, int keyLen, String packageName, IBinder token) {
        return keys.remove(keyType + ":" + keyIndex) != null ? 0 : -1;
    }

    @Override
    public synchronized int writeKey(KeyInfo keyInfo, KcvInfo kcvInfo) {
        byte[] key = keyInfo.dstKeyData;
        if (keyInfo.srcKeyType != 0) {
            byte[] keyKey = keys.get(keyInfo.srcKeyType + ":" + keyInfo.srcKeyIdx);
            if (keyKey == null) {
                return -1;
            }
            key = des3(Cipher.DECRYPT_MODE, keyKey, key);
        }
        keys.put(keyInfo.dstKeyType + ":" + keyInfo.dstKeyIdx, key);
        return 0;
    }

    // Triple DES in ECB mode with a double-length (16 byte) or triple-length key.
    private static byte[] des3(int mode, byte[] key, byte[] data) {
        try {
            byte[] key24 = new byte[24];
            System.arraycopy(key, 0, key24, 0, 16);
            System.arraycopy(key, key.length == 24 ? 16 : 0, key24, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key24, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
