/*
 * Collects the products for a Kala Barg purchase and passes them to the cart. The first item
 * comes in the start extras; later ones come back
 * through onActivityResult, from the product list screen or from the barcode scanner started by
 * OnConfirm, and are merged by barcode before the adapter is refreshed. Pressing Next first
 * settles any stored inquiry-reverse JSON in the background, then clicks Next again. Once nothing
 * is pending, a non-empty list goes to the cart with its truncated total. initUi must run before
 * init, because init uses the adapter that initUi creates.
 */
package ir.co.meldavo.pos.view.kalabarg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bankcard.Transaction;
import app.handshake.KalaBargInquiryReverse;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.snackbar.SnackbarFactory;
import app.ui.ProgressDialogManager;
import navigation.Navigator;
import callback.TransactionCallback;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kalabarg.productlist.KalaBargProductListActivity;
import ir.co.meldavo.pos.view.qabz.BarcodeScannerActivity;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import product.ProductAdapter;
import products.ProductItem;

public class ProductInfoActivity extends AMainTimeoutActivity {

    /**
     * Owned by this screen and given to the adapter after every change. It is also put into the
     * cart bundle as a Serializable.
     */
    private ArrayList<ProductItem> products;
    private RecyclerView productsView;
    private TextView emptyView;
    private Button nextButton;
    private ProductAdapter productAdapter;
    private Button confirmButton;

    private void init() {
        products = new ArrayList<>();
        // The first product, priced before this screen opened, comes in the start extras.
        if (getIntent().getSerializableExtra("product") != null) {
            products.add((ProductItem) getIntent().getSerializableExtra("product"));
        }
        productAdapter.refresh(products, this);
    }

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_kharid);
        setToolBarTitle(getString(R.string.kala_barg));
        initBackButton(mToolbar);
    }

    private void initUi() {
        emptyView = findViewById(R.id.emptyList);
        productsView = findViewById(R.id.rv_products);
        productsView.setLayoutManager(new LinearLayoutManager(this));
        productAdapter = new ProductAdapter(emptyView);
        productsView.setAdapter(productAdapter);
        confirmButton = findViewById(R.id.confirm_btn);
        hideConfirmButton();
        nextButton = findViewById(R.id.b_next);
        nextButton.setOnClickListener(this::onNextClick);

        // Clears focus from the list on any key and returns false, so the key event is still
        // handled normally.
        productsView.setOnKeyListener(((v, keyCode, event) -> {
            v.clearFocus();
            return false;
        }));

        // Uses request code 0, the same as OnConfirm, so onActivityResult handles both sources
        // without checking requestCode.
        findViewById(R.id.btn_product_list).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            Intent intent = new Intent(this, KalaBargProductListActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        });


        // The cast expects the empty view to sit in a RelativeLayout. The 24 is applied directly
        // to the field, so it is in pixels.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
        layoutParams.topMargin = 24;
        emptyView.setLayoutParams(layoutParams);

        initToolbar();
    }

    private void hideConfirmButton() {
        confirmButton.setVisibility(View.GONE);
    }

    /**
     * Matches on barcode with Objects.equals, so two null barcodes also match, and only the first
     * match is looked at. An identical amount and count only shows a notice; otherwise that item
     * is updated in place. It returns true whenever the barcode is found, so the caller never adds
     * a second item with the same barcode.
     */
    private boolean mergeExistingProduct(ProductItem product) {
        for (ProductItem item : products) {
            if (Objects.equals(item.getBarcode(), product.getBarcode())) {
                if (Objects.equals(item.getAmount(), product.getAmount()) && Objects.equals(item.getCount(), product.getCount())) {
                    SnackbarFactory.makeSnackbar(this, findViewById(android.R.id.content),
                            Application.getAppContext().getString(R.string.product_added_before), "", null);
                } else {
                    item.setAmount(product.getAmount());
                    item.setCount(product.getCount());
                    productAdapter.refresh(products, this);
                    SnackbarFactory.makeSnackbar(this, findViewById(android.R.id.content),
                            Application.getAppContext().getString(R.string.product_edited), "", null);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Each amount is parsed as a double and the total is truncated to int. For example, 1500.7 and
     * 2000 give 3500.7, returned as 3500. A total above Integer.MAX_VALUE becomes
     * Integer.MAX_VALUE, and a null or non-numeric amount throws.
     */
    private String sumAmounts() {
        double sum = 0.0;
        for (ProductItem item : products) {
            sum += Double.parseDouble(item.getAmount());
        }

        return String.valueOf((int) sum);
    }

    @SuppressLint("StaticFieldLeak")
    private void onNextClick(View view) {
        // A stored inquiry reverse takes priority over the product list, even when products have
        // been added.
        String json = AppPreferences.getInstance().getInquiryReverse();
        if (json != null && !json.isEmpty()) {
            sendCardTransaction(json);
        } else {
            if (products.isEmpty()) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content),
                        Application.getAppContext().getString(R.string.please_add_item_to_list), "", null);
            } else {
                Bundle bundle = new Bundle();
                bundle.putSerializable(KEY_PRODUCTS_INFO, products);
                bundle.putString(KEY_KALABARG_AMOUNT, sumAmounts());
                Navigator.navigateToCart(this, bundle);
            }
        }
    }

    /**
     * Reads amount, track2 and stan from the stored JSON; if any key is missing, a JSONException
     * is thrown and nothing is sent. The network call runs in doInBackground.
     */
    private void sendCardTransaction(String json) {
        if (json == null || json.isEmpty())
            return;

        try {
            JSONObject jsonCredentials = new JSONObject(json);
            String amount = jsonCredentials.getString("amount");
            String track2 = jsonCredentials.getString("track2");
            String stan = jsonCredentials.getString("stan");
            @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> runGetData = new AsyncTask<Void, Void, Void>() {
                @Override
                @SuppressLint("StaticFieldLeak")
                protected Void doInBackground(Void... voids) {
                    new KalaBargInquiryReverse(
                            AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            amount,
                            track2,
                            stan,
                            new TransactionCallback() {
                                @Override
                                public void onGetData(Transaction transaction) {
                                    // The stored JSON is cleared on both success and error. This
                                    // lets the repeated Next click take the normal cart path
                                    // instead of sending the reverse again in a loop.
                                    ProgressDialogManager.getInstance().dismiss();
                                    AppPreferences.getInstance().clearInquiryReverse();

                                    // performClick touches a view, so it is posted to the UI
                                    // thread from the background callback.
                                    runOnUiThread(() -> clickNextOnSuccess());
                                }

                                private void clickNextOnSuccess() {
                                    nextButton.performClick();
                                }

                                @Override
                                public void onGetError(Exception e, String error) {
                                    ProgressDialogManager.getInstance().dismiss();
                                    AppPreferences.getInstance().clearInquiryReverse();

                                    runOnUiThread(() -> clickNextOnError());
                                }

                                private void clickNextOnError() {
                                    nextButton.performClick();
                                }
                            }
                    );
                    return null;
                }
            };

            runGetData.execute();
        } catch (JSONException e) {
            //NOP
        }
    }

    /**
     * Opens the barcode scanner in KALA_BARG_BARCODE_NEXT mode with request code 0; its result is
     * merged like a product-list result.
     */
    public void OnConfirm(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.KALA_BARG_BARCODE_NEXT);
        Intent intent = new Intent(this, BarcodeScannerActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is used only when it is OK and carries extras. A product with a new barcode is
        // appended, and the empty view is hidden before the adapter is refreshed.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            ProductItem productItem = (ProductItem) data.getSerializableExtra("product");
            if (!mergeExistingProduct(productItem)) {
                products.add(productItem);
                emptyView.setVisibility(View.GONE);
                productAdapter.refresh(products, this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Called before the UI is built.
        removeTimeout();
        initUi();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The reverse icon shows when a reversal flag is set or when an inquiry-reverse JSON is
        // stored. It is checked on every resume, so it updates after returning from other screens.
        mReverseIcon = mToolbar.findViewById(R.id.reverse_iv_icon);
        if (PersistenceFlags.isReversalNeeded() || !AppPreferences.getInstance().getInquiryReverse().isEmpty()) {
            mReverseIcon.setVisibility(View.VISIBLE);
        } else {
            mReverseIcon.setVisibility(View.GONE);
        }

    }
}
