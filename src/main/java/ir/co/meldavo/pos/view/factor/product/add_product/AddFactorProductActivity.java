/*
 * Form for creating or editing one product. onCreate reads units and categories from the intent,
 * fills two spinners with their titles in the same order, and installs a watcher that reformats
 * the amount as it is typed. If a product extra is present, the form switches to edit mode and is
 * prefilled. OnConfirm validates name, amount, tax id, unit and category in turn, then
 * submitProduct builds the request on a background thread. SaveProductCallback handles the reply
 * and returns the saved product to the caller.
 */
package ir.co.meldavo.pos.view.factor.product.add_product;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import app.prefs.AppPreferences;
import app.snackbar.SnackbarFactory;
import app.ui.ProgressDialogManager;

import ir.co.meldavo.pos.controller.restws.model.factor.MerchantInfo;
import ir.co.meldavo.pos.controller.restws.model.factor.product.FactorProductBase;
import ir.co.meldavo.pos.controller.restws.model.factor.product.FactorProductEntry;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;
import ir.co.meldavo.pos.view.factor.product.model.ProductRef;

import validation.InputValidator;

import network.ApiClient;

import ui.edittext.EditTextSetup;
import ui.format.FormatUtils;
import ui.format.SeparatedTextWatcher;

import java.util.ArrayList;

public class AddFactorProductActivity extends TypeFaceActivity
{
    private EditText amountEditText;
    private EditText taxIdEditText;
    private EditText nameEditText;
    private Spinner categorySpinner;
    private Spinner unitSpinner;
    /**
     * Last formatted amount. It starts as a marker that no formatted text equals, so the first
     * non-empty input is always rewritten.
     */
    private String amountValue = "*";
    /**
     * Null means add mode. It is set in onCreate from the product extra and read by initToolbar,
     * sendProductRequest and SaveProductCallback.
     */
    FactorProduct editingProduct = null;
    ArrayList<ProductRef> categories = new ArrayList<>();
    ArrayList<ProductRef> units = new ArrayList<>();
    /**
     * Assigned and dismissed by SaveProductCallback when the success dialog is shown and
     * confirmed.
     */
    Dialog dialog = null;

    private final TextWatcher amountWatcher = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Setting the text below fires this method again. Comparing with the previous value
            // stops the rewriting once the formatted text no longer changes.
            String oldValue = amountValue;

            // When the field is cleared, amountValue is reset to empty, so the next input is
            // rewritten.
            if (!TextUtils.isEmpty(s))
            {
                String number = FormatUtils.toEnglishDigits((s.toString()));
                number = number.replace(",", "");
                amountValue = FormatUtils.formatAmount(number);
            }
            else
            {
                amountValue = "";
            }

            if (!amountValue.equalsIgnoreCase(oldValue))
            {
                amountEditText.setText(FormatUtils.toPersianDigits(amountValue));
                // Puts the cursor at the end of the rewritten amount.
                amountEditText.setSelection(amountValue.length());
            }
        }
    };

    ArrayAdapter<String> unitAdapter;
    ArrayAdapter<String> categoryAdapter;

    /**
     * Does nothing when no view has focus.
     */
    protected void hideKeyBoard()
    {
        InputMethodManager imm;
        View view = this.getCurrentFocus();
        if (view != null)
        {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initToolbar()
    {
        // Depends on editingProduct, so onCreate must read the product extra before calling this.
        setToolBarTitle(getString(editingProduct != null ? R.string.edit_commodity : R.string.add_commodity));
        setToolbarIcon(mToolbar, R.drawable.add_product);
        initBackButton(mToolbar);
    }

    private void submitProduct()
    {
        hideKeyBoard();
        ProgressDialogManager.getInstance().show(this, getString(R.string.sending), false);
        // The request runs off the main thread; SaveProductCallback dismisses the progress dialog.
        new Thread(this::sendProductRequest).start();
    }

    private void sendProductRequest()
    {
        // Id 0 is sent for a new product, otherwise the edited product's id. The selected unit id
        // is passed twice, and the amount is parsed twice after converting digits and removing
        // commas. parseInt throws if the cleaned text is not an int, e.g. above 2147483647. The
        // spinner positions index units and categories directly; OnConfirm has made sure both
        // spinners have a selection.
        new ApiClient<>(FactorProductBase.class, FactorProductEntry.class, new SaveProductCallback(this))
                .execute("https://tax.vendor.example/product/createOrUpdateProduct", new FactorProductBase(new MerchantInfo(AppPreferences.getInstance().getTerminalId(-1)),
                editingProduct!=null? editingProduct.getId():0,FormatUtils.toEnglishDigits(nameEditText.getText().toString().trim()),units.get(unitSpinner.getSelectedItemPosition()).getId(),
                        units.get(unitSpinner.getSelectedItemPosition()).getId(),Integer.parseInt(FormatUtils.toEnglishDigits(amountEditText.getText().toString().trim().replace(",",""))),
                        categories.get(categorySpinner.getSelectedItemPosition()).getId(),"","",
                        FormatUtils.toEnglishDigits(taxIdEditText.getText().toString().trim()),0,Integer.parseInt(FormatUtils.toEnglishDigits(amountEditText.getText().toString().trim().replace(",",""))),
                        1),
                        AppPreferences.getInstance().getTerminalId(-1), AppPreferences.getInstance().getFactorKey());
    }

    private void onBackClicked(View view)
    {
        finish();
    }

    /**
     * Checks run in order name, amount, tax id, unit and category. The first failure shows a
     * snackbar and returns without sending.
     */
    public void OnConfirm(View view)
    {
        if (nameEditText.getText().toString().trim().isEmpty()) {
            SnackbarFactory.makeSnackbar(Application.getAppContext(), view,
                    Application.getAppContext().getString(R.string.insert_product_name), "",null);
            return;
        }

        if (!InputValidator.isValidAmount(FormatUtils.toEnglishDigits(amountEditText.getText().toString().trim().replace(",",""))))
        {
            SnackbarFactory.makeSnackbar(Application.getAppContext(), view,
                    Application.getAppContext().getString(R.string.amount_input_message), "",null);
            return;
        }

        if (taxIdEditText.getText().toString().trim().isEmpty()) {
            SnackbarFactory.makeSnackbar(Application.getAppContext(), view,
                    Application.getAppContext().getString(R.string.insert_tax_product), "",null);
            return;
        }

        if (unitSpinner.getSelectedItemPosition() < 0 || categorySpinner.getSelectedItemPosition() < 0) {
            SnackbarFactory.makeSnackbar(Application.getAppContext(), view,
                    Application.getAppContext().getString(R.string.please_choose_unit_and_category), "",null);
            return;
        }

        submitProduct();
    }

    @Override
    protected void initBackButton(Toolbar toolbar)
    {
        mBackButton = toolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(this::onBackClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factor_add_product);
        mToolbar = findViewById(R.id.toolbar);
        nameEditText = findViewById(R.id.et_name);
        amountEditText = findViewById(R.id.et_amount);
        taxIdEditText = findViewById(R.id.et_tax_id);

        // Installs amountWatcher through EditTextSetup, which keeps the amount field formatted.
        EditTextSetup.configure(amountEditText, true, amountWatcher);
        taxIdEditText.addTextChangedListener(new SeparatedTextWatcher(taxIdEditText));
        setSupportActionBar(mToolbar);

        // Both extras are optional. Without them the lists stay empty and the spinners show
        // nothing.
        if (getIntent().getSerializableExtra("units") != null)
        {
            units = (ArrayList<ProductRef>) getIntent().getSerializableExtra("units");
        }

        if (getIntent().getSerializableExtra("categories") != null)
        {
            categories = (ArrayList<ProductRef>) getIntent().getSerializableExtra("categories");
        }

        // Titles are copied in list order, so a spinner position is also the index into units or
        // categories.
        ArrayList<String> units_ = new ArrayList<>();

        for (ProductRef unit : units)
        {
            units_.add(unit.getTitle());
        }

        ArrayList<String> categories_ = new ArrayList<>();

        for (ProductRef category : categories)
        {
            categories_.add(category.getTitle());
        }

        unitAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_layout, units_);


        categoryAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_layout, categories_);

        unitAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        categoryAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);

        unitSpinner = findViewById(R.id.unit_spinner);
        unitSpinner.setAdapter(unitAdapter);
        categorySpinner = findViewById(R.id.category_spinner);
        categorySpinner.setAdapter(categoryAdapter);

        // Both selection listeners do nothing. The current selection is read only when the request
        // is built.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // Edit mode. Setting the amount text passes through amountWatcher and is reformatted. The
        // quantity is cast to int, so 2.7 shows as 2.
        if (getIntent().getSerializableExtra("product") != null)
        {
            editingProduct = (FactorProduct) getIntent().getSerializableExtra("product");
            nameEditText.setText(editingProduct.getName());
            taxIdEditText.setText(""+editingProduct.getDescription());
            amountEditText.setText("" + (int) editingProduct.getQuantity());

            // The loop does not stop at the first match, so with duplicate ids the last one is
            // selected. With no match, the default position is kept.
            for (int j = 0; j < units.size(); j++)
            {
                if (editingProduct.getUnit().getId() == units.get(j).getId())
                {
                    unitSpinner.setSelection(j);
                }
            }

            for (int j = 0; j < categories.size(); j++)
            {
                if (editingProduct.getCategory().getId() == categories.get(j).getId())
                {
                    categorySpinner.setSelection(j);
                }
            }

            // Keeps the soft keyboard hidden when opening a prefilled form.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        initToolbar();
        nameEditText.requestFocus();
    }
}
