/*
 * Lets the user save a default account or loan number and its type for the Ghadir form. The stored
 * number and type are loaded into the field and radios, the radio listener tracks the chosen type
 * in accountType, and onConfirm writes both values to AppPreferences and closes. GhadirActivity
 * reads these saved values and locks its account inputs when a number is present.
 */
package ir.co.meldavo.pos.view.ghadir;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ui.format.FormatUtils;
import app.prefs.AppPreferences;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;

public class GhadirSettingsActivity extends ASettingActivity {

    private EditText accountNumber;
    /**
     * Type saved on confirm: 5 for loan, 1 for account. Set from the restored type and by the radio listener.
     */
    private int accountType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghadir_settings);
        initUi();
    }

    private void initUi(){
        accountNumber = findViewById(R.id.accountNumber);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        accountNumber.requestFocus();

        // Opens the keyboard straight away for the focused account field.
        FormatUtils.showKeyboard(Application.getAppContext(), accountNumber);


        RadioGroup radioGroup = findViewById(R.id.radioGroup_accountType);
        RadioButton radioLoanNo = findViewById(R.id.radio_loanNo);
        RadioButton radioAccountNo = findViewById(R.id.radio_accountNo);



        if (AppPreferences.getInstance().getGhadirAccountNumber() != null && !AppPreferences.getInstance().getGhadirAccountNumber().isEmpty()) {
            accountNumber.setText(AppPreferences.getInstance().getGhadirAccountNumber());
            // Places the cursor after the restored number, so typing appends to it.
            accountNumber.setSelection(accountNumber.getText().length());
            if (AppPreferences.getInstance().getGhadirAccountType() == 5) {
                radioLoanNo.setChecked(true);
                accountType = 5;
            } else {
                radioAccountNo.setChecked(true);
                accountType = 1;
            }
        }

        // Attached after the saved type is restored, so those setChecked calls do not reach
        // accountType.
        radioGroup.setOnCheckedChangeListener(this::onAccountTypeChanged);

        bindEnterKeyListener(accountNumber);


        initToolbar();
    }

    private void bindEnterKeyListener(EditText number) {
        number.setOnKeyListener(this::onAccountInputKey);
    }

    /**
     * Releasing Enter hides the keyboard and drops focus, and returning true consumes the key.
     * Other keys return false and pass through.
     */
    private boolean onAccountInputKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP
                && keyCode == KeyEvent.KEYCODE_ENTER) {
            hideKeyBoard();
            accountNumber.clearFocus();
            return true;
        }
        return false;
    }

    private void onAccountTypeChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.radio_loanNo) {
            accountType = 5;
        } else if (checkedId == R.id.radio_accountNo) {
            accountType = 1;
        }
    }


    /*
     * مخفی کردن کیبرد
     */

    @Override
    protected void hideKeyBoard() {
        // Does nothing when no view has focus, since there is then no window token to hide the
        // keyboard from.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initToolbar() {
        // تنظیم تولبار
        setSupportActionBar(mToolbar = findViewById(R.id.toolbar));

        setToolBarTitle(getString(R.string.ghadir));

        setToolbarIcon(mToolbar, R.drawable.ic_settings_white_48dp);

        // برای تنظیم عملکرد دکمه Back در تولبار
        initBackButton(mToolbar);
    }

    public void onConfirm(View view) {
        AppPreferences.getInstance().setGhadirAccountType(accountType);
        // Saves the field text as typed, including an empty string. GhadirActivity treats an empty
        // saved number as no saved account.
        AppPreferences.getInstance().setGhadirAccountNumber(accountNumber.getText().toString());
        finish();
    }
}
