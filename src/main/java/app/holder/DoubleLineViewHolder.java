/*
 * Binds a DoubleLineItem to a two-line result row. The constructor inflates
 * list_result_item_double and looks up the two text views and the root layout once, and setModel
 * stores the item and then fills those views from it.
 */
package app.holder;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import listitem.ListItem;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

import listitem.DoubleLineItem;

public class DoubleLineViewHolder extends InflatedViewHolder {

    private Activity activity;
    private ResultListener itemListener;

    private TextView firstLineView;
    private TextView secondLineView;
    private LinearLayout rootLayout;
    private Drawable defaultBackground;

    public DoubleLineViewHolder(Activity activity, ViewGroup parent, ResultListener itemListener) {
        super(activity, parent, R.layout.list_result_item_double);

        this.activity = activity;
        this.itemListener = itemListener;

        firstLineView = (TextView) itemView.findViewById(R.id.firstLine);
        secondLineView = (TextView) itemView.findViewById(R.id.secondLine);
        rootLayout = (LinearLayout) itemView.findViewById(R.id.root_linear_layout);
        defaultBackground = rootLayout.getBackground();
    }


    @Override
    public void setModel(ListItem item) {
        // The item is stored through BaseViewHolder before the views are filled.
        storeModel(item);

        // The item must be a DoubleLineItem, because any other ListItem throws ClassCastException
        // here.
        DoubleLineItem dummyItem = (DoubleLineItem) item;

        String firstLine = dummyItem.getFirstLine();
        firstLineView.setText(firstLine);
        String secondLine = dummyItem.getSecondLine();
        secondLineView.setText(secondLine);

        // A value of -1 keeps the layout's own background, and any other value is applied as a
        // color.
        if (dummyItem.getBackgroundColor() != -1)
            rootLayout.setBackgroundColor(dummyItem.getBackgroundColor());
        else
            rootLayout.setBackgroundDrawable(defaultBackground);

    }
}
