/*
 * Binds a FourLineItem to a four-line result row. The constructor inflates list_result_item_four
 * and looks up the four text views and the root layout once, and setModel stores the item, copies
 * its four lines into the views and may recolor the row.
 */
package app.holder;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import listitem.ListItem;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

import listitem.FourLineItem;

public class FourLineViewHolder extends InflatedViewHolder {

    private Activity activity;
    private ResultListener itemListener;

    private TextView firstLineView;
    private TextView secondLineView;
    private TextView threeLineView;
    private TextView fourLineView;

    private RelativeLayout rootLayout;
    private Drawable defaultBackground;

    public FourLineViewHolder(Activity activity, ViewGroup parent, ResultListener itemListener, int resLayout) {
        super(activity, parent, R.layout.list_result_item_four);

        this.activity = activity;
        this.itemListener = itemListener;

        firstLineView = (TextView) itemView.findViewById(R.id.firstLine);
        secondLineView = (TextView) itemView.findViewById(R.id.secondLine);
        threeLineView = (TextView) itemView.findViewById(R.id.threeLine);
        fourLineView = (TextView) itemView.findViewById(R.id.fourLine);
        // The root is cast to RelativeLayout, so the root_linear_layout element in this layout
        // must be one.
        rootLayout = (RelativeLayout) itemView.findViewById(R.id.root_linear_layout);
        defaultBackground = rootLayout.getBackground();
    }


    @Override
    public void setModel(ListItem item) {
        storeModel(item);

        // The item must be a FourLineItem, because any other ListItem throws ClassCastException
        // here.
        FourLineItem dummyItem = (FourLineItem) item;

        firstLineView.setText(dummyItem.getFirstLine());
        secondLineView.setText(dummyItem.getSecondLine());
        fourLineView.setText(dummyItem.getFourthLine());
        threeLineView.setText(dummyItem.getThirdLine());

        // A value of -1 keeps the layout's own background, and any other value is applied as a
        // color.
        if (dummyItem.getBackgroundColor() != -1)
            rootLayout.setBackgroundDrawable(new ColorDrawable(dummyItem.getBackgroundColor()));
        else
            rootLayout.setBackgroundDrawable(defaultBackground);

    }
}
