/*
 * Receives the product-list reply for FactorProductListActivity and writes straight into its
 * package-private products, adapter and emptyView. Both outcomes first dismiss the progress dialog
 * shown by loadProducts. Failures and non-200 codes go to showError, whose retry calls
 * loadProducts again.
 */
package ir.co.meldavo.pos.view.factor.product.product_list;

import android.view.View;

import network.Callback;
import app.ui.ProgressDialogManager;
import ir.co.meldavo.pos.controller.restws.model.factor.product.FactorProductList;
import ir.co.meldavo.pos.d300.R;

class ProductListCallback implements Callback<FactorProductList> {

    final FactorProductListActivity owner;

    ProductListCallback(FactorProductListActivity owner) {
        this.owner = owner;

    }

    @Override
    public void onError(final Exception ex) {

        ProgressDialogManager.getInstance().dismiss();
        owner.showError(owner.getString(R.string.error_in_connect));
    }

    @Override
    public void onSuccess(final FactorProductList result) {

        ProgressDialogManager.getInstance().dismiss();

        // Any code other than 200 counts as an error, and the server's description is shown
        // instead of the list.
        if (result.getResponseCode() != 200) {
            owner.showError(result.getDescription());

        } else {

            // Add products to existing items and refresh the adapter
            owner.products.addAll(result.getProducts());
            // addAll appends to whatever products already holds rather than replacing it.
            owner.adapter.notifyDataSetChanged();

            owner.emptyView.setVisibility(
                    owner.products.isEmpty() ? View.VISIBLE
                            : View.GONE);
        }

    }

}
