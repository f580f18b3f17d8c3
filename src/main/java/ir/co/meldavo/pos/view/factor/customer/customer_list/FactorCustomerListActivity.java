/*
 * Shows the merchant's customers loaded from the server, with search, add, edit and delete, plus
 * an optional pick mode that returns the chosen customer to the caller. Each server call follows
 * the same path: an ...Async method shows the shared progress dialog and starts a new thread, a
 * private method builds an ApiClient with one of the package's callback classes and posts, and the
 * callback dismisses the progress dialog and updates customers, the adapter and the empty-message
 * view. The customers list and errorDialog are package-visible state that those callbacks read and
 * write directly. Adding and editing go through FactorAddCustomerActivity via addCustomerLauncher,
 * and only the data it returns is saved here.
 */
package ir.co.meldavo.pos.view.factor.customer.customer_list;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;

import ir.co.meldavo.pos.controller.restws.model.factor.MerchantInfo;
import ir.co.meldavo.pos.controller.restws.model.factor.customer.Buyer;
import ir.co.meldavo.pos.controller.restws.model.factor.customer.BuyerResponse;
import ir.co.meldavo.pos.controller.restws.model.factor.customer.CustomerIdRequest;
import ir.co.meldavo.pos.controller.restws.model.factor.customer.CustomerInfo;
import ir.co.meldavo.pos.controller.restws.model.factor.customer.CustomerListResponse;
import ir.co.meldavo.pos.controller.restws.model.factor.customer.SellerRequest;
import ir.co.meldavo.pos.controller.restws.model.factor.BaseFactorResponse;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.factor.customer.add_customer.FactorAddCustomerActivity;

import network.ApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FactorCustomerListActivity extends TypeFaceActivity {
    FloatingActionButton addButton;
    RecyclerView recyclerView;
    LinearLayout emptyMessageView;
    CustomerAdapter adapter;
    EditText searchInput;
    /**
     * Master list of every loaded customer; the adapter starts on this same list, and the
     * callbacks change it in place and then notify the adapter.
     */
    List<Buyer> customers = new ArrayList<>();
    ActivityResultLauncher<Intent> addCustomerLauncher;
    /**
     * Pick mode from the "show_fab_key" extra: hides the add button and turns a row tap into
     * returning that customer instead of editing it.
     */
    boolean selectMode = false;
    private Dialog confirmDialog = null;
    /**
     * Shared with the callback classes, which store their retry/back dialog here so their button
     * handlers can dismiss it later.
     */
    Dialog errorDialog = null;
    /**
     * From the "fromAddFactor" extra; when true, the adapter is created without delete buttons.
     */
    private boolean fromAddFactor = false;

    /**
     * The progress dialog is shown on the calling thread before the network work moves off it;
     * SaveCustomerCallback dismisses it on both success and error.
     */
    final void saveCustomerAsync(final CustomerInfo request) {
        ProgressDialogManager.getInstance().show(this, this.getString(R.string.checking), false);
        (new Thread(() -> {
            this.postCustomer(request);
        })).start();
    }

    final void loadCustomersAsync() {
        ProgressDialogManager.getInstance().show(this, this.getString(R.string.checking), false);
        (new Thread(() -> {
            this.fetchCustomers();
        })).start();
    }

    final void showList() {
        this.emptyMessageView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
    }

    private void postCustomer(final CustomerInfo request) {
        String getCustomerUrl = "https://tax.vendor.example/Buyer/CreateOrUpdateBuyer";
        // SaveCustomerCallback keeps the request so a retry can resend the same CustomerInfo.
        ApiClient<CustomerInfo, BuyerResponse> apiClient = new ApiClient<>(CustomerInfo.class, BuyerResponse.class, new SaveCustomerCallback(this,request));
        apiClient.execute(getCustomerUrl, request, AppPreferences.getInstance().getTerminalId(-1), AppPreferences.getInstance().getFactorKey());
    }

    private void fetchCustomers() {
        String customerListUrl = "https://tax.vendor.example/Buyer/GetBuyers";
        ApiClient<SellerRequest, CustomerListResponse> apiClient = new ApiClient<>(SellerRequest.class, CustomerListResponse.class, new CustomersFetchCallback(this));
        // The terminal id is used both inside the SellerRequest body and as the id argument of
        // execute.
        String merchantId = AppPreferences.getInstance().getTerminalId(-1);
        SellerRequest sellerRequest = new SellerRequest(new MerchantInfo(merchantId));
        apiClient.execute(customerListUrl, sellerRequest, merchantId, AppPreferences.getInstance().getFactorKey());
    }

    private void onBackClick(View v) {
        this.finish();
    }

    private void onAddCustomerResult(ActivityResult result) {
        // 331 is the result code FactorAddCustomerActivity sets after a save
        if (result.getResultCode() == 331 && result.getData() != null) {
            CustomerInfo customer = (CustomerInfo)result.getData().getSerializableExtra("save_customer_key");
            // A missing extra yields null and is ignored, so nothing is sent.
            if (customer != null) {
                this.saveCustomerAsync(customer);
            }
        }

    }

    private void deleteCustomer(final Buyer buyer) {
        String deleteUrl = "https://tax.vendor.example/Buyer/DeleteBuyer";
        // DeleteCustomerCallback keeps the Buyer so it can locate and remove that exact entry on
        // success and resend the delete on retry.
        ApiClient<CustomerIdRequest, BaseFactorResponse> apiClient = new ApiClient<>(CustomerIdRequest.class, BaseFactorResponse.class, new DeleteCustomerCallback(this,buyer));
        apiClient.execute(deleteUrl, new CustomerIdRequest(buyer.getId()), AppPreferences.getInstance().getTerminalId(-1), AppPreferences.getInstance().getFactorKey());
    }

    /**
     * In normal mode the search is cleared first, so the adapter is back on the full master list
     * that SaveCustomerCallback indexes when the edited customer returns. In pick mode the Buyer
     * is returned under "key_selected_customer" with result code 321 and the screen closes.
     */
    private void onCustomerClick(Buyer buyer) {
        if (!this.selectMode) {
            this.searchInput.setText("");
            Intent intent = new Intent(this, FactorAddCustomerActivity.class);
            intent.putExtra("key_add_customer", buyer);
            this.addCustomerLauncher.launch(intent);
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("key_selected_customer", buyer);
            this.setResult(321, resultIntent);
            this.finish();
        }

    }

    /**
     * The confirmation dialog is dismissed before the delete starts, so only the progress dialog
     * is visible during the request.
     */
    private void onDeleteConfirmed(final Buyer buyer, View v) {
        this.confirmDialog.dismiss();
        this.deleteCustomerAsync(buyer);
    }

    private void onDeleteCancelled(View v) {
        this.confirmDialog.dismiss();
    }

    private void confirmDelete(final Buyer buyer) {
        // The message is formatted with the customer's first name; the dialog is kept in
        // confirmDialog so both button handlers can close it.
        this.confirmDialog = DialogFactory.createConfirmCloseDialog(this, this.getString(R.string.sure_delete_product, new Object[]{buyer.getName()}), -1, (v) -> {
            this.onDeleteConfirmed(buyer, v);
        }, (v) -> {
            this.onDeleteCancelled(v);
        }, false);
        this.confirmDialog.show();
    }

    private void onAddClick(View v) {
        // As in onCustomerClick: back on the master list that SaveCustomerCallback appends to.
        this.searchInput.setText("");
        this.addCustomerLauncher.launch(new Intent(this, FactorAddCustomerActivity.class));
    }

    /**
     * Matches on first name only, case-insensitively, as a substring: query "AR" matches "Sara"
     * because both are lowercased to "ar" and "sara". An empty query matches every name, so the
     * empty message appears only when there are no customers at all. In that case the adapter is
     * handed the master list itself, which keeps later in-place changes from the callbacks
     * visible; a non-empty query hands it a new filtered list.
     */
    private void filterCustomers(String query) {
        List<Buyer> filteredList = new ArrayList<>();
        Iterator iterator = this.customers.iterator();

        while(iterator.hasNext()) {
            Buyer customer = (Buyer)iterator.next();
            if (customer.getName().toLowerCase().contains(query.toLowerCase())) {
                filteredList.add(customer);
            }
        }

        if (filteredList.isEmpty()) {
            this.showEmptyMessage();
        } else {
            this.showList();
        }

        CustomerAdapter targetAdapter = this.adapter;
        List<Buyer> shownCustomers;
        if (query.isEmpty()) {
            shownCustomers = this.customers;
        } else {
            shownCustomers = filteredList;
        }

        targetAdapter.replaceCustomers(shownCustomers);
    }

    final void deleteCustomerAsync(final Buyer buyer) {
        ProgressDialogManager.getInstance().show(this, this.getString(R.string.checking), false);
        (new Thread(() -> {
            this.deleteCustomer(buyer);
        })).start();
    }

    /**
     * Delete buttons are shown unless the screen was opened from the add-factor flow; row taps go
     * to onCustomerClick and delete taps go to confirmDelete.
     */
    private void setupRecyclerView() {
        this.adapter = new CustomerAdapter(this.customers, !this.fromAddFactor);
        this.adapter.setOnItemClickListener((customer) -> {
            this.onCustomerClick(customer);
        });
        this.adapter.setOnDeleteClickListener((buyer) -> {
            this.confirmDelete(buyer);
        });
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        this.recyclerView.setAdapter(this.adapter);
    }

    private void setupSearch() {
        this.getWindow().setSoftInputMode(2);
        this.addButton.setOnClickListener((v) -> {
            this.onAddClick(v);
        });
        // Filtering runs on every text change, including the setText("") calls made by
        // onCustomerClick, onAddClick and DeleteCustomerCallback.
        this.searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                FactorCustomerListActivity.this.filterCustomers(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    final void showEmptyMessage() {
        this.emptyMessageView.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.GONE);
    }

    private void initToolbar() {
        setToolBarTitle(this.getString(R.string.customer_list));
        this.setToolbarIcon(this.mToolbar, R.drawable.customer);
        this.initBackButton(this.mToolbar);
    }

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
        // Both extras default to false, giving normal mode with delete buttons when the caller
        // passes neither.
        this.selectMode = this.getIntent().getBooleanExtra("show_fab_key", false);
        this.setContentView(R.layout.activity_factor_customer_list);
        this.fromAddFactor = this.getIntent().getBooleanExtra("fromAddFactor", false);
        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started.
        this.addCustomerLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            this.onAddCustomerResult(result);
        });
        // Starts the initial load; its results arrive through CustomersFetchCallback, which fills
        // customers and notifies the adapter built in setupRecyclerView.
        this.loadCustomersAsync();
        this.mToolbar = this.findViewById(R.id.toolbar);
        this.addButton = this.findViewById(R.id.fabAddContact);
        this.recyclerView = this.findViewById(R.id.rvMain);
        this.emptyMessageView = this.findViewById(R.id.llEmptyMessage);
        this.searchInput = this.findViewById(R.id.etSearch);
        // With the add button hidden in pick mode, only existing customers can be chosen.
        if (this.selectMode) {
            this.addButton.setVisibility(View.GONE);
        }

        this.setSupportActionBar(this.mToolbar);
        this.initToolbar();
        this.setupSearch();
        this.setupRecyclerView();
    }
}
