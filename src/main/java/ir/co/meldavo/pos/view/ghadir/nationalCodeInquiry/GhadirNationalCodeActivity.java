/*
 * Lets the user enter a customer national code, looks up that customer's accounts and loans on the
 * server, and opens GhadirActivity for the row picked. The Enter key or OnConfirm runs
 * checkForConfirm, which checks the network and the code, shows a progress dialog and calls
 * callApiAccountInquiry with the bearer token saved in AppPreferences. The network callbacks hand
 * their work to the UI thread with runOnUiThread, where the result rows are built into
 * linearLayout and the input is locked. A 401 reply triggers callApiIdentity, which stores a new
 * token and repeats the inquiry while nationalCode is set. A text watcher keeps nationalCode in
 * Western digits while the field shows Persian digits, and track2 from the starting intent is
 * passed on to GhadirActivity.
 */
package ir.co.meldavo.pos.view.ghadir.nationalCodeInquiry;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.ghadir.GhadirActivity;
import ir.co.meldavo.pos.view.ghadir.QadirLogin;

import network.NetworkUtils;

import app.device.DeviceSerial;
import app.snackbar.SnackbarFactory;
import ui.edittext.EditTextSetup;
import ui.format.FormatUtils;
import app.bankcard.CardUtils;
import dialog.DialogFactory;
import api.ApiUrls;
import inquiry.NationalCodeInquiryRequest;
import app.pos.AccountEntry;
import app.pos.LoanEntry;
import app.pos.PosResponse;
import logging.Logger;
import login.LoginRequest;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import network.MediaTypes;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GhadirNationalCodeActivity extends AMainTimeoutActivity {

    /**
     * Receives section titles and one inflated row per account or loan; the shown code only
     * appends to it and never removes rows.
     */
    private LinearLayout linearLayout;
    private EditText nationalCodeET;
    private Button confirmBtn;
    /**
     * Customer code in Western digits, kept in step with the field by the text watcher; null
     * whenever the field is empty, which checkForConfirm treats as missing input and which also
     * stops the retry after login.
     */
    private String nationalCode = null;

    /**
     * Holds the last warning dialog from checkForConfirm; the confirm button's lambda dismisses
     * whatever dialog this field holds at click time.
     */
    private Dialog dialog;
    /**
     * Track data from the launching intent's extras, or null if the key is absent; forwarded
     * unchanged to GhadirActivity.
     */
    private String track2;
    /**
     * Set once a 401 has led to a login for the current inquiry, so a second 401 ends the wait.
     */
    private boolean loginRetried = false;

    /**
     * Inflates one account_item row, fills in the label, the Persian-digit number and the name,
     * and appends the row to linearLayout. Inflating with attachToRoot false applies the
     * container's layout params without attaching the row, so the addView at the end adds it
     * exactly once. The row's button opens GhadirActivity with this row's type and its original
     * number.
     */
    private void addAccountView(boolean isAccount,String accountNumber, String accountName)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.account_item, linearLayout, false);
        TextView textViewName = itemView.findViewById(R.id.text_name);
        TextView textviewAccountLabel = itemView.findViewById(R.id.text_label_account);
        TextView textviewAccountNumber = itemView.findViewById(R.id.text_account_number);
        Button buttonDeposit = itemView.findViewById(R.id.button_deposit);
        textviewAccountLabel.setText(isAccount ? "شماره حساب:" : "شماره وام:");
        textviewAccountNumber.setText(FormatUtils.toPersianDigits(accountNumber));
        textViewName.setText(accountName);


        buttonDeposit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAccountClick(isAccount, accountNumber, v);
                        }
                    });
        linearLayout.addView(itemView);
    }

    /**
     * Appends a white 18sp heading above a group of rows, loading the app font from assets by the
     * name in R.string.app_font on every call.
     */
    private void addSectionTitle(String title)
    {
        TextView textView = new TextView(this);
        textView.setText(title);
        textView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        Typeface tfb = Typeface.createFromAsset(Application.getAppContext().getAssets(), Application.getAppContext().getString(R.string.app_font));
        textView.setTypeface(tfb);
        linearLayout.addView(textView);
    }
    private void onAccountClick(boolean isAccount ,String accountNumber, View v) {
        openGhadirActivity(isAccount,accountNumber);
    }

    /**
     * Acts only on key release, so one press is not handled twice. Enter with the accountNumber
     * option hides the keyboard and runs validation; Enter is consumed (true) for any option, and
     * all other keys fall through as unhandled.
     */
    private boolean handleKeyEvent(int optionId, View v, int keycode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keycode) {
                case KeyEvent.KEYCODE_ENTER:
                    switch (optionId) {
                        case R.id.accountNumber:
                            nationalCodeET.clearFocus();
                            hideKeyBoard();
                            checkForConfirm();
                            break;
                    }
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Starts GhadirActivity with track2, the chosen number and a type code of 1 for account rows
     * and 5 for loan rows. Example: a loan row with id 42 sends type 5 and id "42". The id keeps
     * its Western digits because only the displayed copy was converted.
     */
    private void openGhadirActivity(boolean isAccount, String id )
    {
        Bundle bundle = new Bundle();

        bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
        int tip = isAccount ? 1 : 5;
        bundle.putInt(KEY_ACCOUNT_TYPE_QADIR, tip);
        bundle.putString(KEY_ACCOUNT_NUMBER_QADIR, id);

        Intent intent  = new Intent(this, GhadirActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }
    /**
     * Posts the code and the device serial as JSON, with the token saved in AppPreferences as a
     * Bearer header, after calling removeTimeout. Every reply path ends by dismissing the progress
     * dialog shown by checkForConfirm, except the first 401, which leaves the dialog up while the login
     * retry runs.
     */
    private void callApiAccountInquiry() throws KeyManagementException, NoSuchAlgorithmException
    {
        removeTimeout();
        // Both callers call this only when nationalCode is non-null, so String.valueOf never sends
        // the text "null" here.
        NationalCodeInquiryRequest request1 = new NationalCodeInquiryRequest(String.valueOf(nationalCode), DeviceSerial.getInstance().getSerialNumber());

        Gson gson = new Gson();
        String requestJson = gson.toJson(request1);
        RequestBody body = RequestBody.create(MediaTypes.JSON, requestJson);

        Request request = new Request.Builder()
                .url(ApiUrls.NATIONAL_CODE_INQUIRY)
                .post(body)
                .addHeader("Authorization", "Bearer " + AppPreferences.getInstance().getToken())
                .build();

        // A new client is built for each call; the three builder settings all take 120 seconds.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The reply is parsed and shown only when both of these checks pass; any other
                // reply is logged and passed to handleInquiryFailure.
                if (response.isSuccessful() && response.body() != null)
                {
                    PosResponse posResponse = gson.fromJson(response.body().string(), PosResponse.class);
                    // Views may only be changed on the UI thread, so the parsed reply is handed
                    // there.
                    runOnUiThread(() -> handleInquiryResponse(posResponse));
                } else {
                    Logger.error("ERROR-API-INQUIRY", response.message() + " " + response.code());
                    response.close();
                    runOnUiThread(() -> handleInquiryFailure(response));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                String message = String.valueOf(e.getMessage());
                Objects.requireNonNull(message);
                Logger.error("ERROR-API-INQUIRY", message);
                runOnUiThread(() -> showNetworkError());
            }

            private void handleInquiryResponse(PosResponse posResponse) {
                ProgressDialogManager.getInstance().dismiss();
                // A reply counts as a success only when status is true and both info and its
                // terminal id are present; anything else falls to the else branch, which shows the
                // server's own description.
                if (posResponse.getStatus() && posResponse.info != null && posResponse.info.getTerminalId() != null) {

                    // Locking the field and hiding the confirm button keep the shown list tied to
                    // the code that was sent, since rows are never cleared and a second inquiry
                    // would append another list.
                    nationalCodeET.setClickable(false);
                    nationalCodeET.setFocusable(false);
                    confirmBtn.setVisibility(View.GONE);

                    // A group heading is added only when its list has entries; an empty loans list
                    // shows no heading.
                    if(!posResponse.info.getHesabs().isEmpty())
                    {
                        addSectionTitle("حساب ها: ");
                        for(AccountEntry entry: posResponse.info.getHesabs())
                        {
                            addAccountView(true, String.valueOf(entry.getAccountId()), entry.getAccountName());
                        }
                    }

                    if (!posResponse.info.getLoans().isEmpty())
                    {
                        addSectionTitle("وام ها: ");
                        for(LoanEntry entry: posResponse.info.getLoans())
                        {
                            addAccountView(false, String.valueOf(entry.getLoanId()), entry.getLoanName());
                        }
                    }
                } else {
                    ProgressDialogManager.getInstance().dismiss();
                    SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content),
                            posResponse.getPosServiceDescription(), "", null);
                }
            }

            private void handleInquiryFailure(Response response) {
                // Unauthorized: log in again, which retries the inquiry
                if (response.code() == 401 && !loginRetried) {
                    loginRetried = true;
                    try {
                        callApiIdentity();
                    } catch (NoSuchAlgorithmException | KeyManagementException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    // Any other failed reply, or a 401 after the login retry, ends the wait with the generic service-unavailable
                    // message.
                    ProgressDialogManager.getInstance().dismiss();
                    SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content),
                            getString(R.string.service_dar_dastres_nist), "", null);
                }
            }

            private void showNetworkError() {
                ProgressDialogManager.getInstance().dismiss();
                SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content),
                        getString(R.string.service_dar_dastres_nist), "", null);
            }
        });
    }
    /**
     * Logs in with the fixed request built here; on success it stores the new access token and
     * runs the account inquiry again. Unlike the inquiry, this request carries no Authorization
     * header. Its failure paths dismiss the progress dialog and show the auth error string.
     */
    private void callApiIdentity() throws KeyManagementException, NoSuchAlgorithmException
    {
        LoginRequest request = new LoginRequest(true, "pos", "PASSWORD_PLACEHOLDER");
        Gson gson = new Gson();
        String requestJson = gson.toJson(request);
        RequestBody body = RequestBody.create(MediaTypes.JSON, requestJson);

        Request httpRequest = new Request.Builder()
                .url(ApiUrls.IDENTITY)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null)
                {
                    QadirLogin loginResponse = gson.fromJson(response.body().string(), QadirLogin.class);
                    runOnUiThread(() -> handleLoginResponse(loginResponse));
                } else {
                    Logger.error("ERROR-API-IDENTITY", response.message() + " " + response.code());
                    response.close();
                    runOnUiThread(() -> {
                        ProgressDialogManager.getInstance().dismiss();
                        SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content),
                                getString(R.string.error_in_auth), "", null);
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                String message = String.valueOf(e.getMessage());
                Objects.requireNonNull(message);
                Logger.error("ERROR-API-IDENTITY", message);
                runOnUiThread(() -> {
                    ProgressDialogManager.getInstance().dismiss();
                    SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content),
                            getString(R.string.error_in_auth), "", null);
                });
            }

            private void handleLoginResponse(QadirLogin loginResponse) {
                // When the login is rejected, the server's message is shown and no inquiry retry
                // is made.
                if (!loginResponse.isSuccessful())
                {
                    ProgressDialogManager.getInstance().dismiss();
                    SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content),
                            loginResponse.getMessage(), "", null);
                } else {
                    // The token must be saved before the retry, because callApiAccountInquiry
                    // reads it from AppPreferences when it builds the header.
                    AppPreferences.getInstance().setToken(loginResponse.getData().getAccessToken());
                    // The inquiry is retried only when a code is present.
                    if (nationalCode != null) {
                        try {
                            callApiAccountInquiry();
                        } catch (NoSuchAlgorithmException | KeyManagementException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks in a fixed order (network first, then an empty code, then a length under 10) and
     * shows the first failing warning in a dialog. Example: nine digits give the
     * insert_customer_national_code warning, while ten or more start the inquiry and return
     * without showing any dialog. The length counts the characters of the Western-digit string.
     */
    private void checkForConfirm() {
        String message;
        String namaad = getString(R.string.confirm);
        // The lambda reads the dialog field when clicked, and by then that field holds the dialog
        // created at the end of this method.
        View.OnClickListener listenerPositive = v -> dialog.dismiss();

        if (!NetworkUtils.isConnected(Application.getAppContext())) {
            message = getString(R.string.not_connected_message);
        } else if (nationalCode == null || nationalCode.isEmpty()) {
            message = getString(R.string.empty_nationalcode_warning);
        } else if (nationalCode.length() < 10) {
            message = getString(R.string.insert_customer_national_code);
        } else {
            loginRetried = false;
            ProgressDialogManager.getInstance().show(this, getString(R.string.ghadir_inquiry_message), false);
            try {
                callApiAccountInquiry();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                throw new RuntimeException(e);
            }
            return;
        }

        dialog = DialogFactory.createConfirmTextDialog(this, message, -1, namaad, listenerPositive, true);
        dialog.show();
    }

    /**
     * Sends the field's key events through handleKeyEvent with a fixed option id, so Enter on this
     * field acts like the confirm button.
     */
    private void editActionListener(EditText editText, int action){
        editText.setOnKeyListener((v, keycode, event) -> handleKeyEvent(action, v, keycode, event));
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setToolbarIcon(mToolbar,R.drawable.ic_kharid);
        setToolBarTitle(getString(R.string.ghadir));
        initBackButton(mToolbar);
    }

    private void initUi()
    {
        linearLayout = findViewById(R.id.linearLayout);
        nationalCodeET = findViewById(R.id.nationalCodeET);
        confirmBtn = findViewById(R.id.confirm_btn);
        // ADJUST_PAN pans the window so the focused field stays visible above the soft keyboard
        // instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        nationalCodeET.requestFocus();
        EditTextSetup.configure(nationalCodeET,
                false
                , new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Calling setText below fires this watcher again, and comparing with the
                        // previous code ends that second pass. Example: typing ۱ then ۲ gives
                        // "12", which differs from "1", so the field is reset to ۱۲ with the
                        // cursor at the end; the nested call converts ۱۲ back to "12", which
                        // equals the stored value, and stops.
                        String previousCode = nationalCode;
                        // Cleared first so that an emptied field leaves nationalCode null instead
                        // of keeping the old code.
                        nationalCode = null;
                        if(!TextUtils.isEmpty(s))
                        {
                            nationalCode = FormatUtils.toEnglishDigits(String.valueOf(s));
                        }
                        if(nationalCode != null && !nationalCode.equalsIgnoreCase(previousCode)) {
                            nationalCodeET.setText(FormatUtils.toPersianDigits(nationalCode));
                            nationalCodeET.setSelection(nationalCode.length());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) { }
                });

        // A saved account number pre-fills the field, which also runs the watcher and sets
        // nationalCode; the field is then disabled so that only this value can be sent.
        if (AppPreferences.getInstance().getGhadirAccountNumber() != null)
            if(!AppPreferences.getInstance().getGhadirAccountNumber().isEmpty())
            {
                nationalCodeET.setText(AppPreferences.getInstance().getGhadirAccountNumber());
                nationalCodeET.setEnabled(false);
            }
        editActionListener(nationalCodeET, R.id.accountNumber);
        initToolbar();
    }

    /**
     * Public View-taking entry point that runs the same validation as pressing Enter on the field.
     */
    public void OnConfirm(View v)
    {
        checkForConfirm();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ghadir_nationalcode_form);
        Application.setServiceRunning(false);

        // track2 is read only when the extras contain its key; otherwise it stays null and
        // GhadirActivity receives null.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey(TypeFaceActivity.KEY_TRACK2)) {
            track2 = (String) getIntent().getExtras().get(TypeFaceActivity.KEY_TRACK2);
        }
        initUi();
    }


    @Override
    protected  void onResume()
    {
        super.onResume();
        // Only in test mode does the screen go immersive; the listener sets the fullscreen flags
        // again whenever the system clears the fullscreen bit.
        if (CardUtils.isTestMode())
        {


            FormatUtils.setImmersiveMode(this);
            ((CoordinatorLayout)findViewById(R.id.root)).setFitsSystemWindows(false);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                // A zero result means the fullscreen flag was cleared, so sticky immersive, hidden
                // navigation and fullscreen are all set again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    decorView.setSystemUiVisibility(flags);

                }
            });
        }
        // Runs on every resume, including on return from GhadirActivity, so the keyboard never
        // stays open over the list.
        hideKeyBoard();
    }
}
