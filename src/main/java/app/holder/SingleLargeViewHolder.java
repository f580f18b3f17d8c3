/*
 * Binds a SingleLargeItem to a one-line large-text result row. The constructor inflates
 * list_result_item_single_large and looks up the text view and root layout once, and setModel
 * stores the item, shows its text and may recolor the row.
 */
package app.holder;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import listitem.ListItem;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

import listitem.SingleLargeItem;

public class SingleLargeViewHolder extends InflatedViewHolder {

    private Activity activity;
    private ResultListener itemListener;

    private TextView firstLineView;
    private LinearLayout rootLayout;
    private Drawable defaultBackground;

    public SingleLargeViewHolder(Activity activity, ViewGroup parent, ResultListener itemListener) {
        super(activity, parent, R.layout.list_result_item_single_large);

        this.activity = activity;
        this.itemListener = itemListener;

        firstLineView = (TextView) itemView.findViewById(R.id.firstLine);
        rootLayout = (LinearLayout) itemView.findViewById(R.id.root_linear_layout);
        defaultBackground = rootLayout.getBackground();
    }


    @Override
    public void setModel(ListItem item) {
        storeModel(item);

        // The item must be a SingleLargeItem, because any other ListItem throws ClassCastException
        // here.
        SingleLargeItem dummyItem = (SingleLargeItem) item;

        String text = dummyItem.getText();
        firstLineView.setText(text);

        // A value of -1 keeps the layout's own background, and any other value is applied as a
        // color.
        if (dummyItem.getBackgroundColor() != -1)
            rootLayout.setBackgroundDrawable(new ColorDrawable(dummyItem.getBackgroundColor()));
        else
            rootLayout.setBackgroundDrawable(defaultBackground);

    }
}
