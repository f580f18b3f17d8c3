/*
 * Each test starts from a fresh process state and a registered main content provider, then goes
 * through the public query, flag and repository calls and checks what they read back. The last
 * test instead leaves a database file at version 4 and opens it through DatabaseHelper to check
 * the upgrade to 14.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

import app.persistence.PersistenceFlags;
import app.persistence.StatusDao;
import app.prefs.AppPreferences;
import app.transactions.TransactionQueries;
import app.transactions.TransactionRecord;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.model.provider.main.PnContentProvider;
import sheba.Account;
import sheba.AccountRepository;

/**
 * The data layer through PnContentProvider: a transaction row as the payment flows write, update
 * and report it; the pending-work flags; the account shares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLayerTest {
    /**
     * Set in setUp after the singletons are reset, so each test uses its own application context.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The singletons would otherwise keep an earlier test's context
        start.StartApp.newProcess();
        context = Application.getAppContext();
        // Registers the provider under its authority so the ContentResolver calls made by
        // TransactionQueries, StatusDao and AccountRepository can reach it.
        Robolectric.setupContentProvider(PnContentProvider.class, "ir.co.meldavo.pos.provider.main");
        // Every test starts with switch type 0 in the preferences before any row is written or
        // queried.
        AppPreferences.getInstance().setSwitchType(0);
    }

    @Test
    public void purchaseRowIsWrittenUpdatedByItsIdAndReported() {
        // What a purchase client does before it sends the request
        TransactionQueries.startTransaction(context, "000000", "50000", "6037991234567890=2512", null, null, null, null, null);
        // On an empty table the first transaction gets id "1", which startTransaction stores as
        // the last transaction id.
        String transId = AppPreferences.getInstance().getLastTransactionId();
        assertEquals("1", transId);

        // The client's update on the reply, then the purchase screen's on approval
        TransactionQueries.updateResponseWithDiscount(context, transId, "123456789012", null, null, null, "R", "199", null, null, null);
        // The assertions below expect response code "00" after both updates, so the approval's
        // code is the one kept.
        TransactionQueries.applyRevAdv(context, transId, "S", "00", null, null);

        // The record is looked up with the id that startTransaction returned through the
        // preferences.
        TransactionRecord record = TransactionQueries.findFirstByProcessCode(context, transId);
        assertEquals("00", record.getResponseCode());
        assertEquals("123456789012", record.getRrn());
        // The track "6037991234567890=2512" is stored masked: the first 6 and last 4 PAN digits
        // are kept and the middle becomes ***, giving 603799***7890.
        assertEquals("603799***7890", record.getPan());
        assertEquals("50000", record.getAmount());
        assertEquals("0", record.getTerminalId());
        // The latest row with code 2112 is this purchase, so the row was written with that code.
        assertEquals(transId, TransactionQueries.findLatestByCode(context, 2112).getTransId());

        // The range from 0 to now includes the row, which was written just before this moment.
        long now = System.currentTimeMillis();
        // Empty account and shift strings still match the row, so here they do not narrow the
        // result.
        Cursor rows = TransactionQueries.queryBySwitch(context, 2112, 0L, now, 0, "", "");
        assertEquals(1, rows.getCount());
        rows.close();
        // One row of 50000 gives totalAmount 50000 and count 1; null account and shift do not
        // filter the summary either.
        Cursor sum = TransactionQueries.querySummaryBySwitch(context, 0L, now, 2112, 0, null, null);
        assertTrue(sum.moveToFirst());
        assertEquals(50000L, sum.getLong(sum.getColumnIndex("totalAmount")));
        assertEquals(1, sum.getInt(sum.getColumnIndex("count")));
        sum.close();
    }

    @Test
    public void statusFlagsAreSetAndCleared() {
        // The status row MainActivity seeds on the first start
        StatusDao.insertStatus(context, "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        // The seeded row leaves the reversal flag off.
        assertFalse(PersistenceFlags.isReversalNeeded());

        // Setting two flags leaves the print flag unset, so each flag changes only its own column.
        PersistenceFlags.setReversalNeeded(true);
        PersistenceFlags.setAdviceNeeded(true);
        assertTrue(PersistenceFlags.isReversalNeeded());
        assertTrue(PersistenceFlags.isAdviceNeeded());
        assertFalse(PersistenceFlags.isTransactionPrintNeeded());

        // Clearing reversal keeps advice set, which shows the flags change independently.
        PersistenceFlags.setReversalNeeded(false);
        assertFalse(PersistenceFlags.isReversalNeeded());
        assertTrue(PersistenceFlags.isAdviceNeeded());
    }

    @Test
    public void accountSharesAreStoredAndSummed() {
        // Two SIPA accounts from the configuration reply, then the shares set on the account screen
        AccountRepository.insertFull(context, "Main", "IR010000000000000000000001", "1", "Ali", "Melli", "1");
        AccountRepository.insertFull(context, "Second", "IR020000000000000000000002", "2", "Reza", "Mellat", "1");
        // Shares are set by index, 60 and 40, so together they make 100.
        AccountRepository.updatePercent(context, "1", "60");
        AccountRepository.updatePercent(context, "2", "40");

        // Owner 1 matches the last argument of both inserts, so both rows are returned.
        ArrayList<Account> accounts = AccountRepository.listForOwner(context, 1);
        assertEquals(2, accounts.size());
        double total = 0;
        for (Account account : accounts) {
            total += Double.parseDouble(account.getShare());
        }
        // Shares are stored as strings and parsed here; 60 + 40 must total exactly 100 (delta 0).
        assertEquals(100, total, 0);
        // The assertion expects insertion order, so "Main" with index "1" comes first.
        assertEquals("Main", accounts.get(0).getTitle());
        assertEquals("1", accounts.get(0).getIndex());
        // The IBAN is looked up by index "2" within owner 1.
        assertEquals("IR020000000000000000000002", AccountRepository.getShebaByIdx(context, "2", 1));

        // Removing by owner leaves the list empty.
        AccountRepository.removeForOwner(context, 1);
        assertTrue(AccountRepository.listForOwner(context, 1).isEmpty());
    }

    @Test
    public void fileOfAnOlderVersionOpensUpgraded() {
        // What version 4 of the app left: its tables without the columns later versions add
        File path = context.getDatabasePath("pnp.db");
        // The databases folder may not exist yet in a fresh environment, and openOrCreateDatabase
        // needs it.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, process_code TEXT)");
        old.execSQL("CREATE TABLE status (_id INTEGER PRIMARY KEY AUTOINCREMENT, status_id TEXT DEFAULT '1')");
        // Version 4 makes the helper run its upgrade path to 14 instead of creating the tables.
        old.setVersion(4);
        old.close();

        // getReadableDatabase opens the file and triggers the upgrade.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        assertEquals(14, db.getVersion());
        // rawQuery throws SQLiteException if a column is missing, so running and closing these
        // queries is the check that the upgrade added them.
        db.rawQuery("SELECT selected_account, shiftId FROM transactions", null).close();
        db.rawQuery("SELECT reversal_sokht FROM status", null).close();
    }
}
