/*
 * Reads, inserts and updates shift rows through the content resolver, and maps each row that is
 * read into a ScheduleItem. Reads query the shifts URI directly with their own projection and
 * always close the cursor in a finally block. Writes go through ShiftUpdate, and updates are
 * limited to one row id by a ShiftSelection.
 */
package app.shifts;

import static app.shifts.ShiftsContract._ID;
import static app.shifts.ShiftsContract.contentUri;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import schedule.ScheduleItem;

public class ShiftQueries {

    public static ArrayList<ScheduleItem> getAllEnabledShifts(Context context) {
        ArrayList<ScheduleItem> shiftList = new ArrayList<>();
        // Columns are looked up by name below, so this order does not have to match the
        // ScheduleItem argument order.
        String[] projection = {_ID, "start_time", "name", "enable"};
        String selection = "enable = ?";
        // Bound as a string, matching how ShiftUpdate stores enable; only rows whose enable equals
        // "1" are returned.
        String[] selectionArgs = {"1"};
        // Ascending id order gives a stable list order across calls.
        String sortOrder = _ID + " ASC";

        Cursor cursor = context.getContentResolver().query(
                contentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );
        // A null cursor or an empty result yields an empty list, never null.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {

                        ScheduleItem shift = new ScheduleItem(
                                cursor.getInt(cursor.getColumnIndex(_ID)),
                                cursor.getString(cursor.getColumnIndex("start_time")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getInt(cursor.getColumnIndex("enable"))
                        );
                        shiftList.add(shift);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return shiftList;
    }

    public static ScheduleItem getShiftById(Context context, String shiftId) {
        // Null or empty ids return null without touching the resolver.
        if (shiftId == null || shiftId.isEmpty()) return null;

        String[] projection = {_ID, "start_time", "name", "enable"};
        String selection = _ID + " = ?";
        String[] selectionArgs = {shiftId};

        Cursor cursor = context.getContentResolver().query(
                contentUri,
                projection,
                selection,
                selectionArgs,
                null
        );
        if (cursor != null) {
            try {
                // Only the first matching row is read; the finally block still closes the cursor
                // after the return value is built.
                if (cursor.moveToFirst()) {
                    return new ScheduleItem(
                            cursor.getInt(cursor.getColumnIndex(_ID)),
                            cursor.getString(cursor.getColumnIndex("start_time")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getInt(cursor.getColumnIndex("enable"))
                    );
                }
            } finally {
                cursor.close();
            }
        }
        // Reached when the cursor is null or no row has this id.
        return null;
    }

    public static int insertShift(Context context, String name, String startTime) {
        ShiftUpdate update = new ShiftUpdate();
        // New shifts always start enabled.
        update.setName(name)
                .setStartTime(startTime)
                .setEnable("1");
        // The new id is parsed from the last path segment of the URI that insert returns: a URI
        // ending in /12 gives 12. A non-numeric segment makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(update.insert(context).getLastPathSegment());
    }

    public static int updateShift(Context context, int id, String name, String startTime, String enable) {
        ShiftUpdate update = new ShiftUpdate();
        update.setName(name);
        update.setStartTime(startTime);
        // All three columns are overwritten, so callers must pass the current values of any fields
        // they mean to keep.
        update.setEnable(enable);
        ShiftSelection selection = new ShiftSelection();
        selection.whereIds(id);
        // Returns the number of rows changed, which is 0 when no shift has this id.
        return update.applyUpdate(context, selection);
    }
}
