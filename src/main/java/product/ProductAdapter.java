/*
 * Lists the products chosen for a Kala Barg purchase on ProductInfoActivity: name, weight (or
 * count) and price. refresh takes the screen's own list and the activity; the empty view shows
 * only while that list is empty. Tapping a row reopens KBProductDetailsActivity with the row's
 * values, for request code 0, so the edited product comes back through the screen's
 * onActivityResult and is merged by barcode.
 */
package product;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.kalabarg.product_details.KBProductDetailsActivity;

import products.ProductItem;

import ui.format.FormatUtils;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {
    private final TextView emptyView;
    private List<ProductItem> items;
    private Activity activity;

    public ProductAdapter(TextView emptyView) {
        this.emptyView = emptyView;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refresh(List<ProductItem> items, Activity activity) {
        this.items = items;
        this.activity = activity;
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    private void onItemClick(ProductItem product) {
        Intent intent = new Intent(activity, KBProductDetailsActivity.class);
        intent.putExtra("extra_name", product.getName());
        intent.putExtra("extra_barcode", product.getBarcode());
        intent.putExtra("extra_amount", product.getAmount());
        intent.putExtra("extra_weight", product.getCount());
        activity.startActivityForResult(intent, 0);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        ProductItem product = items.get(position);
        holder.nameView.setText(product.getName());
        holder.countView.setText(FormatUtils.toPersianDigits(product.getCount()));
        holder.amountView.setText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(product.getAmount())) + " ریال");
        holder.itemView.setOnClickListener(view -> onItemClick(product));
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kb_product, parent, false));
    }

    @Override
    public int getItemCount() {
        // items is null until the first refresh call.
        return items != null ? items.size() : 0;
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, countView, amountView;

        ProductViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.tv_name);
            countView = v.findViewById(R.id.tv_count);
            amountView = v.findViewById(R.id.tv_amount);
        }
    }
}
