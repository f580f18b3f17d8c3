/*
 * Lists the Kala Barg catalog products of the current shop type on KalaBargProductListActivity,
 * by name. Tapping a row opens KBProductDetailsActivity for that product's name and barcode, for
 * request code 0; the priced product comes back through the screen's onActivityResult, which
 * hands it on to its own caller.
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.co.meldavo.pos.view.kalabarg.product_details.KBProductDetailsActivity;

import products.ProductItem;

import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {
    private final Activity activity;
    private List<ProductItem> items;

    public ProductListAdapter(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<ProductItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private void onItemClick(ProductItem product) {
        Intent intent = new Intent(activity, KBProductDetailsActivity.class);
        intent.putExtra("extra_name", product.getName());
        intent.putExtra("extra_barcode", product.getBarcode());
        activity.startActivityForResult(intent, 0);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        ProductItem product = items.get(position);
        holder.nameView.setText(product.getName());
        holder.itemView.setOnClickListener(view -> onItemClick(product));
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public int getItemCount() {
        // items is null until the first setItems call.
        return items != null ? items.size() : 0;
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        ProductViewHolder(View v) {
            super(v);
            nameView = v.findViewById(android.R.id.text1);
        }
    }
}
