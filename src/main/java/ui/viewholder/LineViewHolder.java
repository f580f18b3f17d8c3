/*
 * Inflates the line layout for a list row and keeps the bound item. setModel requires a LineItem;
 * any other ListItem subtype throws ClassCastException at the cast.
 */
package ui.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import listitem.LineItem;
import listitem.ListItem;

import ir.co.meldavo.pos.d300.R;

public class LineViewHolder extends BaseViewHolder {

    private Activity activity;

    private LinearLayout rootLayout;


    public LineViewHolder(Activity activity, ViewGroup parent) {
        super(LayoutInflater.from(activity).inflate(R.layout.line, parent, false));
        this.activity = activity;

        // Assumes root_linear_layout in the layout is a LinearLayout, or the cast throws.
        rootLayout = (LinearLayout) itemView.findViewById(R.id.root_linear_layout);
    }

    @Override
    public void setModel(ListItem model) {
        storeModel(model);

        LineItem status = (LineItem) model;
    }

}
