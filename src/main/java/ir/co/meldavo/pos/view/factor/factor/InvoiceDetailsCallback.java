/*
 * Handles the result of the invoice-detail fetch for FactorDetailsActivity, and every outcome
 * first dismisses the shared progress dialog. A 200 response code stores the returned invoice on
 * the activity and redraws it. An exception or any other code shows a dialog whose button sends
 * the user home.
 */
package ir.co.meldavo.pos.view.factor.factor;

import android.view.View;

import ir.co.meldavo.pos.controller.restws.model.factor.factor.InvoiceResponse;
import ir.co.meldavo.pos.d300.R;

import dialog.DialogFactory;
import app.ui.ProgressDialogManager;

import navigation.Navigator;

import network.Callback;

class InvoiceDetailsCallback implements Callback<InvoiceResponse> {

    final FactorDetailsActivity factorDetailsActivity;

    InvoiceDetailsCallback(FactorDetailsActivity factorDetailsActivity) {
        this.factorDetailsActivity = factorDetailsActivity;
    }

    private void onErrorDismissed(View view) {
        Navigator.navigateHome(factorDetailsActivity, null);
    }

    @Override
    public void onError(Exception e) {

        ProgressDialogManager.getInstance().dismiss();

        DialogFactory.createIconConfirmDialog(
                factorDetailsActivity,
                factorDetailsActivity.getString(
                        R.string.error_in_factor_details
                ),
                -1,
                this::onErrorDismissed,
                false
        ).show();
    }

    private void onSendErrorDismissed(View view) {
        Navigator.navigateHome(factorDetailsActivity, null);
    }

    @Override
    public void onSuccess(InvoiceResponse response) {

        ProgressDialogManager.getInstance().dismiss();

        // Any code other than 200 counts as a failure, and the server's description is shown.
        if (response.getResponseCode() != 200) {

            DialogFactory.createIconConfirmDialog(
                    factorDetailsActivity,
                    response.getDescription(),
                    -1,
                    this::onSendErrorDismissed,
                    false
            ).show();

        } else {

            factorDetailsActivity.invoice = response.getInvoice();

            factorDetailsActivity.showInvoice();
        }
    }
}
