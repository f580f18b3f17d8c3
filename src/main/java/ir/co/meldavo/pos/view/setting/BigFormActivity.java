/*
 * Collects the merchant id, terminal id, shop name, shop phone and postal code, each prefilled
 * from AppPreferences, and saves them back. onCreate binds the layout and toolbar, and
 * addInputFields then adds a label and an input row for each value to containerLayout. OnConfirm
 * checks the fields in a fixed order and shows a dialog for the first invalid one. Only when all
 * five pass does it write them and finish.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import validation.InputValidator;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.ui.InputViewFactory;

public class BigFormActivity extends ASettingActivity {

    /**
     * Created in addInputFields, so these stay null until onCreate has run initViews.
     */
    EditText merchantNumberInput,
            terminalNumberInput,
            shopNameInput,
            shopPhoneInput,
            postalCodeInput;
    private LinearLayout containerLayout;
    /**
     * Holds the last validation dialog so that checkDialogState can close it before a new one
     * takes its place.
     */
    private Dialog dialog;

    /**
     * Closes a still-showing dialog before the field is reassigned; after reassignment this screen
     * would hold no reference to close the old one.
     */
    private void checkDialogState() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void initToolbar() {
        setToolBarTitle(getString(R.string.setting_configuration));
        setToolbarIcon(mToolbar, R.drawable.ic_support_page);
        initBackButton(mToolbar);
    }

    /**
     * Each field is prefilled only when the stored value for the -1 argument is non-null.
     * Merchant, terminal, phone and postal code fields use TYPE_CLASS_NUMBER, and the shop name
     * uses plain text.
     */
    private void addInputFields() {
        merchantNumberInput = InputViewFactory.createRightInputField(
                Application.getAppContext(),
                InputType.TYPE_CLASS_NUMBER, false);
        if (AppPreferences.getInstance().getMerchantId(-1) != null) {
            merchantNumberInput.setText(AppPreferences.getInstance().getMerchantId(-1));
        }
        // The label and row variables are reused for every field; each view is added to
        // containerLayout before the variable is reassigned, and the order of the adds sets the
        // top-to-bottom order.
        TextView label = InputViewFactory.createLabel(Application
                        .getAppContext(),
                "لطفا شناسه پذیرنده را وارد نمایید");
        RelativeLayout input = InputViewFactory.createInputRow(Application
                        .getAppContext(), R.drawable.ic_phone_no_icon,
                merchantNumberInput);

        containerLayout.addView(label);
        containerLayout.addView(input);

        terminalNumberInput = InputViewFactory.createRightInputField(
                Application.getAppContext(), InputType.TYPE_CLASS_NUMBER,
                false);
        if (AppPreferences.getInstance().getTerminalId(-1) != null) {
            terminalNumberInput.setText(AppPreferences.getInstance().getTerminalId(-1));
        }
        label = InputViewFactory.createLabel(Application.getAppContext(),
                "لطفا شماره پایانه را وارد نمایید");
        input = InputViewFactory.createInputRow(Application.getAppContext(),
                R.drawable.ic_phone_no_icon, terminalNumberInput);

        containerLayout.addView(label);
        containerLayout.addView(input);

        // Shop name is the only field created with a text input type.
        shopNameInput = InputViewFactory.createRightInputField(
                Application.getAppContext(), InputType.TYPE_CLASS_TEXT,
                false);
        if (AppPreferences.getInstance().getStoryName(-1) != null) {
            shopNameInput.setText(AppPreferences.getInstance().getStoryName(-1));
        }
        label = InputViewFactory.createLabel(Application.getAppContext(),
                "لطفا نام فروشگاه را وارد نمایید");
        input = InputViewFactory.createInputRow(Application.getAppContext(),
                R.drawable.ic_phone_no_icon, shopNameInput);

        containerLayout.addView(label);
        containerLayout.addView(input);

        shopPhoneInput = InputViewFactory.createRightInputField(
                Application.getAppContext(), InputType.TYPE_CLASS_NUMBER, false);
        if (AppPreferences.getInstance().getStoryPhone(-1) != null) {
            shopPhoneInput.setText(AppPreferences.getInstance().getStoryPhone(-1));
        }
        label = InputViewFactory.createLabel(Application.getAppContext(),
                "لطفا شماره تلفن فروشگاه را وارد نمایید");
        input = InputViewFactory.createInputRow(Application.getAppContext(),
                R.drawable.ic_phone_no_icon, shopPhoneInput);

        containerLayout.addView(label);
        containerLayout.addView(input);

        postalCodeInput = InputViewFactory.createRightInputField(
                Application.getAppContext(), InputType.TYPE_CLASS_NUMBER, false);
        if (AppPreferences.getInstance().getPostalCode(-1) != null) {
            postalCodeInput.setText(AppPreferences.getInstance().getPostalCode(-1));
        }
        label = InputViewFactory.createLabel(Application.getAppContext(),
                "لطفا کد پستی فروشگاه را وارد نمایید");
        input = InputViewFactory.createInputRow(Application.getAppContext(),
                R.drawable.ic_phone_no_icon, postalCodeInput);

        containerLayout.addView(label);
        containerLayout.addView(input);

    }

    private void initViews() {
        // containerLayout must be found before addInputFields, which adds views into it.
        containerLayout = findViewById(R.id.ll_container);
        addInputFields();
        initToolbar();
    }

    public void OnConfirm(View v) {
        // Checks stop at the first failure, so at most one message appears per tap and nothing is
        // saved unless all five pass.
        String merchantId = merchantNumberInput.getText().toString();
        if (!InputValidator.isValidNumber(merchantId)) {
            checkDialogState();
            dialog = DialogFactory.createConfirmTextDialog(BigFormActivity.this,
                    getString(R.string.please_enter_merchant_num_correctly),
                    -1, getString(R.string.confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismisses through the field, which still points at this dialog while
                            // it is showing.
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
            return;
        }
        String terminalId = terminalNumberInput.getText().toString();
        if (!InputValidator.isValidNumber(terminalId)) {
            checkDialogState();
            dialog = DialogFactory.createConfirmTextDialog(BigFormActivity.this,
                    getString(R.string.please_enter_terminal_num_correctly),
                    -1, getString(R.string.confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
            return;
        }
        String storyName = shopNameInput.getText().toString();
        // Shop name and shop phone go through isValidText, while merchant, terminal and postal
        // code go through isValidNumber.
        if (!InputValidator.isValidText(storyName)) {
            checkDialogState();
            dialog = DialogFactory.createConfirmTextDialog(BigFormActivity.this,
                    getString(R.string.please_enter_shop_name_correctly),
                    -1, getString(R.string.confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
            return;
        }
        String storyPhone = shopPhoneInput.getText().toString();
        if (!InputValidator.isValidText(storyPhone)) {
            checkDialogState();
            dialog = DialogFactory.createConfirmTextDialog(BigFormActivity.this,
                    getString(R.string.please_enter_shop_phone_num_correctly),
                    -1, getString(R.string.confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
            return;
        }
        String storyPostalCode = postalCodeInput.getText().toString();
        if (!InputValidator.isValidNumber(storyPostalCode)) {
            checkDialogState();
            dialog = DialogFactory.createConfirmTextDialog(BigFormActivity.this,
                    getString(R.string.please_enter_shop_postal_code_correctly),
                    -1, getString(R.string.confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
            return;
        }

        // All five values are written together after every check has passed, then the screen
        // closes.
        AppPreferences.getInstance().setMerchantId(merchantId);
        AppPreferences.getInstance().setTerminalId(terminalId);
        AppPreferences.getInstance().setStoryName(storyName);
        AppPreferences.getInstance().setStoryPhone(storyPhone);
        AppPreferences.getInstance().setPostalCode(storyPostalCode);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_form);
        // mToolbar is bound and set as the action bar before initViews, because initToolbar uses
        // it.
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        initViews();
    }
}
