/*
 * Loads keys from an IC card into the terminal in one of two modes, 1 or 2, taken from the
 * "CartType" intent extra. A CardPollingThread watches the reader and posts a message that
 * messageCallback turns into the PIN screen. The detect button can reach the same screen by
 * checking the card directly. OnConfirm then verifies the PIN for the active mode and reads keys
 * from the card; in mode 2 it also derives a master key from the values held in Application, saves
 * it in AppPreferences and injects it. It finishes with a result dialog and, when the printer
 * allows, a printed message; onPause and onResume stop and restart polling.
 */
package ir.co.meldavo.pos.view.cart;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.bankcard.FormatUtils;
import dialog.DialogFactory;
import logging.Logger;
import app.payment.CardProtocol;
import app.prefs.AppPreferences;
import app.print.ReceiptPrinter;
import app.ui.ProgressDialogManager;

import cardreader.IccCardReader;
import cardreader.PosCardReaderManager;

import crypto.DesDecryptor;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import service.timer.CardPollingThread;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SipaIcCartActivity extends ASettingActivity {

    private RelativeLayout topBox;
    private RelativeLayout confirmBox;
    private EditText passwordInput;
    private TextView titleLabel;
    private TextView hintLabel;
    private ImageView cartImage;
    private ImageView keyIcon;
    private Button confirmButton;
    private Button detectButton;

    /**
     * One shared slot for every message dialog; each listener dismisses whatever this field holds
     * at click time, so assigning a newer dialog before a click changes which one is dismissed.
     */
    private Dialog dialog;
    private int activityType;
    private IccCardReader icKartApi;
    private CardPollingThread detectThread;
    /**
     * Overwritten in onCreate from the "CartType" extra, which also defaults to 1; only 1 and 2
     * are handled by the branches below.
     */
    private int cartType = 1;
    /**
     * Set only in onPause, so the first onResume, which follows onCreate where initUi already
     * started polling, does not start a second thread.
     */
    private boolean detectionPaused = false;


    /**
     * The title depends on cartType; any value other than 1 or 2 leaves the toolbar title
     * unchanged.
     */
    private void initToolbar() {
        if (cartType == 1) {
            setToolBarTitle(getString(R.string.sipa_loading_ic_cart_a));
        } else if (cartType == 2) {
            setToolBarTitle(getString(R.string.sipa_loading_ic_cart_b));
        }
        setToolbarIcon(mToolbar, R.drawable.ic_setting_support_page);
        initBackButton(mToolbar);
    }

    /**
     * Must run after setContentView, since every view comes from findViewById; the PIN box, hint
     * and confirm button stay hidden until a card is detected.
     */
    private void initUi() {
        passwordInput = (EditText) findViewById(R.id.et_2);
        titleLabel = (TextView) findViewById(R.id.label1);
        hintLabel = (TextView) findViewById(R.id.label2);
        cartImage = (ImageView) findViewById(R.id.imageView1);
        keyIcon = (ImageView) findViewById(R.id.icon2);
        topBox = (RelativeLayout) findViewById(R.id.box1);
        confirmBox = (RelativeLayout) findViewById(R.id.box2);
        hintLabel.setVisibility(View.GONE);
        hintLabel.setText(getString(R.string.insert_ic_key_pass));
        confirmBox.setVisibility(View.GONE);
        keyIcon.setImageResource(R.drawable.ic_key);
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        confirmButton.setVisibility(View.GONE);
        detectButton = (Button) findViewById(R.id.detect_cart);
        detectButton.setText(R.string.cart_inserted);
        // Polling starts here during onCreate rather than in onResume, which restarts it only
        // after a pause.
        startDetection();
        initToolbar();
    }

    private void startDetection() {
        // The Handler(Callback) constructor binds to the calling thread's Looper; this is called
        // from onCreate or onResume on the UI thread, so messages from the polling thread are
        // handled where views may be touched.
        Handler handler = new Handler(messageCallback);
        // A new thread object is needed on each start because a Java Thread cannot be started
        // twice; it gets the same ICC reader the rest of the screen uses.
        detectThread = new CardPollingThread(handler, cartType, PosCardReaderManager.getInstance(this).getIccCardReader());
        detectThread.start();
    }

    // the polling thread sends what == 0 once a card is detected
    Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Other what values are ignored; returning false lets the Handler's own handleMessage
            // run as well.
            if (msg.what == 0) {
                // Same view switch as the manual detect path in OnConfirm, so a change to this
                // screen state has to be made in both places.
                cartImage.setImageResource(R.drawable.pos_with_cart);
                detectButton.setVisibility(View.GONE);
                confirmBox.setVisibility(View.VISIBLE);
                hintLabel.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setText(getString(R.string.confirm));
            }
            return false;
        }
    };

    /**
     * Dispatches on the clicked view's id: detect_cart checks the card by hand, confirm_btn runs
     * PIN verification and key loading, and any other id does nothing.
     */
    public void OnConfirm(View view) {
        if (view.getId() == R.id.detect_cart) {
            // A result of 0 counts as a card being present; anything else shows the
            // insert-correctly dialog and keeps the detect button visible for a retry.
            if (PosCardReaderManager.getInstance(this).getIccCardReader().detect() == 0) {
                byte[] atrInfo = new byte[64];
                // reset returns the ATR length or -1; on -1 the method only logs and returns, with
                // no dialog.
                int atrLen = PosCardReaderManager.getInstance(this).getIccCardReader().reset();
                if (atrLen == -1) {
                    Logger.info(this, " IC Card reset faile.......\n");
                    return;
                }
                String info = FormatUtils.toHexString(atrInfo, 0, atrLen);
                Logger.info(this, "ATR: " + info + "\n");

                // The response is compared to "9000" ignoring case; any other value shows the
                // invalid-card dialog and returns before the PIN box is revealed.
                if (!CardProtocol.checkCard(PosCardReaderManager.getInstance(this).getIccCardReader()).equalsIgnoreCase("9000")) {
                    dialog = DialogFactory.createMessageDialog(this,
                            getString(R.string.cart_not_valid),
                            -1,
                            getString(R.string.confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }, true);
                    dialog.show();
                    return;
                }
                cartImage.setImageResource(R.drawable.pos_with_cart);
                detectButton.setVisibility(View.GONE);
                confirmBox.setVisibility(View.VISIBLE);
                hintLabel.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setText(getString(R.string.confirm));
            } else {
                dialog = DialogFactory.createMessageDialog(this,
                        getString(R.string.insert_ic_cart_correctly),
                        -1,
                        getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }, true);
                dialog.show();
            }
        } else if (view.getId() == R.id.confirm_btn) {
            // Shown before the card work starts; each outcome below dismisses it before or right
            // after showing its own dialog.
            ProgressDialogManager.getInstance().show(this, getString(R.string.in_loading_key), false);
            // The PIN is passed exactly as typed, including an empty string.
            String pin = passwordInput.getText().toString();
            String respCode = null;
            if (cartType == 1) {
                respCode = CardProtocol.verifyPinCardA(pin, PosCardReaderManager.getInstance(this).getIccCardReader());
            } else if (cartType == 2) {
                respCode = CardProtocol.verifyPinCardB(pin, PosCardReaderManager.getInstance(this).getIccCardReader());
            }
            // Any code other than SUCCESS_CODE falls to the checks below: "6302" or "6301" give
            // the PIN error, "6300" the blocked message, and anything else the generic loading
            // error.
            if (respCode.equalsIgnoreCase(CardProtocol.SUCCESS_CODE)) { // pin verified
                if (cartType == 1) {
                    // inject cart type A
                    try {
                        // Mode 1 reads the public key, which is only logged here, and then the
                        // private key; any of the six listed crypto exceptions aborts with the
                        // loading-error dialog.
                        String publicKeyString = CardProtocol.readPublicKey(PosCardReaderManager.getInstance(this).getIccCardReader());
                        Logger.debug("", "publicKey is : " + publicKeyString);
                        CardProtocol.readPrivateKey(PosCardReaderManager.getInstance(this).getIccCardReader());
                    } catch (NoSuchAlgorithmException | InvalidKeySpecException | BadPaddingException
                            | IllegalBlockSizeException | NoSuchPaddingException | InvalidKeyException e) {
                        e.printStackTrace();
                        ProgressDialogManager.getInstance().dismiss();
                        dialog = DialogFactory.createMessageDialog(this,
                                getString(R.string.ic_cart_loading_error),
                                -1,
                                getString(R.string.confirm),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                }, true);
                        dialog.show();
                        return;
                    }
                } else {
                    Logger.debug("","inject cart B");
                    // inject cart type b
                    try {
                        // Both keys come back as hex strings and are read before the Application
                        // check, so the card is read even when that check then stops the flow.
                        String factoryKey = CardProtocol.readFactoryKey(PosCardReaderManager.getInstance(this).getIccCardReader());
                        String masterKey = CardProtocol.readMasterKey(PosCardReaderManager.getInstance(this).getIccCardReader());
                        Logger.debug("","factoryKey read");
                        Logger.debug("","masterKey read");

                        // cart A has to be injected first
                        if (Application.merchantId == null || Application.token == null || Application.userName == null || Application.terminalId == null) {
                            dialog = DialogFactory.createMessageDialog(this,
                                    getString(R.string.first_inject_cart_a),
                                    -1,
                                    getString(R.string.confirm),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }, true);
                            dialog.show();
                            ProgressDialogManager.getInstance().dismiss();
                            return;
                        }

                        // Both keys are built from the Application values checked above, and the
                        // private key is used to decrypt both hex-decoded blocks read from the
                        // card.
                        CardProtocol.generatePublicKey(Application.merchantId, Application.token);
                        PrivateKey privateKey = CardProtocol.generatePrivateKey(Application.userName, Application.terminalId);
                        byte[] factoryKeyBytes = CardProtocol.decryptWithPrivateKey(privateKey, FormatUtils.hexToBytes(factoryKey));
                        byte[] masterKeyBytes = CardProtocol.decryptWithPrivateKey(privateKey, FormatUtils.hexToBytes(masterKey));

                        // only the last 16 bytes of each decrypted block are the key
                        byte[] mainMasterKeyBytes = new byte[16];
                        // The key is the tail of the block: for a 128-byte result, bytes 112 to
                        // 127 are copied; a block shorter than 16 bytes throws, and
                        // catch(Exception) turns that into the loading-error dialog.
                        System.arraycopy(masterKeyBytes, masterKeyBytes.length - 16, mainMasterKeyBytes, 0, 16);
                        String mainMasterKey = FormatUtils.bytesToHex(mainMasterKeyBytes);

                        byte[] mainFactoryKeyBytes = new byte[16];
                        System.arraycopy(factoryKeyBytes, factoryKeyBytes.length - 16, mainFactoryKeyBytes, 0, 16);
                        String mainFactoryKey = FormatUtils.bytesToHex(mainFactoryKeyBytes);

                        // The 16-byte master key, as 32 hex characters, is decrypted with the
                        // 16-byte factory key in the same hex form.
                        String decriptedMasterKey = DesDecryptor.decrypt(mainMasterKey, mainFactoryKey);

                        // Saved before injection, so if injectMasterKey throws, the saved value
                        // stays and the loading-error dialog is still shown.
                        AppPreferences.getInstance().setMasterTokenKey(decriptedMasterKey);

                        CardProtocol.injectMasterKey(decriptedMasterKey);


                    } catch (Exception e) {
                        e.printStackTrace();
                        ProgressDialogManager.getInstance().dismiss();
                        dialog = DialogFactory.createMessageDialog(this,
                                getString(R.string.ic_cart_loading_error),
                                -1,
                                getString(R.string.confirm),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                }, true);
                        dialog.show();
                        return;
                    }
                }


                // Shared success path for both modes, reached only when no catch block returned
                // early.
                ProgressDialogManager.getInstance().dismiss();
                String msg = "";
                if (cartType == 1) {
                    msg = getString(R.string.inject_cart_a_successfully);
                } else if (cartType == 2) {
                    msg = getString(R.string.inject_cart_b_successfully);
                }
                // Its button finishes the activity, so the screen closes only after the user
                // acknowledges success.
                dialog = DialogFactory.createMessageDialog(this,
                        msg,
                        R.drawable.ic_sucsses,
                        getString(R.string.ok_btn),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                Bundle bundle = new Bundle();
                                bundle.putInt(KEY_SETTING_TYPE, 4002);
                                finish();
                            }
                        }, false);
                dialog.show();
                // State 0 prints the message; if the no-paper flag was set, one roll is counted
                // and the flag cleared, so a rollCount of 5 with the flag set becomes 6 with it
                // cleared. State -1 sets the flag, and any other state changes nothing.
                if (ReceiptPrinter.getInstance().getPrintState() == 0) {
                    ReceiptPrinter.getInstance().printIcCartMessage(msg);
                    if (AppPreferences.getInstance().isPrinterNoPaper()) {
                        long rollCount = AppPreferences.getInstance().getRollCount();
                        AppPreferences.getInstance().setRollCount(rollCount + 1);
                        AppPreferences.getInstance().setPrinterNoPaper(false);
                    }
                } else if (ReceiptPrinter.getInstance().getPrintState() == -1) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }


            } else if (respCode.equalsIgnoreCase("6302") || respCode.equalsIgnoreCase("6301")) {
                ProgressDialogManager.getInstance().dismiss();
                String msgTwo = "";
                if (respCode.equalsIgnoreCase("6302")) {
                    msgTwo += "" + "\n" + getString(R.string.ic_cart_mistake_pass_1);
                } else if (respCode.equalsIgnoreCase("6301")) {
                    msgTwo += "" + "\n" + getString(R.string.ic_kart_mistake_kart_pass_2);
                }
                dialog = DialogFactory.createMessageDialog(this,
                        getString(R.string.ic_cart_pin_error) + msgTwo,
                        -1,
                        getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }, true);
                dialog.show();
            } else if (respCode.equalsIgnoreCase("6300")) {
                // Shows the blocked-card message and leaves the screen open.
                ProgressDialogManager.getInstance().dismiss();
                dialog = DialogFactory.createMessageDialog(this,
                        getString(R.string.ic_cart_is_blocked),
                        -1,
                        getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }, true);
                dialog.show();
            } else {
                // Catch-all for any other response code, using the same text as the key-loading
                // failures.
                ProgressDialogManager.getInstance().dismiss();
                dialog = DialogFactory.createMessageDialog(this,
                        getString(R.string.ic_cart_loading_error),
                        -1,
                        getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }, true);
                dialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.debug("", "onCreate");
        // The layout has to be set before findViewById is used for the toolbar and in initUi.
        setContentView(R.layout.ab_activity_ic_cart);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // activityType falls back to the IC card A setting constant when the extra is missing;
        // cartType then picks the mode for the rest of the screen.
        activityType = getIntent().getIntExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SUPPORT_LOAD_IC_CART_A);
        cartType = getIntent().getIntExtra("CartType", 1);
        initUi();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the thread's running flag and records the pause, so onResume builds a fresh
        // thread instead of reusing this one.
        detectThread.setRunning(false);
        detectionPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reader is opened on every resume; on first launch this runs after onCreate has
        // already started the polling thread.
        icKartApi = PosCardReaderManager.getInstance(this).getIccCardReader();
        PosCardReaderManager.getInstance(this).getIccCardReader().open();
        // Only a resume after a pause restarts polling, which keeps one active thread per visible
        // period.
        if (detectionPaused) {
            detectionPaused = false;
            startDetection();
        }
    }
}
