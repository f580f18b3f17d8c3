/*
 * Builds a shift row's column values through chained setters and writes them with the content
 * resolver against the shifts URI.
 */
package app.shifts;

import android.content.Context;
import android.net.Uri;

import provider.ContentWriter;

public class ShiftUpdate extends ContentWriter {

    @Override
    public Uri getUri() {
        return ShiftsContract.contentUri;
    }

    public ShiftUpdate setName(String value) {
        this.values.put("name", value);
        return this;
    }

    public ShiftUpdate setStartTime(String value) {
        this.values.put("start_time", value);
        return this;
    }

    /**
     * Stored as a string, like every value here; reads match enabled rows against the string "1".
     */
    public ShiftUpdate setEnable(String value) {
        this.values.put("enable", value);
        return this;
    }

    public int applyUpdate(Context context, ShiftSelection selection) {
        // Returns the affected row count; with a null selection, both the where clause and its
        // arguments are passed as null.
        return context.getContentResolver().update(this.getUri(), this.getValues(), selection == null ? null : selection.getSelection(), selection != null ? selection.getSelectionArgs() : null);
    }
}
