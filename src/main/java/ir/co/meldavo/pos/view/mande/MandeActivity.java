/*
 * Runs a card balance inquiry: it collects the PIN for the card whose track 2 came in the
 * launching intent and sends both to the host. Tapping the PIN field or pressing Enter asks
 * PinController for a PIN. The PIN callback stores it and calls OnConfirm, which checks
 * connectivity and the PIN, shows a progress dialog and builds a BalanceRequest on a background
 * thread with this activity as its TransactionCallback. Replies arrive in onGetData, which beeps
 * and forwards the transaction to the result screen or to logOnRequest. Failures arrive in
 * onGetError, which shows an error dialog that leaves the screen. A Handler replays an animation
 * on the fee message every five seconds until onDestroy.
 */
package ir.co.meldavo.pos.view.mande;

import app.bankcard.Transaction;
import callback.TransactionCallback;
import app.device.PinController;
import dialog.DialogFactory;
import ui.format.FormatUtils;
import app.handshake.BalanceRequest;
import logging.Logger;
import navigation.Navigator;
import app.prefs.AppPreferences;
import sound.SoundPlayer;
import app.ui.ProgressDialogManager;
import validation.InputValidator;
import network.NetworkUtils;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

public class MandeActivity extends AMainTimeoutActivity implements TransactionCallback {

    private TextView karmozdText;
    private EditText passEditText;
    private PinController transactionHelper;
    private Handler handler;
    /**
     * Read from the KEY_TRACK2 extra in onCreate and stays null if that extra is absent. It is
     * passed to the PIN pad, to BalanceRequest and on to the result screen.
     */
    private String track2Data;
    /**
     * Set only by the PIN pad callback. OnConfirm validates it before any request is sent.
     */
    private String pinValue;
    /**
     * Latches on the first Enter release, so Enter opens the PIN pad at most once whether it
     * reaches the scroll view listener or onKeyUp. Nothing in this class resets it.
     */
    private boolean enterHandled = false;
    /**
     * Holds whichever message dialog was shown last, so the dismiss handlers close that one; each
     * new dialog replaces the reference.
     */
    private Dialog dialog;
    private ScrollView rootScroll;
    /**
     * Kept only so onDestroy can stop an animation that is still running.
     */
    private YoYo.YoYoString pulseAnimation;

    private void onNotConnectedDismiss(View v) {
        dialog.dismiss();
    }

    private void onPinMissingDismiss(View v) {
        dialog.dismiss();
    }

    private void onBalanceErrorConfirm(View v) {
        dialog.dismiss();
        Navigator.goBack(this);
    }

    /**
     * Runs on the UI thread, posted by onGetError. It first closes the progress dialog that
     * OnConfirm opened, and the dialog's button then leaves the screen through
     * onBalanceErrorConfirm.
     */
    private void showBalanceError() {
        ProgressDialogManager.getInstance().dismiss();
        dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.get_balance_error), -1, getString(R.string.confirm), this::onBalanceErrorConfirm, false);
        dialog.show();
    }

    private void initToolbar() {
        Logger.info("", "initToolbar");
        setToolbarIcon(mToolbar, R.drawable.ic_mande);
        setToolBarTitle(getString(R.string.main_menu_mande));
        initBackButton(mToolbar);
    }

    /**
     * The PIN field is made non-focusable, so the soft keyboard never opens for it. A tap goes to
     * passClickListener and the PIN pad instead. The first pulse runs one second after setup.
     */
    private void initUi() {
        Logger.info("", "initUi");
        resetTimeout();
        karmozdText = (TextView) findViewById(R.id.tv_karmozd_message);
        String preMsg = getString(R.string.mande_karmozd_message);
        karmozdText.setText(FormatUtils.toPersianDigits(preMsg));
        passEditText = (EditText) findViewById(R.id.et_pass);
        passEditText.setOnClickListener(passClickListener);
        passEditText.setFocusable(false);
        passEditText.setFocusableInTouchMode(false);
        handler = new Handler();
        handler.postDelayed(pulseRunnable, 1000);
        initToolbar();
        // An Enter release triggers the same click as a tap. Returning false lets the key event
        // keep propagating.
        rootScroll.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (!enterHandled) {
                    enterHandled = true;
                    passEditText.callOnClick();
                }
            }
            return false;
        });
    }

    /**
     * After each run it posts itself again 5000 ms later, so the animation repeats until onDestroy
     * clears the handler's queue.
     */
    private final Runnable pulseRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(this::startPulse);
            handler.postDelayed(this, 5000); // 5 seconds
        }

        private void startPulse() {
            pulseAnimation = YoYo.with(Techniques.Tada)
                    .duration(700)
                    .playOn(karmozdText);
        }
    };

    View.OnClickListener passClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.debug(this, "PAN iS = [hidden]");
            track2Data.split("=")[0].getBytes();
            resetTimeout();
            // The idle timer is restarted before the pad opens. The pad returns the entered PIN
            // through onPinEntered.
            transactionHelper.requestPin(track2Data, this::onPinEntered, "");
        }

        // After storing the PIN it follows the same confirm path as a button press. It passes a
        // null view because OnConfirm never reads its argument.
        private void onPinEntered(String pin) {
            pinValue = pin;
            OnHideKeyboard(passEditText);
            OnConfirm(null);
        }
    };

    /**
     * The checks run in order: connectivity first, then the PIN. removeTimeout is reached only
     * when both pass, so a rejected attempt leaves the idle timer running.
     */
    public void OnConfirm(View view) {
        Logger.info("", "OnConfirm");
        if (!NetworkUtils.isConnected(Application.getAppContext())) {
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.not_connected_message), -1, getString(R.string.confirm), this::onNotConnectedDismiss, true);
            dialog.show();
            return;
        }
        if (!InputValidator.isValidPin(pinValue)) {
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.pin_input_message), -1, getString(R.string.confirm), this::onPinMissingDismiss, true);
            dialog.show();
            return;
        }
        removeTimeout();

        ProgressDialogManager.getInstance().show(this, getString(R.string.in_balance_transaction), false);
        // The network request runs off the UI thread. BalanceRequest reports back through
        // onGetData or onGetError on this activity.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new BalanceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), pinValue, track2Data, MandeActivity.this);
                return null;
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("", "onCreate");
        setContentView(R.layout.activity_mande);
        Application.setServiceRunning(true);

        // rootScroll must be assigned before initUi, because initUi attaches the Enter key
        // listener to it.
        rootScroll = (ScrollView) findViewById(R.id.root);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_TRACK2)) {
                track2Data = (String) getIntent().getExtras().get(TypeFaceActivity.KEY_TRACK2);
                Log.e("*********", "TRuck2 is= [hidden]");
            }
        }
        // The controller is created here and not in initUi because passClickListener and onDestroy
        // both use it.
        transactionHelper = new PinController(this);
        transactionHelper.closePad();

        initUi();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pulseAnimation != null) {
            pulseAnimation.stop();
        }
        // Clears every pending post of pulseRunnable. Otherwise it would keep scheduling itself
        // after the activity is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        transactionHelper.initPad();
    }

    @Override
    public void onGetData(Transaction msg) {
        Logger.info("", "onGetData");
        Logger.debug(this, "code is :" + Integer.parseInt(msg.getCode()) + " pna rrn is:" + msg.getRrn());
        runOnUiThread(() -> {
            ProgressDialogManager.getInstance().dismiss();
            SoundPlayer.play(Application.getAppContext(), msg.getCode().equalsIgnoreCase("00") ? R.raw.beep_double : R.raw.beep);
            Bundle bundle = new Bundle();
            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, msg);
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_MANDE);
            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2Data);
            if (msg.getCode().equals("99")) {
                logOnRequest(bundle);
            } else {
                Navigator.openResult(this, bundle);
            }
        });
    }

    /**
     * The error dialog is posted with runOnUiThread because this callback may arrive on the thread
     * that ran the request.
     */
    @Override
    public void onGetError(Exception msg, String raw) {
        Logger.info("", "onGetError");
        SoundPlayer.play(Application.getAppContext(), R.raw.beep);
        runOnUiThread(this::showBalanceError);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (!enterHandled) {
                enterHandled = true;
                passEditText.callOnClick();
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
