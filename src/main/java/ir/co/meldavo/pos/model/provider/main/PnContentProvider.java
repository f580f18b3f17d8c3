/*
 * Content provider for the authority ir.co.meldavo.pos.provider.main over four SQLite tables:
 * transactions, tashims, status and shifts. Each table is reachable as a whole or as a single row
 * by numeric id. It supplies the BaseContentProvider hooks: buildQueryParams maps a URI to its
 * table, id column, tables, default order and a selection with the row id prepended, and
 * getOpenHelper returns the shared DatabaseHelper. The public CRUD overrides forward straight to
 * the base class. rawQuery offers a static way to run raw SQL on the readable database.
 */
package ir.co.meldavo.pos.model.provider.main;

import app.persistence.StatusContract;

import app.shifts.ShiftsContract;

import app.db.DatabaseHelper;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import provider.BaseContentProvider;

public class PnContentProvider extends BaseContentProvider {
    private static final String TAG = PnContentProvider.class.getSimpleName();

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    //Uri match codes for the tables and their single rows
    private static final int TRANSACIONS = 0;
    /**
     * Codes come in pairs, table then row. buildQueryParams and getType both switch on them, so a
     * new table needs entries in the static block, both switches of buildQueryParams and getType.
     */
    private static final int TRANSACION_ID = 1;

    private static final int TASHIMS = 2;
    private static final int TASHIM_ID = 3;

    private static final int STATUSES = 4;
    private static final int STATUS_ID = 5;

    private static final int SHIFTS = 6;
    private static final int SHIFT_ID = 7;

    //Contentprovider information
    private static final String AUTHORITY = "ir.co.meldavo.pos.provider.main";

    //All paths

    private static final String TRANSACIONS_CONTENT_PATH = "transactions";

    private static final String TASHIMS_CONTENT_PATH = "tashims";

    private static final String STATUSES_CONTENT_PATH = "status";

    private static final String SHIFTS_CONTENT_PATH = "shifts";

    static {
        uriMatcher.addURI(AUTHORITY, TRANSACIONS_CONTENT_PATH, TRANSACIONS);
        // '#' matches only a numeric segment, so transactions/abc yields NO_MATCH and
        // buildQueryParams rejects it.
        uriMatcher.addURI(AUTHORITY, TRANSACIONS_CONTENT_PATH + "/#", TRANSACION_ID);

        uriMatcher.addURI(AUTHORITY, TASHIMS_CONTENT_PATH, TASHIMS);
        uriMatcher.addURI(AUTHORITY, TASHIMS_CONTENT_PATH + "/#", TASHIM_ID);

        uriMatcher.addURI(AUTHORITY, STATUSES_CONTENT_PATH, STATUSES);
        uriMatcher.addURI(AUTHORITY, STATUSES_CONTENT_PATH + "/#", STATUS_ID);

        uriMatcher.addURI(AUTHORITY, SHIFTS_CONTENT_PATH, SHIFTS);
        uriMatcher.addURI(AUTHORITY, SHIFTS_CONTENT_PATH + "/#", SHIFT_ID);
    }

    /**
     * Both the table code and the row code of a table get identical table, idColumn, tables and
     * orderBy values; only the selection differs. Any URI the matcher does not know throws
     * IllegalArgumentException before a query is built.
     */
    @Override
    protected QueryParams buildQueryParams(Uri uri, String selection, String[] projection)
    {
        QueryParams queryParams = new QueryParams();
        String id = null;

        int match = uriMatcher.match(uri);
        switch (match) {
            case TRANSACIONS:
            case TRANSACION_ID:
                queryParams.table = "transactions";
                queryParams.idColumn = "_id";
                queryParams.tables = "transactions";
                // Transactions are listed newest first by timestamp and tashims by descending _id.
                // Status and shifts take the default orders from their contracts.
                queryParams.orderBy = "transactions.timestamp DESC";
                break;
            case TASHIMS:
            case TASHIM_ID:
                queryParams.table = "tashims";
                queryParams.idColumn = "_id";
                queryParams.tables = "tashims";
                queryParams.orderBy = "tashims._id DESC";
                break;
            case STATUSES:
            case STATUS_ID:
                queryParams.table = "status";
                queryParams.idColumn = "_id";
                queryParams.tables = "status";
                queryParams.orderBy = StatusContract.defaultOrder;
                break;
            case SHIFTS:
            case SHIFT_ID:
                queryParams.table = "shifts";
                queryParams.idColumn = "_id";
                queryParams.tables = "shifts";
                queryParams.orderBy = ShiftsContract.defaultOrder;
                break;
            default:
                throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
        }

        // For a single-row URI, id ends as the last path segment, which the matcher has already
        // ensured is numeric. For table URIs it stays null.
        switch (match) {
            case TRANSACION_ID:
                id = uri.getLastPathSegment();
                break;
            case TASHIM_ID:
                id = uri.getLastPathSegment();
                break;
            case STATUS_ID:
                id = uri.getLastPathSegment();
                break;
            case SHIFT_ID:
                id = uri.getLastPathSegment();
                break;
        }
        // Example: for shifts/7 with selection "a=1 or b=2", the result is shifts._id=7 and (a=1
        // or b=2). The parentheses keep the caller's OR terms from escaping the id filter.
        if (id != null) {
            if (selection != null) {
                queryParams.selection = queryParams.table + "." + queryParams.idColumn + "=" + id
                        + " and (" + selection + ")";
            }
            else {
                queryParams.selection = queryParams.table + "." + queryParams.idColumn + "=" + id;
            }
        }
        else {
            // Table URIs pass the caller's selection through unchanged, including null.
            queryParams.selection = selection;
        }
        return queryParams;
    }

    @Override
    protected boolean usesTransactions() {
        return false;
    }

    @Override
    protected SQLiteOpenHelper getOpenHelper() {
        return DatabaseHelper.getInstance(getContext());
    }

    @Override
    public String getType(Uri uri) {
        // Unknown URIs return null here, unlike buildQueryParams, which throws. Dir types describe
        // whole tables and item types describe single rows.
        switch (uriMatcher.match(uri)) {
            case TRANSACIONS:
                return "vnd.android.cursor.dir/transactions";
            case TRANSACION_ID:
                return "vnd.android.cursor.item/transactions";
            case TASHIMS:
                return "vnd.android.cursor.dir/tashims";
            case TASHIM_ID:
                return "vnd.android.cursor.item/tashims";
            case STATUSES:
                return "vnd.android.cursor.dir/status";
            case STATUS_ID:
                return "vnd.android.cursor.item/status";
            case SHIFTS:
                return "vnd.android.cursor.dir/shifts";
            case SHIFT_ID:
                return "vnd.android.cursor.item/shifts";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(uri, values);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, selection, selectionArgs);
    }

    public static Cursor rawQuery(String query) {
        // Being static, this reads the static databaseHelper field, which is not declared here,
        // rather than calling getOpenHelper. The SQL runs exactly as given with no bind arguments,
        // and the caller must close the returned Cursor.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        return db.rawQuery(query, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }
}
