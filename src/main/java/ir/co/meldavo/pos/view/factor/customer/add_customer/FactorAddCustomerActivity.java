/*
 * Collects a customer's details in a form and returns them to the caller as the activity result,
 * without contacting the server itself. When started with a Buyer under "key_add_customer", the
 * form opens in edit mode, prefilled and titled for editing; otherwise it is a blank add form.
 * onCreate binds the views and attaches SeparatedTextWatcher to the numeric fields before
 * populateFields runs, so prefilled values pass through the same watchers as typed ones. OnConfirm
 * requires a first and last name, builds a CustomerInfo, and returns it under "save_customer_key"
 * with result code 331, which the customer list screen checks before saving.
 */
package ir.co.meldavo.pos.view.factor.customer.add_customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import app.snackbar.SnackbarFactory;

import ir.co.meldavo.pos.controller.restws.model.factor.customer.Buyer;
import ir.co.meldavo.pos.controller.restws.model.factor.customer.CustomerInfo;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import ui.format.FormatUtils;
import ui.format.SeparatedTextWatcher;

public class FactorAddCustomerActivity extends TypeFaceActivity {
    EditText nameInput;
    EditText familyInput;
    EditText nationalCodeInput;
    EditText emailInput;
    EditText mobileInput;
    EditText phoneInput;
    EditText postalCodeInput;
    EditText economyCodeInput;
    Button confirmButton;
    /**
     * Buyer being edited, read from the launching intent; null means a new customer is being
     * added, and that null check drives the toolbar title, the prefilling and whether an id is
     * copied on confirm.
     */
    Buyer customer;

    /**
     * Uses whichever view currently has focus for its window token; with no focused view there is
     * no token to pass, so nothing is done.
     */
    protected void hideKeyBoard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    private void initToolbar() {
        // Same null test as populateFields: an incoming Buyer selects the edit title, and no Buyer
        // selects the add title.
        setToolBarTitle(this.getString(this.customer != null ? R.string.edit_customer : R.string.add_customer));
        this.setToolbarIcon(this.mToolbar, R.drawable.add_customer);
        this.initBackButton(this.mToolbar);
    }

    private void populateFields() {
        if (this.customer != null) {
            // Each field is copied only when non-null, so missing values leave the input empty
            // rather than passing null to setText.
            if (this.customer.getName() != null) {
                this.nameInput.setText(this.customer.getName());
            }

            if (this.customer.getLastName() != null) {
                this.familyInput.setText(this.customer.getLastName());
            }

            if (this.customer.getNationalCode() != null) {
                this.nationalCodeInput.setText(this.customer.getNationalCode());
            }

            if (this.customer.getPostalCode() != null) {
                this.postalCodeInput.setText(this.customer.getPostalCode());
            }

            if (this.customer.getMobile() != null) {
                this.mobileInput.setText(this.customer.getMobile());
            }

            if (this.customer.getPhone() != null) {
                this.phoneInput.setText(this.customer.getPhone());
            }

            if (this.customer.getEconomicCode() != null) {
                this.economyCodeInput.setText(this.customer.getEconomicCode());
            }

            if (this.customer.getEmail() != null) {
                this.emailInput.setText(this.customer.getEmail());
            }

            this.getWindow().setSoftInputMode(2);
        }

    }

    private void onBackClick(View v) {
        this.finish();
    }

    /**
     * Validation stops at the first missing name: an empty or whitespace-only first name shows one
     * snackbar, an empty last name shows another, and nothing is returned until both are filled.
     */
    public void OnConfirm(View v) {
        String name = this.nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            SnackbarFactory.makeSnackbar(Application.getAppContext(), v, Application.getAppContext().getString(R.string.insert_customer_name), "", null);
        } else if (this.familyInput.getText().toString().trim().isEmpty()) {
            SnackbarFactory.makeSnackbar(Application.getAppContext(), v, Application.getAppContext().getString(R.string.insert_customer_family), "", null);
        } else {
            CustomerInfo customer = new CustomerInfo();
            // Copying the existing id lets SaveCustomerCallback on the list screen compare request
            // and response ids and replace the edited row instead of appending a new one.
            if (this.customer != null) {
                customer.setId(this.customer.getId());
            }

            // Names are trimmed; email is passed as typed, and the digit-bearing fields go through
            // FormatUtils.toEnglishDigits without trimming.
            customer.setName(this.nameInput.getText().toString().trim());
            customer.setLastName(this.familyInput.getText().toString().trim());
            customer.setMobile(FormatUtils.toEnglishDigits(this.mobileInput.getText().toString()));
            customer.setEmail(this.emailInput.getText().toString());
            customer.setPhone(FormatUtils.toEnglishDigits(this.phoneInput.getText().toString()));
            customer.setEconomicCode(FormatUtils.toEnglishDigits(this.economyCodeInput.getText().toString()));
            customer.setPostalCode(FormatUtils.toEnglishDigits(this.postalCodeInput.getText().toString()));
            customer.setNationalCode(FormatUtils.toEnglishDigits(this.nationalCodeInput.getText().toString()));
            Intent returnIntent = new Intent();
            returnIntent.putExtra("save_customer_key", customer);
            // FactorCustomerListActivity.onAddCustomerResult tests for exactly this code, so a
            // plain finish from the back button leaves the list screen with nothing to save.
            this.setResult(331, returnIntent);
            this.finish();
            this.hideKeyBoard();
        }
    }

    /**
     * Replaces the base toolbar back handling so the back icon only finishes the activity, without
     * setting a result.
     */
    @Override
    protected void initBackButton(Toolbar toolbar) {
        this.mBackButton = (ImageView)toolbar.findViewById(R.id.toolbar_iv_back);
        this.mBackButton.setOnClickListener((v) -> {
            this.onBackClick(v);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initToolbar and populateFields run, because both depend on whether it is
        // null.
        this.customer = (Buyer)this.getIntent().getSerializableExtra("key_add_customer");
        this.setContentView(R.layout.activity_factor_add_customer);
        this.mToolbar = this.findViewById(R.id.toolbar);
        this.nameInput = this.findViewById(R.id.etName);
        this.familyInput = this.findViewById(R.id.etLastName);
        this.nationalCodeInput = this.findViewById(R.id.etNationalCode);
        this.emailInput = this.findViewById(R.id.etEmail);
        this.mobileInput = this.findViewById(R.id.etMobile);
        this.phoneInput = this.findViewById(R.id.etPhone);
        this.postalCodeInput = this.findViewById(R.id.etPostalCode);
        this.economyCodeInput = this.findViewById(R.id.etEconomyCode);
        this.confirmButton = this.findViewById(R.id.btnConfirm);
        this.nationalCodeInput.addTextChangedListener(new SeparatedTextWatcher(this.nationalCodeInput));
        this.mobileInput.addTextChangedListener(new SeparatedTextWatcher(this.mobileInput));
        this.phoneInput.addTextChangedListener(new SeparatedTextWatcher(this.phoneInput));
        this.postalCodeInput.addTextChangedListener(new SeparatedTextWatcher(this.postalCodeInput));
        this.economyCodeInput.addTextChangedListener(new SeparatedTextWatcher(this.economyCodeInput));
        this.setSupportActionBar(this.mToolbar);
        this.initToolbar();
        // Runs last so every input and its watcher exist before any text is filled in.
        this.populateFields();
    }
}
