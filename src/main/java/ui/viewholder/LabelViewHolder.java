/*
 * Row holder for the label_item layout: setModel stores the item, casts it to LabelItem and shows
 * its text in the firstLine TextView. It also keeps the activity and ResultListener passed at
 * construction.
 */
package ui.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import listitem.LabelItem;
import listitem.ListItem;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

public class LabelViewHolder extends BaseViewHolder {

    private Activity activity;
    private ResultListener callback;


    private LinearLayout rootLayout;
    private TextView firstLine;

    public LabelViewHolder(Activity activity, ViewGroup parent, ResultListener callback, int id) {
        super(LayoutInflater.from(activity).inflate(R.layout.label_item, parent, false));
        this.activity = activity;
        this.callback = callback;

        firstLine = (TextView) itemView.findViewById(R.id.firstLine);
        rootLayout = (LinearLayout) itemView.findViewById(R.id.root_linear_layout);
    }

    @Override
    public void setModel(ListItem model) {
        storeModel(model);

        // Binding a ListItem that is not a LabelItem throws ClassCastException here, after
        // storeModel has already recorded it.
        LabelItem status = (LabelItem) model;

        String text = status.getText();

        firstLine.setText(text);
    }

}
