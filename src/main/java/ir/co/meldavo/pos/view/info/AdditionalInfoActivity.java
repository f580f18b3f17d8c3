/*
 * Collects three purchase identifiers (customer code, personal code and factor number) and starts
 * a shenase purchase that carries them together with the card's track2. OnConfirm first checks the
 * printer state, then validates each field's length in a fixed order. The first failure shows a
 * single-button dialog and stops. When every check passes, the three values are joined into one id
 * and handed to the navigator along with track2. All dialogs go through the one currentDialog
 * field, so a dialog that is still showing is dismissed before the next replaces it.
 */
package ir.co.meldavo.pos.view.info;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.bankcard.FormatUtils;
import dialog.DialogFactory;
import app.print.ReceiptPrinter;

import navigation.Navigator;
import validation.InputValidator;
import logging.Logger;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

public class AdditionalInfoActivity extends AMainTimeoutActivity {
    private EditText customerCodeEdit, personalCodeEdit, factorNumberEdit;
    private TextView labelView1, labelView2, labelView3;
    private ImageView iconView1, iconView2, iconView3;
    /**
     * Holds the only dialog this screen tracks; checkDialogState dismisses it before a new one is
     * assigned, so two dialogs never stack.
     */
    private Dialog currentDialog;
    /**
     * track2 is read from the launching intent in onCreate and stays null when that extra is
     * absent; it is forwarded unchanged. The other three fields are overwritten on every
     * OnConfirm.
     */
    private String track2, customerCode, personalCode, factorNumber;

    private void checkDialogState() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_kharid);
        setToolBarTitle(getString(R.string.enter_info));
        initBackButton(mToolbar);
    }

    private void initUi() {
        Button confirmBtn = (Button) findViewById(R.id.b_confirm_btn);
        customerCodeEdit = (EditText) findViewById(R.id.et_1);
        personalCodeEdit = (EditText) findViewById(R.id.et_2);
        factorNumberEdit = (EditText) findViewById(R.id.et_3);
        labelView1 = (TextView) findViewById(R.id.tv_label_1);
        labelView2 = (TextView) findViewById(R.id.tv_label_2);
        labelView3 = (TextView) findViewById(R.id.tv_label_3);
        iconView1 = (ImageView) findViewById(R.id.iv_icon_1);
        iconView2 = (ImageView) findViewById(R.id.iv_icon_2);
        iconView3 = (ImageView) findViewById(R.id.iv_icon_3);
        // Focus starts on the customer code field, the first one OnConfirm validates.
        customerCodeEdit.requestFocus();
    }

    private void onDialogConfirm(View view) {
        currentDialog.dismiss();
    }

    /**
     * Nothing is navigated to unless the printer check and all three length checks pass, in that
     * order; each failure returns right after showing its dialog.
     */
    public void OnConfirm(View view) {
        Logger.trace(this, "OnConfirm", "AdditionalInfoActivity");
        Logger.debug(this, "OnConfirm");
        hideKeyBoard();
        // The state is read once, so the logged value, the tested value and the dialog text all
        // come from this single reading.
        int printStatus = ReceiptPrinter.getInstance().getPrintState();
        Logger.info(this, "Print Res is : " + printStatus);
        // any state other than 0 means the printer is not ready
        if (printStatus != 0) {
            checkDialogState();
            currentDialog = DialogFactory.createConfirmTextDialog(this,
                    ReceiptPrinter.getInstance().getStatusMessage(printStatus), -1,
                    getString(R.string.confirm), dialogView -> onDialogConfirm(dialogView), true);
            currentDialog.show();
            return;
        }

        customerCode = customerCodeEdit.getText().toString();
        personalCode = personalCodeEdit.getText().toString();
        factorNumber = factorNumberEdit.getText().toString();

        // A non-null return is the error text to show. The limits passed are 1 to 8 characters for
        // the customer code, exactly 7 for the personal code and 9 to 10 for the factor number.
        String msg = InputValidator.validateLength(Application.getAppContext(),
                customerCode, 1, 8, getString(R.string.customer_code));
        if (msg != null) {
            checkDialogState();
            // The lambda reads currentDialog when the button is clicked, which by then is this
            // same dialog because it is assigned before show.
            currentDialog = DialogFactory.createConfirmTextDialog(this, msg, -1,
                    getString(R.string.confirm), dialogView -> currentDialog.dismiss(), true);
            currentDialog.show();
            return;
        }

        msg = InputValidator.validateLength(Application.getAppContext(),
                personalCode, 7, 7, getString(R.string.personal_code));
        if (msg != null) {
            checkDialogState();
            currentDialog = DialogFactory.createConfirmTextDialog(this, msg,
                    -1, getString(R.string.confirm), dialogView -> currentDialog.dismiss(), true);
            currentDialog.show();
            return;
        }

        msg = InputValidator.validateLength(Application.getAppContext(),
                factorNumber, 9, 10, getString(R.string.factor_number));
        if (msg != null) {
            checkDialogState();
            currentDialog = DialogFactory.createConfirmTextDialog(this, msg,
                    -1, getString(R.string.confirm), dialogView -> currentDialog.dismiss(), true);
            currentDialog.show();
            return;
        }

        Bundle activityBundle = new Bundle();
        activityBundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
        activityBundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
        activityBundle.putBoolean(TypeFaceActivity.KHARID_SHENASE, true);
        activityBundle.putInt(TypeFaceActivity.KHARID_SHENASE_TYPE, TypeFaceActivity.KHARID_SHENASE_WITH_INFO);
        // Concatenates the inputs in the fixed order customer, personal, factor, each passed
        // through padToLength with width 10. For example "123", "1234567" and "123456789" are each
        // sized to width 10 before joining.
        final String kharidShenase = FormatUtils.padToLength(customerCode, 10) +
                FormatUtils.padToLength(personalCode, 10) + FormatUtils.padToLength(factorNumber, 10);
        activityBundle.putString(TypeFaceActivity.KHARID_SHENASE_ID, kharidShenase);
        Navigator.openShenasePurchase(this, activityBundle);
        Logger.debug(this, "OnConfirm2");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_info);
        // Marks the service as running while this screen is open; the kahroba menu sets it back to
        // false.
        Application.setServiceRunning(true);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getIntent() != null && getIntent().getExtras() != null) {
            track2 = getIntent().getExtras().getString(TypeFaceActivity.KEY_TRACK2, null);
            Logger.info("*********", "track2 present= " + (track2 != null));
        }
        // The inherited timeout is restarted before the views are built.
        resetTimeout(50000L);
        initUi();
        initToolbar();
    }
}
