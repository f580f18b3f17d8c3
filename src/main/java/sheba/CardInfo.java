package sheba;

import android.database.Cursor;

import android.database.CursorWrapper;

/**
 * Result of a query on the tashims table.
 */
public class CardInfo extends CursorWrapper {
    /**
     * Wrap given {@link Cursor}.
     */
    public CardInfo(Cursor cursor) {
        super(cursor);
    }
}
