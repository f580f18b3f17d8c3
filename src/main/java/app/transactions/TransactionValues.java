/*
 * Collects column values for one transactions row through chained setters, each putting a single
 * key into the inherited values container and returning this. A caller sets only the columns it
 * wants written. It then calls updateWhere or deleteWhere with a TransactionFilter, or the
 * inherited insert. All of these go through the ContentResolver to TransactionContract.contentUri.
 */
package app.transactions;

import android.content.Context;
import android.net.Uri;

import provider.ContentWriter;

public class TransactionValues extends ContentWriter
{
    public TransactionValues setKalaBargCode(String kalaBargCode)
    {
        values.put("kala_barg_code", kalaBargCode);
        return this;
    }

    public TransactionValues setSandoghId(String sandoghId)
    {
        values.put("sandoghId", sandoghId);
        return this;
    }

    /**
     * Stores the Integer as given; readRecord later reads this column back with getInt.
     */
    public TransactionValues setHasPass( Integer kahrobaHasPass)
    {
        values.put("kahrobaHasPass", kahrobaHasPass);
        return this;
    }

    public TransactionValues setShiftId(String shiftId)
    {
        values.put("shiftId", shiftId);
        return this;
    }

    public TransactionValues setShenaseGhabz(String shenaseGhabzQadir)
    {
        values.put("shenaseGhabzQadir", shenaseGhabzQadir);
        return this;
    }

    public TransactionValues setTransId(String transId)
    {
        values.put("trans_id", transId);
        return this;
    }

    public TransactionValues setRsStatus(String rsStatus)
    {
        values.put("rs_status", rsStatus);
        return this;
    }

    public TransactionValues setFamilyName(String familyNameQadir)
    {
        values.put("familyNameQadir", familyNameQadir);
        return this;
    }

    public TransactionValues setRevSet(String revAdo)
    {
        values.put("rev_set", revAdo);
        return this;
    }

    public TransactionValues setPaymentId(String paymentId)
    {
        values.put("payment_id", paymentId);
        return this;
    }

    public TransactionValues setTimestamp(String timestamp)
    {
        values.put("timestamp", timestamp);
        return this;
    }

    public TransactionValues setSelectedAccount(String selectedAccount)
    {
        values.put("selected_account", selectedAccount);
        return this;
    }

    public TransactionValues setAmount(String amount)
    {
        values.put("amount", amount);
        return this;
    }

    public TransactionValues setStan(String stan)
    {
        values.put("stan", stan);
        return this;
    }

    public TransactionValues setTime(String time)
    {
        values.put("time", time);
        return this;
    }

    public TransactionValues setMp(String mp)
    {
        values.put("mp", mp);
        return this;
    }

    public TransactionValues setBillId(String billId)
    {
        values.put("bill_id", billId);
        return this;
    }

    public TransactionValues setChargeSerial(String chargeSerial)
    {
        values.put("charge_serial", chargeSerial);
        return this;
    }

    /**
     * updateRsStatusAndResponseCode stores its state token in this column.
     */
    public TransactionValues setExtra2(String extra2)
    {
        values.put("extra2", extra2);
        return this;
    }

    /**
     * insertTransaction passes the transaction type here, so extra1 holds it rather than
     * tran_type.
     */
    public TransactionValues setExtra1(String extra1)
    {
        values.put("extra1", extra1);
        return this;
    }

    /**
     * updateRrnAndResponse stores the stan value in this column.
     */
    public TransactionValues setExtra3(String extra3)
    {
        values.put("extra3", extra3);
        return this;
    }

    public TransactionValues setRrn(String rrn)
    {
        values.put("rrn", rrn);
        return this;
    }

    public TransactionValues setResponseCode(String responseCode)
    {
        values.put("response_code", responseCode);
        return this;
    }

    public TransactionValues setProcessCode(String processCode)
    {
        values.put("process_code", processCode);
        return this;
    }

    public TransactionValues setDate(String date)
    {
        values.put("date", date);
        return this;
    }

    public TransactionValues setCreditAmount(String creditAmount)
    {
        values.put("credit_amount", creditAmount);
        return this;
    }

    public TransactionValues setSwitch(String _switch)
    {
        values.put("switch", _switch);
        return this;
    }

    public TransactionValues setDiscountAmount(String discountAmount)
    {
        values.put("discountAmount", discountAmount);
        return this;
    }


    /**
     * Updates the rows matched by the filter's selection and arguments, using only the columns set
     * so far. Returns the count the resolver reports. A null filter passes a null selection and
     * null arguments, so the provider gets no row restriction.
     */
    public int updateWhere(Context context, TransactionFilter transactionFilter)
    {
        return context.getContentResolver().update(getUri(), getValues(), transactionFilter == null ? null : transactionFilter.getSelection(), transactionFilter != null ? transactionFilter.getSelectionArgs() : null);
    }

    /**
     * Every insert, update and delete made through this class targets the transactions content
     * Uri.
     */
    @Override
    public Uri getUri()
    {
        return TransactionContract.contentUri;
    }

    /**
     * Deletes the rows matched by the filter and returns the count. As with updateWhere, a null
     * filter sends no selection.
     */
    public int deleteWhere(Context context, TransactionFilter transactionFilter)
    {
        return context.getContentResolver().delete(getUri(), transactionFilter == null ? null : transactionFilter.getSelection(), transactionFilter != null ? transactionFilter.getSelectionArgs() : null);
    }
}
