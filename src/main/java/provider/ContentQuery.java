/*
 * Base of the selections on the provider's tables. A subclass names its table's content Uri and
 * adds column conditions; the selection text and its bound arguments are collected here for the
 * ContentResolver calls of the callers, and for delete.
 */
package provider;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentQuery<T extends ContentQuery<?>> {
    protected final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    protected abstract Uri getContentUri();

    /**
     * Appends column=? for one value, column IN (?,?,...) for several, or column IS NULL.
     */
    protected void addCondition(String column, Object[] values) {
        selection.append(column);
        if (values == null || values.length == 1 && values[0] == null) {
            selection.append(" IS NULL");
        } else if (values.length > 1) {
            selection.append(" IN (");
            for (int i = 0; i < values.length; i++) {
                selection.append(i > 0 ? ",?" : "?");
                selectionArgs.add(String.valueOf(values[i]));
            }
            selection.append(")");
        } else {
            selection.append("=?");
            selectionArgs.add(String.valueOf(values[0]));
        }
    }

    protected Object[] toObjects(long[] values) {
        Object[] objects = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            objects[i] = values[i];
        }
        return objects;
    }

    public Uri getUri() {
        return getContentUri();
    }

    public String getSelection() {
        return selection.toString();
    }

    public String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[0]);
    }

    /**
     * No selection here sets an order, so the provider's default order applies.
     */
    public String getSortOrder() {
        return null;
    }

    public int delete(Context context) {
        return context.getContentResolver().delete(getUri(), getSelection(), getSelectionArgs());
    }
}
