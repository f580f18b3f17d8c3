/*
 * Base of the app's SQLite content provider. A subclass maps each Uri to its table, id column,
 * default order and selection (buildQueryParams) and names its open helper; this class runs
 * insert, bulkInsert, query, update and delete on that helper and notifies observers of the Uri.
 * The helper is kept in the static databaseHelper, set in onCreate, so static raw queries reach it.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class BaseContentProvider extends ContentProvider {

    /**
     * What buildQueryParams works out for one Uri: the table written to, the tables read from,
     * its id column, the full selection and the default sort order.
     */
    public static class QueryParams {
        public String table;
        public String tables;
        public String idColumn;
        public String selection;
        public String orderBy;
    }

    protected static SQLiteOpenHelper databaseHelper;

    protected abstract QueryParams buildQueryParams(Uri uri, String selection, String[] projection);

    /**
     * True when a bulk insert should run inside one SQLite transaction.
     */
    protected abstract boolean usesTransactions();

    protected abstract SQLiteOpenHelper getOpenHelper();

    @Override
    public boolean onCreate() {
        databaseHelper = getOpenHelper();
        return true;
    }

    /**
     * Returns the Uri with the new row id appended, e.g. .../transactions/42.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        QueryParams queryParams = buildQueryParams(uri, null, null);
        long rowId = databaseHelper.getWritableDatabase().insertOrThrow(queryParams.table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri.buildUpon().appendEncodedPath(String.valueOf(rowId)).build();
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        QueryParams queryParams = buildQueryParams(uri, null, null);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = 0;
        if (usesTransactions()) {
            db.beginTransaction();
        }
        try {
            for (ContentValues value : values) {
                if (db.insert(queryParams.table, null, value) != -1) {
                    count++;
                }
            }
            if (usesTransactions()) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (usesTransactions()) {
                db.endTransaction();
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * A null sortOrder takes the table's default order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        QueryParams queryParams = buildQueryParams(uri, selection, projection);
        Cursor cursor = databaseHelper.getReadableDatabase().query(queryParams.tables, projection, queryParams.selection,
                selectionArgs, null, null, sortOrder == null ? queryParams.orderBy : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        QueryParams queryParams = buildQueryParams(uri, selection, null);
        int count = databaseHelper.getWritableDatabase().update(queryParams.table, values, queryParams.selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        QueryParams queryParams = buildQueryParams(uri, selection, null);
        int count = databaseHelper.getWritableDatabase().delete(queryParams.table, queryParams.selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
