/*
 * Holds empty callbacks that DatabaseHelper calls around creating, upgrading and opening the
 * database; each one does nothing.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHooks {
    public void beforeCreate(Context context, SQLiteDatabase db) { }
    public void afterCreate(Context context, SQLiteDatabase db) { }
    public void beforeUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) { }
    public void afterOpen(Context context, SQLiteDatabase db) { }
}
