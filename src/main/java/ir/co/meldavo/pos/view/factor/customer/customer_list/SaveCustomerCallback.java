/*
 * Handles the reply to creating or updating a customer, sent by
 * FactorCustomerListActivity.postCustomer. On a 200 response it either replaces the matching entry
 * in the activity's master list or appends the returned Buyer, and notifies only the affected
 * adapter position. On a non-200 code or a transport error it shows a retry/back dialog: retry
 * resends the same CustomerInfo, and back closes both the dialog and the list screen.
 */
package ir.co.meldavo.pos.view.factor.customer.customer_list;

import android.view.View;

import dialog.DialogFactory;
import app.ui.ProgressDialogManager;

import ir.co.meldavo.pos.controller.restws.model.factor.customer.Buyer;
import ir.co.meldavo.pos.controller.restws.model.factor.customer.BuyerResponse;
import ir.co.meldavo.pos.controller.restws.model.factor.customer.CustomerInfo;
import ir.co.meldavo.pos.d300.R;

import network.Callback;

class SaveCustomerCallback implements Callback<BuyerResponse> {
    final FactorCustomerListActivity activity;
    /**
     * The request that was sent; its id decides edit versus create, and it is resent unchanged on
     * retry.
     */
    final CustomerInfo request;

    SaveCustomerCallback(FactorCustomerListActivity activity, CustomerInfo request) {
        this.activity = activity;
        this.request = request;
    }

    private void retrySave(CustomerInfo request, View v) {
        this.activity.saveCustomerAsync(request);
        this.activity.errorDialog.dismiss();
    }

    /**
     * Closes the error dialog and then the whole list screen, so the unsaved customer is not sent
     * again.
     */
    private void closeAndExit(View v) {
        this.activity.errorDialog.dismiss();
        this.activity.finish();
    }

    private void retrySaveFromResult(CustomerInfo request, View v) {
        this.activity.saveCustomerAsync(request);
        this.activity.errorDialog.dismiss();
    }

    private void closeAndExitFromResult(View v) {
        this.activity.errorDialog.dismiss();
        this.activity.finish();
    }

    @Override
    public void onError( Exception e) {
        ProgressDialogManager.getInstance().dismiss();
        activity.errorDialog = DialogFactory.createRetryBackDialog(activity.getActivity(), activity.getString(R.string.error_in_delete_customer), activity.getString(R.string.retry), activity.getString(R.string.back), -1, (View v) -> {
            this.retrySave(this.request, v);
        }, (View v) -> {
            this.closeAndExit(v);
        }, false);
        activity.errorDialog.show();
    }

    @Override
    public void onSuccess(BuyerResponse response) {
        ProgressDialogManager.getInstance().dismiss();
        if (response.getResponseCode() == 200) {
            // An empty list may have left the empty message showing, so the list view is made
            // visible before a row is added or changed.
            if (this.activity.customers.isEmpty()) {
                this.activity.showList();
            }
            int index;
            // same id means an existing customer was edited, otherwise a new one was created
            if (this.request.getId() == response.getBuyer().getId()) {
                index = 0;
                // Scans the whole list, so if several entries share the id, the last one wins. For
                // an edit of id 7 stored at position 2, entry 2 is replaced by the server's Buyer
                // and only row 2 is rebound.
                for (Buyer customer_1 : activity.customers) {
                    if (customer_1.getId() == this.request.getId()) {
                        index = this.activity.customers.indexOf(customer_1);
                    }
                }

                this.activity.customers.set(index, response.getBuyer() );
                this.activity.adapter.notifyItemChanged(index);
            } else {
                // A new customer goes at the end: with 5 entries before, the list grows to 6 and
                // position 5 is reported as inserted.
                this.activity.customers.add(response.getBuyer());
                this.activity.adapter.notifyItemInserted(this.activity.customers.size() - 1);
            }
        } else {
            activity.errorDialog = DialogFactory.createRetryBackDialog(activity.getActivity(), response.getDescription(), activity.getString(R.string.retry), activity.getString(R.string.back), -1, (View v) -> {
                this.retrySaveFromResult(this.request, v);
            }, (View v) -> {
                this.closeAndExitFromResult(v);
            }, false);
            activity.errorDialog.show();
        }

    }
}
