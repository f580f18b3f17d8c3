/*
 * Shows a list of apps in a RecyclerView, with one inflated row per AppItem showing its icon and
 * label. setItems replaces the whole item list and redraws every row. Icons are loaded by package
 * name through the package manager each time a row is bound. Clicking a row reports an entry of
 * the current list to the result listener.
 */
package app.apps;

import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.appicons.AppIconLoader;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    /**
     * Set only through setItems, which keeps the caller's list itself rather than a copy.
     */
    private List<AppItem> items;
    private PackageManager packageManager;
    private ResultListener listener;

    public AppListAdapter(PackageManager packageManager, ResultListener listener) {
        this.packageManager = packageManager;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because the RecyclerView attaches the row view itself.
        return new AppViewHolder(inflater.inflate(R.layout.row_app_item, parent, false));
    }

    public void setItems(List<AppItem> items) {
        this.items = items;
        this.notifyDataSetChanged(); // Notify the adapter that the data has changed
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        AppItem item = items.get(position);
        // Row views are recycled, so the icon and label are set on every bind to replace whatever
        // the previous item left there.
        AppIconLoader.loadAppIcon(packageManager, item.packageName.toString(), holder.iconView);
        holder.labelView.setText(item.label);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView labelView;
        ImageView iconView;

        AppViewHolder(@NonNull View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.item_app_label);
            iconView = itemView.findViewById(R.id.item_app_icon);
            // The holder itself handles clicks, one listener per row view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored when no listener was given.
            if (listener != null)
                listener.onResult(items.get(getAdapterPosition()));
        }
    }

}
