/*
 * Handles the resend result for FactorDetailsActivity, always dismissing the progress dialog
 * first. Failures only show a short toast and leave the screen as it is. A 200 response replaces
 * the invoice, prints it and redraws the view.
 */
package ir.co.meldavo.pos.view.factor.factor;

import android.widget.Toast;

import ir.co.meldavo.pos.controller.restws.model.factor.factor.InvoiceResponse;
import ir.co.meldavo.pos.d300.R;

import app.ui.ProgressDialogManager;

import network.Callback;

class InvoiceSendCallback implements Callback<InvoiceResponse> {

    final FactorDetailsActivity factorDetailsActivity;

    InvoiceSendCallback(FactorDetailsActivity factorDetailsActivity) {
        this.factorDetailsActivity = factorDetailsActivity;
    }

    @Override
    public void onError(Exception e) {

        ProgressDialogManager.getInstance().dismiss();

        Toast.makeText(
                factorDetailsActivity,
                factorDetailsActivity.getString(
                        R.string.error_in_send_invoice
                ),
                Toast.LENGTH_SHORT
        ).show();
    }

    @Override
    public void onSuccess(InvoiceResponse response) {

        ProgressDialogManager.getInstance().dismiss();

        if (response.getResponseCode() != 200) {

            Toast.makeText(
                    factorDetailsActivity,
                    response.getDescription(),
                    Toast.LENGTH_SHORT
            ).show();

        } else {

            factorDetailsActivity.invoice = response.getInvoice();

            // Prints the newly stored invoice before redrawing; showInvoice then hides the retry
            // button if the server marks the invoice as sent.
            factorDetailsActivity.printFactor(null);

            factorDetailsActivity.showInvoice();
        }
    }
}
