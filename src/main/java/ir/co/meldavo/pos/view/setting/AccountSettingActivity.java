/*
 * Lets the user choose one of three sections: a per-account percentage split (tashim), a single
 * account picked from a list, or the main account alone. onCreate binds views, and initViews wires
 * the RadioGroup so that each change hides every section through resetSections and then shows one.
 * updateSelectedSection picks the starting section from AppPreferences, and loadAccounts builds
 * one numeric percent field per account (kept in mMap by account id) and fills the RecyclerView
 * adapter. OnConfirm then validates and saves for whichever radio is checked. It writes the saved
 * Sheba, the tashim flag and the choose-at-purchase flag to AppPreferences, and writes percents to
 * AccountRepository behind a confirm dialog.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import sheba.Account;
import sheba.AccountRepository;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.ui.InputViewFactory;
import app.util.AppUtils;
import navigation.Navigator;
import logging.Logger;
import ui.format.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Controller of Account Setting
 */

public class AccountSettingActivity extends ASettingActivity {
    /**
     * KEY_TASHIM_TYPE value for opening the account list to view only (ShopSettingActivity item
     * 22033, which no list adds).
     */
    public static final int READ_ONLY_ACTIVITY = 1;


    private RadioGroup radioGroup;
    private RelativeLayout tashimLayout;
    private RadioButton tashimRadio, multiAccountRadio, mainAccountRadio;
    private LinearLayout containerLayout;
    private ScrollView multiAccountLayout;
    private FrameLayout mainAccountLayout;
    RecyclerView accountsRecycler;
    /**
     * Loaded in loadAccounts; the adapter is built on this same list, so an adapter position
     * indexes it directly.
     */
    ArrayList<Account> accounts;
    private SwitchCompat multiAccountSwitch;
    private AppCompatTextView mainShebaText;
    /**
     * multiAccountEnabled mirrors the switch and reaches preferences only on a multi-account
     * confirm; fromHome comes from the FROM_HOME intent extra and decides where that confirm goes.
     */
    private boolean multiAccountEnabled = false, fromHome = false;
    /**
     * Set by a list click or restored from the saved Sheba; null blocks a multi-account confirm.
     */
    Account selectedAccount;
    /**
     * One slot shared by every dialog this screen opens; the dismiss lambdas read this field, so
     * each new dialog is assigned here before it is shown.
     */
    private Dialog dialog;

    /**
     * Percent fields keyed by account id; OnConfirm walks it in HashMap order, not in account list
     * order, both to validate and to save.
     */
    private HashMap<String, EditText> mMap;

    /**
     * Hides the keyboard
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = this.getCurrentFocus();
        // With nothing focused, a new unattached View is used so the call still has a view to take
        // a window token from.
        if (currentView == null) {
            currentView = new View(this);
        }

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

    /**
     * Updates the current section which can selected from RadioGroup
     */
    private void updateSelectedSection() {
        RadioButton selectedRadioButton;
        // Priority: the tashim flag wins, then a non-empty saved Sheba means multi-account,
        // otherwise main. For example, tashim off with an empty saved Sheba shows the main
        // section.
        if (AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
            tashimLayout.setVisibility(View.VISIBLE);
            selectedRadioButton = tashimRadio;
        } else {
            if (!AppPreferences.getInstance().getSelectedAccount().isEmpty()) {
                multiAccountLayout.setVisibility(View.VISIBLE);
                selectedRadioButton = multiAccountRadio;
            } else {
                mainAccountLayout.setVisibility(View.VISIBLE);
                selectedRadioButton = mainAccountRadio;
            }
        }
        // Toggling fires the group listener, which is already registered by the time this runs
        // from initViews.
        selectedRadioButton.toggle();
    }

    /**
     * Initializes UI components
     */
    private void initViews() {
        containerLayout = findViewById(R.id.ll_container);
        radioGroup = findViewById(R.id.radioGroup);
        tashimLayout = findViewById(R.id.tashimLayout);
        tashimRadio = findViewById(R.id.rbTashim);
        multiAccountRadio = findViewById(R.id.rbMultiAccount);
        mainAccountRadio = findViewById(R.id.rbMainAccount);
        multiAccountLayout = findViewById(R.id.multiAccountLayout);
        accountsRecycler = findViewById(R.id.rvAccounts);
        multiAccountSwitch = findViewById(R.id.multi_account_switch);
        mainShebaText = findViewById(R.id.tvMainSheba);
        mainAccountLayout = findViewById(R.id.mainAccountLayout);

        mMap = new HashMap<>();
        // Read before the initial toggle, because a reset triggered by that toggle sets this field
        // and the stored flag back to false.
        multiAccountEnabled = AppPreferences.getInstance().isChooseAccountWhilePurchase();
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The main branch has no visibility check, so it always resets; starting in the
                // main section therefore clears the choose-at-purchase preference.
                if (checkedId == R.id.rbMainAccount) {
                    resetSections();
                    mainAccountLayout.setVisibility(View.VISIBLE);
                }

                if (checkedId == R.id.rbTashim) {
                    // The visibility check keeps re-selecting the section already shown from
                    // running resetSections and wiping its state, for example on the initial
                    // toggle.
                    if (tashimLayout.getVisibility() != View.VISIBLE) {
                        resetSections();
                        tashimLayout.setVisibility(View.VISIBLE);
                    }
                }

                if (checkedId == R.id.rbMultiAccount) {
                    if (multiAccountLayout.getVisibility() != View.VISIBLE) {
                        resetSections();
                        multiAccountLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
        });

        // Order matters: the listener must exist before the toggle so the section is shown, and
        // loadAccounts needs containerLayout and the radios bound above.
        updateSelectedSection();
        loadAccounts();
        initToolbar();

    }

    /**
     * Both dismiss handlers only close the shared dialog; they are separate targets for the
     * empty-percent and decimal-percent messages.
     */
    private void onEmptyPercentDismiss(View view) {
        dialog.dismiss();
    }

    private void onDoublePercentDismiss(View view) {
        dialog.dismiss();
    }

    private void selectAccount(int position) {
        // Position comes from the adapter callback, so it matches an index in accounts.
        selectedAccount = accounts.get(position);
    }

    /**
     * Account setting status when toggled
     *
     * @param buttonView button View
     * @param isChecked  selected status
     */
    private void onMultiAccountToggled(final CompoundButton buttonView,
                                       final boolean isChecked) {
        // Only the field changes here; resetSections sets it back to false if another section is
        // picked before confirming.
        multiAccountEnabled = isChecked;
    }

    /**
     * initializes Tool bar
     */
    private void initToolbar() {
        setToolBarTitle(getString(R.string.tashim_setting));
        setToolbarIcon(mToolbar, R.drawable.ic_support_page);
        initBackButton(mToolbar);
    }

    /**
     * Loads Account to AccountListAdapter
     */
    private void loadAccounts() {
        // Accounts for the current switch type; each gets a card with a numeric percent field.
        accounts = AccountRepository.listForOwner(Application.getAppContext(),
                AppPreferences.getInstance().getSwitchType());


        for (Account acc : accounts) {
            EditText f = InputViewFactory.createInputField(Application
                            .getAppContext(),
                    InputType.TYPE_CLASS_NUMBER, false);
            TextView headerLabel = null;
            // Under switch type 1, the account whose type is "1" gets the main-account suffix on
            // its title.
            if (AppPreferences.getInstance().getSwitchType() == 1
                    && acc.getType().equalsIgnoreCase("1")) {
                headerLabel = InputViewFactory.createHeaderLabel(Application
                        .getAppContext(), acc.getTitle() + " "
                        + getString(R.string.main_account));
            } else {
                headerLabel = InputViewFactory.createHeaderLabel(Application
                        .getAppContext(), acc.getTitle());
            }
            TextView valueLabel = InputViewFactory.createValueLabel(Application
                    .getAppContext(), acc.getSheba());
            // Keyed by id, so if two accounts share an id only the last field stays in mMap while
            // both cards still show.
            mMap.put(acc.getIndex(), f);

            // A saved percent prefills the field; otherwise it stays empty and would fail the
            // empty check in OnConfirm.
            if (acc.getPercent() != null
                    && !TextUtils.isEmpty(acc.getPercent())) {
                f.setText(acc.getPercent());
            }

            RelativeLayout layout = InputViewFactory.createFormCard
                    (Application.getAppContext(), headerLabel, f, valueLabel);
            containerLayout.addView(layout);
        }

        // With no accounts, tashim and multi-account are disabled and the adapter, saved selection
        // and switch are never set up.
        if (accounts.isEmpty()) {
            tashimRadio.setEnabled(false);
            multiAccountRadio.setEnabled(false);
        } else {
            for (Account acc : accounts) {
                // Bank names are looked up using the account's Sheba string as the key.
                if (AppUtils.getBankNames().containsKey(acc.getSheba())) {
                    acc.setBankName(AppUtils.getBankNames().get(acc.getSheba()));
                }
            }

            final AccountListAdapter adapter =
                    new AccountListAdapter(accounts,
                            position -> selectAccount(position));
            accountsRecycler.setLayoutManager(new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false));
            accountsRecycler.setHasFixedSize(true);
            accountsRecycler.setAdapter(adapter);

            final String selectedShebaCode =
                    AppPreferences.getInstance().getSelectedAccount();
            // The first account whose Sheba equals the saved one becomes selected; if none match,
            // selectedAccount stays null and no row is highlighted.
            if (!AppPreferences.getInstance().getSelectedAccount().isEmpty()) {
                for (Account acc : accounts) {
                    if (selectedShebaCode.equals(acc.getSheba())) {
                        selectedAccount = acc;
                        break;
                    }
                }
                if (selectedAccount != null) {
                    adapter.setSelectedPosition(accounts.indexOf(selectedAccount));
                }
            }
            // The checked state is set before the listener is attached, so restoring it does not
            // call onMultiAccountToggled.
            multiAccountSwitch.setChecked(multiAccountEnabled);
            multiAccountSwitch.setOnCheckedChangeListener(
                    (buttonView, isChecked) ->
                            onMultiAccountToggled(buttonView, isChecked));
        }
    }

    /**
     * Resets All sections
     */
    private void resetSections() {
        // The stored choose-at-purchase flag is cleared right away, not on confirm, so switching
        // sections keeps it off even if the user then leaves without confirming.
        hideKeyboard();
        multiAccountEnabled = false;
        AppPreferences.getInstance().setChooseAccountWhilePurchase(false);

        multiAccountLayout.setVisibility(View.GONE);
        tashimLayout.setVisibility(View.GONE);
        mainAccountLayout.setVisibility(View.GONE);
    }

    /**
     * Saves selected section and check the changed Percents
     *
     * @param v confirm button view
     */
    public void OnConfirm(View v) {

        // Every branch needs a non-null view; the Enter key passes null, so that call reaches the
        // final else and returns without saving.
        if (tashimRadio.isChecked() && v != null) {
            // Clears the saved single account as soon as tashim confirm starts, before any percent
            // is checked.
            AppPreferences.getInstance().setSelectedAccount("");
            double sum = 0.0;
            String message = "";
            String positive = "";
            View.OnClickListener onclick = null;

            // Stops at the first empty, decimal or negative percent and leaves onclick set as the
            // error marker; valid values add to sum. Digits are converted to English first so that
            // Persian input parses.
            for (Map.Entry<String, EditText> entry : mMap.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
                String amount = FormatUtils.toEnglishDigits(entry.getValue().getText().toString());
                if (amount == null || TextUtils.isEmpty(amount)) {
                    message = getString(R.string.please_insert_all_percent);
                    positive = getString(R.string.confirm);
                    onclick = view -> onEmptyPercentDismiss(view);
                    break;
                }

                // Any dot is rejected, so 50.0 fails here even though its value is whole.
                if (amount.contains(".")) {
                    message = getString(R.string.percent_must_not_be_double);
                    positive = getString(R.string.confirm);
                    onclick = view -> onDoublePercentDismiss(view);
                    break;
                }


                if (Double.parseDouble(amount) < 0) {
                    message = getString(R.string.percents_can_not_be_nagative);
                    positive = getString(R.string.confirm);
                    onclick = (view) -> dialog.dismiss();
                    break;
                }


                // Example: fields 60 and 40 give a sum of 100.0 and pass; 60 and 30 give 90 and
                // lead to the sum-must-be-100 message.
                sum = sum + Double.parseDouble(amount);
            }

            // An invalid percent is reported before the sum is checked
            if (onclick != null) {
                dialog = DialogFactory.createConfirmTextDialog(this, message,
                        -1, positive, onclick, true);
                dialog.show();
            } else if (sum == 100) {
                positive = getString(R.string.confirm);
                message = getString(R.string.tashim_percent_is_changed_sub_des);
                StringBuilder sb = new StringBuilder();
                sb.append(message);
                sb.append("\n");
                // Each summary line shows the account's Sheba (fetched by id), spaces, then its
                // percent in Persian digits with a percent sign.
                for (Map.Entry<String, EditText> entry : mMap.entrySet()) {
                    System.out.println(entry.getKey() + " = " + entry.getValue());
                    String amount = entry.getValue().getText().toString();
                    sb.append(FormatUtils.toPersianDigits(
                            AccountRepository.getShebaByIdx(Application.getAppContext(),
                                    entry.getKey(), AppPreferences.getInstance()
                                            .getSwitchType())))
                            .append("     ");
                    // Round-tripping through int drops leading zeros, so 050 is shown and later
                    // saved as 50.
                    sb.append(FormatUtils.toPersianDigits(Integer.parseInt(amount) + ""));
                    sb.append(" ").append("%").append("\n");
                }
                dialog = DialogFactory.createConfirmCloseWithTextDialog(this,
                        sb.toString(), getString(R.string.confirm),
                        getString(R.string.cancel1), -1, (view) -> {
                            // Percents are written only on confirm; cancel leaves the repository
                            // and the tashim flag as they were, although the saved account was
                            // already cleared above.
                            for (Map.Entry<String, EditText> entry : mMap.entrySet()) {
                                System.out.println(entry.getKey() + " = " + entry.getValue());
                                String amount = entry.getValue().getText().toString();
                                AccountRepository.updatePercent(Application.getAppContext(),
                                        entry.getKey(), Integer.parseInt(amount) + "");

                            }
                            AppPreferences.getInstance().setDestinationTashimEnabled(true);
                            dialog.dismiss();
                            this.finish();
                        },
                        (view) -> dialog.dismiss(),
                        true);
                dialog.show();

            } else {
                message = getString(R.string.sum_of_amount_must_b_100);
                positive = getString(R.string.confirm);
                onclick = (view) -> dialog.dismiss();

                dialog = DialogFactory.createConfirmTextDialog(this, message,
                        -1, positive, onclick, true);
                dialog.show();
            }
            // Every tashim outcome returns here, leaving finish to the dialog's confirm handler.
            return;

        } else if (multiAccountRadio.isChecked() && v != null) {
            //Choose an account and activate multi account
            if (selectedAccount == null) {
                // Without a chosen account, only a toast is shown and nothing is saved.
                Toast.makeText(this, getString(R.string.choose_account_hint),
                        Toast.LENGTH_LONG).show();
                return;
            } else {
                AppPreferences.getInstance().setSelectedAccount(selectedAccount.getSheba());
            }
            // Tashim is turned off and the switch state is stored; when the screen was opened from
            // home, it navigates there instead of finishing.
            AppPreferences.getInstance().setDestinationTashimEnabled(false);
            AppPreferences.getInstance().setChooseAccountWhilePurchase(multiAccountEnabled);
            if (fromHome) {
                Navigator.navigateToHome(this, null);
                return;
            }

        } else if (v != null) {
            //Activate main account without multi account
            AppPreferences.getInstance().setSelectedAccount("");
            // The choose-at-purchase flag was already cleared by resetSections when this section
            // was shown.
            AppPreferences.getInstance().setDestinationTashimEnabled(false);
        } else {
            return;
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent pEvent) {
        Logger.logEvent(this, "dispatchKeyEvent");
        // Enter arrives as both key down and key up, so this block runs twice per press;
        // OnConfirm(null) has no effect, and the event still reaches the superclass.
        if (pEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            OnConfirm(null);
            hideKeyboard();
        }

        return super.dispatchKeyEvent(pEvent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Read before initViews so that a multi-account confirm knows whether to go home.
        fromHome = getIntent().getBooleanExtra("FROM_HOME", false);
        initViews();
    }
}
