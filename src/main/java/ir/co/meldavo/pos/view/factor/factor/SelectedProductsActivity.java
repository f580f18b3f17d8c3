/*
 * Builds a new invoice. The buyer and issue date arrive as intent extras, and products are picked
 * one at a time from FactorProductListActivity, then edited or removed before sending. OnConfirm
 * totals quantity times unit price and asks for confirmation; the send button calls sendInvoice,
 * which shows a progress dialog and posts the Invoice from a background thread. ResultCallback
 * then prints the receipt through showResult and puts its outcome dialog into the dialog field,
 * which both classes share.
 */
package ir.co.meldavo.pos.view.factor.factor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.meldavo.pos.controller.restws.model.factor.customer.Buyer;
import ir.co.meldavo.pos.controller.restws.model.factor.factor.Invoice;
import ir.co.meldavo.pos.controller.restws.model.factor.factor.InvoiceResponse;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.factor.factor.model.Factor;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;
import ir.co.meldavo.pos.view.factor.product.product_list.FactorProductListActivity;

import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.print.ReceiptPrinter;
import app.snackbar.SnackbarFactory;
import app.ui.ProgressDialogManager;

import network.ApiClient;

import ui.format.FormatUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SelectedProductsActivity extends TypeFaceActivity {

    private RecyclerView recyclerView;
    private ArrayList<FactorProduct> selectedProducts;
    private Buyer buyer;
    /**
     * Stays empty when no issueDate extra is given, and is sent unchanged in the Invoice.
     */
    private String issueDate = "";
    private TextView emptyView;
    private SelectedProductAdapter productAdapter;
    private ActivityResultLauncher<Intent> resultLauncher;
    /**
     * Holds whichever dialog is current: first the confirmation from OnConfirm, then the result
     * dialog set by ResultCallback.
     */
    Dialog dialog = null;
    View.OnClickListener addClickListener = this::onSendConfirmed;

    View.OnClickListener cancelClickListener = this::onSendCancelled;

    private void initToolbar() {
        setToolBarTitle(getString(R.string.commodities));
        setToolbarIcon(mToolbar, R.drawable.product);
        initBackButton(mToolbar);
    }

    private void goBack(View v) {
        finish();
    }

    private void onSendConfirmed(View v) {
        // The isShowing check means a tap that arrives after the dialog is gone does not send the
        // invoice a second time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            sendInvoice();
        }
    }

    private void onSendCancelled(View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void onProductResult(ActivityResult result) {
        boolean flag = false;
        // 322 is the result code of a picked product
        if (result.getResultCode() == 322 && result.getData() != null && result.getData().getExtras() != null) {
            // Duplicates are detected by id, not by equals, so picking the same product again
            // shows a snackbar instead of adding it.
            FactorProduct product = (FactorProduct) result.getData().getSerializableExtra("data");
            for (FactorProduct product2 : selectedProducts) {
                if (product2.getId() == product.getId()) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content), Application.getAppContext().getString(R.string.product_added_before), "", null);
            } else {
                selectedProducts.add(product);
                emptyView.setVisibility(View.GONE);
                // The adapter receives the same list instance, so later changes to
                // selectedProducts are seen by it after a notify.
                productAdapter.setItems(selectedProducts);
            }
        }
    }

    private void removeProduct(FactorProduct product) {
        // The index is taken before removal; because the list is shared, removing from
        // selectedProducts also removes the row's data from the adapter.
        int indexOfItem = selectedProducts.indexOf(product);
        productAdapter.notifyItemRemoved(indexOfItem);
        selectedProducts.remove(product);
        productAdapter.notifyDataSetChanged();
        // Shows the empty text again once the last product is removed.
        emptyView.setVisibility(selectedProducts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void requestSend() {
        // Sends the buyer, the products and issueDate with a final argument of 0; buyer is null
        // when no buyer extra was passed.
        new ApiClient<>(Invoice.class, InvoiceResponse.class, new ResultCallback(this))
                .execute(
                        "https://invoices.example/invoice/sendInvoice",
                        new Invoice(buyer,selectedProducts,issueDate,0),
                        AppPreferences.getInstance().getTerminalId(-1),
                        AppPreferences.getInstance().getFactorKey());
    }

    private void sendInvoice() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.sending)  , false);
        new Thread(this::requestSend).start();
    }

    public void OnConfirm(View v){
        if(selectedProducts.isEmpty()){
            SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content), getString(R.string.please_add_product_to_list), "", null);
        }else {
            // Totals quantity times unit price per product; for example, 3 units at 1500 add 4500.
            // The sum is kept as a double, and it is shown in plain notation with Persian digits
            // and a rial suffix.
            double sum = 0;
            for (FactorProduct o : selectedProducts){
                sum += o.getQuantity()*o.getUnitPrice();
            }
            dialog = DialogFactory.createConfirmCloseWithTextDialog(this, "مبلغ کل فاکتور: "+FormatUtils.toPersianDigits(FormatUtils.formatAmount(BigDecimal.valueOf(sum).stripTrailingZeros().toPlainString())) +" "+"ریال",
                    getString(R.string.send), getString(R.string.cancel2), -1, addClickListener, cancelClickListener, false);
            dialog.show();

        }

    }

    @Override
    protected void initBackButton(Toolbar toolbar) {
        mBackButton = (ImageView) toolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(this::goBack);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_products);

        // Registered in onCreate, before the activity starts, as the launcher requires; picked
        // products arrive in onProductResult.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onProductResult);

        if(getIntent().getSerializableExtra("buyer") != null)
            buyer = (Buyer) getIntent().getSerializableExtra("buyer");

        if(getIntent().getSerializableExtra("issueDate") != null)
            issueDate = getIntent().getStringExtra("issueDate");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        emptyView = (TextView) findViewById(R.id.emptyList);

        recyclerView = (RecyclerView) findViewById(R.id.rv_products);
        // Starts empty and is given to the adapter only when the first product is added; until
        // then, getItemCount returns 0.
        selectedProducts = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // removeProduct is the adapter's delete callback.
        productAdapter = new SelectedProductAdapter(this, this::removeProduct);
        recyclerView.setAdapter(productAdapter);

        setSupportActionBar(mToolbar);
        initToolbar();
    }

    public void showProducts(View v){
        // Opens the product list with the fromAddFactor extra set and waits for its result through
        // resultLauncher.
        Intent productIntent = new Intent(SelectedProductsActivity.this, FactorProductListActivity.class);
        productIntent.putExtra("fromAddFactor", true);
        resultLauncher.launch(productIntent);
    }

    public void showResult(Factor factor, String msg) {
        // Called by ResultCallback for every successful reply, even when the returned invoice is
        // null.
        ReceiptPrinter.getInstance().printFactor(factor, msg, null);
    }

}
