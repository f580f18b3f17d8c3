/*
 * Displays a single title line for a setting entry.
 */
package ui.setting.item;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

import listitem.ListItem;

import listitem.SettingSimpleItem;

public class SettingOneLineHolder extends SettingBaseHolder {


    private Activity activity;
    private ResultListener listener;
    private TextView firstLineText;
    private LinearLayout rootLayout;


    /**
     * The base class inflates the layout before the child views can be looked up here.
     */
    public SettingOneLineHolder(Activity activity, ViewGroup parent, ResultListener listener, int position) {
        super(activity, parent, R.layout.list_setting_one_line_item);
        this.activity = activity;
        this.listener = listener;
        firstLineText = itemView.findViewById(R.id.firstLine);
        rootLayout = itemView.findViewById(R.id.root_linear_layout);


    }

    @Override
    public void setModel(ListItem item) {
        // storeModel runs first so the base holder keeps the item; the cast then requires a
        // SettingSimpleItem and throws ClassCastException for any other item type.
        storeModel(item);
        SettingSimpleItem typdItem = (SettingSimpleItem) item;
        String firsLineString = typdItem.getTitle();
        firstLineText.setText(firsLineString);


    }


}
