/*
 * GridView adapter for the card menus: one tile per MainMenuItem, its icon above its title.
 * getItem returns the MainMenuItem itself, which the screens read back in their click handler.
 */
package menu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.co.meldavo.pos.d300.R;

import java.util.List;

public class MainMenuAdapter extends BaseAdapter {

    private Activity activity;
    private List<MainMenuItem> items;

    public MainMenuAdapter(Activity activity, List<MainMenuItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.row_app_item, parent, false);
        MainMenuItem item = items.get(position);
        ((ImageView) view.findViewById(R.id.item_app_icon)).setImageResource(item.getIcon());
        ((TextView) view.findViewById(R.id.item_app_label)).setText(item.getTitle());
        return view;
    }
}
