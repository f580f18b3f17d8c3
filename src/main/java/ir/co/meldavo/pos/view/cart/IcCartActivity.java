/*
 * Drives a two-stage screen for reading an IC card and loading keys from it. Card presence is
 * found either by a background polling thread that posts to handlerCallback or by the user
 * pressing the detect button. Either path hides the detect button and reveals the PIN box and
 * confirm button. The confirm click then verifies the entered PIN against the card, loads keys on
 * success and prints an end slip. Every other outcome shows a dismiss-only dialog chosen by the
 * returned status string.
 */
package ir.co.meldavo.pos.view.cart;

import android.app.Dialog;
import android.content.Intent;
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
import app.payment.CardProtocol;
import app.print.ReceiptPrinter;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;
import cardreader.PosCardReaderManager;
import service.timer.CardPollingThread;
import logging.Logger;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

public class IcCartActivity extends ASettingActivity {
    private EditText pinInput;
    private TextView firstLabel;
    private TextView passPromptLabel;
    private ImageView cartImage;
    private ImageView keyIcon;
    private RelativeLayout firstBox;
    private RelativeLayout secondBox;
    private Button confirmButton;
    private Button detectButton;
    /**
     * Holds whichever alert is showing now. Each click listener below dismisses the dialog through
     * this field rather than through a local variable.
     */
    private Dialog dialog;
    private PosCardReaderManager cardManager ;

    /**
     * Set from the launching intent in onCreate. It is not read anywhere else in this class.
     */
    private int activityType;

    /**
     * Uses mToolbar, so it must run after onCreate has assigned and installed the toolbar.
     */
    private void initToolbar() {
        super.setToolBarTitle(getString(R.string.key_cart_loading_a));
        super.setToolbarIcon(mToolbar, R.drawable.ic_setting_support_page);
        super.initBackButton(mToolbar);
    }

    /**
     * Puts the screen into its first stage, where only the card image and the detect button are
     * visible. The PIN box, its prompt and the confirm button are hidden until a card is found.
     */
    private void initUi() {
        pinInput = (EditText) findViewById(R.id.et_2);
        firstLabel = (TextView) findViewById(R.id.label1);
        passPromptLabel = (TextView) findViewById(R.id.label2);
        cartImage = (ImageView) findViewById(R.id.imageView1);
        keyIcon = (ImageView) findViewById(R.id.icon2);
        firstBox = (RelativeLayout) findViewById(R.id.box1);
        secondBox = (RelativeLayout) findViewById(R.id.box2);

        // پنهان کردن بخش رمز
        passPromptLabel.setVisibility(View.GONE);
        passPromptLabel.setText(getString(R.string.insert_ic_key_pass));
        secondBox.setVisibility(View.GONE);
        // تنظیم آیکون‌ها
        keyIcon.setImageResource(R.drawable.ic_key);

        // تنظیم وضعیت اولیه دکمه‌ها
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        confirmButton.setVisibility(View.GONE);

        detectButton = (Button) findViewById(R.id.detect_cart);
        detectButton.setText(R.string.cart_inserted);

        // Polling begins as part of onCreate, before onResume has opened the ICC reader.
        startDetection();
        initToolbar();

    }

    /**
     * The Handler is built without an explicit Looper, so it binds to the calling thread's looper.
     * Because this runs from onCreate, handlerCallback runs on the UI thread and may change views
     * directly.
     */
    private void startDetection() {
        Handler handler = new Handler(handlerCallback);
        int CHECK_CARD_COUNT = 0;
        CardPollingThread cardPollingThread = new CardPollingThread(handler, CHECK_CARD_COUNT,PosCardReaderManager.getInstance(this).getIccCardReader());
        cardPollingThread.start();
    }

    /**
     * Shared click handler for both buttons, dispatched on the view id. The detect_cart branch
     * validates the card and moves to the PIN stage. The confirm_btn branch verifies the PIN and
     * loads keys.
     */
    public void OnConfirm(View v) {

        if (v.getId() == R.id.detect_cart) {
            // A detect result of 0 is treated as card present. This is the same value the
            // polling path checks in msg.what.
            if (PosCardReaderManager.getInstance(this).getIccCardReader().detect() == 0) {

                String ATR_str;
                byte[] ATR_buf = new byte[64];
                int ATR_len;

                // reset returns the answer-to-reset length, or -1 on failure. On -1 the method
                // only logs and returns, so no dialog appears and the screen stays in the detect
                // stage.
                ATR_len = PosCardReaderManager.getInstance(this).getIccCardReader().reset();
                if (ATR_len == -1) {
                    Logger.info(this, " IC Card reset faile.......\n");
                    return;
                }

                ATR_str = FormatUtils.toHexString(ATR_buf, 0, ATR_len);
                Logger.info(this, "ATR: " + ATR_str + "\n");

                // The status from selecting the card application is compared case-insensitively
                // with "9000". Any other status shows the invalid-card dialog and leaves the
                // detect stage unchanged.
                if (!CardProtocol.selectApplication(PosCardReaderManager.getInstance(this).getIccCardReader()).equalsIgnoreCase("9000")) {
                    String message = getString(R.string.cart_not_valid);
                    dialog = DialogFactory.createConfirmTextDialog(this, message, -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }

                    }, true);
                    dialog.show();
                    return;
                }

                // These steps are the same switch to the PIN stage that handlerCallback performs.
                cartImage.setImageResource(R.drawable.pos_with_cart);

                // پنهان کردن دکمه کارت و نمایش بخش رمز
                detectButton.setVisibility(View.GONE);

                secondBox.setVisibility(View.VISIBLE);
                passPromptLabel.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setText(getString(R.string.confirm));

            } else {
                String message = getString(R.string.insert_ic_cart_correctly);
                dialog = DialogFactory.createConfirmTextDialog(this, message, -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();
            }
        } else if (v.getId() == R.id.confirm_btn) {
            // The progress dialog opens before verification, and every branch below dismisses it
            // before showing its own dialog.
            ProgressDialogManager.getInstance().show(this, getString(R.string.in_loading_key), false);
            // verifyPin returns a status string that selects one of four outcomes: success,
            // "6302"/"6301", "6300", or anything else.
            String verifyStatus = CardProtocol.verifyPin(pinInput.getText().toString(), PosCardReaderManager.getInstance(this).getIccCardReader());
            if (verifyStatus.equalsIgnoreCase(CardProtocol.successStatus)) {
                // Keys are read from the card only after the PIN has been accepted. A false result
                // gives the same generic loading-error dialog as an unknown verify status.
                if(!CardProtocol.loadKeysFromCard(PosCardReaderManager.getInstance(this).getIccCardReader())) {
                    ProgressDialogManager.getInstance().dismiss();
                    String message = getString(R.string.ic_cart_loading_error);
                    dialog = DialogFactory.createConfirmTextDialog(this, message, -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }, true);
                    dialog.show();
                }else{
                    ProgressDialogManager.getInstance().dismiss();
                    String message = getString(R.string.ic_cart_loaded_successfull);
                    int typeIcon = R.drawable.ic_sucsses;
                    dialog = DialogFactory.createConfirmTextDialog(this, message, typeIcon, getString(R.string.ok_btn), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            Bundle mBundle = new Bundle();
                            final int keySetingId = 4002;
                            mBundle.putInt(KEY_SETTING_TYPE, keySetingId);
                            // The activity closes only when the user acknowledges the success
                            // dialog.
                            finish();
                        }
                    }, false);
                    dialog.show();
                    // Printing starts while the success dialog is on screen. With state 0 the end
                    // slip is printed, and if an earlier attempt had recorded no paper, the roll
                    // count goes up by one (for example 5 becomes 6) and the flag is cleared.
                    // State -1 records no paper for the next run. Any other state leaves the
                    // preferences unchanged.
                    if (ReceiptPrinter.getInstance().getPrintState() == 0) {
                        ReceiptPrinter.getInstance().prepare();
                        ReceiptPrinter.getInstance().printEndSlip();
                        if (AppPreferences.getInstance().isPrinterNoPaper()) {
                            long rollCount = AppPreferences.getInstance().getRollCount();
                            AppPreferences.getInstance().setRollCount(rollCount + 1);
                            AppPreferences.getInstance().setPrinterNoPaper(false);
                        }
                    } else if (ReceiptPrinter.getInstance().getPrintState() == -1) {
                        AppPreferences.getInstance().setPrinterNoPaper(true);
                    }
                }
            } else if (verifyStatus.equalsIgnoreCase("6302") || verifyStatus.equalsIgnoreCase("6301")){
                ProgressDialogManager.getInstance().dismiss();
                String message = "";
                // For example, status "6302" produces the PIN-error text, a newline, then the
                // first wrong-PIN message. "6301" appends the second message instead.
                if(verifyStatus.equalsIgnoreCase("6302")){
                    message += "\n"+getString(R.string.ic_cart_mistake_pass_1);
                }else if(verifyStatus.equalsIgnoreCase("6301")){
                    message += "\n"+getString(R.string.ic_kart_mistake_kart_pass_2);
                }
                dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.ic_cart_pin_error) + message, -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();

            } else if (verifyStatus.equalsIgnoreCase("6300")) {
                ProgressDialogManager.getInstance().dismiss();
                String message = getString(R.string.ic_cart_is_blocked);
                dialog = DialogFactory.createConfirmTextDialog(this, message, -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();
            } else {
                ProgressDialogManager.getInstance().dismiss();
                String message = getString(R.string.ic_cart_loading_error);
                dialog = DialogFactory.createConfirmTextDialog(this, message, -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();            }

        }
    }

    /**
     * Receives messages from CardPollingThread. Only what == 0 switches the screen to the PIN
     * stage. Unlike the detect button, this path does not reset the card or select the
     * application. Returning false lets the Handler continue to its own handleMessage.
     */
    Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                cartImage.setImageResource(R.drawable.pos_with_cart);
                detectButton.setVisibility(View.GONE);
                secondBox.setVisibility(View.VISIBLE);
                passPromptLabel.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setText(getString(R.string.confirm));
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("", "onCreate");
        setContentView(R.layout.activity_ic_cart);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        Intent intent = getIntent();
        // Defaults to 2010 when the launching intent does not carry the extra.
        activityType = intent.getIntExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SUPPORT_LOAD_IC_CART_A);

        // Must run after setContentView and the toolbar assignment, because it looks up views by
        // id and calls initToolbar.
        initUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PosCardReaderManager.getInstance(this).getIccCardReader().close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cardManager = PosCardReaderManager.getInstance(this);
        // The ICC reader is opened on every resume, including the first one, which happens after
        // onCreate has already started polling.
        PosCardReaderManager.getInstance(this).getIccCardReader().open();

    }

}
