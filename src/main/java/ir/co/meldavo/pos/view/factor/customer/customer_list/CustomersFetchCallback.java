/*
 * Handles the reply to the customer list request made by
 * FactorCustomerListActivity.fetchCustomers. It always dismisses the progress dialog first. A 200
 * response appends the returned customers to the activity's master list, while any other code or a
 * transport failure shows a retry/back dialog stored in the activity's errorDialog. Retry starts a
 * new load, and back closes the list screen.
 */
package ir.co.meldavo.pos.view.factor.customer.customer_list;

import android.view.View;

import dialog.DialogFactory;
import app.ui.ProgressDialogManager;

import ir.co.meldavo.pos.controller.restws.model.factor.customer.CustomerListResponse;
import ir.co.meldavo.pos.d300.R;

import network.Callback;

class CustomersFetchCallback implements Callback<CustomerListResponse> {
    final FactorCustomerListActivity activity;


    CustomersFetchCallback( FactorCustomerListActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts the new load, which shows the progress dialog, before dismissing the error dialog.
     */
    private void retryFetchFromError(View v) {
        this.activity.loadCustomersAsync();
        this.activity.errorDialog.dismiss();
    }

    private void exitFromError(View v) {
        this.activity.finish();
    }

    private void retryFetchFromResult(View v) {
        this.activity.loadCustomersAsync();
        this.activity.errorDialog.dismiss();
    }

    private void exitFromResult(View v) {
        this.activity.finish();
    }

    @Override
    public void onError( Exception e) {
        ProgressDialogManager.getInstance().dismiss();
        activity.errorDialog = DialogFactory.createRetryBackDialog(this.activity.getActivity(), this.activity.getString(R.string.error), this.activity.getString(R.string.retry), this.activity.getString(R.string.back), -1, this::retryFetchFromError, this::exitFromError, false);
        activity.errorDialog.show();
    }

    @Override
    public void onSuccess(CustomerListResponse response) {
        ProgressDialogManager.getInstance().dismiss();
        if (response.getResponseCode() == 200) {
            // An empty customer list is not an error; it only switches the screen to the empty
            // message.
            if (!response.getCustomers().isEmpty()) {
                // Appends rather than replaces, then notifies the whole data set because many rows
                // may arrive at once.
                this.activity.customers.addAll(response.getCustomers());
                this.activity.adapter.notifyDataSetChanged();
            } else {
                activity.showEmptyMessage();
            }
        } else {
            // Non-200 codes show the server's description as the dialog message instead of the
            // generic error string.
            this.activity.errorDialog = DialogFactory.createRetryBackDialog(this.activity.getActivity(), response.getDescription(),
                    this.activity.getString(R.string.retry), this.activity.getString(R.string.back), -1,
                    this::retryFetchFromResult, this::exitFromResult, false);
            this.activity.errorDialog.show();
        }

    }
}
