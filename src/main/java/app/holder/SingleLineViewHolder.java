/*
 * Binds a SingleLineItem's text into a list_result_item_single row. The views are looked up once
 * in the constructor, and unlike the other holders, setModel never changes the row background.
 */
package app.holder;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import listitem.ListItem;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

import listitem.SingleLineItem;

public class SingleLineViewHolder extends InflatedViewHolder {

    private Activity activity;
    private ResultListener itemListener;

    private TextView firstLineView;
    private LinearLayout rootLayout;

    public SingleLineViewHolder(Activity activity, ViewGroup parent, ResultListener itemListener) {
        super(activity, parent, R.layout.list_result_item_single);

        this.activity = activity;
        this.itemListener = itemListener;

        firstLineView = (TextView) itemView.findViewById(R.id.firstLine);
        rootLayout = (LinearLayout) itemView.findViewById(R.id.root_linear_layout);
    }


    @Override
    public void setModel(ListItem item) {
        // The item is stored through BaseViewHolder before the text is set.
        storeModel(item);

        // The item must be a SingleLineItem, because any other ListItem throws ClassCastException
        // here.
        SingleLineItem dummyItem = (SingleLineItem) item;

        String text = dummyItem.getText();
        firstLineView.setText(text);

    }
}
