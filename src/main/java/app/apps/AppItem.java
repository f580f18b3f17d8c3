/*
 * Holds one launchable app's display and launch data as a list item with public fields.
 */
package app.apps;

import android.graphics.drawable.Drawable;

import listitem.ListItem;

public class AppItem extends ListItem {
    public CharSequence label, packageName, activityName, summary;
    public Drawable icon;

    /**
     * Protected, so only this package and subclasses create items.
     */
    protected AppItem(int id, int parentIndex) {
        super(id, parentIndex);
    }
}
