/*
 * Builds filters on the tashims table and runs them through the content resolver, returning the
 * rows as a CardInfo cursor.
 */
package sheba;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import provider.ContentQuery;

/**
 * Query for the tashims table.
 */
public class AccountQuery extends ContentQuery<AccountQuery> {

    /**
     * Returns the content {@link Uri} of the tashims table.
     */
    @Override
    protected Uri getContentUri() {
        return AccountContract.CONTENT_URI;
    }


    /**
     * Each where method adds a condition through addCondition and returns this, so filters can be
     * chained before query.
     */
    public AccountQuery whereExtra2(String... value) {
        addCondition("extra2", value);
        return this;
    }


    public AccountQuery whereIdx(String... value) {
        addCondition("idx", value);
        return this;
    }


    public CardInfo query(Context cr) {
        return queryColumns(cr, null);
    }

    /**
     * A null columns array asks the provider for all columns; returns null when the resolver gives
     * no cursor, and the caller must close the returned CardInfo.
     */
    public CardInfo queryColumns(Context cr, String[] columns) {
        Cursor c = cr.getContentResolver().query(getUri(), columns, getSelection(), getSelectionArgs(), getSortOrder());
        if (c == null) return null;
        return new CardInfo(c);
    }
}
