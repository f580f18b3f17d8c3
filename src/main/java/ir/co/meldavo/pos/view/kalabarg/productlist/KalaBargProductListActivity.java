/*
 * Shows the products currently held by ProductCatalog and lets the user add another one by
 * scanning. OnConfirm opens the barcode scanner in its KalaBarg "next" mode. When a product comes
 * back with RESULT_OK, it is appended, the same result is passed on to this screen's caller, and
 * the screen closes. The list is a local copy of the catalog list, not the catalog itself.
 */
package ir.co.meldavo.pos.view.kalabarg.productlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.ProductCatalog;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.qabz.BarcodeScannerActivity;

import java.util.ArrayList;

import products.ProductItem;

import adapters.ProductListAdapter;

public class KalaBargProductListActivity extends AMainTimeoutActivity {

    private RecyclerView recyclerView;
    private ProductListAdapter adapter;
    private ArrayList<ProductItem> products;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kala_barg_product_list);
        mToolbar = findViewById(R.id.toolbar);
        initToolbar();
        // Timeout handling from the base class is turned off before the UI is built.
        removeTimeout();
        // initUi must come first because init uses the adapter that initUi creates.
        initUi();
        init();
    }

    private void init() {
        products = new ArrayList<>();
        // The catalog entries are copied into a new list, so later additions change only this
        // local list.
        products.addAll(ProductCatalog.getProductList());
        adapter.setItems(products);
    }

    private void initUi() {
        recyclerView = findViewById(R.id.rv_kala_barg_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProductListAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.product);
        setToolBarTitle(getString(R.string.product_list));
        initBackButton(mToolbar);
    }

    @Override
    protected void initBackButton(Toolbar toolbar) {
        mBackButton = (ImageView) toolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    public void OnConfirm(View view) {
        Bundle bundle = new Bundle();
        // Tells the scanner screen which flow it serves; request code 0 is not checked when the
        // result returns.
        bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.KALA_BARG_BARCODE_NEXT);
        Intent intent = new Intent(this, BarcodeScannerActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code keeps this screen open with its list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            ProductItem productItem;
            // Without extras nothing is appended, but the result is still forwarded and the screen
            // still closes.
            if (data != null && data.getExtras() != null) {
                productItem = (ProductItem) data.getSerializableExtra("product");
                products.add(productItem);
            }
            adapter.setItems(products);
            // The scanner's intent, including its "product" extra, is passed through unchanged to
            // this screen's caller.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
