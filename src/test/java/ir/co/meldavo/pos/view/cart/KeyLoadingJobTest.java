package ir.co.meldavo.pos.view.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.bankcard.FormatUtils;
import app.device.PinController;
import app.device.PinPad;
import app.prefs.AppPreferences;
import device.HsmStandIn;
import device.IccCardReaderStandIn;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.setting.ShopSettingActivity;
import start.StartApp;

/**
 * Key loading from the key card (switch type 0), begun just behind the support password gate: the
 * support settings (KEY_SETING_TYPE 4002), the key card row, the card in the slot, its PIN, confirm.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyLoadingJobTest {
    private static final String CARD_KEY = "0123456789ABCDEFFEDCBA9876543210";
    private final StartApp terminal = new StartApp();

    @Before
    public void setUp() throws Exception {
        terminal.terminal();
        // Receipts print into the temporary directory.
        System.setProperty("pos.printer.dir", System.getProperty("java.io.tmpdir"));
    }

    @After
    public void tearDown() throws Exception {
        IccCardReaderStandIn.remove();
        terminal.stop();
    }

    @Test
    public void keyCardMasterKeyGoesToThePinPad() throws Exception {
        // "9000" as the answer to the PIN command makes loading succeed.
        Dialog result = loadWith(CARD_KEY, "1234", "9000");
        assertTrue(text(result.getWindow().getDecorView()).contains(result.getContext().getString(R.string.ic_cart_loaded_successfull)));
        // Index 0 is the switch type these tests load for.
        assertTrue(AppPreferences.getInstance().isGkeyInserted(0));
        assertTrue(pinBlockComesUnder(CARD_KEY));
    }

    @Test
    public void wrongPinLoadsNothing() throws Exception {
        String otherKey = "00112233445566778899AABBCCDDEEFF";
        // "63C2" as the answer to the PIN command must leave no key loaded.
        Dialog result = loadWith(otherKey, "1234", "63C2");
        assertFalse(text(result.getWindow().getDecorView()).contains(result.getContext().getString(R.string.ic_cart_loaded_successfull)));
        assertFalse(AppPreferences.getInstance().isGkeyInserted(0));
        // The other key must not have become the pad's master key.
        assertFalse(pinBlockComesUnder(otherKey));
    }

    /** The merchant opens key loading, inserts the card, types pin; the card answers verify with status. */
    private Dialog loadWith(String key, String pin, String status) throws Exception {
        Intent gate = new Intent(RuntimeEnvironment.getApplication(), ShopSettingActivity.class).putExtra("KEY_SETING_TYPE", 4002);
        Activity support = Robolectric.buildActivity(ShopSettingActivity.class, gate).setup().visible().get();
        // The row's label is usually a child view, so the loop climbs to the nearest clickable
        // ancestor before clicking.
        View row = find(StartApp.layOut(support), support.getString(R.string.key_cart_loading_a));
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(support).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();

        // Command hex mapped to response hex; the second entry's response is the status under
        // test.
        Map<String, String> card = new HashMap<>();
        card.put("00A4040007F0000000010001", "9000");
        card.put("0020008108241234FFFFFFFFFF", status);
        card.put("00B0810010", key + "9000");
        IccCardReaderStandIn.insert(FormatUtils.hexToBytes("3B6900FF4A434F503331563232"), card);
        assertTrue(screen instanceof IcCartActivity);
        View confirm = screen.findViewById(R.id.confirm_btn);
        // The confirm button becomes visible once the card is detected; await polls for that.
        StartApp.await(() -> confirm.getVisibility() == View.VISIBLE ? true : null);
        assertEquals("the card was not detected", View.VISIBLE, confirm.getVisibility());
        ((EditText) screen.findViewById(R.id.et_2)).setText(pin);
        confirm.performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** A PIN key sealed under masterKey is loaded as logon does; the pad's PIN block must come out under it. */
    private static boolean pinBlockComesUnder(String masterKey) throws Exception {
        // A fixed 16-byte PIN key, encrypted below under masterKey with two-key triple DES.
        byte[] pinKey = FormatUtils.hexToBytes("1111111111111111AAAAAAAAAAAAAAAA");
        new PinPad().updatePinKey(FormatUtils.bytesToHex(des3(Cipher.ENCRYPT_MODE, FormatUtils.hexToBytes(masterKey), pinKey)), "", "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] pinBlock = new String[1];
        // The callback stores the PIN block, so it stays null if the pad never produces one.
        new PinController(activity).requestPin("6037991234567890=2512", pin -> pinBlock[0] = pin, "50000");
        ShadowLooper.idleMainLooper();
        HsmStandIn.pressKeys("1234");
        HsmStandIn.pressEnter();
        ShadowLooper.idleMainLooper();
        if (pinBlock[0] == null) return false;
        // Decrypting with the clear PIN key only gives a readable block if the pad decrypted the
        // PIN key with masterKey.
        byte[] clear = des3(Cipher.DECRYPT_MODE, pinKey, FormatUtils.hexToBytes(pinBlock[0]));
        // The ISO format 0 PAN block for 6037991234567890: drop the last digit, keep the rightmost
        // 12 (799123456789), and pad with four zeros in front.
        byte[] pan = FormatUtils.hexToBytes("0000799123456789");
        for (int i = 0; i < 8; i++) clear[i] ^= pan[i];
        // XOR with the PAN block must leave PIN length 4, PIN 1234 and F padding.
        return "041234FFFFFFFFFF".equalsIgnoreCase(FormatUtils.bytesToHex(clear));
    }

    private static byte[] des3(int mode, byte[] key, byte[] data) throws Exception {
        // Builds a 24-byte key K1K2K1 from a 16-byte key: bytes 0 to 15 are copied, then bytes 0
        // to 7 are repeated at 16 to 23.
        byte[] key24 = java.util.Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key24, "DESede"));
        return cipher.doFinal(data);
    }

    private static View find(View v, String text) {
        // Depth-first search for a TextView whose text matches exactly. It returns the first hit,
        // or null when none matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    private static String text(View v) {
        // Gathers all TextView text in depth-first order, one line per view.
        StringBuilder text = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text.append(text(((ViewGroup) v).getChildAt(i)));
        return text.toString();
    }
}
