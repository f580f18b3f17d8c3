/*
 * Displays a setting entry as a single text line and reports taps on that text to the
 * ResultListener; it inflates its own layout instead of going through SettingBaseHolder.
 */
package ui.setting.item;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

import ui.viewholder.BaseViewHolder;

import listitem.ListItem;

import listitem.SettingSimpleItem;

public class SettingSimpleHolder extends BaseViewHolder {

    private Activity activity;
    private ResultListener listener;
    private TextView contentText;
    private int position;
    SettingSimpleItem selectedItem;

    public SettingSimpleHolder(Activity activity, ViewGroup parent, ResultListener listener, int position) {
        super(LayoutInflater.from(activity).inflate((R.layout.list_setting_simple_item), parent, false));
        this.activity = activity;
        this.listener = listener;
        contentText = itemView.findViewById(R.id.tv_content);
        // Set once per holder; it calls getModel() at tap time, so the reported item is whatever
        // setModel stored last.
        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onResult(getModel());
            }
        });
        this.position = position;
    }

    @Override
    public void setModel(ListItem item) {
        // storeModel must run here because the click listener reads the model through getModel.
        storeModel(item);
        selectedItem = (SettingSimpleItem) item;
        contentText.setText(selectedItem.getTitle());
    }


}
