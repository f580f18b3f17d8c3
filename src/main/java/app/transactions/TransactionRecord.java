/*
 * One row of the transactions table as read by TransactionQueries.readRecord. Readers name the
 * columns in several ways, so a column may have more than one getter. cvm is kahrobaHasPass: 0
 * (NULL) for a card, 1 for a Kahroba purchase without PIN, 2 for one with PIN.
 */
package app.transactions;

/**
 * Every getter returns a raw column string unchanged. Several getters share one field, so renaming
 * or changing a field changes what all of its getters return.
 */
public class TransactionRecord
{
    private final String transId;
    private final String processCode;
    private final String date;
    private final String time;
    private final String timestamp;
    private final String mp;
    private final String responseCode;
    private final String rrn;
    private final String stan;
    private final String amount;
    private final String billId;
    private final String paymentId;
    private final String chargeSerial;
    private final String revSet;
    private final String rsStatus;
    private final String extra1;
    private final String extra2;
    private final String extra3;
    private final String switchType;
    private final String tranType;
    private final String operatorType;
    private final String creditAmount;
    private final String kalaBargCode;
    private final String selectedAccount;
    private final String sandoghId;
    private final String familyNameQadir;
    private final String shenaseGhabzQadir;
    private final String discountAmount;
    /**
     * This is the only public and non-final field, so callers may overwrite it after construction.
     * It holds kahrobaHasPass boxed from the constructor's int, so it starts out non-null.
     */
    public Integer cvm;
    private final String shiftId;

    /**
     * The parameters are positional and all but one are String. Swapping two String arguments
     * still compiles and silently moves a column into the wrong field, so callers must keep this
     * exact order.
     */
    public TransactionRecord(String transId, String processCode, String date, String time, String timestamp,
                             String mp, String responseCode, String rrn, String stan, String amount,
                             String billId, String paymentId, String chargeSerial, String revSet, String rsStatus,
                             String extra1, String extra2, String extra3, String switchType, String tranType,
                             String operatorType, String creditAmount, String kalaBargCode, String selectedAccount,
                             String sandoghId, String familyNameQadir, String shenaseGhabzQadir,
                             String discountAmount, int kahrobaHasPass, String shiftId)
    {
        this.transId = transId;
        this.processCode = processCode;
        this.date = date;
        this.time = time;
        this.timestamp = timestamp;
        this.mp = mp;
        this.responseCode = responseCode;
        this.rrn = rrn;
        this.stan = stan;
        this.amount = amount;
        this.billId = billId;
        this.paymentId = paymentId;
        this.chargeSerial = chargeSerial;
        this.revSet = revSet;
        this.rsStatus = rsStatus;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.switchType = switchType;
        this.tranType = tranType;
        this.operatorType = operatorType;
        this.creditAmount = creditAmount;
        this.kalaBargCode = kalaBargCode;
        this.selectedAccount = selectedAccount;
        this.sandoghId = sandoghId;
        this.familyNameQadir = familyNameQadir;
        this.shenaseGhabzQadir = shenaseGhabzQadir;
        this.discountAmount = discountAmount;
        this.cvm = kahrobaHasPass;
        this.shiftId = shiftId;
    }

    // trans_id
    public String getTransId()
    {
        return transId;
    }

    // process_code
    public String getProcessCode()
    {
        return processCode;
    }

    /**
     * Returns the same process_code value as getProcessCode.
     */
    public String getTransactionCode()
    {
        return processCode;
    }

    // date
    public String getDate()
    {
        return date;
    }

    // time
    public String getTime()
    {
        return time;
    }

    // timestamp (epoch millis)
    public String getTimestamp()
    {
        return timestamp;
    }

    /**
     * getDateTime and getLocation both return the timestamp column, the same string as
     * getTimestamp, not a formatted date or a place.
     */
    public String getDateTime()
    {
        return timestamp;
    }

    public String getLocation()
    {
        return timestamp;
    }

    // mp, the card number
    public String getPan()
    {
        return mp;
    }

    /**
     * getCardNumber and getBatchNo both return the mp column, the same value as getPan.
     */
    public String getCardNumber()
    {
        return mp;
    }

    public String getBatchNo()
    {
        return mp;
    }

    // response_code
    public String getResponseCode()
    {
        return responseCode;
    }

    /**
     * Returns the response_code column, the same value as getResponseCode.
     */
    public String getAuthCode()
    {
        return responseCode;
    }

    // rrn
    public String getRrn()
    {
        return rrn;
    }

    /**
     * getReferenceNumber, getRefNumber and getReference all return the rrn column, the same value
     * as getRrn.
     */
    public String getReferenceNumber()
    {
        return rrn;
    }

    public String getRefNumber()
    {
        return rrn;
    }

    public String getReference()
    {
        return rrn;
    }

    // stan, the trace (tracking) number
    public String getStan()
    {
        return stan;
    }

    /**
     * getTraceNumber, getTrackingNumber and getSerialNo all return the stan column, the same value
     * as getStan.
     */
    public String getTraceNumber()
    {
        return stan;
    }

    public String getTrackingNumber()
    {
        return stan;
    }

    public String getSerialNo()
    {
        return stan;
    }

    // amount
    public String getAmount()
    {
        return amount;
    }

    /**
     * Returns the amount column, the same string as getAmount.
     */
    public String getMerchantName()
    {
        return amount;
    }

    // bill_id
    public String getBillId()
    {
        return billId;
    }

    /**
     * Returns the bill_id column, the same value as getBillId.
     */
    public String getBillCode()
    {
        return billId;
    }

    // payment_id: a bill's payment id or a purchase's purchase id
    public String getPaymentId()
    {
        return paymentId;
    }

    /**
     * getPurchaseId and getBillNumber both return the payment_id column.
     */
    public String getPurchaseId()
    {
        return paymentId;
    }

    public String getBillNumber()
    {
        return paymentId;
    }

    // charge_serial: a charge's serial, present when the charge has receipt data
    public String getChargeSerial()
    {
        return chargeSerial;
    }

    /**
     * getSerialNumber, getReceiptData, getAdditionalData, getExtraInfo and getShaparakReadId all
     * return charge_serial, so a null column yields null from every one of them.
     */
    public String getSerialNumber()
    {
        return chargeSerial;
    }

    public String getReceiptData()
    {
        return chargeSerial;
    }

    public String getAdditionalData()
    {
        return chargeSerial;
    }

    public String getExtraInfo()
    {
        return chargeSerial;
    }

    public String getShaparakReadId()
    {
        return chargeSerial;
    }

    // extra1, the transaction type
    public String getSubCode()
    {
        return extra1;
    }

    // extra2, a charge's code (the decrypted contract number)
    public String getChargeCode()
    {
        return extra2;
    }

    /**
     * Returns extra2, the same value as getChargeCode.
     */
    public String getMasterTraceId()
    {
        return extra2;
    }

    // extra3, a direct charge's phone number
    public String getPhoneNumber()
    {
        return extra3;
    }

    // switch, "0" S2M or "1" SIPA
    public String getSwitchType()
    {
        return switchType;
    }

    /**
     * Returns the switch column ("0" or "1"), the same value as getSwitchType.
     */
    public String getTerminalId()
    {
        return switchType;
    }

    // credit_amount
    public String getCreditAmount()
    {
        return creditAmount;
    }

    /**
     * getKalaBargCredit and getKalabargCredit differ only in case and both return credit_amount.
     */
    public String getKalaBargCredit()
    {
        return creditAmount;
    }

    public String getKalabargCredit()
    {
        return creditAmount;
    }

    // kala_barg_code
    public String getKalaBargCode()
    {
        return kalaBargCode;
    }

    // selected_account, the account (IBAN) the amount went to
    public String getIban()
    {
        return selectedAccount;
    }

    /**
     * Returns selected_account, the same value as getIban.
     */
    public String getAccount()
    {
        return selectedAccount;
    }

    // sandoghId, the fund tracking number
    public String getFundTrackingCode()
    {
        return sandoghId;
    }

    /**
     * getFundTrackingId and getFundTrackingNumber both return the sandoghId column, like
     * getFundTrackingCode.
     */
    public String getFundTrackingId()
    {
        return sandoghId;
    }

    public String getFundTrackingNumber()
    {
        return sandoghId;
    }

    // familyNameQadir
    public String getFamilyName()
    {
        return familyNameQadir;
    }

    // shenaseGhabzQadir
    public String getQadirBillId()
    {
        return shenaseGhabzQadir;
    }

    // discountAmount
    public String getDiscountAmount()
    {
        return discountAmount;
    }

    /**
     * Returns discountAmount, the same value as getDiscountAmount.
     */
    public String getDiscount()
    {
        return discountAmount;
    }
}
