/*
 * Base for date types that need an Android Context, which subclasses read through the protected
 * field.
 */
package calendar;

import android.content.Context;

public abstract class CalendarBase
{
    protected Context context;

    public CalendarBase(Context context)
    {
        this.context = context;
    }
}
