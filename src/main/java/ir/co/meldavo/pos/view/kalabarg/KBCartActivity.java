/*
 * Runs the card-swipe step of a Kala Barg purchase. onCreate reads the amount and code from the
 * intent, requests the location permissions, fills the header and starts a CardReader that reports
 * to readerCallback. When track 2 data of at least 33 characters arrives, it is forwarded with the
 * amount, code and product list to KBActivity, and this screen finishes. onResume closes the
 * screen on rooted devices other than SMARTPIC, stops the reader while location is off, and
 * otherwise restarts the reader and starts the status blink. All handlers share one dialog field,
 * which each new dialog overwrites.
 */
package ir.co.meldavo.pos.view.kalabarg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.util.AppUtils;
import device.info.DeviceInfo;
import device.info.DeviceModel;
import device.info.DeviceUtil;
import location.LocationProvider;
import cardreader.CardReader;
import cardreader.CardReaderListener;
import ui.format.FormatUtils;
import logging.Logger;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

public class KBCartActivity extends AMainTimeoutActivity {

    /**
     * Created in startClock on the main looper. It then drives the header clock by reposting the
     * same runnable each second.
     */
    Handler clockHandler;

    /**
     * Holds the most recently created dialog only. The dismiss helpers act on whatever this points
     * to when their button is pressed, not on the dialog that owned the button.
     */
    private Dialog dialog;

    private TextView statusView;

    private TextView dateView;

    private CardReader cardReader;

    /**
     * Read from the intent extras in onCreate and null when there are no extras. It is passed on
     * unchanged to KBActivity.
     */
    private String amount;

    private String kalabargCode;

    /**
     * Receives the CardReader events. Only the read-error and not-connected dialogs are posted
     * with runOnUiThread; the other handlers build their dialogs on the calling thread.
     */
    private final CardReaderListener readerCallback = new CardReaderListener() {
        @Override
        public void onNeedReversal(String stan) {
            Logger.debug(KBCartActivity.this, "onNeedReversal: " + stan);
        }

        @Override
        public void onNeedTransactionPrint() {
            Logger.debug(KBCartActivity.this, "onNeedTransactionPrint");
        }

        // Stops the reader, then shows an error dialog that starts it again. The dialog is skipped
        // once the screen is finishing, so no window is added to a closing activity; resetTimeout
        // does nothing here.
        @Override
        public void onErrorProblemReaderCardData() {
            Logger.debug(KBCartActivity.this, "onErrorProblemReaderCardData");
            cardReader.stop();
            if (!isFinishing()) {
                runOnUiThread(() -> showReadErrorDialog());
            }
            resetTimeout();
            logCardReaderState();
        }

        @Override
        public void onNeedReversalPrint(String lastTransactionGatewayId) {
            Logger.debug(KBCartActivity.this, "onNeedReversalPrint: " + lastTransactionGatewayId);
        }

        @Override
        public void onErrorNoInternet() {
            runOnUiThread(() -> showNotConnectedDialog());
        }

        @Override
        public void onErrorDeviceIsDeActive() {
            Logger.debug(KBCartActivity.this, "onErrorDeviceIsDeActive");
            dialog = DialogFactory.createConfirmTextDialog(KBCartActivity.this, getString(R.string.app_is_in_active), -1, getString(R.string.confirm), view -> dismissAndRestartReader(view), false);
            dialog.show();
        }

        // The reader is stopped first so no second swipe is handled while the data is checked. For
        // example, 20 characters of data show the read-error dialog and restart the reader, while
        // 37 characters go on to KBActivity.
        @Override
        public void onCardRead(String masterTrackData) {
            cardReader.stop();
            if (masterTrackData == null || masterTrackData.length() < 33) {
                dialog = DialogFactory.createConfirmTextDialog(KBCartActivity.this, getString(R.string.error_in_read_cart), -1, getString(R.string.confirm), view -> dismissReadErrorDialog(view), true);
                dialog.show();
                cardReader.start();
                logCardReaderState();
                return;
            }

            Intent intent = new Intent(KBCartActivity.this, KBActivity.class);
            intent.putExtra(TypeFaceActivity.KEY_TRACK2, masterTrackData);
            intent.putExtra(KEY_KALABARG_AMOUNT, amount);
            intent.putExtra(TypeFaceActivity.KEY_KALABARG_CODE, kalabargCode);
            // The product list is taken straight from the intent that opened this screen, so it
            // only reaches KBActivity if the caller supplied it.
            intent.putExtra(KEY_PRODUCTS_INFO, getIntent().getSerializableExtra(KEY_PRODUCTS_INFO));
            startActivity(intent);
            // Called before finish, in the same way onDestroy calls it.
            removeTimeout();
            finish();
            Logger.info(this, "###### StartActivity End : " + System.currentTimeMillis());
        }

        @Override
        public void onNeedAdvice(String stan) {
            Logger.debug(KBCartActivity.this, "onNeedAdvice: " + stan);
        }

        // Restarts the reader right after showing the dialog, so a new swipe is accepted while the
        // message is still open.
        private void showReadErrorDialog() {
            dialog = DialogFactory.createConfirmTextDialog(KBCartActivity.this, getString(R.string.error_in_read_cart), -1, getString(R.string.confirm), view -> dismissDialog(view), true);
            dialog.show();
            cardReader.start();
        }

        private void dismissReadErrorDialog(View view) {
            dialog.dismiss();
        }

        // Any dialog still showing is dismissed first; otherwise overwriting the field would leave
        // it on screen with no reference to close it.
        private void showNotConnectedDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            dialog = DialogFactory.createMessageWithIconDialog(KBCartActivity.this, getString(R.string.not_connected_message), R.drawable.ic_no_internet_connection);
            dialog.show();
            logCardReaderState();
        }

        private void dismissDialog(View view) {
            dialog.dismiss();
        }

        // Dismisses the inactive-device dialog and logs the reader state; the reader itself is not
        // started here.
        private void dismissAndRestartReader(View view) {
            dialog.dismiss();
            logCardReaderState();
        }
    };

    Handler blinkHandler = new Handler();

    /**
     * Plays a 500 ms swing on the status text and queues itself again after 3000 ms. onResume
     * starts it and onPause removes it, so it runs only while the screen is in the foreground.
     */
    Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            YoYo.with(Techniques.Swing)
                    .duration(500)
                    .playOn(statusView);

            blinkHandler.postDelayed(blinkTask, 3000);
        }
    };

    /**
     * Shows a timeout dialog that the back key cannot close; its button dismisses the dialog and
     * closes the screen. Nothing is shown if the activity is already finishing.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                dialog = DialogFactory.createConfirmTextDialog(KBCartActivity.this, getString(R.string.iap_timeout), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finish();
                    }
                }, true);
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    };

    /**
     * The first header update comes 10 ms after the call, and each run then schedules the next one
     * a second later.
     */
    private void startClock() {
        clockHandler = new Handler(getMainLooper());
        clockHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dateView.setText(FormatUtils.formatDateTimeHeader(Application.getAppContext()));
                clockHandler.postDelayed(this, 1000);
            }
        }, 10);
    }

    /**
     * Dismisses the current dialog if it is visible, so a window is not left attached to an
     * activity that is about to finish.
     */
    private void checkDialogState() {

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Fills the header from the preferences. The store name and terminal id are set only when they
     * are non-null, and the terminal id is shown in Persian digits. Switch type 0 shows S1, 1
     * shows S2, and any other value leaves the layout text as it is.
     */
    @SuppressLint("SetTextI18n")
    private void init() {
        hiddenToolbar();
        statusView = findViewById(R.id.cart_tv_status);
        dateView = findViewById(R.id.cart_tv_date);
        TextView appVersion = findViewById(R.id.cart_tv_version);
        TextView storeName = findViewById(R.id.tv_merchant_name);
        TextView terminalNumber = findViewById(R.id.tv_merchant_no);
        TextView switchType = findViewById(R.id.tv_switch_type);

        appVersion.setText(getString(R.string.version) + AppUtils.getAppVersionName(this));

        if (AppPreferences.getInstance().getStoryName(-1) != null) {
            storeName.setText(AppPreferences.getInstance().getStoryName(-1));
        }

        if (AppPreferences.getInstance().getTerminalId(-1) != null) {
            terminalNumber.setText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)));
        }

        if (AppPreferences.getInstance().getSwitchType() == 0) {
            switchType.setText("S1");
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            switchType.setText("S2");
        }

        statusView.setShadowLayer(10.0f, 0.0f, 0.0f, Color.BLACK);
        startClock();
    }

    private void closeOnClick(View view) {
        finish();
    }

    /**
     * Opens the system location settings and closes the alert. When the user returns, onResume
     * checks location again.
     */
    private void openLocationSettings(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        checkDialogState();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_kb);
        Logger.info(this, "KBCartActivity");
        if (getIntent().getExtras() != null) {
            amount = getIntent().getExtras().getString(KEY_KALABARG_AMOUNT);
            kalabargCode = getIntent().getExtras().getString(TypeFaceActivity.KEY_KALABARG_CODE);
        }

        // When fine location is missing, both location permissions are requested together in one
        // request; otherwise coarse location is requested on its own when it is not already granted.
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1002);
        else if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1003);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(getmToolbar());
        init();

        // The reader is created after init and started at once, so a card can be read before the
        // first onResume.
        cardReader = new CardReader(this, readerCallback);
        cardReader.start();
        logCardReaderState();
        resetTimeout();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(this, "onDestroy");
        // The reader is stopped after super.onDestroy, so cardReader must not be null by this
        // point.
        removeTimeout();
        clockHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        cardReader.stop();
    }

    /**
     * Finishes on back, but the event is still passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A completed home-key release that was tracked and not canceled is consumed and only logged;
     * every other key goes to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                if (event.isTracking() && !event.isCanceled()) {
                    Logger.debug(this, "onKeyUp KEYCODE_HOME");
                    // *** Handle home key
                    return true;
                }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.debug(this, "onPause");

        blinkHandler.removeCallbacks(blinkTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(this, "onResume");
        // Finish is called right after the root dialog is shown. Rooted SMARTPIC devices are
        // exempt and carry on to the location check.
        if (DeviceInfo.isRooted() && !DeviceUtil.detectModel().equals(DeviceModel.SMARTPIC)) {
            DialogFactory.createIconConfirmDialog(this, getString(R.string.root_error_messsage), -1, (View view) -> closeOnClick(view), false).show();
            finish();
        } else if (!LocationProvider.isLocationEnabled(this)) {
            showLocationAlert();
            // The reader stays stopped until a later onResume finds location enabled.
            cardReader.stop();
        } else {

            restartCardReader();

            blinkHandler.post(blinkTask);
            Application.setServiceRunning(false);

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(this, "onStop");
    }

    @Override
    public void removeTimeout() {
        super.removeTimeout();
    }

    /**
     * Left empty, so the calls from onCreate and from the read-error handler restart no timer on
     * this screen.
     */
    @Override
    public void resetTimeout() {
        // The inactivity timeout is not restarted on this screen.
    }

    void logCardReaderState() {
        Logger.debug(this, "magStripeCardReader");
    }

    /**
     * Only SZZT and SMARTPIC are handled; on any other model the reader keeps its current state.
     * The 500 ms sleep runs on the calling thread, which is the UI thread when this is called from
     * onResume.
     */
    void restartCardReader() {
        if (cardReader != null) {
            if (DeviceUtil.detectModel().equals(DeviceModel.SZZT)) {
                cardReader.start();
            } else if (DeviceUtil.detectModel().equals(DeviceModel.SMARTPIC)) {
                // SMARTPIC readers are stopped and given a short pause before restarting.
                cardReader.stop();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                cardReader.start();
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so its only way out is the button that opens the location
     * settings.
     */
    public void showLocationAlert() {
        dialog = DialogFactory.createConfirmTextDialog
                (KBCartActivity.this, getString(R.string.location_alert),
                        -1, getString(R.string.confirm),
                        view -> openLocationSettings(view), false);
        dialog.show();
    }
}
