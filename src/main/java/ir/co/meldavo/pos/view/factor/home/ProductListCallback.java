/*
 * Handles the reply to the home screen's product request. In every case it first dismisses the
 * progress dialog the activity showed. A connection failure and any non-200 code other than 401
 * show a dialog whose close finishes the activity. A 401 asks for a new key. A 200 copies
 * categories, stores and units into the activity's fields.
 */
package ir.co.meldavo.pos.view.factor.home;

import android.view.View;

import dialog.DialogFactory;
import app.ui.ProgressDialogManager;

import ir.co.meldavo.pos.controller.restws.model.factor.ProductListResponse;
import ir.co.meldavo.pos.d300.R;

import network.Callback;

class ProductListCallback implements Callback<ProductListResponse>
{
    final FactorHomeActivity homeActivity;

    ProductListCallback(FactorHomeActivity activity)
    {
        homeActivity = activity;
    }

    private void onErrorDialogClosed(View view)
    {
        homeActivity.finish();
    }

    private void onConnectErrorClosed(View view)
    {
        homeActivity.finish();
    }

    @Override
    public void onError(Exception ex)
    {
        ProgressDialogManager.getInstance().dismiss();

        DialogFactory.createIconConfirmDialog(homeActivity, homeActivity.getString(R.string.error_in_connect), -1, this::onErrorDialogClosed,false).show();
    }

    @Override
    public void onSuccess(ProductListResponse response)
    {
        ProgressDialogManager.getInstance().dismiss();

        // 401 means the stored key was refused. Showing the key dialog again lets onSubmit save a
        // new key and retry.
        if (response.getResponseCode()==401)
        {
            homeActivity.showLoginDialog();
        }
        else if (response.getResponseCode() != 200)
        {
            DialogFactory.createIconConfirmDialog(homeActivity, response.getDescription(), -1, this::onConnectErrorClosed,false).show();
        }
        else
        {
            // Replaces the activity's lists outright, so only menu taps after this point pass the
            // loaded data.
            homeActivity.categories = response.getCategories();
            homeActivity.productList = response.getStores();
            homeActivity.units=response.getUnits();
        }

    }
}
