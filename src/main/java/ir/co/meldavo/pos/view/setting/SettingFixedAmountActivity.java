/*
 * Lets the user pick a pricing mode from a spinner and enter the amounts that mode needs, then
 * saves them to AppPreferences and returns the chosen mode to the caller. The spinner position is
 * stored in selectedMode, and every change rebuilds the visible fields through updateViewsForMode:
 * one formatted amount field for the fixed modes, or a list of up to nine amount rows for the list
 * mode. OnConfirm checks the entries for the current mode, writes the mode and its amounts, and
 * only then finishes with result code 2006. The views must be looked up in onCreate before initUi
 * runs, because initUi and the listeners use them.
 */
package ir.co.meldavo.pos.view.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.util.ArrayList;
import java.util.List;

import app.billing.PricingMode;
import ui.edittext.EditTextSetup;
import ui.format.FormatUtils;
import config.AmountLimits;
import app.prefs.AppPreferences;
import app.snackbar.SnackbarFactory;

public class SettingFixedAmountActivity extends ASettingActivity {

    /**
     * Spinner position, used both as a PricingMode ordinal and as the type saved in preferences;
     * it starts from the stored type so the spinner opens on the saved mode.
     */
    private int selectedMode;
    private EditText amountEditText;
    private Spinner printSpinner;

    private TextView typeTitle;
    private RelativeLayout amountContainer;
    private LinearLayout amountListLayout;
    private FloatingActionButton addFab;
    private Button confirmButton;
    /**
     * One length filter of 15 characters, shared by the single amount field and every list row.
     */
    private InputFilter[] amountFilters;

    /**
     * Rows of the amount-list mode, in display order; OnConfirm reads them and hands the whole
     * list to setFixedAmountList.
     */
    List<EditText> amountEditTexts = new ArrayList<>();

    /**
     * Last formatted value the watcher applied; the starting "*" can't match any formatted amount,
     * so the first non-empty input is always reformatted.
     */
    private String lastAmount = "*";
    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Reformats the single amount field as the user types: it turns digits into English,
        // strips commas, regroups the number, then writes it back in Persian digits with the
        // cursor at the end. setText calls this method again, and because the new text formats to
        // the same string as lastAmount, that nested call does not call setText again and the loop
        // ends.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String currentText = lastAmount;
            String formattedAmount;
            // Empty text leaves lastAmount as it was, so clearing the field never triggers a
            // rewrite.
            if (!TextUtils.isEmpty(s)) {
                formattedAmount = FormatUtils.formatAmount(FormatUtils.toEnglishDigits(s.toString()).replace(",", ""));
                lastAmount = formattedAmount;
            }
            if (!lastAmount.equalsIgnoreCase(currentText)) {
                amountEditText.setText(FormatUtils.toPersianDigits(lastAmount));
                amountEditText.setSelection(lastAmount.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void initToolbar() {
        setToolBarTitle(getString(R.string.fixed_amount_setting));
        setToolbarIcon(mToolbar, R.drawable.ic_settings_white_48dp);
        initBackButton(mToolbar);
    }


    private void initUi() {
        List<String> values = new ArrayList<>();
        // The labels are added in enum order, so a spinner position equals the matching
        // PricingMode ordinal.
        for (int i = 0; i < PricingMode.values().length; i++) {
            values.add(PricingMode.values()[i].getLabel());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, R.layout.custom_spinner_layout, values);
        // Layout for the drop-down rows
        dataAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);

        printSpinner = (Spinner) findViewById(R.id.customer_print_spinner);
        printSpinner.setAdapter(dataAdapter);
        printSpinner.setSelection(selectedMode);
        printSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection rebuilds the visible fields, so rows typed but not saved are lost
                // when the mode changes.
                selectedMode = position;
                scheduleViewUpdate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        amountFilters = new InputFilter[1];
        amountFilters[0] = new InputFilter.LengthFilter(15);

        EditTextSetup.configure(amountEditText,
                true,
                amountWatcher);
        amountEditText.setFilters(amountFilters);
        // The stored amount is loaded after the watcher is attached, so it appears already
        // grouped.
        amountEditText.setText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getFixedAmount()));
        amountEditText.setOnKeyListener((v, keyCode, event) -> {
            // Enter released in the single amount field closes the keyboard and submits the form
            // as if Confirm were pressed.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyBoard();
                confirmButton.callOnClick();
                return true;
            }
            return false;
        });


        addFab.setOnClickListener(addClickListener);

        initToolbar();
    }

    private View.OnClickListener addClickListener = this::addAmountField;

    /**
     * Returns the chosen mode under the "type" extra with result code 2006; OnConfirm calls it
     * only after the preferences have been written.
     */
    private void sendResultAndFinish() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("type", selectedMode);
        setResult(2006, resultIntent);
        finish();
    }

    private void addAmountField(View v) {
        // A new row is added only when there are no rows yet or the last row holds text, so the
        // user can't stack empty rows.
        if ((amountEditTexts.isEmpty() || !amountEditTexts.get(amountEditTexts.size() - 1).getText().toString().isEmpty())) {
            // Caps the list at nine rows: with nine rows filled, a further tap shows a message and
            // adds nothing.
            if (amountEditTexts.size() == 9) {
                showMessage(getString(R.string.at_most_amount_is_9), v);
                return;
            }
            View getView = LayoutInflater.from(this).inflate(R.layout.amount_view, null);
            EditText amountEditText = (EditText) getView.findViewById(R.id.new_amount_et);

            amountEditTexts.add(amountEditText);

            amountEditText.requestFocus();
            amountEditText.setFilters(amountFilters);

            amountListLayout.addView(getView);
        }
    }

    /**
     * Shows the fields for the current mode: the fixed modes show the single field, the list mode
     * shows the rows, and any other mode hides all amount inputs.
     */
    private void updateViewsForMode() {
        if (selectedMode == PricingMode.FIXED_AMOUNT.ordinal() || selectedMode == PricingMode.FIXED_WITH_RATIO.ordinal()) {
            typeTitle.setVisibility(View.VISIBLE);
            typeTitle.setText(getString(R.string.enter_fixed_amount));
            amountContainer.setVisibility(View.VISIBLE);
            amountListLayout.setVisibility(View.GONE);
            addFab.setVisibility(View.GONE);
            amountEditText.requestFocus();
        } else if (selectedMode == PricingMode.AMOUNTS_LIST.ordinal()) {
            typeTitle.setVisibility(View.VISIBLE);
            typeTitle.setText(getString(R.string.enter_amount_list));
            amountContainer.setVisibility(View.GONE);
            amountListLayout.setVisibility(View.VISIBLE);
            // The rows are cleared and rebuilt from the saved list each time, so the views and
            // amountEditTexts always match the stored values.
            amountListLayout.removeAllViews();
            amountEditTexts.clear();
            addFab.setVisibility(View.VISIBLE);

            List<String> amountList = AppPreferences.getInstance().getFixedAmountList();
            if (!amountList.isEmpty()) {
                for (String amount : amountList) {
                    View getView = LayoutInflater.from(this).inflate(R.layout.amount_view, null);
                    EditText amountEditText = (EditText) getView.findViewById(R.id.new_amount_et);
                    amountEditText.setFilters(amountFilters);
                    amountEditText.setText(FormatUtils.toPersianDigits(amount));
                    amountEditTexts.add(amountEditText);
                    amountListLayout.addView(getView);
                }
            } else {
                View getView = LayoutInflater.from(this).inflate(R.layout.amount_view, null);
                EditText amountEditText = (EditText) getView.findViewById(R.id.new_amount_et);
                amountEditTexts.add(amountEditText);
                amountEditText.setFilters(amountFilters);
                amountEditText.requestFocus();
                amountListLayout.addView(getView);
            }

        } else {
            typeTitle.setVisibility(View.GONE);
            amountContainer.setVisibility(View.GONE);
            amountListLayout.setVisibility(View.GONE);
            addFab.setVisibility(View.GONE);
        }
    }

    private void showMessage(String message, View v) {
        SnackbarFactory.makeSnackbar(Application.getAppContext(), v, message, "",
                null);
    }

    /**
     * runOnUiThread runs at once when already on the UI thread, which is the case for spinner
     * callbacks.
     */
    private void scheduleViewUpdate() {
        runOnUiThread(this::updateViewsForMode);
    }

    /**
     * The mode is saved only after its amounts passed the checks and were stored, so a rejected
     * entry leaves both the type and the amounts as they were.
     */
    public void OnConfirm(View v) {

        hideKeyBoard();
        // Numeric modes 1 and 2 use the single field; the amount must lie between 1000 and
        // AmountLimits.MAX_AMOUNT inclusive, so 999 is rejected and 1000 is accepted.
        if (selectedMode == 1 || selectedMode == 2) {
            String warningString = "";
            if (amountEditText.getText() != null && !amountEditText.getText().toString().isEmpty()) {
                long amount = Long.parseLong(amountEditText.getText().toString().replace(",", ""));
                if (amount < 1000L || amount > AmountLimits.MAX_AMOUNT) {
                    warningString = getString(R.string.amount_is_not_in_period);
                    showMessage(warningString, v);
                    return;
                }
            } else {
                warningString = getString(R.string.amount_input_message);
                showMessage(warningString, v);
                return;
            }

            AppPreferences.getInstance().setFixedAmount(FormatUtils.toEnglishDigits(amountEditText.getText().toString()).replace(",", ""));
            // Saving a single amount clears any stored list, so only one kind of amount is kept at
            // a time.
            AppPreferences.getInstance().setFixedAmountList(new ArrayList<>());
        } else if (selectedMode == 3) {
            String warningString = "";
            boolean needToAlert = false;
            boolean addedANewAmount = false;
            // Empty rows and rows holding "0" are skipped; every other row must be in range, and
            // at least one must be filled.
            for (EditText et : amountEditTexts) {
                if (!et.getText().toString().isEmpty() &&
                        !et.getText().toString().equals("0")) {
                    long amount = Long.parseLong(et.getText().toString());
                    if (amount < 1000L || amount > AmountLimits.MAX_AMOUNT) {
                        needToAlert = true;
                    }
                    addedANewAmount = true;
                }
            }
            if (needToAlert) {
                warningString = getString(R.string.amount_is_not_in_period);
                showMessage(warningString, v);
                return;
            }
            if (!addedANewAmount) {
                warningString = getString(R.string.at_least_enter_one_amount);
                showMessage(warningString, v);
                return;
            }
            // The list mode clears the single amount, the mirror of the fixed modes above.
            AppPreferences.getInstance().setFixedAmount("");
            AppPreferences.getInstance().setFixedAmountList(amountEditTexts);
        } else {
            // Modes that need no amount clear both stored values.
            AppPreferences.getInstance().setFixedAmount("");
            AppPreferences.getInstance().setFixedAmountList(new ArrayList<>());
        }

        AppPreferences.getInstance().setFixedAmountType(selectedMode);
        sendResultAndFinish();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Enter released anywhere in the window submits through the Confirm button; the event is
        // still passed on to the normal dispatch afterwards.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            confirmButton.callOnClick();
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    protected void hideKeyBoard() {
        // Does nothing when no view has focus, since there is then no window token to close the
        // keyboard with.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_money_setting);
        mToolbar = findViewById(R.id.toolbar);
        amountListLayout = findViewById(R.id.linearLayout2);
        typeTitle = findViewById(R.id.type_title);
        amountEditText = findViewById(R.id.amount_et);
        amountContainer = findViewById(R.id.amount_container);
        confirmButton = findViewById(R.id.confirm_btn);
        addFab = findViewById(R.id.fab);
        setSupportActionBar(mToolbar);
        // Read before initUi so the spinner's first selection matches the saved type.
        selectedMode = AppPreferences.getInstance().getFixedAmountType();
        initUi();

    }
}
