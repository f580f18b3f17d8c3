/*
 * Base for setting list rows: inflates the given layout into the parent without attaching it,
 * leaving attachment to the RecyclerView.
 */
package ui.setting.item;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import ui.viewholder.BaseViewHolder;

public class SettingBaseHolder extends BaseViewHolder {

    protected SettingBaseHolder(Activity activity, ViewGroup root, @LayoutRes int layoutRes) {
        super(LayoutInflater.from(activity).inflate(layoutRes, root, false));
    }
}
