/*
 * Holds the content URI and column names of the tashims table that AccountQuery, AccountWriter and
 * AccountRepository use.
 */
package sheba;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content Uri and columns of the tashims table.
 */
public class AccountContract implements BaseColumns {


    public static final Uri CONTENT_URI
            = Uri.parse("content://ir.co.meldavo.pos.provider.main"
            + "/tashims");

    /**
     * Nine columns; percent, which AccountWriter can set, is not among them.
     */
    public static final String[] PROJECTION = new String[]{
            _ID,
            "idx",
            "sheba",
            "bankname",
            "account_holder_name",
            "caption",
            "extra1",
            "extra2",
            "extra3"
    };

}
