/*
 * Displays a setting entry as a title with an icon and reports taps on the whole row to the
 * ResultListener passed in.
 */
package ui.setting.item;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

import listitem.ListItem;

import listitem.MenuItem;

public class SettingImageHolder extends SettingBaseHolder {


    private Activity activity;
    private ResultListener listener;
    private TextView firstLineText;
    private ImageView iconView;
    private RelativeLayout rootLayout;


    public SettingImageHolder(Activity activity, ViewGroup parent, ResultListener listener, int position) {
        super(activity, parent, R.layout.list_setting_one_line_item_with_image);
        this.activity = activity;
        this.listener = listener;
        firstLineText = itemView.findViewById(R.id.firstLine);
        iconView = itemView.findViewById(R.id.imageView);
        rootLayout = itemView.findViewById(R.id.root_linear_layout);


    }

    @Override
    public void setModel(ListItem item) {
        // Storing the model first keeps the base holder's item in step with the row; an item that
        // is not a MenuItem fails the cast.
        storeModel(item);
        final MenuItem typedItem = (MenuItem) item;
        // The listener is replaced on each bind, so after recycling a tap reports the item bound
        // last, not the one the holder was created for.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onResult(typedItem);
            }
        });
        String firsLineString = typedItem.getTitle();
        firstLineText.setText(firsLineString);
        // getIconRes must return a drawable resource id, which setImageResource loads.
        iconView.setImageResource(typedItem.getIconRes());


    }


}
