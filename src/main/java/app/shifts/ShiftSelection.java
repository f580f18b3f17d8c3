/*
 * Narrows shift queries or updates to rows matching given ids.
 */
package app.shifts;

import android.net.Uri;

import provider.ContentQuery;

public class ShiftSelection extends ContentQuery<ShiftSelection> {

    @Override
    protected Uri getContentUri() {
        return ShiftsContract.contentUri;
    }

    public ShiftSelection whereIds(long... ids) {
        // The column is table-qualified; the ids go through toObjects before becoming the
        // condition's values.
        this.addCondition("shifts._id", this.toObjects(ids));
        return this;
    }
}
