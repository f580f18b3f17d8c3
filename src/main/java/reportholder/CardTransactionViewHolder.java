/*
 * Binds a CardTransaction to one transaction row of a report (view type 24001): date and time,
 * amount, trace and reference numbers and the switch's answer. The constructor inflates
 * list_report_item_transaction and looks up its views once.
 */
package reportholder;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bankcard.CardUtils;
import app.holder.InflatedViewHolder;
import listitem.ListItem;
import records.CardTransaction;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

public class CardTransactionViewHolder extends InflatedViewHolder {

    private Activity activity;
    private ResultListener itemListener;
    private int colorRes;

    private TextView dateTimeView;
    private TextView amountView;
    private TextView traceView;
    private TextView referenceView;
    private TextView responseView;

    public CardTransactionViewHolder(Activity activity, ViewGroup parent, ResultListener itemListener, int colorRes) {
        super(activity, parent, R.layout.list_report_item_transaction);

        this.activity = activity;
        this.itemListener = itemListener;
        this.colorRes = colorRes;

        dateTimeView = (TextView) itemView.findViewById(R.id.date_time);
        amountView = (TextView) itemView.findViewById(R.id.amount);
        traceView = (TextView) itemView.findViewById(R.id.trace_num);
        referenceView = (TextView) itemView.findViewById(R.id.ref_num);
        responseView = (TextView) itemView.findViewById(R.id.response);
    }

    @Override
    public void setModel(ListItem item) {
        storeModel(item);

        CardTransaction row = (CardTransaction) item;

        // getLocation holds the record's timestamp and getMerchant its amount.
        dateTimeView.setText(FormatUtils.toPersianDigits(FormatUtils.formatDateTime(activity, Long.parseLong(row.getLocation()))));
        amountView.setText(FormatUtils.toPersianDigits(FormatUtils.formatAmount(row.getMerchant())) + activity.getString(R.string.rial));
        traceView.setText(activity.getString(R.string.peygiri_num) + ": " + FormatUtils.toPersianDigits(row.getSerialNo()));
        referenceView.setText(activity.getString(R.string.refrence_num) + ": " + FormatUtils.toPersianDigits(row.getReference()));
        // getAuthCode holds the response code.
        responseView.setText(CardUtils.getResponseMessage(row.getAuthCode()));
    }
}
