/*
 * Base of the row writers for the provider's tables. A subclass names its table's content Uri and
 * puts column values into values through its setters; insert hands them to the ContentResolver.
 */
package provider;

import android.content.Context;
import android.content.ContentValues;
import android.net.Uri;

public abstract class ContentWriter {
    protected final ContentValues values = new ContentValues();

    public abstract Uri getUri();

    public ContentValues getValues() {
        return values;
    }

    /**
     * Returns the new row's Uri, whose last segment is its id.
     */
    public Uri insert(Context context) {
        return context.getContentResolver().insert(getUri(), values);
    }
}
