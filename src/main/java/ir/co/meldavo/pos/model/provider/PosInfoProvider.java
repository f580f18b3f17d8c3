package ir.co.meldavo.pos.model.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import ui.format.FormatUtils;

import app.prefs.AppPreferences;

public class PosInfoProvider extends ContentProvider
{
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Match code for the terminal path; its value only needs to differ from NO_MATCH.
     */
    private static final int TERMINAL = 6;

    static {
        uriMatcher.addURI("ir.co.meldavo.pos.d300.posInfo", "terminal", TERMINAL);
    }

    /**
     * Must stay in step with the authority and path registered in the static block, or queries on
     * it will not match.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://ir.co.meldavo.pos.d300.posInfo/terminal");

    private Cursor buildTerminalCursor() {
        // Each preference is read twice, once for the null check and once for the value, and null
        // passes through unformatted. The -1 argument is handed to AppPreferences unchanged.
        String terminalId = AppPreferences.getInstance().getTerminalId(-1) != null ? FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1)) : null;

        String merchant_id = AppPreferences.getInstance().getMerchantId(-1) != null ? FormatUtils.toEnglishDigits(AppPreferences.getInstance().getMerchantId(-1)) : null;

        // merchantName ends up as the stored name, or null when none is stored.
        String merchantName = AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : null;

        MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                "terminalId",
                "merchantId",
                "merchantName"
        });
        // Always exactly one row, in the declared column order, even when all three values are
        // null.
        matrixCursor.addRow(new Object[] {terminalId,merchant_id,merchantName});
        return matrixCursor;
    }

    // The provider is read-only: updating, inserting and deleting are not supported.
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case TERMINAL:
                // Reported as a dir type even though the cursor always holds a single row.
                return "vnd.android.cursor.dir/vnd.ir.co.pna.pos.d300.posInfo.terminal";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean onCreate() {
        // Nothing is cached. Values are read from preferences at query time, so preference changes
        // show in the next query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String whereClause, String[] parameters, String sortOrder) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case TERMINAL:
                return buildTerminalCursor();
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String where, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

}
