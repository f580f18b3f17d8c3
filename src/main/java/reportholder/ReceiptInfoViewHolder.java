/*
 * Binds a ReceiptInfo, one row of a report's three-column table (view type 24002): the subtitle
 * (type), the title (count) and the code (amount). Inflates list_report_item_table.
 */
package reportholder;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.holder.InflatedViewHolder;
import listitem.ListItem;
import records.ReceiptInfo;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

public class ReceiptInfoViewHolder extends InflatedViewHolder {

    private Activity activity;
    private ResultListener itemListener;
    private int colorRes;

    private TextView firstLineView;
    private TextView secondLineView;
    private TextView threeLineView;

    /**
     * The super call inflates the row and sets itemView, so the three lookups below must come
     * after it.
     */
    public ReceiptInfoViewHolder(Activity activity, ViewGroup parent, ResultListener itemListener, int colorRes) {
        super(activity, parent, R.layout.list_report_item_table);

        this.activity = activity;
        this.itemListener = itemListener;
        this.colorRes = colorRes;

        // Each id must exist in list_report_item_table; otherwise findViewById gives null and
        // setModel throws a NullPointerException.
        firstLineView = (TextView) itemView.findViewById(R.id.firstLine);
        secondLineView = (TextView) itemView.findViewById(R.id.secondLine);
        threeLineView = (TextView) itemView.findViewById(R.id.threeLine);
    }

    @Override
    public void setModel(ListItem item) {
        // The model is stored before the cast, so it is kept even if the cast below throws.
        storeModel(item);

        // Throws ClassCastException for any other ListItem, so the adapter must create this holder
        // only for ReceiptInfo rows.
        ReceiptInfo row = (ReceiptInfo) item;

        firstLineView.setText(row.getSubtitle());
        secondLineView.setText(row.getTitle());
        threeLineView.setText(row.getCode());
    }
}
