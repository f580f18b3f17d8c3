/*
 * Collects an account or loan number and an amount, validates them, and sends an account inquiry
 * over HTTP before moving on to payment. The input watchers keep mAccountId and mAmount in English
 * digits while the fields show Persian digits, and the radio listener keeps mAccountType in step.
 * Confirming runs checkForConfirm, which either shows an error dialog or starts
 * callApiAccountInquiry. Its OkHttp callback switches to the UI thread and then shows the inquiry
 * dialog, or on a 401 calls callApiIdentity to get a new token and repeat the inquiry. Inquiry
 * values are gathered in bundle, which confirmBtnListener hands to Navigator.navigateToPayment.
 */
package ir.co.meldavo.pos.view.ghadir;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.gson.Gson;

import api.ApiUrls;
import app.bankcard.CardUtils;
import app.device.DeviceSerial;
import dialog.DialogFactory;
import ui.edittext.EditTextSetup;
import ui.format.FormatUtils;
import network.MediaTypes;
import inquiry.AccountInquiryRequest;
import config.AmountLimits;
import logging.Logger;
import login.LoginRequest;
import navigation.Navigator;

import app.prefs.AppPreferences;
import app.snackbar.SnackbarFactory;
import app.ui.ProgressDialogManager;
import validation.InputValidator;
import network.NetworkUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * مدیریت ورود مشخصات حساب و مبلغ و درخواست استعلام از سرور.
 */
public class GhadirActivity extends AMainTimeoutActivity {
    /**
     * Holds whichever dialog was shown last: an error dialog from checkForConfirm or the inquiry
     * dialog. The dismiss lambdas read this field when clicked, which is after it has been
     * assigned.
     */
    private Dialog mDialog;

    private EditText accountNumber, amount;

    private RadioGroup radioGroup;
    private RadioButton radioLoanNo;
    private RadioButton radioAccountNo;

    /**
     * Last amount text produced by the amount watcher. The initial "*" can never match formatted
     * digits, so the first non-empty input always differs from it and is written back to the
     * field.
     */
    private String mAmount = "*";
    /**
     * Amount read from the field at confirm time, passed through toEnglishDigits and stripped of
     * commas (for example "12,000" becomes "12000"). It is sent in the inquiry and is the fallback
     * payment amount.
     */
    private String mMainAmount;
    /**
     * Account number as typed, converted by toEnglishDigits. It is null while the field is empty,
     * which checkForConfirm reports as a missing account.
     */
    private String mAccountId = null;
    /**
     * Account type sent to the server: 1 for the account radio button, 5 for the loan radio
     * button, or whatever int the caller passes in KEY_ACCOUNT_TYPE_QADIR.
     */
    private int mAccountType = 1;

    /**
     * Track data from the starting intent, copied unchanged into bundle. It stays null if the
     * intent lacks KEY_TRACK2.
     */
    private String mTrack2;

    /**
     * Extras for the payment screen. It is created once in initUi and filled by
     * handleInquiryResult, so a second inquiry overwrites the same keys.
     */
    private Bundle bundle;

    /**
     * Set once a 401 has led to a new login for the current confirm, so a second 401 ends the
     * attempt instead of logging in again.
     */
    private boolean mIdentityRetried = false;

    // کلیک دکمه تایید (تعریف شده در لایه XML)
    public void OnConfirm(View view) {
        checkForConfirm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghadir_form);
        Application.setServiceRunning(false);

        // دریافت داده ها

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_TRACK2)) {
                mTrack2 = (String) getIntent().getExtras().get(TypeFaceActivity.KEY_TRACK2);
            }
        }

        // initUi runs after mTrack2 is read, and it reads the same intent again for the account
        // number and type.
        initUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only in test mode, the screen goes immersive. Whenever the system bars come back
        // (visibility without SYSTEM_UI_FLAG_FULLSCREEN), the listener reapplies the sticky
        // fullscreen flags.
        if (CardUtils.isTestMode()) {
            FormatUtils.setImmersiveMode(this);
            ((CoordinatorLayout) findViewById(R.id.root)).setFitsSystemWindows(false);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            });
        }


        hideKeyBoard();

    }

    /**
     * ابزار گردآوری داده ها را آماده کنید.
     */

    private void initUi() {

        accountNumber = findViewById(R.id.accountNumber);

        amount = findViewById(R.id.amount);
        // ADJUST_PAN shifts the window instead of resizing it when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        accountNumber.requestFocus();



        radioGroup = findViewById(R.id.radioGroup_accountType);
        radioLoanNo = findViewById(R.id.radio_loanNo);
        radioAccountNo = findViewById(R.id.radio_accountNo);
        // Account is the default choice. It is checked before the listener below is attached, so
        // mAccountType simply keeps its initial 1.
        radioAccountNo.setChecked(true);

        bundle = new Bundle();

        // Registered before the saved or passed-in type is restored further down, so those
        // setChecked calls also update mAccountType.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.radio_loanNo) {

                    mAccountType = 5;

                } else if (checkedId == R.id.radio_accountNo) {

                    mAccountType = 1;

                }

            }
        });

        // تنظیمات ورودی مقدار
        EditTextSetup.configure(amount, true, new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Normalizes the typed text and writes it back with toPersianDigits. setText
                // re-enters this watcher, but the second pass yields the same mAmount, so the
                // equality check ends the loop. The cursor is then moved to the end of the text.
                String temp = mAmount;

                // An empty field leaves mAmount at its previous value instead of resetting it.
                if (!TextUtils.isEmpty(s)) {
                    mAmount = FormatUtils.formatAmount(
                            FormatUtils.toEnglishDigits(s.toString())
                                    .replace(",", ""));
                }

                if (!mAmount.equalsIgnoreCase(temp)) {
                    amount.setText(FormatUtils.toPersianDigits(mAmount));
                    amount.setSelection(mAmount.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // تنظیمات ورودی شماره حساب
        EditTextSetup.configure(accountNumber, false, new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Uses the same write-back loop as the amount watcher, without comma handling. An
                // empty field sets mAccountId to null and skips the write-back, so clearing causes
                // no re-entry.
                String temp = mAccountId;

                if (!TextUtils.isEmpty(s)) {
                    mAccountId = FormatUtils.toEnglishDigits(s.toString());
                } else mAccountId = null;

                if (mAccountId != null && !mAccountId.equalsIgnoreCase(temp)) {
                    accountNumber.setText(FormatUtils.toPersianDigits(mAccountId));
                    accountNumber.setSelection(mAccountId.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // A number saved on the settings screen is filled in, and the field and both type radios
        // are locked; focus moves to the amount. setText goes through the watcher above, so
        // mAccountId is set from the saved number.
        if (AppPreferences.getInstance().getGhadirAccountNumber() != null && !AppPreferences.getInstance().getGhadirAccountNumber().isEmpty()) {
            accountNumber.setText(AppPreferences.getInstance().getGhadirAccountNumber());
            if (AppPreferences.getInstance().getGhadirAccountType() == 5) {
                radioLoanNo.setChecked(true);
            } else {
                radioAccountNo.setChecked(true);
            }
            accountNumber.setEnabled(false);
            radioLoanNo.setEnabled(false);
            radioAccountNo.setEnabled(false);
            amount.requestFocus();
        }

        // Enter on the amount field submits the form; Enter on the account field only moves focus
        // to the amount.
        editActionListener(amount, R.id.amount);

        editActionListener(accountNumber, R.id.accountNumber);

        // Intent extras are applied after the saved settings, so a caller's account number and
        // type override them.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(KEY_ACCOUNT_NUMBER_QADIR)) {
                // The call to toString requires this extra to be non-null.
                accountNumber.setText(getIntent().getExtras().get(KEY_ACCOUNT_NUMBER_QADIR).toString());
                accountNumber.setFocusable(false);
                accountNumber.setClickable(false);
                amount.requestFocus();
            }
            if (getIntent().getExtras().containsKey(KEY_ACCOUNT_TYPE_QADIR)) {
                // getInt returns 0 when the extra is not an int. checkForConfirm rejects type 0
                // with the account type error.
                mAccountType = getIntent().getExtras().getInt(KEY_ACCOUNT_TYPE_QADIR);
                if (mAccountType == 5) {
                    radioLoanNo.setChecked(true);
                    radioAccountNo.setChecked(false);
                } else {
                    radioAccountNo.setChecked(true);
                    radioLoanNo.setChecked(false);
                }
                radioGroup.setEnabled(false);
                radioLoanNo.setEnabled(false);
                radioAccountNo.setEnabled(false);
            }
        }


        // عنوان و نماد بالای صفحه

        initToolbar();

    }

    /**
     * رویداد کلید Enter در فیلدهای ورودی.
     */

    private void editActionListener(EditText editText, @IdRes int id) {
        // Acts only on the release of Enter and returns true to consume it. All other key events
        // return false and reach the field normally.
        editText.setOnKeyListener((v, keyCode, event) -> {

            // اگر کلید Enter رها شد
            if (event.getAction() == KeyEvent.ACTION_UP
                    && keyCode == KeyEvent.KEYCODE_ENTER) {

                if (id == R.id.accountNumber) {
                    accountNumber.clearFocus();
                    amount.requestFocus();
                    hideKeyBoard();
                } else if (id == R.id.amount) {
                    amount.clearFocus();
                    hideKeyBoard();
                    checkForConfirm();
                }
                return true;
            }
            return false;
        });
    }

    // رویداد دکمه تایید

    private void confirmBtnListener() {

        // Runs from the inquiry dialog's confirm button. The progress dialog from the inquiry is
        // still showing, so it is closed here together with the inquiry dialog before navigating
        // with bundle.
        ProgressDialogManager.getInstance().dismiss();

        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();

        hideKeyBoard();

        // عبور به صفحه
        Navigator.navigateToPayment(this, bundle);
    }

    // لغو دکمه گوش دادن

    private void cancelBtnListener() {

        // Cancel closes the progress and inquiry dialogs but stays on the form, so the entered
        // values remain for another try.
        ProgressDialogManager.getInstance().dismiss();

        mDialog.dismiss();
    }

    /**
     * Checks, in order: network, amount format, account present, amount range, then account type.
     * Each failure builds a one-button dialog in temp, which is shown at the end. Success shows
     * the progress dialog, starts the inquiry and returns early without assigning a dialog.
     */
    private void checkForConfirm() {
        Dialog temp;

        if (NetworkUtils.isNetworkAvailable(Application.getAppContext())) {

            // Reads the field itself rather than mAmount, so the check uses exactly what is
            // displayed.
            mMainAmount = FormatUtils.toEnglishDigits(amount.getText().toString()).replace(",", "");

            if (InputValidator.isValidAmount(mMainAmount)) {

                if (mAccountId != null) {

                    // Example: "500" falls below the lower bound of 1000 and shows the range
                    // dialog, which lists both bounds formatted in Persian digits.
                    long amount = Long.parseLong(mMainAmount);

                    if ((amount < 1000)
                            || (amount > AmountLimits.MAX_AMOUNT)) {

                        temp = DialogFactory.createConfirmTextDialog(this, getString(
                                R.string.amount_range_error_message,
                                FormatUtils.toPersianDigits(FormatUtils.formatAmount("1000")),
                                FormatUtils.toPersianDigits(FormatUtils.formatAmount(AmountLimits.MAX_AMOUNT + ""))),
                                -1, getString(R.string.confirm), v2 -> mDialog.dismiss(), true);
                    } else {
                        // mAccountType is 0 only when the caller passed 0, or a non-int value, as
                        // KEY_ACCOUNT_TYPE_QADIR.
                        if (mAccountType != 0) {

                            ProgressDialogManager.getInstance().show(this, getString(R.string.ghadir_inquiry_message), false);
                            mIdentityRetried = false;


                            try {
                                // The checked crypto exceptions declared by the call are rethrown
                                // as unchecked exceptions.
                                callApiAccountInquiry();
                            } catch (NoSuchAlgorithmException e) {
                                throw new RuntimeException(e);
                            } catch (KeyManagementException e) {
                                throw new RuntimeException(e);
                            }
                            // The progress dialog stays up; the HTTP callbacks or the inquiry
                            // dialog buttons close it later.
                            return;


                        } else {
                            // پیغام خطا


                            temp = DialogFactory.createConfirmTextDialog(this, getString(R.string.account_type_error),
                                    -1, getString(R.string.confirm), v2 -> mDialog.dismiss(), true);
                        }
                    }

                } else {


                    temp = DialogFactory.createConfirmTextDialog(this, getString(R.string.empty_account_warning),
                            -1, getString(R.string.confirm), v2 -> mDialog.dismiss(), true);
                }

            } else {

                temp = DialogFactory.createConfirmTextDialog(this, getString(R.string.amount_input_message),
                        -1, getString(R.string.confirm), v2 -> mDialog.dismiss(), true);
            }

        } else {
            temp = DialogFactory.createConfirmTextDialog(this, getString(R.string.not_connected_message),
                    -1, getString(R.string.confirm), v2 -> mDialog.dismiss(), true);

        }

        // Every path that reaches here has assigned temp, so mDialog is non-null when shown and
        // when its button lambda runs.
        mDialog = temp;
        mDialog.show();
    }


    /**
     * Sends the inquiry asynchronously. mAccountId must parse as a long and mMainAmount as an int,
     * since both are parsed here. The type and account id are saved to preferences before the
     * request goes out, whatever its outcome.
     */
    private void callApiAccountInquiry() throws KeyManagementException, NoSuchAlgorithmException {
        removeTimeout();

        AccountInquiryRequest accountInquiryRequest = new AccountInquiryRequest(mAccountType, Long.parseLong(mAccountId), Integer.parseInt(mMainAmount), DeviceSerial.getInstance().getSerialNumber());
        AppPreferences.getInstance().setAccountType(mAccountType + "");
        AppPreferences.getInstance().setAccountId(mAccountId);

        Gson gson = new Gson();
        String jsonBody = gson.toJson(accountInquiryRequest);
        RequestBody requestBody = RequestBody.create(MediaTypes.JSON, jsonBody);
        // Uses the token stored in preferences. A 401 reply leads to callApiIdentity, which stores
        // a new token and calls this method again.
        Request request = new Request.Builder()
                .url(ApiUrls.ACCOUNT_INQUIRY)
                .post(requestBody)
                .addHeader("Authorization", "Bearer " + AppPreferences.getInstance().getToken())
                .build();
        // A new client is built for every call, with 120-second connect, read and write timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
        Call call = client.newCall(request);
        // These callbacks run on an OkHttp worker thread, so each UI step goes through
        // runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                String message = Objects.toString(e.getMessage(), e.toString());
                Logger.error("ERROR-API-INQUIRY", message);
                // A transport failure ends with the progress dialog closed and a
                // service-unavailable snackbar.
                runOnUiThread(() -> showApiError());
            }

            @Override
            public void onResponse(@NonNull Call call,
                                   @NonNull Response response) throws IOException {

                // A non-2xx or bodyless reply goes to handleInquiryFailure, which handles 401
                // separately from other codes.
                if (!response.isSuccessful() || response.body() == null) {
                    Logger.error("ERROR-API-INQUIRY", response.message() + " " + response.code());
                    if (response.body() != null) response.body().close();
                    runOnUiThread(() -> handleInquiryFailure(response));
                    return;
                }

                // The body is read on the worker thread. string() consumes it, so it can be read
                // only once.
                QadirInquiry serverResponse = gson.fromJson(response.body().string(), QadirInquiry.class);
                runOnUiThread(() -> handleInquiryResult(serverResponse));
            }

            private void showApiError() {
                ProgressDialogManager.getInstance().dismiss();
                SnackbarFactory.makeSnackbar(
                        Application.getAppContext(),
                        findViewById(android.R.id.content),
                        getString(R.string.service_dar_dastres_nist),
                        "",
                        null
                );
            }

            private void handleInquiryResult(QadirInquiry serverResponse) {
                // The bundle is filled before status is checked, so a rejected inquiry also leaves
                // these values in it.
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
                bundle.putString(TypeFaceActivity.KEY_TRACK2, mTrack2);
                // The server amount is used when it is positive, otherwise the entered one.
                // Example: info amount 0 with input 25000 gives "25000"; info amount 30000 gives
                // "30000".
                bundle.putString(KEY_GHADIR_AMOUNT, serverResponse.getInfo().getAmount() > 0 ? "" + serverResponse.getInfo().getAmount() : mMainAmount);
                bundle.putString(KEY_SHENASE_GHABZ_QADIR, serverResponse.getInfo().shenaseGhabz);
                bundle.putString(KEY_FAMILY_NAME_QADIR, serverResponse.getInfo().name);

                // On success the progress dialog stays open behind the inquiry dialog, and that
                // dialog's buttons close both.
                if (serverResponse.isStatus()) {
                    showConfirmDialog(serverResponse);
                } else {
                    ProgressDialogManager.getInstance().dismiss();

                    SnackbarFactory.makeSnackbar(
                            Application.getAppContext(),
                            findViewById(android.R.id.content),
                            serverResponse.getPosServiceDescription(), // پیام خطای سرویس
                            "",
                            null
                    );
                }
            }

            private void handleInquiryFailure(@NonNull Response response) {

                // Only the first 401 after a confirm retries through login. Any other reply closes
                // the progress dialog and shows the service-unavailable snackbar.
                if (response.code() == 401 && !mIdentityRetried) {
                    mIdentityRetried = true;

                    try {
                        callApiIdentity();
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e);
                    } catch (KeyManagementException e) {
                        throw new RuntimeException(e);
                    }

                } else {
                    ProgressDialogManager.getInstance().dismiss();

                    SnackbarFactory.makeSnackbar(
                            Application.getAppContext(),
                            findViewById(android.R.id.content),
                            getString(R.string.service_dar_dastres_nist),
                            "",
                            null
                    );
                }

            }

        });
    }

    /**
     * Logs in for a new token, then repeats the inquiry. The progress dialog stays up across both
     * calls and is closed on any failure here.
     */
    private void callApiIdentity() throws KeyManagementException, NoSuchAlgorithmException {
        removeTimeout();

        LoginRequest loginRequest = new LoginRequest(true, "pos", "PASSWORD_PLACEHOLDER");

        Gson gson = new Gson();
        String jsonBody = gson.toJson(loginRequest);
        RequestBody requestBody = RequestBody.create(MediaTypes.JSON, jsonBody);
        Request request = new Request.Builder()
                .url(ApiUrls.IDENTITY)
                .post(requestBody)
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                String message = Objects.toString(e.getMessage(), e.toString());
                Logger.error("ERROR-API-IDENTITY", message);

                runOnUiThread(() -> {
                    ProgressDialogManager.getInstance().dismiss();

                    SnackbarFactory.makeSnackbar(Application.getAppContext(),
                            findViewById(android.R.id.content),
                            getString(R.string.error_in_auth), "", null);
                });

            }

            @Override
            public void onResponse(@NonNull Call call,
                                   @NonNull Response response) throws IOException {

                if (!response.isSuccessful() || response.body() == null) {

                    Logger.error("ERROR-API-IDENTITY", response.message() + " " + response.code());

                    if (response.body() != null) response.body().close();

                    runOnUiThread(() -> {
                        ProgressDialogManager.getInstance().dismiss();

                        SnackbarFactory.makeSnackbar(Application.getAppContext(),
                                findViewById(android.R.id.content),
                                GhadirActivity.this.getString(R.string.error_in_auth), "", null);
                    });

                    return;
                }

                // A 2xx reply with a body is parsed as QadirLogin and handled on the UI thread.
                QadirLogin serverResponse = gson.fromJson(response.body().string(), QadirLogin.class);
                runOnUiThread(() -> handleLoginResult(serverResponse));
            }


            private void handleLoginResult(QadirLogin serverResponse) {
                // The login reply's own success flag decides the outcome; on failure, the server's
                // message is shown.
                if (!serverResponse.isSuccessful()) {

                    ProgressDialogManager.getInstance().dismiss();

                    SnackbarFactory.makeSnackbar(Application.getAppContext(),
                            findViewById(android.R.id.content),
                            serverResponse.getMessage(), "", null);
                } else {
                    // The token is saved before the retry, so the repeated inquiry sends it in its
                    // Authorization header.
                    AppPreferences.getInstance().setToken(serverResponse.getData().getAccessToken());
                    // mAmount starts as "*" and is never set to null, so this check comes down to
                    // mAccountId. The retry reuses mMainAmount from the last confirm.
                    if (mAccountId != null && mAmount != null) {
                        try {
                            callApiAccountInquiry();
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        } catch (KeyManagementException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }

        });
    }

    // اطلاعات تایید

    private void showConfirmDialog(QadirInquiry inquiryResponse) {

        // Builds the inquiry dialog from the response; confirm leads to payment, cancel returns to
        // the form.
        mDialog = DialogFactory.createQadirDialog(this, -1,

                v -> confirmBtnListener(), v ->

                        cancelBtnListener(), false, inquiryResponse);

        mDialog.show();
    }

    /**
     * Assigns mToolbar from the layout before the base-class helpers below use it.
     */
    private void initToolbar() {
        // تنظیم تولبار
        setSupportActionBar(mToolbar = findViewById(R.id.toolbar));

        setToolbarIcon(mToolbar, R.drawable.ic_kharid);

        setToolBarTitle(getString(R.string.ghadir));

        // برای تنظیم عملکرد دکمه Back در تولبار

        initBackButton(mToolbar);
    }
}
