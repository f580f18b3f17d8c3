/*
 * Displays a setting entry with a title and an icon, plus a green or red circle that shows an on
 * or off state fixed when the holder is created. Taps on the row report the item to the
 * ResultListener.
 */
package ui.setting.item;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

import listitem.ListItem;

import listitem.MenuItem;

public class SettingImageToggleHolder extends SettingBaseHolder {


    private Activity activity;
    private ResultListener listener;
    private TextView firstLineText;
    private ImageView iconView;
    private RelativeLayout rootLayout;
    private CircleImageView avatarView;
    private AppCompatImageView statusIconView;
    private boolean enabled = false;


    public SettingImageToggleHolder(Activity activity, ViewGroup parent, boolean enabled, ResultListener listener) {
        super(activity, parent, R.layout.list_setting_one_line_item_with_image3);
        this.activity = activity;
        this.listener = listener;
        // The state comes from the constructor, not from the item, so rebinding the holder to
        // another item keeps the same colour.
        this.enabled = enabled;
        firstLineText = itemView.findViewById(R.id.firstLine);
        iconView = itemView.findViewById(R.id.imageView);
        rootLayout = itemView.findViewById(R.id.root_linear_layout);
        avatarView = itemView.findViewById(R.id.imageView2);
        statusIconView = itemView.findViewById(R.id.icon);


    }

    @Override
    public void setModel(ListItem item) {
        storeModel(item);
        Log.e("TAG", "onBindType: " + item.getType());
        // The cast requires a MenuItem; any other ListItem throws ClassCastException
        // here.
        final MenuItem typedItem = (MenuItem) item;
        // Replaced on every bind, so the reported item always matches the latest setModel call.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onResult(typedItem);
            }
        });
        String firsLineString = typedItem.getTitle();
        firstLineText.setText(firsLineString);
        iconView.setImageResource(typedItem.getIconRes());
        // Green when enabled and red otherwise, both parsed from hex strings by Color.parseColor.
        avatarView.setCircleBackgroundColor(Color.parseColor(enabled ? "#20871B" : "#ff0000"));
    }


}
