/*
 * Edits one product's weight (or count) and price before it is added to or updated in a list. Two
 * TextWatchers keep both fields shown in Persian digits, and the amount field also gets grouping
 * commas. Hardware keys append zeros, move focus or submit. onCreate fills the fields from intent
 * extras, and the extras decide edit mode and the toolbar title, so initToolbar runs last.
 * onSubmit checks both fields, turns them back into plain English digits, packs them into a
 * ProductItem, sets RESULT_OK and hands the same bundle to Navigator together with productType.
 */
package ir.co.meldavo.pos.view.kalabarg.product_details;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.billing.ProductCatalog;
import app.prefs.AppPreferences;
import app.snackbar.SnackbarFactory;
import ui.edittext.EditTextSetup;
import navigation.Navigator;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ui.format.FormatUtils;
import products.ProductItem;

public class KBProductDetailsActivity extends AMainTimeoutActivity {
    /**
     * Holds the last formatted amount across watcher calls, so the watcher can tell a user edit
     * from its own setText.
     */
    private String amountText = "";
    private String barcode = "";
    private String name = "";
    /**
     * Stays 0 unless the caller passes a non-zero extra_type; it picks the Navigator route in
     * onSubmit.
     */
    int productType;

    private TextView productName;
    private TextView weightLabel;
    private EditText weightInput;
    private EditText amountInput;
    private Button confirmButton;
    private RelativeLayout rootLayout;

    private boolean editMode = false;
    private boolean fromBarcode = false;

    /* ---------------- Weight formatter ---------------- */

    private final TextWatcher weightWatcher = new TextWatcher() {
        // Snapshot taken just before each change, compared in onTextChanged to detect whether the
        // text really changed.
        String previousText = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = TextUtils.isEmpty(s) ? "" : s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A changed text is rewritten in Persian digits and the cursor is moved to the end;
            // equalsIgnoreCase only matters for non-digit letters.
            if (!s.toString().equalsIgnoreCase(previousText)) {
                weightInput.setText(FormatUtils.toPersianDigits(s.toString()));
                weightInput.setSelection(s.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    /* ---------------- Amount formatter ---------------- */

    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keep the old value so the setText below, which re-enters this watcher, can be
            // recognised as an echo and stopped.
            String previousText = amountText;

            // An empty field leaves amountText unchanged, so clearing the field triggers no
            // rewrite.
            if (!TextUtils.isEmpty(s)) {
                // Commas are stripped and digits normalised before formatting, so text that is
                // already formatted is formatted from raw digits again; e.g. "۱,۲۳۴۵" becomes
                // "12345" before formatAmount.
                String clean = FormatUtils.toEnglishDigits(s.toString()).replace(",", "");
                amountText = FormatUtils.formatAmount(clean);
            }

            // The echo from setText recomputes the same amountText, so this test fails and the
            // recursion ends.
            if (!amountText.equalsIgnoreCase(previousText)) {
                amountInput.setText(FormatUtils.toPersianDigits(amountText));
                amountInput.setSelection(amountText.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kb_product_details);

        rootLayout = findViewById(R.id.kb_product_details_root);
        productName = findViewById(R.id.tv_name);
        weightLabel = findViewById(R.id.weight_label);
        weightInput = findViewById(R.id.et_weight);
        amountInput = findViewById(R.id.et_amount);
        confirmButton = findViewById(R.id.btn_ok);

        /* ---------------- KEY LISTENERS ---------------- */

        weightInput.setOnKeyListener(this::onWeightKey);
        amountInput.setOnKeyListener(this::onAmountKey);
        rootLayout.setOnKeyListener(this::onRootKey);

        /* ---------------- CONFIGURE EDITTEXT ---------------- */

        EditTextSetup.configure(weightInput, false, weightWatcher);
        // The boolean differs between the two fields; the amount field is the one whose watcher
        // adds commas.
        EditTextSetup.configure(amountInput, true, amountWatcher);

        /* ---------------- EXTRAS ---------------- */

        if (AppPreferences.getInstance().getKalabargGuild().equals(ProductCatalog.ShopType.pharmacy.getTitle())) {
            weightLabel.setText(getString(R.string.add_product_count));
        }

        // A non-empty preset amount means an existing product is being edited, which changes the
        // button text and, through initToolbar, the title.
        if (getIntent().getStringExtra("extra_amount") != null &&
                !getIntent().getStringExtra("extra_amount").isEmpty()) {
            amountInput.setText(getIntent().getStringExtra("extra_amount"));
            editMode = true;
            confirmButton.setText(R.string.edit);
        }

        if (getIntent().getStringExtra("extra_weight") != null) {
            weightInput.setText(getIntent().getStringExtra("extra_weight"));
        }

        if (getIntent().getStringExtra("extra_barcode") != null) {
            barcode = getIntent().getStringExtra("extra_barcode");
        }

        if (getIntent().getStringExtra("extra_name") != null) {
            name = getIntent().getStringExtra("extra_name");
            productName.setText(name);
        }

        // Reading with default 0 and copying only non-zero values leaves productType at its field
        // default of 0 otherwise.
        if (getIntent().getIntExtra("extra_type", 0) != 0) {
            productType = getIntent().getIntExtra("extra_type", 0);
        }

        if (getIntent().getBooleanExtra("extra_from_barcode", false)) {
            fromBarcode = getIntent().getBooleanExtra("extra_from_barcode", false);
        }

        /* ---------------- CLICK ---------------- */

        confirmButton.setOnClickListener(this::onSubmit);

        initToolbar();
    }

    /* ---------------- KEY HANDLERS ---------------- */

    private boolean onWeightKey(View v, int keyCode, KeyEvent event) {
        // Only key release is handled, so a single press acts once rather than on both down and
        // up.
        if (event.getAction() != KeyEvent.ACTION_UP) return false;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_STAR:
                // Star appends two zeros to the comma-free text, e.g. "12" becomes "1200";
                // returning true consumes the key.
                String starText = weightInput.getText().toString().replace(",", "");
                weightInput.setText(starText + "00");
                return true;

            // Pound and F9 both append three zeros, e.g. "5" becomes "5000".
            case KeyEvent.KEYCODE_POUND:
            case KeyEvent.KEYCODE_F9:
                String poundText = weightInput.getText().toString().replace(",", "");
                weightInput.setText(poundText + "000");
                return true;

            case KeyEvent.KEYCODE_ENTER:
                // Enter moves on to the amount field instead of submitting.
                amountInput.requestFocus();
                return true;
        }
        return false;
    }

    private boolean onAmountKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_UP) return false;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_STAR:
                // Same zero shortcuts as the weight field; the new text passes through
                // amountWatcher, which puts the commas back, e.g. "1,200" becomes "120000" and is
                // shown as "120,000".
                String starText = amountInput.getText().toString().replace(",", "");
                amountInput.setText(starText + "00");
                return true;

            case KeyEvent.KEYCODE_POUND:
            case KeyEvent.KEYCODE_F9:
                String poundText = amountInput.getText().toString().replace(",", "");
                amountInput.setText(poundText + "000");
                return true;

            case KeyEvent.KEYCODE_ENTER:
                // Enter in the amount field submits the form directly.
                confirmButton.callOnClick();
                return true;
        }
        return false;
    }

    private boolean onRootKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // Returning false even after submitting lets other handlers still see Enter.
            confirmButton.callOnClick();
        }
        return false;
    }

    /* ---------------- ACTIONS ---------------- */

    private void onSubmit(View view) {
        hideKeyBoard();

        // The weight is checked first, and a failure stops the method before the amount is read;
        // each failure shows its own snackbar.
        String weight = FormatUtils.toEnglishDigits(weightInput.getText().toString().replace(",", ""));
        if (weight == null || weight.isEmpty()) {
            SnackbarFactory.makeSnackbar(getApplicationContext(),
                    findViewById(android.R.id.content),
                    getString(R.string.enter_weight_or_count), "", null);
            return;
        }

        // Commas are removed before digit conversion, so the stored amount is a bare digit string
        // such as "120000".
        String amount = FormatUtils.toEnglishDigits(amountInput.getText().toString().replace(",", ""));
        if (amount == null || amount.isEmpty()) {
            SnackbarFactory.makeSnackbar(getApplicationContext(),
                    findViewById(android.R.id.content),
                    getString(R.string.enter_product_amount), "", null);
            return;
        }

        ProductItem productItem = new ProductItem();
        // Code is always blank here; only barcode, name, amount and weight come from this screen.
        productItem.setCode("");
        productItem.setBarcode(barcode);
        productItem.setName(name);
        productItem.setAmount(amount);
        productItem.setCount(weight);

        Bundle bundle = new Bundle();
        bundle.putSerializable("product", productItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // The result is set before navigating so that whoever started this activity receives the
        // product once it finishes.
        setResult(RESULT_OK, intent);

        Navigator.navigateForResult(this, bundle, productType);
    }

    /**
     * Leaving through the toolbar back button sets no result, so the caller gets Android's default
     * cancelled result.
     */
    public void OnCancel(View view) {
        finish();
    }

    public void onConfirm(View view) {
    }

    /* ---------------- TOOLBAR ---------------- */

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setToolbarIcon(mToolbar, R.drawable.product);
        // Must run after the extras are read, because editMode picks the title.
        setToolBarTitle(getString(editMode ? R.string.edit_product : R.string.add_product));
        initBackButton(mToolbar);
    }

    @Override
    protected void initBackButton(Toolbar toolbar) {
        mBackButton = toolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(this::OnCancel);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Home key is turned into a submit; returning false tells the system the key was not
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            confirmButton.callOnClick();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
