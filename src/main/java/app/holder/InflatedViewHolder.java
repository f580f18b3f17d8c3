/*
 * A base holder that inflates a layout resource against its parent without attaching it and passes
 * the view to BaseViewHolder.
 */
package app.holder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ui.viewholder.BaseViewHolder;

public class InflatedViewHolder extends BaseViewHolder {

    protected InflatedViewHolder(Activity activity, ViewGroup parent, int layoutId) {
        super(LayoutInflater.from(activity).inflate(layoutId, parent, false));

    }
}
