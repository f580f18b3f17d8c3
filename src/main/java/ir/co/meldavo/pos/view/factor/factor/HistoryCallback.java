/*
 * Receives the invoice-list reply for FactorHistoryActivity and writes directly into its
 * package-visible fields. It refills the shared factors list and switches between the list and the
 * empty-state text. Every path first dismisses the progress dialog opened by fetchFactors, and
 * every path except a non-empty result hides the list.
 */
package ir.co.meldavo.pos.view.factor.factor;

import android.view.View;

import ir.co.meldavo.pos.controller.restws.model.factor.factor.InvoiceListResponse;
import ir.co.meldavo.pos.d300.R;

import network.Callback;
import app.ui.ProgressDialogManager;

class HistoryCallback implements Callback<InvoiceListResponse> {

    final FactorHistoryActivity activity;

    HistoryCallback(FactorHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Exception ex) {
        ProgressDialogManager.getInstance().dismiss();
        // Clears the old results, so a failed query does not leave the previous range's invoices
        // behind.
        activity.factors.clear();
        activity.emptyView.setVisibility(View.VISIBLE);
        activity.emptyView.setText(activity.getString(R.string.error_history_factors));
        activity.recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(InvoiceListResponse response) {
        ProgressDialogManager.getInstance().dismiss();
        // Only response code 200 counts as success; any other code shows the server's description
        // in the empty view.
        if (response.getResponseCode() == 200) {
            activity.factors.clear();
            activity.factors.addAll(response.getInvoices());
            if (!activity.factors.isEmpty()) {
                activity.emptyView.setVisibility(View.GONE);
                activity.recyclerView.setVisibility(View.VISIBLE);
                // The adapter is told to redraw only when there are rows to show; the other
                // branches hide the list instead.
                activity.adapter.notifyDataSetChanged();
            } else {
                activity.emptyView.setVisibility(View.VISIBLE);
                activity.emptyView.setText(activity.getString(R.string.not_found_factor));
                activity.recyclerView.setVisibility(View.GONE);
            }
        } else {
            activity.factors.clear();
            activity.emptyView.setVisibility(View.VISIBLE);
            activity.emptyView.setText(response.getDescription());
            activity.recyclerView.setVisibility(View.GONE);
        }
    }
}
