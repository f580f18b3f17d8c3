/*
 * Shows invoice products in a RecyclerView and lets the user delete one through a confirmation
 * dialog. onBindViewHolder fills each row and wires its delete button. A tap there records the
 * product and position, the dialog's confirm listener starts the delete, and startDeleteProduct
 * shows a progress dialog and sends the request on a background thread. The result comes back
 * through DeleteCallback, which hands it to the Callback given to the constructor. The dialog and
 * the selected product are shared fields, so only one delete prompt is tracked at a time.
 */
package ui.factor.product;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.meldavo.pos.controller.restws.model.factor.product.ProductIdEntry;
import ir.co.meldavo.pos.controller.restws.model.factor.product.SellerInfo;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;
import ir.co.meldavo.pos.view.factor.product.product_list.FactorProductListActivity;

import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;

import network.ApiClient;
import network.Callback;

import listeners.ProductClickListener;

import ui.format.FormatUtils;

import java.util.List;

public class FactorProductAdapter extends RecyclerView.Adapter<FactorProductAdapter.FactorProductViewHolder> {
    /**
     * May be null; getItemCount then reports zero rows.
     */
    private List<FactorProduct> products;
    private ProductClickListener productClickListener;
    /**
     * Holds the delete confirmation dialog; the confirm and cancel listeners act only while it is
     * showing.
     */
    private Dialog dialog = null;
    /**
     * Overwritten on every bind and again when a delete button is tapped, so during a prompt it
     * names the product whose deletion is being asked about.
     */
    private FactorProduct selectedProduct;
    /**
     * When true, each bind hides the delete and edit buttons and both dividers of the row.
     */
    private boolean hideActions = false;
    private int selectedIndex;
    private FactorProductListActivity activity;

    public FactorProductAdapter(FactorProductListActivity activity, List<FactorProduct> products, Callback callback, boolean hideActions) {
        this.activity = activity;
        this.products = products;
        this.callback = callback;
        this.hideActions = hideActions;
    }

    @NonNull
    @Override
    public FactorProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_factor_product, parent, false);
        return new FactorProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FactorProductViewHolder holder, @SuppressLint("RecyclerView") int position) {
        selectedProduct = products.get(position);
        holder.nameText.setText(FormatUtils.toPersianDigits(selectedProduct.getName()));
        holder.unitText.setText(selectedProduct.getUnit().getName());
        holder.categoryText.setText(selectedProduct.getCategory().getName());
        // The quantity is cast to int before formatting, so 1500.7 is shown as 1500, followed by
        // the rial label; the whole string is then converted to Persian digits.
        String quantity = FormatUtils.formatAmount("" + (int) selectedProduct.getQuantity()) + " " + activity.getString(R.string.rial);
        holder.priceText.setText(FormatUtils.toPersianDigits(quantity));

        if (this.hideActions) {
            holder.deleteButton.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.GONE);
            holder.divider1.setVisibility(View.GONE);
            holder.divider2.setVisibility(View.GONE);
        }

        if (productClickListener != null)
            holder.itemView.setOnClickListener(this::onEditClicked);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, so it still
                // points to this row if items moved after binding.
                selectedIndex = holder.getAdapterPosition();
                selectedProduct = products.get(selectedIndex);


                // The prompt names the product; confirm goes to onDeleteConfirmed and cancel goes
                // to onDeleteCancelled through the two listener fields.
                dialog = DialogFactory.createConfirmCloseDialog(activity, activity.getString(R.string.sure_delete_product, selectedProduct.getName()), -1, confirmDeleteListener, cancelDeleteListener, false);
                dialog.show();
            }
        });

        // bind installs a row click listener that reports this row's own product to
        // productClickListener when one is set.
        holder.bind(selectedProduct, productClickListener);
    }

    private void startDeleteProduct(int index) {
        ProgressDialogManager.getInstance().show(activity, activity.getString(R.string.removing_product), false);
        // The network call runs off the main thread, and the progress dialog is shown first so the
        // removal is visible while it runs.
        new Thread(() -> sendDeleteRequest(index)).start();
    }

    private void sendDeleteRequest(int index) {
        // The product id arrives as index and is wrapped in a SellerInfo body; the terminal id and
        // factor key from preferences go with it, and the reply reaches DeleteCallback.
        new ApiClient<>(SellerInfo.class, ProductIdEntry.class, new DeleteCallback(this)).
                execute("https://tax.vendor.example/product/deleteProduct",
                        new SellerInfo(index),
                        AppPreferences.getInstance().getTerminalId(-1),
                        AppPreferences.getInstance().getFactorKey());
    }

    View.OnClickListener confirmDeleteListener = this::onDeleteConfirmed;

    private void onDeleteConfirmed(View v) {
        // The showing check means a confirm tap on an already dismissed dialog starts no second
        // delete.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Sends the id of the product picked when the delete button was tapped, not its list
            // position.
            startDeleteProduct(selectedProduct.getId());
        }
    }

    View.OnClickListener cancelDeleteListener = this::onDeleteCancelled;

    private void onDeleteCancelled(View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void onEditClicked(View v) {
        productClickListener.onProductClick(selectedProduct);
    }

    public void setOnProductClickListener(ProductClickListener listener) {
        this.productClickListener = listener;
    }

    public void setProducts(List<FactorProduct> products) {
        this.products = products;
        // Every row is redrawn because no finer change information is given.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return products != null ? products.size() : 0;
    }

    /**
     * Looks up the row's child views once per inflated layout so that binding does no lookups.
     */
    public static class FactorProductViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView nameText;
        AppCompatTextView unitText;
        AppCompatTextView categoryText;
        AppCompatTextView priceText;
        AppCompatImageView deleteButton;
        AppCompatImageView editButton;
        View divider1;
        View divider2;

        FactorProductViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvName);
            unitText = itemView.findViewById(R.id.tvUnit);
            categoryText = itemView.findViewById(R.id.tvCategory);
            priceText = itemView.findViewById(R.id.tvPrice);
            deleteButton = itemView.findViewById(R.id.ivDelete);
            editButton = itemView.findViewById(R.id.ivEdit);
            divider1 = itemView.findViewById(R.id.divider1);
            divider2 = itemView.findViewById(R.id.divider2);
        }

        public void bind(FactorProduct product, ProductClickListener listener) {
            itemView.setOnClickListener(view -> dispatchItemClick(listener, product, view));
        }

        /**
         * Static, so it reads only its arguments; a null listener makes the click do nothing.
         */
        private static void dispatchItemClick(ProductClickListener listener, FactorProduct product, View view) {
            if (listener != null) {
                listener.onProductClick(product);
            }
        }
    }

    /**
     * Receives the delete result; it is set by the constructor and read by DeleteCallback.
     */
    Callback callback;

    // Forwards the delete request result to the adapter's callback.
    static class DeleteCallback implements Callback<ProductIdEntry> {
        final FactorProductAdapter adapter;

        DeleteCallback(FactorProductAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onError(Exception e) {
            adapter.callback.onError(e);
        }

        @Override
        public void onSuccess(ProductIdEntry result) {
            this.adapter.callback.onSuccess(result);
        }
    }
}
