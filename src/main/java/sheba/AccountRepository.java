/*
 * Reads and changes rows of the tashims table, where each row belongs to an owner number stored as
 * text in extra2 and is looked up by its idx value. Reads go through the content resolver directly
 * or through AccountQuery, and writes go through AccountWriter. The list and lookup methods sort
 * by _ID ascending, so the lowest _ID wins when several rows match.
 */
package sheba;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import app.prefs.AppPreferences;
import ui.format.FormatUtils;

public class AccountRepository {

    public static void removeForOwner(Context context, int cusseqno) {
        AccountQuery query = new AccountQuery();
        // The owner number is matched as text, so 42 becomes "42".
        String cus = "" + cusseqno;
        query.whereExtra2(cus);
        query.delete(context);
    }

    private static Account rowToRecord(Cursor c) {
        // Constructor order differs from column order: extra1 is passed fourth, before bankname,
        // and percent comes last.
        Account r = new Account(c.getString(c.getColumnIndex(AccountContract._ID)),
                c.getString(c.getColumnIndex("idx")),
                c.getString(c.getColumnIndex("sheba")),
                c.getString(c.getColumnIndex("extra1")),
                c.getString(c.getColumnIndex("bankname")),
                c.getString(c.getColumnIndex("account_holder_name")),
                c.getString(c.getColumnIndex("caption")),
                c.getString(c.getColumnIndex("percent"))
        );
        return r;

    }

    public static ArrayList<Account> listForOwner(Context context, int cusseqno) {
        ArrayList<Account> st = new ArrayList<>();
        String accCuSeq = "" + cusseqno;
        Cursor c;

        String where = "extra2" + "=?";
        String sort = AccountContract._ID + " ASC";
        String[] args = {accCuSeq};
        // Passes a null projection so every column, including percent, is available to
        // rowToRecord.
        c = context.getContentResolver().query(AccountContract.CONTENT_URI, null, where, args, sort);

        // With no matching rows moveToFirst is false and the empty list is returned.
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                Account a = AccountRepository.rowToRecord(c);
                st.add(a);
                c.moveToNext();
            }
        }
        c.close();
        return st;

    }


    /**
     * Returns "" when the owner has no rows; otherwise a non-empty selected account from
     * AppPreferences takes precedence, without being checked against the owner's rows, and only
     * then the title of the row with the lowest _ID.
     */
    public static String getDefaultCaption(Context context, int cusseqno) {
        ArrayList<Account> lst = listForOwner(context, cusseqno);
        if (lst.isEmpty()) return "";

        String preferredAccountIdx = AppPreferences.getInstance().getSelectedAccount();
        if (preferredAccountIdx != null && !preferredAccountIdx.isEmpty())
            return preferredAccountIdx;

        return lst.get(0).getTitle();
    }



    /**
     * The caption argument is matched against the idx column together with the owner number;
     * returns sheba of the first match by _ID, or null when none matches.
     */
    public static String getShebaByIdx(Context context, String caption, int cusseqno) {

        Cursor cur = context.getContentResolver().query(
                AccountContract.CONTENT_URI,
                new String[]{"sheba"},
                "idx" + "= ? AND " + "extra2" + " = ? ",
                new String[]{caption, "" + cusseqno},
                AccountContract._ID + " ASC");

        if (cur.moveToFirst()) {
            String sheba = cur.getString(cur.getColumnIndex("sheba"));
            cur.close();
            return sheba;
        }
        cur.close();
        return null;

    }


    /**
     * Same lookup as getShebaByIdx, but returns the extra1 column.
     */
    public static String getExtra1ByIdx(Context context, String caption, int cusseqno) {

        Cursor cur = context.getContentResolver().query(
                AccountContract.CONTENT_URI,
                new String[]{"extra1"},
                "idx" + "= ? AND " + "extra2" + " = ? ",
                new String[]{caption, "" + cusseqno},
                AccountContract._ID + " ASC");

        if (cur.moveToFirst()) {
            String extra1 = cur.getString(cur.getColumnIndex("extra1"));
            cur.close();
            return extra1;
        }
        cur.close();
        return null;

    }


    public static int insertRecord(Context context, String idx, String caption, int cusseqno) {
        AccountWriter writer = new AccountWriter();
        writer.setIdx(idx).setCaption(caption).setExtra2("" + cusseqno);
        Uri res = writer.insert(context);
        // The provider's returned Uri ends in the new row id, which is parsed as an int; a
        // non-numeric last segment throws NumberFormatException.
        return Integer.parseInt(res.getLastPathSegment());
    }


    public static int insertFull(Context context, String caption, String sheba, String idx, String accountHolderName, String bankName, String cusSeqno) {

        AccountWriter t = new AccountWriter();

        // idx is written to both the idx and extra1 columns.
        t.setIdx(idx).setSheba(sheba).setExtra1(idx).setBankName(bankName).setAccountHolderName(accountHolderName)
                .setCaption(caption).setExtra2(cusSeqno);
        Uri r = t.insert(context);
        return Integer.parseInt(r.getLastPathSegment());
    }


    /**
     * Matches on idx only, across all owners; the cursor is closed before returning.
     */
    public static boolean existsForIdx(Context context, String caption) {
        AccountQuery t = new AccountQuery();
        t.whereIdx(caption);

        CardInfo i = t.query(context);
        boolean exists = i.getCount() > 0;
        i.close();
        return exists;
    }


    /**
     * Writes only sheba, bankname and account_holder_name; every row whose idx equals caption is
     * updated regardless of owner, and the result is the number of rows changed.
     */
    public static int updateRecord(Context context, String caption, String sheba, String bankName, String accountHolderName) {
        AccountWriter writer = new AccountWriter();

        writer.setSheba(sheba).setBankName(bankName).setAccountHolderName(accountHolderName);
        AccountQuery writerQuery = new AccountQuery();
        writerQuery.whereIdx(caption);
        return writer.update(context, writerQuery);
    }

    public static int updatePercent(Context context, String idx, String percent) {
        AccountWriter writer = new AccountWriter();

        // The percent text is passed through FormatUtils.toEnglishDigits before it is stored.
        writer.setPercent(FormatUtils.toEnglishDigits(percent));
        AccountQuery writerQuery = new AccountQuery();
        writerQuery.whereIdx(idx);
        return writer.update(context, writerQuery);
    }


}
