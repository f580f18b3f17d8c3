/*
 * Inflates the dash_line layout for a list row and records the bound item. setModel casts the item
 * to DashLineItem, so binding any other ListItem subtype throws ClassCastException.
 */
package ui.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import listitem.DashLineItem;
import listitem.ListItem;

import ir.co.meldavo.pos.d300.R;

public class DashLineViewHolder extends BaseViewHolder {

    private Activity activity;

    private LinearLayout rootLayout;


    public DashLineViewHolder(Activity activity, ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row to parent itself.
        super(LayoutInflater.from(activity).inflate(R.layout.dash_line, parent, false));
        this.activity = activity;

        rootLayout = (LinearLayout) itemView.findViewById(R.id.root_linear_layout);
    }

    @Override
    public void setModel(ListItem model) {
        storeModel(model);

        DashLineItem status = (DashLineItem) model;
    }

}
