/*
 * Receives the reply to AddFactorProductActivity's save request and always dismisses its progress
 * dialog first. Failures and non-200 codes show a toast and leave the form open for another try.
 * On success it stores a confirmation dialog in the activity's dialog field. Confirming that
 * dialog dismisses it, returns the saved product with result code 323 and closes the form.
 */
package ir.co.meldavo.pos.view.factor.product.add_product;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import dialog.DialogFactory;
import app.ui.ProgressDialogManager;

import ir.co.meldavo.pos.controller.restws.model.factor.product.FactorProductEntry;
import ir.co.meldavo.pos.d300.R;

import network.Callback;

class SaveProductCallback implements Callback<FactorProductEntry>
{
    final AddFactorProductActivity addActivity;

    SaveProductCallback(AddFactorProductActivity addActivity)
    {
        this.addActivity = addActivity;
    }

    /**
     * Runs only from the success dialog's button, after onSuccess has assigned
     * addActivity.dialog.
     */
    private void returnSavedProduct(FactorProductEntry productEntry, View view)
    {
        addActivity.dialog.dismiss();
        Intent data = new Intent();
        data.putExtra("product", productEntry.getProduct());
        // Callers recognise a saved product by result code 323 and read it from the product extra.
        addActivity.setResult(323, data);
        addActivity.finish();
    }

    @Override
    public void onError(Exception ex)
    {
        ProgressDialogManager.getInstance().dismiss();
        Toast.makeText(addActivity, ex.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(FactorProductEntry response)
    {
        ProgressDialogManager.getInstance().dismiss();

        if (response.getResponseCode() != 200)
        {
            Toast.makeText(addActivity, response.getDescription(), Toast.LENGTH_SHORT).show();
        }
        else
        {
            String message = addActivity.getString(R.string.product_added_successfully);

            // The message depends on whether the form was in edit mode, which onCreate set from
            // the product extra.
            if (addActivity.editingProduct != null)
            {
                message = addActivity.getString(R.string.product_edited_successfully);
            }

            addActivity.dialog = DialogFactory.createConfirmTextDialog(addActivity, message, R.drawable.ic_sucsses, addActivity.getString(R.string.ok_btn), view ->
                    returnSavedProduct(response, view), true);
            addActivity.dialog.show();
        }
    }
}
