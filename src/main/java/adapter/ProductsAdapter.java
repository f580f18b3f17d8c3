/*
 * Shows the product lines of one invoice on the invoice details screen, read only: name, price
 * with the rial label, and count with the unit name, as on the selected-products list (whose row
 * layout it uses, with the delete icon hidden).
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;

import ui.format.FormatUtils;

/**
 * Product lines are shown without any editing, and the adapter has no setter, so the list given at
 * construction is the one it shows.
 */
public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductViewHolder> {
    private final Activity activity;
    /**
     * This list may be null, and then getItemCount reports 0, so onBindViewHolder is never
     * reached.
     */
    private final ArrayList<FactorProduct> products;

    public ProductsAdapter(Activity activity, ArrayList<FactorProduct> products) {
        this.activity = activity;
        this.products = products;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with the activity's inflater, and attachToRoot is false because
        // RecyclerView attaches the row itself.
        return new ProductViewHolder(LayoutInflater.from(activity).inflate(R.layout.selected_product_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        FactorProduct product = products.get(position);
        holder.nameView.setText(FormatUtils.toPersianDigits(product.getName()));
        // The (int) cast drops any fraction before formatAmount formats the digits, and the rial
        // label is appended after the digit conversion.
        holder.feeView.setText(FormatUtils.toPersianDigits(FormatUtils.formatAmount((int) product.getQuantity() + "")) + " " + activity.getString(R.string.rial));
        // The formatted number and its trailing space are converted to Persian digits, and the
        // unit name is appended afterwards as it is.
        holder.countView.setText(FormatUtils.toPersianDigits(FormatUtils.formatNumber(product.getUnitPrice()) + " ") + product.getUnit().getName());
    }

    @Override
    public int getItemCount() {
        return products != null ? products.size() : 0;
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, feeView, countView;

        ProductViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.tv_name);
            feeView = v.findViewById(R.id.tv_fee);
            countView = v.findViewById(R.id.tv_count);
            v.findViewById(R.id.iv_delete).setVisibility(View.GONE);
        }
    }
}
