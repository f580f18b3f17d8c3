/*
 * Edits which transaction functions the terminal offers (purchase, identified purchase, balance,
 * charge, bill) together with one of two type choices picked by settingType from the launching
 * intent. onCreate reads that type and the saved identified purchase index, then initUi loads the
 * switches and spinners from AppPreferences. The switch and spinner listeners only update fields
 * held here, and some force the purchase options off while the type spinner is at position 1.
 * OnConfirm, also run by Enter, writes every field back and closes; leaving any other way saves
 * nothing.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.prefs.AppPreferences;
import app.snackbar.SnackbarFactory;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging.Logger;

public class FuncSettingActivity extends ASettingActivity {
    private SwitchCompat purchaseSwitch;
    private SwitchCompat balanceSwitch;
    private SwitchCompat chargeSwitch;
    private SwitchCompat billSwitch;
    private SwitchCompat identifiedPurchaseSwitch;
    private TextView typeTitle;

    private Spinner typeSpinner;
    private Spinner identifiedPurchaseSpinner;

    /**
     * Working copies of the switch states; the handlers change them and OnConfirm stores them, so
     * the switches' own checked state is never read on confirm.
     */
    private boolean purchaseEnabled;
    private boolean balanceEnabled;
    private boolean chargeEnabled;
    private boolean billEnabled;
    private boolean identifiedPurchaseEnabled;
    /**
     * Selected identified purchase type; loaded from preferences in onCreate before initUi selects
     * it, and reset to 0 when that option is turned off.
     */
    private int identifiedPurchaseIndex;

    // 2017: functional settings, 2018: top-up settings
    private int settingType = ACTIVITY_SETTING_FUNC_TYPE;

    /**
     * Swallows the first selection callback of the identified purchase spinner, which reports the
     * initial selection, so no company message appears when the screen opens.
     */
    private boolean skipInitialSelection = true;

    /**
     * @param isChecked true if checked, false otherwise
     */
    private void onPurchaseChecked(CompoundButton buttonView, boolean isChecked) {
        // Position 1 blocks purchase; the check reads only the position, so in top-up mode
        // choosing V2 blocks it too. setChecked(false) re-enters this handler with false, and
        // because the switch is already off by then, the nested call goes no deeper.
        if (typeSpinner.getSelectedItemPosition() == 1) {
            purchaseEnabled = false;
            purchaseSwitch.setChecked(false);
            SnackbarFactory.makeSnackbar(this, findViewById(android.R.id.content),
                    getString(R.string.purchase_is_disable_is_iap), "", null);
        } else {
            purchaseEnabled = isChecked;
        }
    }


    /**
     * @param isChecked true if checked, false otherwise
     */
    private void onIdentifiedPurchaseChecked(CompoundButton buttonView, boolean isChecked) {
        // Same position 1 rule as purchase, and the same single nested call through
        // setChecked(false).
        if (typeSpinner.getSelectedItemPosition() == 1) {
            identifiedPurchaseEnabled = false;
            identifiedPurchaseSwitch.setChecked(false);
            SnackbarFactory.makeSnackbar(this, findViewById(android.R.id.content),
                    getString(R.string.purchase_is_disable_is_iap), "", null);
        } else {
            identifiedPurchaseEnabled = isChecked;
        }

        // The type spinner is usable only while the option is on; turning it off resets both the
        // stored index and the visible choice to 0, the normal type.
        identifiedPurchaseSpinner.setEnabled(identifiedPurchaseEnabled);
        if (!identifiedPurchaseEnabled) {
            identifiedPurchaseIndex = 0;
            identifiedPurchaseSpinner.setSelection(0);
        }
    }

    /**
     * @param isChecked true if checked, false otherwise
     */
    private void onBalanceChecked(CompoundButton buttonView, boolean isChecked) {
        balanceEnabled = isChecked;
    }

    /**
     * @param isChecked true if checked, false otherwise
     */
    private void onChargeChecked(CompoundButton buttonView, boolean isChecked) {
        chargeEnabled = isChecked;
    }

    /**
     * @param isChecked true if checked, false otherwise
     */
    private void onBillChecked(CompoundButton buttonView, boolean isChecked) {
        billEnabled = isChecked;
    }

    private void initToolbar() {
        // This first title stays only for setting types other than 2017 and 2018; the switch below
        // replaces it otherwise.
        setToolBarTitle(getString(R.string.setting_functional));
        switch (settingType) {
            case ACTIVITY_SETTING_FUNC_TYPE:
                setToolBarTitle(getString(R.string.setting_functional));
                break;
            case ACTIVITY_SETTING_TOPUP_CHARGE_OPERATOR_TYPE:
                setToolBarTitle(getString(R.string.charge_setting));
                break;
            default:
                break;
        }
        setToolbarIcon(this.mToolbar, R.drawable.ic_shop_page);
        initBackButton(this.mToolbar);
    }

    private void initUi() {
        typeTitle = findViewById(R.id.type_title);
        purchaseSwitch = findViewById(R.id.purchaseSwitch);
        balanceSwitch = findViewById(R.id.balanceSwitch);
        chargeSwitch = findViewById(R.id.chargeSwitch);
        billSwitch = findViewById(R.id.billSwitch);
        identifiedPurchaseSwitch = findViewById(R.id.identifiedPurchaseSwitch);

        List<String> types = new ArrayList<>();
        // Both modes offer exactly two entries, so positions 0 and 1 map to stored values 1 and 2
        // in OnConfirm.
        if (settingType == ACTIVITY_SETTING_FUNC_TYPE) {
            types.add(getString(R.string.normal));
            types.add(getString(R.string.in_app_payment));
            typeTitle.setText(getString(R.string.func_type));
        } else if (settingType == ACTIVITY_SETTING_TOPUP_CHARGE_OPERATOR_TYPE) {
            types.add("V1");
            types.add("V2");
            typeTitle.setText(R.string.topup_operator_type);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                R.layout.custom_spinner_layout, types);
        dataAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);

        typeSpinner = findViewById(R.id.type_spinner);
        typeSpinner.setAdapter(dataAdapter);
        int selection = 0;
        if (settingType == ACTIVITY_SETTING_FUNC_TYPE) {
            // A stored 1 selects position 0; any other stored value, not only 2, selects position
            // 1.
            selection = AppPreferences.getInstance().getFuncType() == 1 ? 0 : 1;
        } else if (settingType == ACTIVITY_SETTING_TOPUP_CHARGE_OPERATOR_TYPE) {
            selection = AppPreferences.getInstance().getTopUpOperatorType() == 1 ? 0 : 1;
        }
        typeSpinner.setSelection(selection);
        // Moving to position 1 unchecks both purchase switches, which in turn runs their handlers
        // and clears the matching fields.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    purchaseEnabled = false;
                    purchaseSwitch.setChecked(false);
                    identifiedPurchaseEnabled = false;
                    identifiedPurchaseSwitch.setChecked(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Positions 0 to 2 are the identified purchase types, stored by index; 0 is the normal
        // type.
        List<String> identifiedPurchaseTypes = new ArrayList<>();
        identifiedPurchaseTypes.add(getString(R.string.normal));
        identifiedPurchaseTypes.add(getString(R.string.type_1));
        identifiedPurchaseTypes.add(getString(R.string.type_2));
        ArrayAdapter<String> identifiedPurchaseDataAdapter = new ArrayAdapter<>(this,
                R.layout.custom_spinner_layout, identifiedPurchaseTypes);
        identifiedPurchaseDataAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        identifiedPurchaseSpinner = findViewById(R.id.identified_purchase_spinner);
        identifiedPurchaseSpinner.setAdapter(identifiedPurchaseDataAdapter);
        identifiedPurchaseSpinner.setSelection(identifiedPurchaseIndex);
        identifiedPurchaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if (skipInitialSelection) {
                    skipInitialSelection = false;
                    return;
                }

                // Records the new type; positions 1 and 2 also show a message naming the companies
                // that support that algorithm, built by joining a fixed one-name list.
                identifiedPurchaseIndex = position;
                String message = "";

                switch (position) {
                    case 0:
                        break;
                    case 1:
                        message = getString(R.string.algorithm_available_companies,
                                TextUtils.join(" و ", Arrays.asList("شرکت نمونه یک")));
                        SnackbarFactory.makeSnackbar(FuncSettingActivity.this,
                                findViewById(android.R.id.content), message, "", null);
                        break;
                    case 2:
                        message = getString(R.string.algorithm_available_companies,
                                TextUtils.join(" و ", Arrays.asList("شرکت نمونه دو")));
                        SnackbarFactory.makeSnackbar(FuncSettingActivity.this,
                                findViewById(android.R.id.content), message, "", null);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // The switches start from the saved flags; their listeners are attached only after
        // setChecked, so this initial state does not run the handlers.
        purchaseEnabled = AppPreferences.getInstance().isPurchaseEnabled();
        balanceEnabled = AppPreferences.getInstance().isBalanceEnabled();
        chargeEnabled = AppPreferences.getInstance().isChargeEnabled();
        billEnabled = AppPreferences.getInstance().isBillEnabled();
        identifiedPurchaseEnabled = AppPreferences.getInstance().isIdentifiedPurchaseEnabled();

        // The spinner's enabled state follows the saved flag as read here, before the func type
        // override below.
        identifiedPurchaseSpinner.setEnabled(identifiedPurchaseEnabled);

        // A saved func type of 2 forces both purchase options off before the switches are set,
        // whichever settingType is shown; unless the user changes them, they are then saved as off
        // on confirm.
        if (AppPreferences.getInstance().getFuncType() == 2) {
            purchaseEnabled = false;
            identifiedPurchaseEnabled = false;
        }

        purchaseSwitch.setChecked(purchaseEnabled);
        purchaseSwitch.setOnCheckedChangeListener(this::onPurchaseChecked);

        identifiedPurchaseSwitch.setChecked(identifiedPurchaseEnabled);
        identifiedPurchaseSwitch.setOnCheckedChangeListener(this::onIdentifiedPurchaseChecked);

        balanceSwitch.setChecked(balanceEnabled);
        balanceSwitch.setOnCheckedChangeListener(this::onBalanceChecked);
        chargeSwitch.setChecked(chargeEnabled);
        chargeSwitch.setOnCheckedChangeListener(this::onChargeChecked);
        billSwitch.setChecked(billEnabled);
        billSwitch.setOnCheckedChangeListener(this::onBillChecked);

        // Runs last because the toolbar title depends on settingType and on mToolbar set in
        // onCreate.
        initToolbar();
    }

    /**
     * OnClick confirm
     *
     * @param view view
     */
    public void OnConfirm(View view) {
        // Position 0 stores 1 and position 1 stores 2 in whichever preference settingType selects;
        // other setting types store no type.
        int selection = typeSpinner.getSelectedItemPosition();
        if (settingType == ACTIVITY_SETTING_FUNC_TYPE) {
            if (selection == 0)
                AppPreferences.getInstance().setFuncType(1);
            else if (selection == 1)
                AppPreferences.getInstance().setFuncType(2);
        } else if (settingType == ACTIVITY_SETTING_TOPUP_CHARGE_OPERATOR_TYPE) {
            if (selection == 0)
                AppPreferences.getInstance().setTopUpOperatorType(1);
            else if (selection == 1)
                AppPreferences.getInstance().setTopUpOperatorType(2);
        }

        // Every flag is written, whether or not it changed since loading.
        AppPreferences.getInstance().setIdentifiedPurchaseType(identifiedPurchaseIndex);
        AppPreferences.getInstance().setIdentifiedPurchaseEnabled(identifiedPurchaseEnabled);
        AppPreferences.getInstance().setPurchaseEnabled(purchaseEnabled);
        AppPreferences.getInstance().setBalanceEnabled(balanceEnabled);
        AppPreferences.getInstance().setChargeEnabled(chargeEnabled);
        AppPreferences.getInstance().setBillEnabled(billEnabled);

        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.log(this, "dispatchKeyEvent");
        // Any Enter key event, press or release, calls OnConfirm with a null view, and the event
        // is still passed to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            OnConfirm(null);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_func);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Without extras, or without this key, settingType stays 2017.
        if (getIntent().getExtras() != null)
            settingType = getIntent().getExtras().getInt(KEY_SETTING_TYPE, ACTIVITY_SETTING_FUNC_TYPE);

        // Must be loaded before initUi, which selects this index in the identified purchase
        // spinner.
        this.identifiedPurchaseIndex = AppPreferences.getInstance().getIdentifiedPurchaseType();

        initUi();
    }
}
