/*
 * Handles the server reply to deleting one Buyer. On a 200 response it removes that Buyer from the
 * activity's master list, tells the adapter, shows the empty message if nothing is left and clears
 * the search. On any other code, or on a transport error, it offers a retry that resends the
 * delete for the same Buyer, while the other button only closes the dialog and keeps the user on
 * the list.
 */
package ir.co.meldavo.pos.view.factor.customer.customer_list;

import android.view.View;

import dialog.DialogFactory;
import app.ui.ProgressDialogManager;

import ir.co.meldavo.pos.controller.restws.model.factor.BaseFactorResponse;
import ir.co.meldavo.pos.controller.restws.model.factor.customer.Buyer;
import ir.co.meldavo.pos.d300.R;

import network.Callback;

class DeleteCustomerCallback implements Callback<BaseFactorResponse> {
    final FactorCustomerListActivity activity;
    /**
     * The Buyer that was sent, used both to locate its row on success and to repeat the request on
     * retry.
     */
    final Buyer buyer;


    DeleteCustomerCallback(FactorCustomerListActivity activity, Buyer buyer) {
        this.activity = activity;
        this.buyer = buyer;
    }

    private void retryDelete(Buyer buyer, View v) {
        this.activity.deleteCustomerAsync(buyer);
        this.activity.errorDialog.dismiss();
    }

    /**
     * Unlike the fetch and save callbacks, this second button does not finish the activity.
     */
    private void dismissDialog(View v) {
        this.activity.errorDialog.dismiss();
    }

    private void retryDeleteFromResult(Buyer buyer, View v) {
        this.activity.deleteCustomerAsync(buyer);
        this.activity.errorDialog.dismiss();
    }

    private void dismissDialogFromResult(View v) {
        this.activity.errorDialog.dismiss();
    }

    @Override
    public void onError( Exception e) {
        ProgressDialogManager.getInstance().dismiss();
        activity.errorDialog = DialogFactory.createRetryBackDialog(this.activity.getActivity(), this.activity.getString(R.string.error), this.activity.getString(R.string.retry), this.activity.getString(R.string.back), -1, (View v) -> {
            this.retryDelete(this.buyer, v);
        }, (View v) -> {
            this.dismissDialog(v);
        }, false);
        activity.errorDialog.show();
    }

    @Override
    public void onSuccess(BaseFactorResponse response) {
        ProgressDialogManager.getInstance().dismiss();
        if (response.getResponseCode() == 200) {
            // The position is read with indexOf before the entry is removed, because afterwards it
            // would no longer be found; for [A, B, C], deleting B notifies position 1 and leaves
            // [A, C].
            this.activity.adapter.notifyItemRemoved(this.activity.customers.indexOf(buyer));
            this.activity.customers.remove(this.buyer);
            if (this.activity.customers.isEmpty()) {
                this.activity.showEmptyMessage();
            }

            // Clearing the search runs filterCustomers with an empty query, which puts the adapter
            // back on the full master list.
            this.activity.searchInput.setText("");
        } else {
            this.activity.errorDialog = DialogFactory.createRetryBackDialog(this.activity.getActivity(), response.getDescription(), this.activity.getString(R.string.retry), this.activity.getString(R.string.back), -1, (View v) -> {
                this.retryDeleteFromResult(this.buyer, v);
            }, (View v) -> {
                this.dismissDialogFromResult(v);
            }, false);
            this.activity.errorDialog.show();
        }

    }
}
