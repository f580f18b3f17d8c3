/*
 * Shows a setting switch whose state is saved as the switch type preference, guarded by readiness
 * and pending-transaction checks. The holder registers itself as the switch's toggle listener, so
 * each change arrives in onSwitched. A blocked change is flipped back with the listener detached and
 * explained in a dialog; an allowed change is saved and reported to the item's listener. setModel
 * also shows a configuration notice while any required setting is missing.
 */
package ui.setting.item;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.angads25.toggle.LabeledSwitch;
import com.github.angads25.toggle.interfaces.OnToggledListener;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;

import dialog.DialogFactory;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.billing.PosChecks;

import ui.viewholder.BaseViewHolder;

import listitem.ListItem;

import listitem.SettingToggleItem;

public class SettingToggleHolder extends BaseViewHolder implements OnToggledListener {

    private Activity activity;
    private ResultListener listener;
    private LabeledSwitch toggleSwitch;
    private int position;
    private Dialog dialog;
    SettingToggleItem item;
    SettingToggleHolder self;

    public SettingToggleHolder(Activity activity, ViewGroup parent, ResultListener listener, int position) {
        super(LayoutInflater.from(activity).inflate((R.layout.list_setting_toggle_item), parent, false));
        this.activity = activity;
        this.listener = listener;
        toggleSwitch = itemView.findViewById(R.id.switch_select);
        // The starting position comes from stored preferences, on when the switch type is 1, not
        // from the item.
        boolean isToggleOn = AppPreferences.getInstance().getSwitchType() == 1;
        toggleSwitch.setOn(isToggleOn);
        this.position = position;
        // Kept so that onSwitched can re-register this holder after detaching the listener.
        self = this;
    }

    @Override
    public void setModel(ListItem itemOrg) {
        storeModel(itemOrg);
        item = (SettingToggleItem) itemOrg;
        // Registered on every bind, so toggles are handled against the item bound last.
        toggleSwitch.setOnToggledListener(this);
        // Only the item with id 102 gets these labels, and it is also the one that skips the
        // readiness checks in onSwitched.
        if (item.getId() == 102) {
            toggleSwitch.setLabelOn("SIPA");
            toggleSwitch.setLabelOff("S2M");
        }

        // The notice shows if the key is not inserted, the transaction address or port is unset,
        // the merchant or terminal id is missing, or pin mac is not done.
        if (!AppPreferences.getInstance().isGkeyInserted(-1) || AppPreferences.getInstance().getIpAddress(-1) == null || AppPreferences.getInstance().getIpPort(-1) == -1 || AppPreferences.getInstance().getMerchantId(-1) == null
                || AppPreferences.getInstance().getTerminalId(-1) == null || !AppPreferences.getInstance().isPinMac(-1))
            itemView.findViewById(R.id.configuration).setVisibility(View.VISIBLE);
        else
            itemView.findViewById(R.id.configuration).setVisibility(View.GONE);


    }

    @Override
    public void onSwitched(LabeledSwitch ls, boolean isOn) {
        String msg;
        String okTitle;
        View.OnClickListener confirmListener;
        // This unbraced if governs the whole if/else below, so item 102 goes straight to the
        // pending-transaction check.
        if (item.getId() != 102)
            if (isOn) {
                // Turning on needs full readiness; turning off, handled in the else branch, needs
                // only basic readiness.
                if (!PosChecks.isReadyForFullTransaction()) {
                    // flip the switch back without triggering this listener again
                    toggleSwitch.setOnToggledListener(null);
                    ls.performClick();
                    toggleSwitch.setOnToggledListener(self);
                    msg = activity.getString(R.string.switch_not_configured);
                    okTitle = activity.getString(R.string.confirm);
                    confirmListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the dialog field at tap time, so it dismisses the dialog
                            // assigned just below.
                            dialog.dismiss();
                        }
                    };

                    dialog = DialogFactory.createConfirmTextDialog(activity, msg, -1,
                            okTitle, confirmListener, true);
                    dialog.show();
                    // Returning skips the pending-transaction check and leaves the preference
                    // unchanged.
                    return;

                }
            } else {
                if (!PosChecks.isReadyForBasicTransaction()) {
                    toggleSwitch.setOnToggledListener(null);
                    ls.performClick();
                    toggleSwitch.setOnToggledListener(self);
                    msg = activity.getString(R.string.switch_not_configured);
                    okTitle = activity.getString(R.string.confirm);
                    confirmListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    };

                    dialog = DialogFactory.createConfirmTextDialog(activity, msg, -1,
                            okTitle, confirmListener, true);
                    dialog.show();
                    return;
                }
            }

        // A pending reversal or advice blocks the change for every item, and the suffix of the
        // message depends on whether a reversal is pending.
        if (PersistenceFlags.isReversalNeeded() || PersistenceFlags.isAdviceNeeded()) {
            toggleSwitch.setOnToggledListener(null);
            ls.performClick();
            toggleSwitch.setOnToggledListener(self);
            msg = String.format(activity.getString(R.string.app_have_transaction), PersistenceFlags.isReversalNeeded() ? "/ بازگشت" : "/ تسویه");
            okTitle = activity.getString(R.string.confirm);
            confirmListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };

            dialog = DialogFactory.createConfirmTextDialog(activity, msg, -1,
                    okTitle, confirmListener, true);
            dialog.show();
        } else {
            // Reached only when every check passes: on stores switch type 1 and off stores 0,
            // matching how the constructor reads it.
            AppPreferences.getInstance().setSwitchType(isOn ? 1 : 0);
            // The item's listener is optional and is called with no arguments after the preference
            // is saved.
            if (item.listener != null)
                item.listener.onToggle();
        }
    }


}
