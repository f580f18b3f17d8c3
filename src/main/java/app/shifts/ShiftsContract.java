/*
 * Defines the shifts table's content URI, its column names, and a default projection and sort
 * order for querying it.
 */
package app.shifts;

import android.net.Uri;
import android.provider.BaseColumns;

public class ShiftsContract implements BaseColumns {

    /**
     * An URI directly pointing to the contentUri to a
     * shifts
     */
    public static final Uri contentUri = Uri.parse("content://ir.co.meldavo.pos.provider.main/shifts");


    /**
     * Null leaves row ordering to the provider's default.
     */
    public static final String defaultOrder = null;

    /**
     * The index comments give each column's position in a cursor built with this projection.
     */
    public static final String[] projection = new String[]{
            _ID, 			//0
            "name", // 1
            "start_time", // 2
            "enable", // 3

    };
}
