/*
 * Handles the server's reply to a sent invoice for SelectedProductsActivity. On failure it only
 * dismisses the progress dialog and shows a toast, so the product list stays in place for another
 * try. On success it prints the result and shows a success icon only if the invoice came back sent
 * with a non-empty reference number. It then stores a result dialog in the activity's dialog
 * field; that dialog's button either closes the screen or opens FactorDetailsActivity with the
 * returned invoice.
 */
package ir.co.meldavo.pos.view.factor.factor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ir.co.meldavo.pos.controller.restws.model.factor.factor.InvoiceResponse;
import ir.co.meldavo.pos.d300.R;

import dialog.DialogFactory;
import app.ui.ProgressDialogManager;

import network.Callback;

class ResultCallback implements Callback<InvoiceResponse> {

    final SelectedProductsActivity activity;

    ResultCallback(SelectedProductsActivity activity) { this.activity = activity; }

    /**
     * Used when no invoice came back: closes the result dialog and the whole screen.
     */
    private void dismissAndExit(View view) {
        activity.dialog.dismiss();
        activity.finish();
    }

    private void openFactorDetails(InvoiceResponse response, View view) {
        activity.dialog.dismiss();
        // Passes the returned invoice as a Serializable extra under the invoice key, then finishes
        // this screen so that back does not return to the sent list.
        Intent intent = new Intent(activity, FactorDetailsActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("invoice", response.getInvoice());
        intent.putExtras(b);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onError(Exception ex) {
        ProgressDialogManager.getInstance().dismiss();
        Toast.makeText(activity, activity.getString(R.string.error_in_send_invoice), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(InvoiceResponse response) {
        ProgressDialogManager.getInstance().dismiss();
        activity.showResult(response.getInvoice(),response.getDescription());
        // The success icon needs all three conditions; for example, an invoice that is sent but
        // has an empty reference number still gets the warning icon.
        int drawableId = (response.getInvoice() != null
                && response.getInvoice().isSent()
                && !response.getInvoice().getReferenceNumber().isEmpty()) ?
                R.drawable.ic_sucsses : R.drawable.ic_warning;

        if (response.getInvoice() == null) {
            activity.dialog = DialogFactory.createConfirmTextDialog(activity,
                    response.getDescription(), drawableId,
                    activity.getString(R.string.reverse),
                    this::dismissAndExit,
                    true);
        } else {
            activity.dialog = DialogFactory.createConfirmTextDialog(activity,
                    response.getDescription(), drawableId,
                    activity.getString(R.string.see_factor),
                    view -> openFactorDetails(response, view),
                    true);
        }
        // Replaces the confirmation dialog reference, which was already dismissed before sending.
        activity.dialog.show();
    }
}
