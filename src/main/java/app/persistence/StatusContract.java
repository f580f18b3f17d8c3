/*
 * Names the status table's content URI and column names for ContentResolver access, including the
 * _id column inherited from BaseColumns. defaultSelection and defaultOrder are null.
 */
package app.persistence;

import android.net.Uri;
import android.provider.BaseColumns;

public class StatusContract implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://ir.co.meldavo.pos.provider.main/status");
    public static final String defaultSelection=null;
    public static final String defaultOrder=null;

    public static final String[] COLUMNS = new String[]{
            BaseColumns._ID,
            "status_id",
            "reversal",
            "reversal_print",
            "advice",
            "transaction_print",
            "reversal_sokht",
            "reversal_print_sokht",
            "advice_sokht",
            "transaction_print_sokht",
            "extra1",
            "extra2",
            "extra3"
    };
}
