/*
 * Shows one form screen whose fields, labels and button text depend on an activity-type number
 * read from the launching Intent, then checks and acts on the input when confirm is pressed or
 * Enter is released. onCreate reads the type (and, for type 2001, a transaction type) before
 * initUi wires five shared field groups (EditText, label, icon, box) and hides or fills them per
 * type. OnConfirm branches on the same number: types 2001 to 2003 build a Bundle and pass it to
 * Navigator.launch, while 2006 and 2013 check host, port and NII input, write it to AppPreferences
 * and finish. Any failed check replaces the open message dialog, kept in the dialog field, with a
 * new one and stops there.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import util.codec.HexUtils;
import config.AmountLimits;
import dialog.DialogFactory;
import navigation.Navigator;
import app.prefs.AppPreferences;
import logging.Logger;
import validation.InputValidator;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import ui.edittext.EditTextSetup;
import ui.format.FormatUtils;
import ui.format.SeparatedTextWatcher;

public class SettingFormActivity extends ASettingActivity {

    /**
     * Kept when the Intent has no KEY_ACTIVITY_TYPE; no branch in initUi or OnConfirm matches
     * 1003, so the layout keeps its default state and confirm returns without doing anything.
     */
    private int activityType = 1003;
    private EditText mEt1;
    private EditText mEt2;
    private EditText mEt3;
    private EditText mEt4;
    private TextView mLabel1;
    private TextView mLabel2;
    private ImageView mIcon1;
    private ImageView mIcon2;
    private RelativeLayout mBox1;
    private RelativeLayout mBox2;
    private Button mConfirm;
    private int fallbackType = 2001;
    /**
     * The single message dialog this screen owns; checkDialogState dismisses it before the field
     * is overwritten, so an older dialog never stays on screen with no reference left to it.
     */
    private Dialog dialog;
    /**
     * Read from the Intent only for type 2001 and passed on in OnConfirm; for other types it stays
     * 0.
     */
    private int transactionType;
    private int defaultTransactionType = TypeFaceActivity.QABZ_BARCODE;
    private EditText mEt5;
    private TextView textView3;
    private TextView textView4;
    private ImageView mIcon3;
    private RelativeLayout mBox3;
    private RelativeLayout mBox4;
    private ImageView mIcon4;
    private TextView mLabel5;
    private RelativeLayout mBox5;
    private ImageView mIcon5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, here and in initUi.
        setContentView(R.layout.activity_form_setting);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // getExtras can be null when the screen is started without extras; activityType then stays
        // at its default.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_ACTIVITY_TYPE)) {
                activityType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_ACTIVITY_TYPE);
            }
            if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_LAST_INVOICE) {
                // Bundle.getInt returns 0 when the key is absent, so a missing transaction type
                // arrives as 0.
                transactionType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_TRANSACTION_TYPE);
            }
        }
        // Runs only after activityType is final, because every branch in initUi reads it.
        initUi();

    }

    /**
     * Called before each new validation dialog is created, so the previous one is closed first.
     */
    private void checkDialogState() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private void initToolbar() {
        // Only types 2002 and 2003 get a title here; other types leave the title as it is.
        setToolbarIcon(mToolbar, R.drawable.ic_shop_page);
        if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_REFRENCE_NUM || activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_PEYGIRI_NUM) {
            setToolBarTitle(getString(R.string.setting_shop));
        }
        initBackButton(mToolbar);
    }

    /**
     * Looks up every view of all five groups first, then one branch per activity type decides
     * which groups show and what they hold; a type with no branch keeps the layout's own
     * visibility and text.
     */
    private void initUi() {
        mEt1 = (EditText) findViewById(R.id.et_1);
        mEt2 = (EditText) findViewById(R.id.et_2);
        mEt3 = (EditText) findViewById(R.id.et_3);
        mEt4 = (EditText) findViewById(R.id.et_4);
        mEt5 = (EditText) findViewById(R.id.et_5);

        mLabel1 = (TextView) findViewById(R.id.label1);
        mLabel2 = (TextView) findViewById(R.id.label2);
        textView3 = (TextView) findViewById(R.id.label3);
        textView4 = (TextView) findViewById(R.id.label4);
        mLabel5 = (TextView) findViewById(R.id.label5);


        mIcon1 = (ImageView) findViewById(R.id.icon1);
        mIcon2 = (ImageView) findViewById(R.id.icon2);
        mIcon3 = (ImageView) findViewById(R.id.icon3);
        mIcon4 = (ImageView) findViewById(R.id.icon4);
        mIcon5 = (ImageView) findViewById(R.id.icon5);

        mBox1 = (RelativeLayout) findViewById(R.id.box1);
        mBox2 = (RelativeLayout) findViewById(R.id.box2);
        mBox3 = (RelativeLayout) findViewById(R.id.box3);
        mBox4 = (RelativeLayout) findViewById(R.id.box4);
        mBox5 = (RelativeLayout) findViewById(R.id.box5);

        mConfirm = (Button) findViewById(R.id.confirm_btn);


        if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_LAST_INVOICE) {
            // Separator watchers are still attached to fields one and two although both groups are
            // hidden below.
            mEt2.addTextChangedListener(new SeparatedTextWatcher(mEt2));
            mEt1.addTextChangedListener(new SeparatedTextWatcher(mEt1));
            // Groups one to four are hidden for type 2001; group five is not touched, so it keeps
            // the layout's visibility.
            mBox2.setVisibility(View.GONE);
            mLabel2.setVisibility(View.GONE);
            mBox1.setVisibility(View.GONE);
            mLabel1.setVisibility(View.GONE);
            mBox3.setVisibility(View.GONE);
            textView3.setVisibility(View.GONE);
            mBox4.setVisibility(View.GONE);
            textView4.setVisibility(View.GONE);
            mLabel2.setText(R.string.please_enter_shop_password);
            mConfirm.setText(getString(R.string.print_resid));
            mConfirm.setText(getString(R.string.preview));

        } else if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_REFRENCE_NUM) {

            // Only group one stays visible, holding the reference number that OnConfirm reads from
            // mEt1.
            EditTextSetup.configure(mEt1, false, new SeparatedTextWatcher(mEt1));
            EditTextSetup.configure(mEt2, false, new SeparatedTextWatcher(mEt2));

            mBox2.setVisibility(View.GONE);
            mLabel2.setVisibility(View.GONE);
            mLabel1.setText(R.string.please_enter_ref_num);
            mLabel2.setText(R.string.please_enter_shop_password);

            mBox3.setVisibility(View.GONE);
            textView3.setVisibility(View.GONE);
            mBox4.setVisibility(View.GONE);
            textView4.setVisibility(View.GONE);
            mConfirm.setText(getString(R.string.print_resid));
            mConfirm.setText(getString(R.string.preview));
            // Focus goes to the one visible field so typing starts there and Enter then reaches
            // dispatchKeyEvent.
            mEt1.requestFocus();
        } else if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_PEYGIRI_NUM) {

            // Same field setup as type 2002; only the label differs, and OnConfirm reads mEt1 with
            // length 6 instead of 12.
            EditTextSetup.configure(mEt1, false, new SeparatedTextWatcher(mEt1));
            EditTextSetup.configure(mEt2, false, new SeparatedTextWatcher(mEt2));

        mBox2.setVisibility(View.GONE);
        mLabel2.setVisibility(View.GONE);

        mBox3.setVisibility(View.GONE);
        textView3.setVisibility(View.GONE);
        mBox4.setVisibility(View.GONE);
        textView4.setVisibility(View.GONE);
            mLabel2.setText(R.string.please_enter_shop_password);
            mLabel1.setText(R.string.please_enter_peygiri_num);
        mConfirm.setText(getString(R.string.preview));
        mEt1.requestFocus();
        } else if (activityType == ACTIVITY_SETTING_SUPPORT_CONNECTION_CONFIGURATION) {
            // Network settings: host, port and NII are prefilled from AppPreferences, with
            // fallbacks chosen by the stored switch type.
            mLabel1.setText(R.string.please_enter_ip_address);
            mLabel2.setText(R.string.please_enter_port_number);
            // switch type 0 is S2M, 1 is SIPA
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                // A null stored address or a port of -1 counts as nothing stored, and a fixed host
                // and port are shown instead.
                mEt1.setText(AppPreferences.getInstance().getIpAddress(-1) != null ? AppPreferences.getInstance().getIpAddress(-1) : "203.0.113.17");
                mEt2.setText(AppPreferences.getInstance().getIpPort(-1) != -1 ? AppPreferences.getInstance().getIpPort(-1) + "" : "8886");
            } else {
                // For any switch type other than 0 the fallbacks come from AmountLimits.
                mEt1.setText(AppPreferences.getInstance().getIpAddress(-1) != null ? AppPreferences.getInstance().getIpAddress(-1) : AmountLimits.SIPA_DEFAULT_IP);
                mEt2.setText(AppPreferences.getInstance().getIpPort(-1) != -1 ? AppPreferences.getInstance().getIpPort(-1) + "" : AmountLimits.SIPA_DEFAULT_PORT);

            }
            // Plain text input lets the host field take letters as well as digits and dots.
            mEt1.setInputType(InputType.TYPE_CLASS_TEXT);
            mConfirm.setText(R.string.confirm);

            // The configuration host and port fields exist only for switch type 0; they fall back
            // to fixed values when nothing is stored.
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                textView3.setText(R.string.please_enter_configuration_ip);
                textView4.setText(R.string.please_enter_configuration_port);
                mEt3.setText(AppPreferences.getInstance().getConfigurationIpAddress() != null ? AppPreferences.getInstance().getConfigurationIpAddress() : "203.0.113.17");
                mEt4.setText(AppPreferences.getInstance().getConfigurationIpPort() != -1 ? AppPreferences.getInstance().getConfigurationIpPort() + "" : "8887");
                mEt3.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The key listener limits the configuration host to digits and '.', so a dotted
                // address can be typed even with a number input type.
                mEt3.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
            }else if(AppPreferences.getInstance().getSwitchType() == 1){
                // Switch type 1 hides groups three and four, which OnConfirm skips for any type
                // other than 0.
                mBox3.setVisibility(View.GONE);
                textView3.setVisibility(View.GONE);
                mBox4.setVisibility(View.GONE);
                textView4.setVisibility(View.GONE);
            }
            // Group five holds the NII; an empty field is shown when none is stored.
            mLabel5.setVisibility(View.VISIBLE);
            mBox5.setVisibility(View.VISIBLE);
            mLabel5.setText(R.string.nii);
            mEt5.setText(AppPreferences.getInstance().getNii() != null ? AppPreferences.getInstance().getNii() + "" : "");

        }else if(activityType == ACTIVITY_SETTING_SUPPORT_TMS_CONFIGURATION){
            // TMS host and port: unlike type 2006, empty fields are shown when nothing is stored,
            // with no fallback values.
            mLabel1.setText(R.string.please_enter_ip_address);
            mLabel2.setText(R.string.please_enter_port_number);

            mConfirm.setText(R.string.print_resid);
            mEt1.setText(AppPreferences.getInstance().getTmsIpAddress() != null ? AppPreferences.getInstance().getTmsIpAddress() : "");
            mEt2.setText(AppPreferences.getInstance().getTmsIpPort() != -1 ? AppPreferences.getInstance().getTmsIpPort() + "" : "");
            // The host field accepts only digits and '.', as the configuration host does for type
            // 2006.
            mEt1.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEt1.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

            // This second call replaces the button text set above, so the button reads the change
            // string.
            mConfirm.setText(R.string.change);
            mBox3.setVisibility(View.GONE);
            textView3.setVisibility(View.GONE);
            mBox4.setVisibility(View.GONE);
            textView4.setVisibility(View.GONE);
            mLabel5.setVisibility(View.VISIBLE);
            mBox5.setVisibility(View.VISIBLE);
            mLabel5.setText(R.string.nii);
            mEt5.setText(AppPreferences.getInstance().getNiiTms() != null ? AppPreferences.getInstance().getNiiTms() + "" : "");
        }
        // Runs after the branches; its title choice reads the same activityType.
        initToolbar();
    }

    /**
     * v is never read, so dispatchKeyEvent can call this with null. A Bundle carrying the activity
     * type is built; types 2001 to 2003 fall through to Navigator.launch at the end, types 2006
     * and 2013 save and finish, and any other type, or a failed check, returns without navigating.
     */
    public void OnConfirm(View v) {
        Bundle b = new Bundle();
        b.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
        if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_LAST_INVOICE) {
            b.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, TRANSACTION_KHARID);
            // Only the last value put under a key is kept, so the Bundle carries transactionType.
            b.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, transactionType);
        } else if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_REFRENCE_NUM) {
            // Input is converted with FormatUtils.toEnglishDigits and passed through
            // HexUtils.padLeft with length 12 before InputValidator checks it.
            String refNum = (HexUtils.padLeft(FormatUtils.toEnglishDigits(mEt1.getText().toString()), 12));
            if (!InputValidator.isValidReference(refNum)) {
                checkDialogState();
                // The dialog's button dismisses it and moves focus back to field one so the number
                // can be corrected.
                dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_inter_refnum_correctly), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        mEt1.requestFocus();
                    }
                }, true);
                dialog.show();
                return;
            }
            // The same conversion is repeated, so the stored string equals the one that passed the
            // check.
            b.putString(KEY_REFRENCE_NUM, HexUtils.padLeft(FormatUtils.toEnglishDigits(mEt1.getText().toString()), 12));

        } else if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_PEYGIRI_NUM) {
            // Same pattern as type 2002 but with length 6; the result goes into the Bundle under
            // KEY_PEYGIRI_NUM.
            String peygiri = HexUtils.padLeft(FormatUtils.toEnglishDigits(mEt1.getText().toString()), 6);
            String newPassword = FormatUtils.toEnglishDigits(mEt2.getText().toString());
            if (!InputValidator.isValidPeygiri(peygiri)) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_enter_peygiri_number_correctly), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        mEt1.requestFocus();
                    }
                }, true);
                dialog.show();
                return;
            }
            b.putString(KEY_PEYGIRI_NUM, peygiri);
        } else if (activityType == ACTIVITY_SETTING_SUPPORT_CONNECTION_CONFIGURATION) {
            // Checks run in a fixed order: host, port, NII, then for switch type 0 the
            // configuration host and port; the first failure shows its dialog and returns, and
            // nothing is written to AppPreferences until all checks pass.
            String ip = FormatUtils.toEnglishDigits(mEt1.getText().toString());
            String port = FormatUtils.toEnglishDigits(mEt2.getText().toString());
            if (!InputValidator.isValidIp(ip)) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_enter_ip_num_correctly), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();
                return;
            }
            if (!InputValidator.isValidPort(port)) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_enter_port_number_correctly), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();
                return;
            }
            // The NII is trimmed before the check, so surrounding spaces alone do not make it
            // fail.
            String nii = FormatUtils.toEnglishDigits(mEt5.getText().toString().trim());
            if (!InputValidator.isValidNii(nii)) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_enter_nii_correctly), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();
                return;
            }

            // the configuration server is only used with switch type 0 (S2M)
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                String configurationIp = FormatUtils.toEnglishDigits(mEt3.getText().toString());
                String configurationPort = FormatUtils.toEnglishDigits(mEt4.getText().toString());
                if (!InputValidator.isValidIp(configurationIp)) {
                    checkDialogState();
                    dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_enter_config_ip_correctly), -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, true);
                    dialog.show();
                    return;
                }
                if (!InputValidator.isValidPort(configurationPort)) {
                    checkDialogState();
                    dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_enter_config_port_correctly), -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, true);
                    dialog.show();
                    return;
                }
                AppPreferences.getInstance().setConfigurationIpAddress(configurationIp);
                // parseInt runs only on a string that isValidPort has already accepted.
                AppPreferences.getInstance().setConfigurationIpPort(Integer.parseInt(configurationPort));
            }
            // The main host, port and NII are written after the configuration values, and only
            // after every check has passed.
            AppPreferences.getInstance().setIpAddress(ip);
            AppPreferences.getInstance().setIpPort(Integer.parseInt(port));
            AppPreferences.getInstance().setNii(nii);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_SETTING_TYPE, 4002);
            // The screen closes itself here, so Navigator.launch below is never reached for this
            // type.
            finish();

            return;
        } else if (activityType == ACTIVITY_SETTING_SUPPORT_TMS_CONFIGURATION) {
            String ip = FormatUtils.toEnglishDigits(mEt1.getText().toString());
            String port = FormatUtils.toEnglishDigits(mEt2.getText().toString());
            // Digits are converted before the NII check, as for the host and port.
            String nii = FormatUtils.toEnglishDigits(mEt5.getText().toString().trim());
            if (!InputValidator.isValidIp(ip)) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_enter_ip_num_correctly), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();
                return;
            }
            if (!InputValidator.isValidPort(port)) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_enter_port_number_correctly), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();
                return;
            }

            if (!InputValidator.isValidNii(nii)) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_enter_nii_correctly), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();
                return;
            }
            // The NII is stored with setNiiTms, separate from the setNii used by type 2006.
            AppPreferences.getInstance().setTmsIpAddress(ip);
            AppPreferences.getInstance().setTmsIpPort(Integer.parseInt(port));
            AppPreferences.getInstance().setNiiTms(nii);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_SETTING_TYPE, 4002);
            finish();

            return;
        } else {
            return;
        }
        // Reached only by types 2001 to 2003, once their checks have passed.
        Navigator.launch(this, b);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.debug(this, "dispatchKeyEvent");
        // Only the key release counts, so one Enter press confirms once rather than on both down
        // and up; a hidden confirm button blocks it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if (mConfirm != null && mConfirm.getVisibility() == View.VISIBLE) {
                OnConfirm(null);
            }
        }
        // The event is always passed on, so focused views still get Enter after confirm has run.
        return super.dispatchKeyEvent(event);
    }
}
