/*
 * Binds a TradeResult, the group header of a report that shows the RRN shared by the transaction
 * rows below it (view type 25001). Inflates list_report_item_header.
 */
package reportholder;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.holder.InflatedViewHolder;
import listitem.ListItem;
import records.TradeResult;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

public class TradeResultViewHolder extends InflatedViewHolder {

    private Activity activity;
    private ResultListener itemListener;
    private int colorRes;

    private TextView firstLineView;

    public TradeResultViewHolder(Activity activity, ViewGroup parent, ResultListener itemListener, int colorRes) {
        // Inflation happens in the super call, which sets itemView before the lookup below.
        super(activity, parent, R.layout.list_report_item_header);

        this.activity = activity;
        this.itemListener = itemListener;
        this.colorRes = colorRes;

        firstLineView = (TextView) itemView.findViewById(R.id.firstLine);
    }

    @Override
    public void setModel(ListItem item) {
        storeModel(item);

        // Any ListItem other than a TradeResult throws ClassCastException here, after storeModel
        // has already kept it.
        TradeResult row = (TradeResult) item;

        // The label comes from the activity's resources and only the code is passed through
        // toPersianDigits, so the code "123456" shows in Persian digits after the label and ": ".
        firstLineView.setText(activity.getString(R.string.refrence_num) + ": " + FormatUtils.toPersianDigits(row.getCode()));
    }
}
