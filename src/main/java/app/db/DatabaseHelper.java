/*
 * Owns the app's SQLite file and its schema. One helper, built from the application context,
 * creates the transactions, tashims, status and shifts tables on a first open and moves older
 * files forward step by step on upgrade. SQLiteOpenHelper chooses the path by comparing the stored
 * schema version with DATABASE_VERSION, runs it inside a transaction, and then calls onOpen, which
 * turns on foreign keys for writable connections. DatabaseHooks calls run before and after
 * creation, before upgrade and after every open.
 */
package app.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for any file at a lower version, so each
     * schema change needs a matching step there and in onCreate. A file at a higher version
     * reaches the default onDowngrade, which throws.
     */
    private static final int DATABASE_VERSION = 14;
    private static final String DATABASE_NAME = "pnp.db";

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static DatabaseHelper instance;

    /**
     * Held only to hand to the hooks. getInstance always supplies the application context here.
     */
    private final Context context;
    private final DatabaseHooks dbHooks;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.dbHooks = new DatabaseHooks();
    }

    @TargetApi(11)
    private DatabaseHelper(Context context, DatabaseErrorHandler errorHandler) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, errorHandler);
        this.context = context;
        this.dbHooks = new DatabaseHooks();
    }

    /**
     * Builds the single helper on the first call. Later calls return it and ignore their context
     * argument.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = create(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The constructor that takes an error handler exists only from API 11 (Honeycomb), so older
     * devices get the plain one. Both open the same file at the same version.
     */
    private static DatabaseHelper create(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            return createLegacy(context);
        } else {
            return createWithErrorHandler(context);
        }
    }

    @TargetApi(11)
    private static DatabaseHelper createWithErrorHandler(Context context) {
        return new DatabaseHelper(context, new DefaultDatabaseErrorHandler());
    }

    private static DatabaseHelper createLegacy(Context context) {
        return new DatabaseHelper(context);
    }

    private void enableForeignKeys(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            enableForeignKeysPragma(db);
        } else {
            enableForeignKeysNative(db);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void enableForeignKeysNative(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    private void enableForeignKeysPragma(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once for a new file, inside SQLiteOpenHelper's transaction, so a failing statement
        // leaves no partial schema. Every table uses IF NOT EXISTS, so onUpgrade can call this
        // after dropping only transactions. In transactions, UNIQUE (date, stan) makes a second
        // insert with the same date and stan fail unless the caller sets a conflict strategy.
        dbHooks.beforeCreate(context, db);

        //******************** Transaction Table ***************************//
        db.execSQL("CREATE TABLE IF NOT EXISTS transactions ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "process_code TEXT, " +
                "trans_id TEXT, " +
                "timestamp TEXT, " +
                "date TEXT, " +
                "time TEXT, " +
                "mp TEXT, " +
                "response_code TEXT, " +
                "rrn TEXT, " +
                "stan TEXT, " +
                "amount TEXT, " +
                "switch TEXT, " +
                "bill_id TEXT, " +
                "payment_id TEXT, " +
                "charge_serial TEXT, " +
                "rev_set TEXT, " +
                "rs_status TEXT, " +
                "tran_type TEXT, " +
                "operator_type TEXT, " +
                "extra1 TEXT, " +
                "extra2 TEXT, " +
                "extra3 TEXT, " +
                "extra4 TEXT, " +
                "extra5 TEXT, " +
                "extra6 TEXT, " +
                "credit_amount TEXT, " +
                "kala_barg_code TEXT, " +
                "selected_account TEXT, " +
                "sandoghId TEXT ," +
                "familyNameQadir TEXT ," +
                "shenaseGhabzQadir TEXT ," +
                "discountAmount TEXT ," +
                "kahrobaHasPass INTEGER ," +
                "shiftId TEXT , " +
                "CONSTRAINT unique_transaction UNIQUE (date, stan) " +
                ");" +
                "");
        //******************** END Transaction Table ***************************//
        db.execSQL("CREATE TABLE IF NOT EXISTS tashims ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "idx TEXT, " +
                "sheba TEXT, " +
                "bankname TEXT, " +
                "account_holder_name TEXT, " +
                "caption TEXT, " +
                "percent TEXT, " +
                "extra1 TEXT, " +
                "extra2 TEXT, " +
                "extra3 TEXT , " +
                "CONSTRAINT unique_tashims UNIQUE (_id) " +
                ");" +
                "");
        // Every status column has a default, so inserting an empty row stores status_id '1' and
        // '0' in every other column, all as text.
        db.execSQL("CREATE TABLE IF NOT EXISTS status ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "status_id TEXT DEFAULT '1', " +
                "reversal TEXT DEFAULT '0', " +
                "reversal_print TEXT DEFAULT '0', " +
                "advice TEXT DEFAULT '0', " +
                "transaction_print TEXT DEFAULT '0', " +
                "reversal_sokht TEXT DEFAULT '0', " +
                "reversal_print_sokht TEXT DEFAULT '0', " +
                "advice_sokht TEXT DEFAULT '0', " +
                "transaction_print_sokht TEXT DEFAULT '0', " +
                "extra1 TEXT DEFAULT '0', " +
                "extra2 TEXT DEFAULT '0', " +
                "extra3 TEXT DEFAULT '0'  " +
                ");" +
                "");
        // enable is 1 for any shift row inserted without it.
        db.execSQL("CREATE TABLE IF NOT EXISTS shifts ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "start_time TEXT, " +
                "enable INTEGER DEFAULT 1 " +
                ");"
        );
        dbHooks.afterCreate(context, db);
    }

    /**
     * SQLiteOpenHelper calls this after any create or upgrade and on every later open. Foreign
     * keys are turned on only for writable connections, so a read-only handle keeps SQLite's
     * default of off.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        if (!db.isReadOnly()) {
            enableForeignKeys(db);
        }

        dbHooks.afterOpen(context, db);
    }

    /**
     * All checks test the same oldVersion variable from top to bottom. The exact-match steps after
     * the first add one so the next step also runs, and the later <= checks let one file pass through every
     * remaining block. A version 12 file skips every block before the <=12 check, then gains
     * kahrobaHasPass, the shifts table and shiftId. The whole upgrade runs in one transaction, so
     * a failing statement rolls it back and the file keeps its old version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dbHooks.beforeUpgrade(context, db, oldVersion, newVersion);
        boolean statusHasSokht = false;
        // A version 1 file loses its transactions rows: the table is dropped, and onCreate
        // rebuilds it in the current layout, creates any missing tables and runs the create hooks
        // again. The file is then current, so no later step runs.
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS transactions");
            onCreate(db);
            oldVersion = newVersion;
        }
        // IF NOT EXISTS makes this step do nothing when onCreate has already made the table.
        if (oldVersion == 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS tashims ( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "idx TEXT, " +
                    "sheba TEXT, " +
                    "bankname TEXT, " +
                    "account_holder_name TEXT, " +
                    "caption TEXT, " +
                    "percent TEXT, " +
                    "extra1 TEXT, " +
                    "extra2 TEXT, " +
                    "extra3 TEXT , " +
                    "CONSTRAINT unique_tashims UNIQUE (_id) " +
                    ");" +
                    "");
            oldVersion = oldVersion + 1;
        }
        if (oldVersion == 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS status ( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "status_id TEXT DEFAULT '1', " +
                    "reversal TEXT DEFAULT '0', " +
                    "reversal_print TEXT DEFAULT '0', " +
                    "advice TEXT DEFAULT '0', " +
                    "transaction_print TEXT DEFAULT '0', " +
                    "reversal_sokht TEXT DEFAULT '0', " +
                    "reversal_print_sokht TEXT DEFAULT '0', " +
                    "advice_sokht TEXT DEFAULT '0', " +
                    "transaction_print_sokht TEXT DEFAULT '0', " +
                    "extra1 TEXT DEFAULT '0', " +
                    "extra2 TEXT DEFAULT '0', " +
                    "extra3 TEXT DEFAULT '0'  " +
                    ");" +
                    "");
            statusHasSokht = true;
            oldVersion = oldVersion + 1;
        }
        // ADD COLUMN appends the column at the end of the table and fills existing rows with its
        // default: '0' for the status columns, NULL for the transactions columns.
        if (oldVersion == 4) {
            if (!statusHasSokht) {
                db.execSQL("ALTER TABLE status ADD COLUMN reversal_sokht TEXT DEFAULT '0'");
                db.execSQL("ALTER TABLE status ADD COLUMN reversal_print_sokht TEXT DEFAULT '0'");
                db.execSQL("ALTER TABLE status ADD COLUMN advice_sokht TEXT DEFAULT '0'");
                db.execSQL("ALTER TABLE status ADD COLUMN transaction_print_sokht TEXT DEFAULT '0'");
            }
            db.execSQL("ALTER TABLE transactions ADD COLUMN tran_type TEXT ");
            db.execSQL("ALTER TABLE transactions ADD COLUMN operator_type TEXT ");
            db.execSQL("ALTER TABLE transactions ADD COLUMN extra4 TEXT ");
            db.execSQL("ALTER TABLE transactions ADD COLUMN extra5 TEXT ");
            db.execSQL("ALTER TABLE transactions ADD COLUMN extra6 TEXT ");
            oldVersion = oldVersion + 1;
        }
        if (oldVersion <= 9) {
            db.execSQL("ALTER TABLE transactions ADD COLUMN selected_account TEXT ");
            db.execSQL("ALTER TABLE transactions ADD COLUMN kala_barg_code TEXT ");
            db.execSQL("ALTER TABLE transactions ADD COLUMN credit_amount TEXT ");
            oldVersion = oldVersion + 1;
        }
        if (oldVersion <= 10) {
            db.execSQL("ALTER TABLE transactions ADD COLUMN shenaseGhabzQadir TEXT ");
            db.execSQL("ALTER TABLE transactions ADD COLUMN familyNameQadir TEXT ");
            db.execSQL("ALTER TABLE transactions ADD COLUMN sandoghId TEXT ");
            oldVersion = oldVersion + 1;
        }
        // No increment follows this block, but the <= checks below still match. A version 11 file
        // therefore also gets kahrobaHasPass, shifts and shiftId.
        if (oldVersion <= 11) {
            db.execSQL("ALTER TABLE transactions ADD COLUMN discountAmount TEXT ");
        }
        if (oldVersion <= 12) {
            db.execSQL("ALTER TABLE transactions ADD COLUMN kahrobaHasPass INTEGER ");
        }
        // The last step, which brings a file to version 14. It adds the shifts table and the
        // shiftId column; a later version needs its own block after this one.
        if (oldVersion <= 13) {
            db.execSQL("CREATE TABLE IF NOT EXISTS shifts ( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT, " +
                    "start_time TEXT, " +
                    "enable INTEGER DEFAULT 1 " +
                    ");"
            );
            db.execSQL("ALTER TABLE transactions ADD COLUMN shiftId TEXT ");
        }


    }
}
