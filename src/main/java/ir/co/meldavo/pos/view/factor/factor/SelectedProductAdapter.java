/*
 * Shows the products chosen for a new invoice and lets each row be edited or deleted. The item
 * list arrives later through setItems and is the activity's own list, so getItemCount has to cope
 * with it being null beforehand. Tapping a row opens an edit dialog whose result updateItem merges
 * back by id. Tapping the delete icon passes the product to the ItemClickListener, which in
 * SelectedProductsActivity removes it.
 */
package ir.co.meldavo.pos.view.factor.factor;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;

import dialog.DialogFactory;

import ui.format.FormatUtils;

import java.util.List;

public class SelectedProductAdapter extends RecyclerView.Adapter<SelectedProductAdapter.ProductViewHolder> {
    private List<FactorProduct> items;
    private SelectedProductsActivity activity;
    private ItemClickListener itemClickListener;

    public SelectedProductAdapter(SelectedProductsActivity activity, ItemClickListener itemClickListener) {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Copies only the unit price from the edited product onto every item with the same id, then
     * redraws the whole list; a null result changes nothing.
     */
    private void updateItem(FactorProduct p) {
        if (p != null) {
            for (int i = 0; i < items.size(); i++) {
                FactorProduct product = items.get(i);
                if (product.getId() == p.getId()) {
                    product.setUnitPrice(p.getUnitPrice());
                    items.set(i, product);
                }
            }
            setItems(items);
        }
    }

    private void onEditClick(ProductViewHolder holder, View v) {
        // Opens the edit dialog with the row's current product and with updateItem as the callback
        // for the edited copy.
        DialogFactory.createAddFactorProductDialog(activity, items.get(holder.getAdapterPosition()), this::updateItem).show();
    }

    private void onDeleteClick(ProductViewHolder holder, View v) {
        itemClickListener.onItemClick(items.get(holder.getAdapterPosition()));
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        FactorProduct product = items.get(position);
        holder.nameView.setText(FormatUtils.toPersianDigits(product.getName()));
        // feeView gets the quantity cast to int with a rial suffix, and countView gets the unit
        // price followed by the unit name.
        holder.feeView.setText(FormatUtils.toPersianDigits(FormatUtils.formatAmount((int) product.getQuantity() + "") + " ریال"));
        holder.countView.setText(FormatUtils.toPersianDigits(FormatUtils.formatNumber(product.getUnitPrice()) + " ") + product.getUnit().getName());
        holder.itemView.setOnClickListener(view -> onEditClick(holder, view));
        holder.deleteButton.setOnClickListener(view -> onDeleteClick(holder, view));

    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_product_item, parent, false));
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<FactorProduct> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // items is null until the first setItems call.
        return items != null ? items.size() : 0;
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, feeView, countView;
        ImageView deleteButton;

        ProductViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.tv_name);
            feeView = v.findViewById(R.id.tv_fee);
            countView = v.findViewById(R.id.tv_count);
            deleteButton = v.findViewById(R.id.iv_delete);
        }
    }

    /**
     * Implemented by the activity's removeProduct.
     */
    public interface ItemClickListener {
        void onItemClick(FactorProduct product);
    }
}
