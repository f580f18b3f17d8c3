/*
 * Displays a numbered setup step with a title, an icon and the step number, and colours a circle
 * green when that step is done and red otherwise. The number from the item is passed to
 * isItemEnabled, which checks stored preferences for the step that number stands for under the
 * current switch type and device state. Taps on the row report the item to the ResultListener.
 */
package ui.setting.item;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ResultListener;

import app.prefs.AppPreferences;
import device.info.DeviceUtil;
import ui.format.FormatUtils;

import listitem.ListItem;

import listitem.ConfigItem;

public class SettingCountImageHolder extends SettingBaseHolder {


    private Activity activity;
    private ResultListener listener;
    private TextView firstLineText;
    private TextView countText;
    private ImageView iconView;
    private RelativeLayout rootLayout;
    private CircleImageView avatarView;


    public SettingCountImageHolder(Activity activity, ViewGroup parent, ResultListener listener, int position) {
        super(activity, parent, R.layout.list_setting_one_line_item_with_image2);
        this.activity = activity;
        this.listener = listener;
        firstLineText = itemView.findViewById(R.id.firstLine);
        countText = itemView.findViewById(R.id.count);
        // The font is loaded from assets, by the name in the app_font string, each time a holder
        // is created, and it is applied only to the step number.
        Typeface tf = Typeface.createFromAsset(Application.getAppContext().getAssets(), Application.getAppContext().getString(R.string.app_font));
        countText.setTypeface(tf);
        iconView = itemView.findViewById(R.id.imageView);
        rootLayout = itemView.findViewById(R.id.root_linear_layout);
        avatarView = itemView.findViewById(R.id.imageView2);


    }

    @Override
    public void setModel(ListItem item) {
        storeModel(item);
        Log.e("TAG", "onBindType: " + item.getType());
        final ConfigItem typedItem = (ConfigItem) item;
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onResult(typedItem);
            }
        });
        String firsLineString = typedItem.getTitle();
        firstLineText.setText(firsLineString);
        iconView.setImageResource(typedItem.getIconRes());
        // The count is shown in Persian digits and is also used as the step number, so the
        // displayed number and the checked step are always the same.
        countText.setText(FormatUtils.toPersianDigits(String.valueOf(typedItem.getCount())));
        // A count outside the steps defined for the current mode makes isItemEnabled return false,
        // which gives a red circle.
        avatarView.setCircleBackgroundColor(Color.parseColor(isItemEnabled(typedItem.getCount()) ? "#20871B" : "#ff0000"));
    }

    // Whether the numbered configuration step is done; steps differ per switch type.
    private boolean isItemEnabled(int position) {


        // Switch type 0 has five steps, starting with the inserted key and the master check; other
        // switch types have four or three steps, depending on DeviceUtil.isDisabled.
        if (AppPreferences.getInstance().getSwitchType() == 0) {

            switch (position) {
                case 1:
                    return AppPreferences.getInstance().isGkeyInserted(-1);
                case 2:
                    return AppPreferences.getInstance().isMaster(-1);
                case 3:
                    // Step 3 needs both the transaction address and port and the configuration
                    // address and port; a port of -1 counts as not set.
                    return (AppPreferences.getInstance().getIpAddress(-1) != null
                            && AppPreferences.getInstance().getIpPort(-1) != -1 && AppPreferences.getInstance().getConfigurationIpAddress() != null
                            && AppPreferences.getInstance().getConfigurationIpPort() != -1);
                case 4:
                    return AppPreferences.getInstance().getMerchantAddress(-1) != null;

                case 5:
                    return AppPreferences.getInstance().isPinMac(-1);

                default:
                    return false;
            }
        } else {
            // Here the master check is step 2 and pin mac is step 3, so the same number can point
            // to a different check than under switch type 0.
            if (DeviceUtil.isDisabled()) {
                switch (position) {
                    case 1:
                        return (AppPreferences.getInstance().getIpAddress(-1) != null
                                && AppPreferences.getInstance().getIpPort(-1) != -1);
                    case 2:
                        return AppPreferences.getInstance().isMaster(-1);
                    case 3:
                        return AppPreferences.getInstance().isPinMac(-1);

                    case 4:
                        return AppPreferences.getInstance().getMerchantAddress(-1) != null;

                    default:
                        return false;
                }
            } else {
                // Example: with switch type 1 on a device that is not disabled, count 2 checks
                // isPinMac, and count 4 falls to default and shows red.
                switch (position) {
                    case 1:
                        return (AppPreferences.getInstance().getIpAddress(-1) != null
                                && AppPreferences.getInstance().getIpPort(-1) != -1);
                    case 2:
                        return AppPreferences.getInstance().isPinMac(-1);

                    case 3:
                        return AppPreferences.getInstance().getMerchantAddress(-1) != null;

                    default:
                        return false;
                }

            }

        }
    }


}
