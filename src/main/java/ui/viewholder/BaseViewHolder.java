/*
 * Base RecyclerView holder that remembers the bound ListItem; subclasses override setModel and
 * call storeModel, so getModel returns the item, or null until the first bind.
 */
package ui.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import listitem.ListItem;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    private ListItem model;

    protected BaseViewHolder(View itemView) {
        super(itemView);
    }

    protected ListItem getModel() {
        return model;
    }


    public void setModel(ListItem model) {
        this.model = model;
    }

    protected void storeModel(ListItem model) {
        this.model = model;
    }

}
