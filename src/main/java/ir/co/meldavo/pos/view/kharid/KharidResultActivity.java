/*
 * Shows the outcome of a card transaction on a POS terminal and drives receipt printing for it.
 * onCreate reads the transaction and the print settings from the launching Intent. initUi then
 * sets up the result bar, buttons and list, and buildResidRows turns those values into rows that
 * ResultAdapter renders. OnConfirm prints the customer copy and then, depending on the second
 * receipt setting, waits for another press or calls printResid for the merchant copy; cancel,
 * back, the toolbar back button and a 30 second timeout all call printResid(false) before leaving.
 * Every print reports through printListener to onPrintResult, and finishOrReturn either hands a
 * JSON result to an in-app caller or navigates to the main screen.
 */
package ir.co.meldavo.pos.view.kharid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.basewin.widgets.HandWriteView;

import transaction.AdviceData;
import app.bankcard.Amounts;
import app.bankcard.CardUtils;
import date.DateFormatter;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.billing.PosChecks;
import app.billing.PrintSettings;
import calendar.CalendarUtils;
import dialog.DialogFactory;
import app.holder.DoubleLineViewHolder;
import app.holder.InflatedViewHolder;
import app.holder.SingleLargeViewHolder;
import app.holder.SingleLineViewHolder;
import listitem.DoubleLineItem;
import listitem.ListItem;
import listitem.SingleLineItem;
import logging.Logger;
import navigation.Navigator;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.IntCallback;
import app.print.ReceiptPrinter;
import sound.SoundPlayer;
import app.ui.ProgressDialogManager;
import app.util.AppUtils;
import app.util.CounterUtils;
import ui.format.FormatUtils;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class KharidResultActivity extends TypeFaceActivity {
    /**
     * Receipt kind read from KEY_ACTIVITY_TYPE, staying 1003 when the extra is absent. initToolbar
     * maps 1001, 1002, 1004 and 1003 to the purchase, mande, qabz and charge titles, and nearly
     * every branch in this class switches on it.
     */
    private int activityType = ACTIVITY_CHARGE;
    /**
     * Rows currently displayed. buildResidRows replaces the whole list and the adapter reads it by
     * position, so the adapter must be notified after each rebuild.
     */
    private ArrayList<ListItem> resultRows = new ArrayList<>();
    /**
     * Transaction deserialized from KEY_PNA_MESSAGE. For a 1001 reversal it is never read from the
     * Intent and stays null.
     */
    private Transaction response;
    /**
     * Card track data from KEY_TRACK2. The text before the first '=' is used as the card number on
     * screen, on the receipt and in the in-app result.
     */
    private String track2;
    private Handler timeoutHandler;
    /**
     * Chooses the reversal layout in buildResidRows and the printReversal path in OnConfirm. It is
     * read only for types 1001, 1003 and 1004.
     */
    private boolean isReversal = false;
    /**
     * When true, finishOrReturn returns a result to the calling activity instead of navigating to
     * the main screen.
     */
    private boolean isInApp = false;
    /**
     * True only when a response exists and its code equals "00" ignoring case. It colours the
     * result bar and gates printResid.
     */
    private boolean isSuccess;
    private String phoneNumber;
    /**
     * Customer receipt setting, compared as the string form of an enum ordinal. OnConfirm accepts
     * the PrintMode OPTIONAL or AMOUNT_BASED values here.
     */
    private String firstReceiptType;
    /**
     * Merchant receipt setting, also an ordinal string. Without an Intent value it defaults to
     * OPTIONAL, so the merchant copy is printed only on an explicit reprint.
     */
    private String secondReceiptType = PrintSettings.PrintRequirement.OPTIONAL.ordinal() + "";
    /**
     * Extra receipt fields. onCreate fills chargeSerial and chargeCode only for type 1003, and the
     * kalabarg and amount fields only for type 1001; billNo comes from KHARID_SHENASE_ID for any
     * type.
     */
    private String chargeSerial, chargeCode, kalabargCode, totalAmount, creditAmount, billNo;
    /**
     * Default charge kind used when KEY_CHARGE_TYPE is missing. It is compared with
     * CHARGE_TYPE_CODE and CHARGE_TYPE_TOPUP to pick which charge rows appear.
     */
    private int chargeType = 2001;
    private int operatorType;
    /**
     * Printer check dialog. showPrinterCheckDialog dismisses any previous one before replacing it,
     * and onDestroy dismisses it if it is still showing.
     */
    private Dialog dialog;
    /**
     * Set per type in initUi and nulled once the screen leaves through OnConfirm or the non-in-app
     * path of finishOrReturn. dispatchKeyEvent checks for null before using it.
     */
    private Button confirmButton;
    private HandWriteView handWriteView;
    /**
     * Makes the receipt counters in onPrintResult run only once, even when a customer and a
     * merchant print both succeed.
     */
    private boolean soundPlayed = false;
    private ImageView pageIcon;
    /**
     * Read with default 0 for types 1001 and 1002 and left null for the others. A value above 0
     * selects the kahroba print calls and takes the card number from response.getPan() instead of
     * track2.
     */
    private Integer kahrobaPin;
    RecyclerView recyclerView;
    private ResultAdapter resultAdapter;
    /**
     * Created in initUi and passed to every ReceiptPrinter call, so every print outcome arrives in
     * onPrintResult.
     */
    private IntCallback printListener;

    /**
     * Rebuilds resultRows from the current state: the reversal layout uses AdviceData for
     * terminal, date and time, and the normal layout uses response. Each row takes index twice;
     * Java evaluates arguments left to right, so both receive the same value, and the
     * post-increment then advances index by one for the next row.
     */
    private void buildResidRows() {
        Logger.logEvent(this, "createResid", KharidResultActivity.class.getSimpleName());
        // A fresh list is assigned rather than cleared, so any rows from an earlier build are
        // dropped.
        resultRows = new ArrayList<>();
        if (isReversal) {
            Logger.logEvent(this, "createResid is reversal", KharidResultActivity.class.getSimpleName());
            AdviceData reversalAdvice = null;
            try {
                // AdviceData built with no arguments supplies the terminal id, date and time for
                // the reversal receipt. If construction throws JSONException it is only printed
                // and reversalAdvice stays null.
                reversalAdvice = new AdviceData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int index = 0;
            // With index at 0 this row gets 0 and 0 and index becomes 1. The trailing 1 marks a
            // single-line row, matching viewType 1 in ResultAdapter.
            SingleLineItem storeName = new SingleLineItem(index, index++, AppPreferences.getInstance().getStoryName(-1), Color.WHITE, 1);
            resultRows.add(storeName);

            SingleLineItem storePhone = new SingleLineItem(index, index++, getString(R.string.shop_phone) + ": " + (FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1))), Color.WHITE, 1);
            resultRows.add(storePhone);

            SingleLineItem qabzTitle;
            if (activityType == ACTIVITY_KHARID) {
                qabzTitle = new SingleLineItem(index, index++, PosChecks.getMenuTitle(activityType,phoneNumber) + " / " + PosChecks.getResidenceStatus(false), Color.WHITE, 1);
                resultRows.add(qabzTitle);
            }
            else if (activityType == ACTIVITY_MANDE) {//Mande
                qabzTitle = new SingleLineItem(index, index++, PosChecks.getMenuTitle(activityType,phoneNumber), Color.WHITE, 1);
                resultRows.add(qabzTitle);
            }
            else if (activityType == ACTIVITY_QABZ) {
                String billId = getIntent().getStringExtra(KEY_BILL_ID);
                // Takes the character just before the last one of the "sq" extra as the bill kind.
                // For "9876543210" the length is 10, so substring(8, 9) gives "1" and stID is 1.
                int stID = Integer.parseInt(billId.substring(billId.length() - 2, billId.length() - 1));
                qabzTitle = new SingleLineItem(index, index++, PosChecks.getQabzTitle(stID) + " / " +  PosChecks.getResidenceStatus(false), Color.WHITE, 1);
                resultRows.add(qabzTitle);
            }

            // Double-line rows pass 2 as their last argument, matching viewType 2 in
            // ResultAdapter.
            DoubleLineItem terminalNumber = new DoubleLineItem(index, index++, getString(R.string.terminal_number) + ":", FormatUtils.toPersianDigits(reversalAdvice.getTerminalId()), Color.WHITE, 2);
            resultRows.add(terminalNumber);

            String uniqueCode = AppPreferences.getInstance().getUniqueCode();
            // The unique code row appears only when a non-empty code is stored, so later rows
            // shift down by one otherwise.
            if (uniqueCode != null && !uniqueCode.isEmpty()) {
                DoubleLineItem doubleLineItem = new DoubleLineItem(index, index++, getString(R.string.yekta_code) + ":", FormatUtils.toPersianDigits(uniqueCode), Color.WHITE, 2);
                resultRows.add(doubleLineItem);
            }

            if(kahrobaPin != null && kahrobaPin > 0) {
                String pan = response.getPan();
                // A PAN of 6 characters or fewer produces no card row. Otherwise the first six
                // digits pick the bank name and the PAN is masked for display.
                if (pan != null && pan.length() > 6) {
                    DoubleLineItem panQ = new DoubleLineItem(index, index++, CardUtils.getBankName(pan.substring(0, 6)), CardUtils.maskCardNumber(pan), Color.WHITE, 2);
                    resultRows.add(panQ);
                }
            }
            else if (track2 != null && track2.contains("=")) {
                // The reversal layout masks by hand. Track "1234567890123456=..." gives
                // "123456...3456", converted to Persian digits.
                String cardNumber = track2.split("=")[0];
                DoubleLineItem panQ = new DoubleLineItem(index, index++, CardUtils.getBankName(cardNumber.substring(0, 6)), FormatUtils.toPersianDigits(cardNumber.substring(0, 6) + "..." + cardNumber.substring(cardNumber.length() - 4)), Color.WHITE, 2);
                resultRows.add(panQ);
            }

            // "-" is shown when no response or STAN is available.
            String stan = "-";

            if (response != null && (response.getStan() != null && !response.getStan().isEmpty())) {
                stan = response.getStan();
            }

            DoubleLineItem peygiri = new DoubleLineItem(index, index++, getString(R.string.peygiri_num) + ":", FormatUtils.toPersianDigits(stan), Color.WHITE, 2);
            resultRows.add(peygiri);

            DoubleLineItem qabzDate = new DoubleLineItem(index, index++, FormatUtils.toPersianDigits(DateFormatter.formatDate(reversalAdvice.getDate())), FormatUtils.toPersianDigits(FormatUtils.formatTime(reversalAdvice.getTime())), Color.WHITE, 2);
            resultRows.add(qabzDate);
            SingleLineItem reversalResidMessage;

            SingleLineItem unsuccessfulMessage;

            // Fixed reversal notice rows follow: reversal message, unsuccessful/invalid status,
            // centre message, support phone and site address, in that order.
            SingleLineItem centerMessage = new SingleLineItem(index, index++, getString(R.string.reversal_resid_message), Color.WHITE, 1);
            resultRows.add(centerMessage);
            unsuccessfulMessage = new SingleLineItem(index, index++, getString(R.string.unsuccessful_transaction) + " / " + getString(R.string.invalid_transaction), Color.WHITE, 1);
            resultRows.add(unsuccessfulMessage);

            centerMessage = new SingleLineItem(index, index++, getString(R.string.center_message), Color.WHITE, 1);
            resultRows.add(centerMessage);

            unsuccessfulMessage = new SingleLineItem(index, index++, getString(R.string.support_label) + " " + FormatUtils.toPersianDigits(AppPreferences.getInstance().getSupportPhone()), Color.WHITE, 1);
            resultRows.add(unsuccessfulMessage);
            reversalResidMessage = new SingleLineItem(index, index++, getString(R.string.pna_site_address), Color.WHITE, 1);
            resultRows.add(reversalResidMessage);
        } else {
            Logger.logEvent(this, "createResid not reversal", KharidResultActivity.class.getSimpleName());

            int index = 0;

            // The normal layout starts with the same store name and phone rows as the reversal
            // layout.
            SingleLineItem storeName = new SingleLineItem(index, index++, AppPreferences.getInstance().getStoryName(-1), Color.WHITE, 1);
            resultRows.add(storeName);

            SingleLineItem storePhone = new SingleLineItem(index, index++, getString(R.string.shop_phone) + ": " + (FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1))), Color.WHITE, 1);
            resultRows.add(storePhone);

            SingleLineItem qabzTitle;
            if (activityType == ACTIVITY_KHARID) {
                qabzTitle = new SingleLineItem(index, index++, PosChecks.getMenuTitle(activityType,phoneNumber) + " / " + PosChecks.getResidenceStatus(false), Color.WHITE, 1);
                resultRows.add(qabzTitle);
            }
            else if (activityType == ACTIVITY_MANDE) {//Mande
                qabzTitle = new SingleLineItem(index, index++, PosChecks.getMenuTitle(activityType,phoneNumber), Color.WHITE, 1);
                resultRows.add(qabzTitle);
            }
            else if (activityType == ACTIVITY_CHARGE) {
                qabzTitle = new SingleLineItem(index, index++, PosChecks.getMenuTitle(activityType,phoneNumber) + " / " + PosChecks.getResidenceStatus(false), Color.WHITE, 1);
                resultRows.add(qabzTitle);
            }
            else if (activityType == ACTIVITY_QABZ) {
                // A 1004 title row is added only when the response carries field 61, whose value
                // is logged for diagnosis.
                if (response != null && response.getField61() != null) {
                    Logger.logInfo(this, "qabz field61 is: " + response.getField61());
                    qabzTitle = new SingleLineItem(index, index++, PosChecks.getMenuTitle(activityType,phoneNumber) + " / " + PosChecks.getResidenceStatus(false), Color.WHITE, 1);
                    resultRows.add(qabzTitle);
                }
            }

            DoubleLineItem terminalNumber;

            // The response terminal id is preferred and the stored terminal id is the fallback;
            // either value is trimmed before display.
            if (response != null) {
                terminalNumber = new DoubleLineItem(index, index++, getString(R.string.terminal), FormatUtils.toPersianDigits((response.getTerminalId() == null ? AppPreferences.getInstance().getTerminalId(-1) : response.getTerminalId()).trim()), Color.WHITE, 2);
            }
            else {
                terminalNumber = new DoubleLineItem(index, index++, getString(R.string.terminal), AppPreferences.getInstance().getTerminalId(-1).trim(), Color.WHITE, 2);
            }

            resultRows.add(terminalNumber);

            String uniqueCode = AppPreferences.getInstance().getUniqueCode();
            if (uniqueCode != null && !uniqueCode.isEmpty()) {
                DoubleLineItem doubleLineItem = new DoubleLineItem(index, index++, getString(R.string.yekta_code) + ":", FormatUtils.toPersianDigits(uniqueCode), Color.WHITE, 2);
                resultRows.add(doubleLineItem);
            }

            // Same card-row selection as the reversal layout, but an empty track2 or empty card
            // number yields no row, and CardUtils masks the number.
            if (kahrobaPin != null && kahrobaPin > 0) {
                String pan = response.getPan();
                if (pan != null && pan.length() > 6) {
                    DoubleLineItem panQ = new DoubleLineItem(index, index++, CardUtils.getBankName(pan.substring(0, 6)), CardUtils.maskCardNumber(pan), Color.WHITE, 2);
                    resultRows.add(panQ);
                }
            }
            else if (track2 != null && !track2.isEmpty() && track2.contains("=")) {
                String cardNumber = track2.split("=")[0];
                if (cardNumber != null && !cardNumber.isEmpty()) {

                    Logger.logDetail(this, "pan is:" + CardUtils.maskCardNumber(cardNumber));
                    DoubleLineItem panQ = new DoubleLineItem(index, index++, CardUtils.getBankName(cardNumber.substring(0, 6)), CardUtils.maskCardNumber(cardNumber), Color.WHITE, 2);
                    resultRows.add(panQ);
                }
            }

            DoubleLineItem refrenceAndPeygiri;

            // With an RRN the row shows "STAN/RRN" under a combined label. Without one only the
            // STAN is shown, falling back to "-".
            if (response.getRrn() != null) {
                String stan = "-";

                if (response != null && (response.getStan() != null && !response.getStan().isEmpty())) {
                    stan = response.getStan();
                }

                refrenceAndPeygiri = new DoubleLineItem(index, index++, getString(R.string.refrence) + "/" + getString(R.string.peygiri), FormatUtils.toPersianDigits(stan) + "/" + FormatUtils.toPersianDigits(response.getRrn()), Color.WHITE, 2);
                resultRows.add(refrenceAndPeygiri);
            } else {
                String stan = "-";

                if (response != null && (response.getStan() != null && !response.getStan().isEmpty())) {
                    stan = response.getStan();
                }

                refrenceAndPeygiri = new DoubleLineItem(index, index++, getString(R.string.peygiri), FormatUtils.toPersianDigits(stan), Color.WHITE, 2);
                resultRows.add(refrenceAndPeygiri);
            }

            // The transaction date and time are formatted separately and placed on one double-line
            // row.
            DoubleLineItem qabzDate = new DoubleLineItem(index, index++, FormatUtils.toPersianDigits(DateFormatter.formatDate(response.getDate())), FormatUtils.toPersianDigits(FormatUtils.formatTime(response.getTime())), Color.WHITE, 2);
            resultRows.add(qabzDate);
            DoubleLineItem kalabargCodeLine;

            // kalabargCode and creditAmount are set only for type 1001, so these rows appear only
            // on purchase receipts that carry them.
            if (kalabargCode != null) {
                kalabargCodeLine = new DoubleLineItem(index, index++, getString(R.string.kala_barg_code), FormatUtils.toPersianDigits(kalabargCode), Color.WHITE, 2);
                resultRows.add(kalabargCodeLine);
            }

            // The credit amount is formatted with grouping, converted to Persian digits and
            // suffixed with the rial label.
            if (creditAmount != null) {
                kalabargCodeLine = new DoubleLineItem(index, index++, getString(R.string.kalabarg_credit), FormatUtils.toPersianDigits(FormatUtils.formatAmount(creditAmount)) + getString(R.string.rial), Color.WHITE, 2);
                resultRows.add(kalabargCodeLine);
            }

            // billNo is shown only when it is non-null and non-empty.
            if (billNo != null && !billNo.equals("")) {
                kalabargCodeLine = new DoubleLineItem(index, index++, getString(R.string.bill_no), FormatUtils.toPersianDigits(billNo), Color.WHITE, 2);
                resultRows.add(kalabargCodeLine);
            }

            DoubleLineItem chargeInfo;

            // Charge rows depend on chargeType: a code charge shows serial and code, and a top-up
            // shows the phone number read from KEY_CHARGE_SERIAL.
            if (activityType == ACTIVITY_CHARGE && chargeType == CHARGE_TYPE_CODE && chargeSerial != null) {
                chargeInfo = new DoubleLineItem(index, index++, getString(R.string.charge_serial), FormatUtils.toPersianDigits(chargeSerial), Color.WHITE, 2);
                resultRows.add(chargeInfo);
            }

            if (activityType == ACTIVITY_CHARGE && chargeType == CHARGE_TYPE_CODE && chargeCode != null) {
                chargeInfo = new DoubleLineItem(index, index++, getString(R.string.charge_code), FormatUtils.toPersianDigits(chargeCode), Color.WHITE, 2);
                resultRows.add(chargeInfo);
            }

            if (activityType == ACTIVITY_CHARGE && chargeType == CHARGE_TYPE_TOPUP && phoneNumber != null) {
                chargeInfo = new DoubleLineItem(index, index++, getString(R.string.phone_number), FormatUtils.toPersianDigits(phoneNumber), Color.WHITE, 2);
                resultRows.add(chargeInfo);
            }

            ListItem blncMessage;
            // On success the amount rows depend on the type. On failure a single row joins the
            // response message with its status suffix for the response code.
            if (isSuccess) {
                if (activityType == ACTIVITY_KHARID) {
                    // A discount row is placed before the amount when the response reports a
                    // discount.
                    if (response.hasDiscount()) {
                        blncMessage = new DoubleLineItem(index, index++, getString(R.string.with_discount) + ": ", FormatUtils.toPersianDigits(FormatUtils.formatAmount(response.getDiscountAmount())) + getString(R.string.rial), Color.WHITE, 2);
                        resultRows.add(blncMessage);
                    }

                    // With a kalabarg code the amount is total minus credit computed in double.
                    // For total "50000" and credit "20000" the difference is 30000.0, which is
                    // formatted and stripped of commas before Long.parseLong in the next line.
                    // Without a code, response.getAmount() is used as it is.
                    String qabzAmount = kalabargCode != null ? FormatUtils.formatAmount(String.valueOf(Integer.parseInt(totalAmount) - Double.parseDouble(creditAmount))).replaceAll(",", "") : response.getAmount();

                    blncMessage = new DoubleLineItem(index, index++, CardUtils.getResponseMessage(response.getResponseCode()), FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(qabzAmount) + "")) + getString(R.string.rial), Color.WHITE, 2);
                    resultRows.add(blncMessage);
                } else if (activityType == ACTIVITY_MANDE) {
                    // Balance data is parsed into Amounts, whose real and removable balances each
                    // become a row and are also logged.
                    Amounts amounts = SipaMessageBuilder.parseTlvPairs(response.getBalanceData());
                    Logger.logInfo(this, "first balance amount : " + amounts.getRealBalance());
                    Logger.logInfo(this, "second balance amount : " + amounts.getRemovableBalance());

                    blncMessage = new DoubleLineItem(index, index++, getString(R.string.real_balance), FormatUtils.toPersianDigits(FormatUtils.formatAmount(amounts.getRealBalance() + " ")) + getString(R.string.rial), Color.WHITE, 2);
                    resultRows.add(blncMessage);
                    blncMessage = new DoubleLineItem(index, index++, getString(R.string.removable_balance), FormatUtils.toPersianDigits(FormatUtils.formatAmount(amounts.getRemovableBalance() + " ")) + getString(R.string.rial), Color.WHITE, 2);
                    resultRows.add(blncMessage);
                } else if (activityType == ACTIVITY_QABZ){
                    blncMessage = new DoubleLineItem(index, index++, getString(R.string.qabz_amount) + ": ", FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(response.getAmount()) + " ")) + getString(R.string.rial), Color.WHITE, 2);
                    resultRows.add(blncMessage);
                } else if (activityType == ACTIVITY_CHARGE) {
                    blncMessage = new DoubleLineItem(index, index++, getString(R.string.charge_amount) + ": ", FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(response.getAmount()) + " ")) + getString(R.string.rial), Color.WHITE, 2);
                    resultRows.add(blncMessage);
                }
            } else {
                blncMessage = new SingleLineItem(index, index++, CardUtils.getResponseMessage(response.getResponseCode()) + CardUtils.getStatusSuffix(response.getResponseCode()), Color.WHITE, 1);
                resultRows.add(blncMessage);
            }
        }

        // The adapter is null only before initUi has created it. After a rebuild the list is
        // refreshed and scrolled to its last row so the result line is visible.
        if (resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
            recyclerView.getLayoutManager().scrollToPosition(resultAdapter.getItemCount() - 1);
        }
    }

    /**
     * Builds the JSON string returned to an in-app caller under the "Result" extra, then sets
     * RESULT_OK and finishes.
     */
    private void finishWithResult() {
        Logger.logEvent(this, "finished", KharidResultActivity.class.getSimpleName());
        Intent result = new Intent();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Status", "OK");
            jsonObject.put("AndroidPosMessageHeader", "@@PNA@@");
            jsonObject.put("TerminalID", FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1)));
            jsonObject.put("STAN", FormatUtils.toEnglishDigits(response.getStan()));
            jsonObject.put("RRN", FormatUtils.toEnglishDigits(response.getRrn()));
            jsonObject.put("ResponseType", "02");
            jsonObject.put("ResponseCode", response.getResponseCode());
            // The card number is masked as first six, "***" and last four; track
            // "1234567890123456=..." gives "123456***3456".
            String pan = track2.split("\\=")[0];
            jsonObject.put("CustomerCardNO", pan.substring(0, 6) + "***" + pan.substring(pan.length() - 4));
            // Time characters 0–2, 2–4 and 4–6 become hh:mm:ss, so "093015" gives "09:30:15". That
            // is followed by the current year and two date pairs taken from characters 0–2 and 2–4
            // of response.getDate().
            jsonObject.put("TransactionDateTime", response.getTime().substring(0, 2) + ":"
                    + response.getTime().substring(2, 4) + ":"
                    + response.getTime().substring(4, 6) + " "
                    + CalendarUtils.currentYear() + "/"
                    + response.getDate().substring(0, 2) + "/"
                    + response.getDate().substring(2, 4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Put on the Intent even when a JSONException cut the object short, so the caller still
        // receives whatever fields were added.
        result.putExtra("Result", jsonObject.toString());
        setResult(Activity.RESULT_OK, result);
        // Skipped when the activity is already finishing, since cancel, timeout and dialog paths
        // can all arrive here.
        if (!isFinishing())
            finish();
    }

    /**
     * Prints the merchant copy. rePrint is true only from OnConfirm, so cancel, back and timeout
     * print only when the setting is REQUIRED. Within each branch the card kind picks the call:
     * kahroba when kahrobaPin is above 0, kalabarg when a code is present, otherwise the plain
     * amount receipt. A cropped signature bitmap is passed only when the handWriteView check
     * passes.
     */
    private void printResid(boolean rePrint) {
        // Charge and bill receipts are never printed from here.
        if (activityType == ACTIVITY_CHARGE || activityType == ACTIVITY_QABZ)
            return;

        // Failed transactions get no merchant copy from this method.
        if (!isSuccess)
            return;

        // With no second receipt setting, printing happens only on an explicit reprint, after
        // which the pending-print flag is cleared.
        if (secondReceiptType == null && rePrint) {
            if(kahrobaPin != null && kahrobaPin > 0) {
                ReceiptPrinter.getInstance().printTransactionReceipt(
                        isSuccess,
                        false,
                        response,
                        activityType,
                        null,
                        null,
                        billNo,
                        null,
                        null,
                        null,
                        null,
                        handWriteView.e() ? cropBitmap(handWriteView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                        -1,
                        false,
                        kahrobaPin,
                        printListener);
            }
            else if (kalabargCode != null && !kalabargCode.isEmpty()) {
                ReceiptPrinter.getInstance().doPrintTrToAmountNew(
                        isSuccess,
                        false,
                        response,
                        activityType,
                        track2,
                        null,
                        null,
                        billNo,
                        kalabargCode,
                        null,
                        null,
                        null,
                        handWriteView.e() ? cropBitmap(handWriteView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                        -1,
                        isInApp,
                        printListener);
            }
            else {
                ReceiptPrinter.getInstance().printTransactionAmount(
                        isSuccess,
                        false,
                        response,
                        activityType,
                        track2,
                        null,
                        null,
                        billNo,
                        null,
                        null,
                        null,
                        handWriteView.e() ? cropBitmap(handWriteView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                        -1,
                        isInApp,
                        printListener);
            }

            PersistenceFlags.setTransactionPrintNeeded(false);
        }
        else {
            if (secondReceiptType != null) {
                // REQUIRED prints whether or not rePrint is set, so leaving by cancel, back or
                // timeout still produces the merchant copy.
                if (Objects.equals(secondReceiptType, PrintSettings.PrintRequirement.REQUIRED.ordinal() + "")) {
                    if(kahrobaPin != null && kahrobaPin > 0) {
                        ReceiptPrinter.getInstance().printTransactionReceipt(
                                isSuccess,
                                false,
                                response,
                                activityType,
                                null,
                                null,
                                billNo,
                                null,
                                null,
                                null,
                                null,
                                handWriteView.e() ? cropBitmap(handWriteView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                                -1,
                                isInApp,
                                kahrobaPin,
                                printListener);
                    }
                    else if (kalabargCode != null && !kalabargCode.isEmpty()) {
                        ReceiptPrinter.getInstance().doPrintTrToAmountNew(
                                isSuccess,
                                false,
                                response,
                                activityType,
                                track2,
                                null,
                                null,
                                billNo,
                                kalabargCode,
                                null,
                                null,
                                null,
                                handWriteView.e() ? cropBitmap(handWriteView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                                -1,
                                isInApp,
                                printListener);
                    }
                    else {
                        ReceiptPrinter.getInstance().printTransactionAmount(
                                isSuccess,
                                false,
                                response,
                                activityType,
                                track2,
                                null,
                                null,
                                billNo,
                                null,
                                null,
                                null,
                                handWriteView.e() ? cropBitmap(handWriteView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                                -1,
                                isInApp,
                                printListener);
                    }
                } else if (Objects.equals(secondReceiptType, PrintSettings.PrintRequirement.OPTIONAL.ordinal() + "") && rePrint) {

                    // OPTIONAL prints only when rePrint is true, which means only from the confirm
                    // button.
                    if(kahrobaPin != null && kahrobaPin > 0) {
                        ReceiptPrinter.getInstance().printTransactionReceipt(
                                isSuccess,
                                false,
                                response,
                                activityType,
                                null,
                                null,
                                billNo,
                                null,
                                null,
                                null,
                                null,
                                handWriteView.e() ? cropBitmap(handWriteView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                                -1,
                                isInApp,
                                kahrobaPin,
                                printListener);
                    }
                    else if (kalabargCode != null && !kalabargCode.isEmpty()) {
                        ReceiptPrinter.getInstance().doPrintTrToAmountNew(
                                isSuccess,
                                false,
                                response,
                                activityType,
                                track2,
                                null,
                                null,
                                billNo,
                                kalabargCode,
                                null,
                                null,
                                null,
                                handWriteView.e() ? cropBitmap(handWriteView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                                -1,
                                isInApp,
                                printListener);
                    }
                    else {
                        ReceiptPrinter.getInstance().printTransactionAmount(
                                isSuccess,
                                false,
                                response,
                                activityType,
                                track2,
                                null,
                                null,
                                billNo,
                                null,
                                null,
                                null,
                                handWriteView.e() ? cropBitmap(handWriteView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                                -1,
                                isInApp,
                                printListener);
                    }
                }
            }
        }
    }

    private void showPrintDialog() {
        // Non-cancellable progress dialog shown while a receipt is printing; the hide methods
        // dismiss the shared ProgressDialogManager instance.
        ProgressDialogManager.getInstance().show(KharidResultActivity.this, getString(R.string.in_print_resid), false);
    }
    private static void hidePrintDialog() {
        ProgressDialogManager.getInstance().dismiss();
    }
    private void showResidPrinting() {
        ProgressDialogManager.getInstance().show(KharidResultActivity.this, getString(R.string.in_print_resid), false);
    }
    private static void hideResidPrinting() {
        ProgressDialogManager.getInstance().dismiss();
    }
    /**
     * The separate customer print button reuses the confirm flow, passing itself as the view
     * argument.
     */
    private void onCustomerPrintClick(Button customerPrintBtn, View view) {
        OnConfirm(customerPrintBtn);
    }

    private void onBackButtonClick(View view) {
        // The pending flag is cleared before printResid(false), so a REQUIRED merchant copy is
        // still printed while the customer copy is skipped.
        PersistenceFlags.setTransactionPrintNeeded(false);
        printResid(false);
        finishOrReturn();
    }

    /**
     * Result 0 plays the receipt sound and, on its first occurrence, bumps one counter: balance
     * receipts count as mande or failed, and other types as success or failed. Any other result
     * opens the printer check dialog on the UI thread.
     */
    private void onPrintResult(int printResult) {
        if (printResult == 0) {
            SoundPlayer.play(Application.getAppContext(),R.raw.s_resid);
            if(!soundPlayed) {
                soundPlayed = true;
                if (activityType == ACTIVITY_MANDE) {
                    if (isSuccess)
                        CounterUtils.incrementBalancePrintCount();
                    else CounterUtils.incrementErrorWithBodyPrintCount();
                } else if (isSuccess)
                    CounterUtils.incrementAcceptorPurchasePrintCount();
                else CounterUtils.incrementErrorWithBodyPrintCount();
            }
        } else {
            showPrinterCheckOnUi();
        }
    }

    /**
     * Maps each row to a holder by its view type. buildResidRows uses only types 1 and 2, while
     * type 3 gives a large single-line holder.
     */
    public class ResultAdapter extends RecyclerView.Adapter<InflatedViewHolder> {
        @NonNull
        @Override
        public InflatedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    return new SingleLineViewHolder(KharidResultActivity.this, parent, null);
                case 2:
                    return new DoubleLineViewHolder(KharidResultActivity.this, parent, null);
                case 3:
                    return new SingleLargeViewHolder(KharidResultActivity.this, parent, null);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull InflatedViewHolder holder, int position) {
            // Holders are reused by RecyclerView, so setModel must fully redraw the holder from
            // the row at this position.
            holder.setModel(resultRows.get(position));
        }

        @Override
        public int getItemCount() {
            return resultRows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return resultRows.get(position).getViewType();
        }
    }

    private void showSignLayout(View view) {
        // Shows the signature area; the cancel button set up in initUi hides it again.
        findViewById(R.id.sign_lay).setVisibility(View.VISIBLE);
    }

    /**
     * Runs 30 seconds after initToolbar unless onDestroy removes it first, and leaves the screen
     * the same way the back button does.
     */
    private void onTimeout() {
        PersistenceFlags.setTransactionPrintNeeded(false);
        printResid(false);
        finishOrReturn();
    }

    /**
     * Replaces any open dialog with a confirm/close prompt and dismisses the progress dialog, so
     * the print progress does not cover it.
     */
    private void showPrinterCheckDialog() {
        if (dialog != null)
            dialog.dismiss();

        dialog = DialogFactory.createConfirmCloseDialog(KharidResultActivity.this, getString(R.string.please_check_printer), -1, confirmClickListener, cancelClickListener, false);
        dialog.show();

        ProgressDialogManager.getInstance().dismiss();
    }

    private void showPrinterCheckOnUi() {
        // Print callbacks may arrive off the main thread, so the dialog is created on the UI
        // thread.
        runOnUiThread(() -> showPrinterCheckDialog());
    }

    /**
     * Confirm retries the print by running OnConfirm again with no view.
     */
    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            OnConfirm(null);
        }
    };

    /**
     * Close gives up on further printing: a REQUIRED merchant copy is still attempted, the pending
     * flag is cleared and the screen is left.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            printResid(false);
            PersistenceFlags.setTransactionPrintNeeded(false);
            finishOrReturn();
        }
    };

    // Trims the border of the given background colour from the signature bitmap
    private static Bitmap cropBitmap(Bitmap bitmap, int mColor) {
        long start = System.currentTimeMillis();

        int emptyX = 0, emptyY = 0, bStartY = 0, bStartX = 0;

        // The bitmap is copied row by row into a flat array, then moved into pixels2D indexed
        // [x][y] so the scans below can walk columns and rows.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

        //2d pixel array
        int[][] pixels2D = new int[bitmap.getWidth()][bitmap.getHeight()];

        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        //iteration through pixels
        for (int i = 0; i < pixels.length; ++i) {
            // emptyX and emptyY act here as column and row cursors, wrapping to the next row at
            // the bitmap width and stopping after the last row.
            pixels2D[emptyX][emptyY] = pixels[i];
            ++emptyX;
            if (emptyX >= bitmap.getWidth()) {
                //set the x to 0 for a new row
                emptyX = 0;
                emptyY++;

                if (emptyY >= bitmap.getHeight()) {
                    //the end
                    break;
                }
            }
        }

        // the trailing margins start at zero when no content is found
        emptyX = 0;
        emptyY = 0;

        boolean exit = false;
        // The first row containing any pixel different from mColor becomes the top of the crop.
        for (int y = 0; (y < pixels2D[0].length) && !exit; y++) {
            for (int x = 0; (x < pixels2D.length) && !exit; x++) {
                if (pixels2D[x][y] != mColor) {
                    bStartY = y;
                    exit = true;
                    break;
                }
            }
        }

        exit = false;
        // Scanning up from the bottom, the margin below content is the number of rows after the
        // first non-background row found.
        for (int y = pixels2D[0].length - 1; (y >= 0) && !exit; y--) {
            for (int x = 0; (x < pixels2D.length) && !exit; x++) {
                if (pixels2D[x][y] != mColor) {
                    emptyY = (bitmap.getHeight() - y - 1);
                    exit = true;
                    break;
                }
            }
        }

        exit = false;
        // The first column containing any non-background pixel becomes the left edge.
        for (int x = 0; (x < pixels2D.length) && !exit; x++) {
            for (int y = 0; (y < pixels2D[0].length) && !exit; y++) {
                if (pixels2D[x][y] != mColor) {
                    bStartX = x;
                    exit = true;
                    break;
                }
            }
        }

        exit = false;
        // Scanning left from the right edge, emptyX becomes the number of columns after the
        // first non-background column found.
        for (int x = pixels2D.length - 1; (x >= 0) && !exit; x--) {
            for (int y = 0; (y < pixels2D[0].length) && !exit; y++) {
                if (pixels2D[x][y] != mColor) {
                    emptyX = (bitmap.getWidth() - x - 1);
                    exit = true;
                    break;
                }
            }
        }

        // The crop size is the full size minus both margins. For a 100-wide bitmap whose left scan
        // finds column 10 and right scan column 89, bStartX is 10, emptyX is 10 and the width is
        // 80. An all-background bitmap leaves every margin at zero, so the whole bitmap is
        // returned.
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, bStartX, bStartY, bitmap.getWidth() - emptyX - bStartX, bitmap.getHeight() - emptyY - bStartY);

        long end = System.currentTimeMillis();

        return croppedBitmap;
    }

    // region Life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads everything from the Intent before initUi, because the UI setup and the row
        // building depend on activityType, response and the receipt settings.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kharid_result);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        handWriteView = findViewById(R.id.handwriteview);

        // Without extras every field keeps its default, including activityType 1003.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(KEY_ACTIVITY_TYPE)) {
                activityType = getIntent().getExtras().getInt(KEY_ACTIVITY_TYPE);
            }

            if (getIntent().getExtras().containsKey(KEY_TRACK2)) {
                track2 = getIntent().getExtras().getString(KEY_TRACK2);
            }

            if (getIntent().getExtras().containsKey(KHARID_SHENASE_ID)) {
                billNo = getIntent().getExtras().getString(KHARID_SHENASE_ID);
            }

            if (getIntent().getExtras().containsKey(KEY_FIRST_RECEIPT_TYPE)) {
                firstReceiptType = getIntent().getExtras().getString(KEY_FIRST_RECEIPT_TYPE);
            }

            if (getIntent().getExtras().containsKey(KEY_SECOND_RECEIPT_TYPE)) {
                secondReceiptType = getIntent().getExtras().getString(KEY_SECOND_RECEIPT_TYPE);
            }

            if (getIntent().getExtras().containsKey(KEY_IS_IN_APP)) {
                isInApp = getIntent().getExtras().getBoolean(KEY_IS_IN_APP);
            }

            // Charge extras are read only when a charge type is given. KEY_CHARGE_SERIAL holds the
            // serial for code charges and the phone number for top-ups.
            if (activityType == ACTIVITY_CHARGE) {
                if (getIntent().getExtras().containsKey(KEY_CHARGE_TYPE)) {
                    chargeType = getIntent().getExtras().getInt(KEY_CHARGE_TYPE);

                    if (chargeType == CHARGE_TYPE_CODE) {
                        chargeSerial = getIntent().getExtras().getString(KEY_CHARGE_SERIAL);
                        chargeCode = getIntent().getExtras().getString(KEY_CHARGE_CODE);
                    } else if (chargeType == CHARGE_TYPE_TOPUP) {
                        phoneNumber = getIntent().getExtras().getString(KEY_PHONE_NO);
                    }

                    operatorType = getIntent().getExtras().getInt(KEY_OPERATOR_TYPE);
                }
            }

            if (activityType == ACTIVITY_KHARID) {
                //Resid Kharid
                kalabargCode = getIntent().getStringExtra(KEY_KALABARG_CODE);
                totalAmount = getIntent().getStringExtra(KEY_TOTAL_AMOUNT);
                creditAmount = getIntent().getStringExtra(KEY_CREDIT_AMOUNT);
                // A purchase may arrive as a reversal. In that case response is not read, so
                // isSuccess stays false and the bar turns red.
                isReversal = getIntent().getBooleanExtra(KEY_IS_REVERSAL, false);
                // getIntExtra defaults to 0 here, so kahrobaPin is never null for purchase and
                // balance screens.
                kahrobaPin = getIntent().getIntExtra(KEY_KAHROBA_PIN, 0);

                if (!isReversal) {
                    response = (Transaction) getIntent().getExtras().getSerializable(KEY_PNA_MESSAGE);
                    // Only code "00", in any case, counts as success.
                    isSuccess = response != null && response.getResponseCode() != null && response.getResponseCode().equalsIgnoreCase("00"); //response ok
                }
            }

            if (activityType == ACTIVITY_MANDE) {
                //Resid Mande
                response = (Transaction) getIntent().getExtras().getSerializable(KEY_PNA_MESSAGE);
                kahrobaPin = getIntent().getIntExtra(KEY_KAHROBA_PIN, 0);
                isSuccess = response != null && response.getResponseCode() != null && response.getResponseCode().equalsIgnoreCase("00"); //response ok
            }

            if (activityType == ACTIVITY_QABZ) {
                //Resid Qabz
                isReversal = getIntent().getBooleanExtra(KEY_IS_REVERSAL, false);

                // Bill and charge screens read the reversal flag and response the same way;
                // kahrobaPin stays null for both.
                response = (Transaction) getIntent().getExtras().getSerializable(KEY_PNA_MESSAGE);
                isSuccess = response != null && response.getResponseCode().equalsIgnoreCase("00"); //response ok
            }

            if (activityType == ACTIVITY_CHARGE) {
                //Resid Charge
                isReversal = getIntent().getBooleanExtra(KEY_IS_REVERSAL, false);

                response = (Transaction) getIntent().getExtras().getSerializable(KEY_PNA_MESSAGE);
                isSuccess = response != null && response.getResponseCode().equalsIgnoreCase("00"); //response ok
            }
        }

        // Called last so all fields read above are in place before the UI uses them.
        initUi();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending timeout so onTimeout cannot run after the activity is gone.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focuses the confirm button so the Enter key handled in dispatchKeyEvent can act on it.
        confirmButton.requestFocus();
    }

    private void initUi() {
        TextView resultBar = findViewById(R.id.tv_result_bar);
        int redColor, greenColor, color;
        redColor = Color.parseColor("#FF0000");
        greenColor = Color.parseColor("#00FF00");

        // Green for success and red otherwise, which covers reversals and missing responses.
        color = isSuccess ? greenColor : redColor;
        resultBar.setBackgroundColor(color);

        recyclerView = findViewById(R.id.recycleView);
        // The adapter is created before buildResidRows runs, so the first build refreshes and
        // scrolls the list.
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(layoutManager);

            resultAdapter = new ResultAdapter();
            recyclerView.setAdapter(resultAdapter);
        }

        // Every print path routes its integer result to onPrintResult.
        printListener = new IntCallback() {
            @Override
            public void onResult(int result) {
                onPrintResult(result);
            }
        };

        setupCustomerPrint();

        // Purchase screens show the confirm and signature buttons. Printing is disabled when the
        // response is missing or unsuccessful, or when the merchant copy is set to NO_PRINT.
        if (activityType == ACTIVITY_KHARID) {
            confirmButton = findViewById(R.id.confirm_btn);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setText(AppUtils.isRestrictedDevice() ? R.string.print_bill : R.string.print_merchant_bill);
            findViewById(R.id.sign_btn_lay).setVisibility(View.VISIBLE);
            Button signBtn = findViewById(R.id.customer_sign);
            signBtn.setOnClickListener(view -> showSignLayout(view));
            Button cancelSign = findViewById(R.id.cancel_sign);
            cancelSign.setOnClickListener(view -> {
                // Clears the signature through handWriteView and hides the signature area again.
                handWriteView.a();
                findViewById(R.id.sign_lay).setVisibility(View.GONE);
            });
            if (response == null || !response.getResponseCode().equalsIgnoreCase("00") || Objects.equals(secondReceiptType, PrintSettings.PrintRequirement.NO_PRINT.ordinal() + "")) {
                signBtn.setVisibility(View.GONE);
                confirmButton.setBackgroundResource(R.drawable.bg_btn4);
                confirmButton.setEnabled(false);
            } else if (Objects.equals(secondReceiptType, PrintSettings.PrintRequirement.REQUIRED.ordinal() + "")
                    || Objects.equals(secondReceiptType, PrintSettings.PrintRequirement.OPTIONAL.ordinal() + "")) {
                // REQUIRED and OPTIONAL merchant settings both leave confirm enabled on successful
                // purchases.
                confirmButton.setBackgroundResource(R.drawable.bg_btn);
                confirmButton.setEnabled(true);
            }
        } else if (activityType == ACTIVITY_MANDE) {
            confirmButton = findViewById(R.id.confirm_btn);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setText(R.string.print_bill);

            // Balance receipts can be printed only on success and only on a restricted device.
            if (isSuccess && AppUtils.isRestrictedDevice()) {
                confirmButton.setBackgroundResource(R.drawable.bg_btn);
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setBackgroundResource(R.drawable.bg_btn4);
                confirmButton.setEnabled(false);
            }
        } else if (activityType == ACTIVITY_CHARGE || activityType == ACTIVITY_QABZ) {
            // Charge and bill screens keep confirm disabled, since printResid skips these types
            // anyway.
            confirmButton = findViewById(R.id.confirm_btn);
            confirmButton.setText(R.string.print_bill);
            confirmButton.setBackgroundResource(R.drawable.bg_btn4);
            confirmButton.setEnabled(false);
        }

        pageIcon = findViewById(R.id.page_icon);
        initToolbar();
        // Rows are built only for the four known types; any other type leaves the list empty.
        if (activityType == ACTIVITY_KHARID ||
                activityType == ACTIVITY_MANDE ||
                activityType == ACTIVITY_QABZ ||
                activityType == ACTIVITY_CHARGE)
            buildResidRows();

        // In test mode the screen goes immersive and the root stops fitting system windows.
        if (CardUtils.isTestMode()) {
            FormatUtils.setImmersiveMode(this);
            ((CoordinatorLayout) findViewById(R.id.root)).setFitsSystemWindows(false);
        }
    }

    /**
     * Sets the icon and title per type and hides the page icon for bill and charge. It then wires
     * the back button and starts the timeout, so the 30 second clock begins during initUi.
     */
    private void initToolbar() {
        switch (activityType) {
            case ACTIVITY_KHARID:
                setToolbarIcon(mToolbar, R.drawable.ic_kharid);
                setToolBarTitle(getString(R.string.main_menu_purchase));
                break;
            case ACTIVITY_MANDE:
                setToolbarIcon(mToolbar, R.drawable.ic_mande);
                setToolBarTitle(getString(R.string.main_menu_mande));
                break;
            case ACTIVITY_QABZ:
                setToolbarIcon(mToolbar, R.drawable.ic_qabz);
                setToolBarTitle(getString(R.string.main_menu_qabz));
                pageIcon.setVisibility(View.GONE);
                break;
            case ACTIVITY_CHARGE:
                setToolbarIcon(mToolbar, R.drawable.ic_charge);
                setToolBarTitle(getString(R.string.main_menu_charge));
                pageIcon.setVisibility(View.GONE);
                break;
        }

        initBackButton(mToolbar);
        postDelay();
    }

    private void postDelay() {
        // Each call makes a new Handler, and onDestroy clears only the latest one.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, 30000);
    }

    /**
     * Field initializer, so the runnable exists before postDelay schedules it.
     */
    Runnable timeoutRunnable = () -> onTimeout();

    /**
     * In-app screens return their JSON result to the caller; otherwise confirmButton is dropped
     * and the main screen is opened.
     */
    private void finishOrReturn() {
        if (isInApp) {
            finishWithResult();
        } else {
            confirmButton = null;
            Navigator.goToMain(this);
        }
    }

    private void setupCustomerPrint() {
        // A separate customer print button appears only on restricted devices, for successful
        // transactions whose customer copy is OPTIONAL and merchant copy is NO_PRINT.
        if (AppUtils.isRestrictedDevice()) {
            if (response != null && response.getResponseCode().equalsIgnoreCase("00") && Objects.equals(firstReceiptType, PrintSettings.PrintRequirement.OPTIONAL.ordinal() + "") && Objects.equals(secondReceiptType, PrintSettings.PrintRequirement.NO_PRINT.ordinal() + "")) {
                findViewById(R.id.customer_print_box).setVisibility(View.VISIBLE);
                Button customerPrintBtn = findViewById(R.id.customer_print_btn);
                customerPrintBtn.setVisibility(View.VISIBLE);
                customerPrintBtn.setOnClickListener(view -> onCustomerPrintClick(customerPrintBtn, view));
            }
        }
    }

    // endregion

    // region Clicks

    public void OnCancel(View view) {
        // Prints a REQUIRED merchant copy before clearing the flag and leaving.
        printResid(false);
        PersistenceFlags.setTransactionPrintNeeded(false);
        finishOrReturn();
    }

    /**
     * Flow for the confirm press. The first press prints the customer copy when one is pending,
     * then leaves or waits depending on the merchant setting. A later press, or a press with no
     * customer copy pending, prints the merchant copy through printResid(true) and leaves.
     * Reversals print the reversal slip and charge or bill screens simply leave.
     */
    public void OnConfirm(View view) {
        Logger.logEvent(this, "OnConfirm",KharidResultActivity.class.getSimpleName());

        // Disabled at once so a second Enter or tap cannot start another print while this one
        // runs.
        if (confirmButton != null) {
            confirmButton.setEnabled(false);
            confirmButton.setClickable(false);
        }

        if (isReversal) {
            Logger.logEvent(this, "OnConfirm Is Reversal",KharidResultActivity.class.getSimpleName());

            // The reversal slip is sent only when the printer reports state 0; otherwise the
            // screen leaves without printing.
            if (ReceiptPrinter.getInstance().getPrintState() == 0)
                ReceiptPrinter.getInstance().printReversal(false, printListener);
        } else {
            Logger.logEvent(this, "OnConfirm Not Reversal",KharidResultActivity.class.getSimpleName());

            // Charge and bill screens skip all printing and fall through to leaving.
            if (activityType != ACTIVITY_QABZ && activityType != ACTIVITY_CHARGE) {
                // A customer copy is printed only while the pending flag is set, so after the
                // first print a second press skips to the merchant copy.
                if (firstReceiptType != null && PersistenceFlags.isTransactionPrintNeeded() && (Objects.equals(firstReceiptType, PrintSettings.PrintMode.OPTIONAL.ordinal() + "") ||
                        Objects.equals(firstReceiptType, PrintSettings.PrintMode.AMOUNT_BASED.ordinal() + ""))) {
                    // Cleared before printing so a retry from the printer check dialog does not
                    // print the customer copy twice.
                    PersistenceFlags.setTransactionPrintNeeded(false);

                    if (kahrobaPin != null && kahrobaPin > 0) {
                        runOnUiThread(() -> showPrintDialog());
                        // Kahroba customer receipts always use type 1001, and the last boolean is
                        // true only when kahrobaPin equals 2.
                        ReceiptPrinter.getInstance().printTransactionReceipt(
                                true,
                                true,
                                response,
                                ACTIVITY_KHARID,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                -1,
                                false,
                                kahrobaPin == 2,
                                printListener);
                        // The progress dialog is dismissed right after the print call returns, and
                        // the counter for this receipt kind is bumped.
                        runOnUiThread(() -> hidePrintDialog());
                        CounterUtils.incrementKahrobaPrintCount();
                    } else {
                        runOnUiThread(() -> showResidPrinting());
                        ReceiptPrinter.getInstance().printTransactionAmount(
                                true,
                                true,
                                response,
                                ACTIVITY_KHARID,
                                track2,
                                null,
                                null,
                                billNo,
                                null,
                                null,
                                null,
                                null,
                                -1,
                                isInApp,
                                printListener);
                        runOnUiThread(() -> hideResidPrinting());
                        // Kalabarg purchases are counted separately from ordinary customer
                        // receipts.
                        if (kalabargCode != null && !kalabargCode.isEmpty())
                            CounterUtils.incrementKalabargPrintCount();
                        else
                            CounterUtils.incrementPurchasePrintCount();
                    }

                    // With NO_PRINT for the merchant, the screen leaves right after the customer
                    // copy.
                    if (secondReceiptType != null && Objects.equals(secondReceiptType, PrintSettings.PrintRequirement.NO_PRINT.ordinal() + "")) {
                        finishOrReturn();
                        return;
                    }

                    // With OPTIONAL, confirm is re-enabled and the method stops, so the next press
                    // reaches printResid(true).
                    if (secondReceiptType != null && Objects.equals(secondReceiptType, PrintSettings.PrintRequirement.OPTIONAL.ordinal() + "")) {
                        confirmButton.setBackgroundResource(R.drawable.bg_btn);
                        confirmButton.setEnabled(true);
                        confirmButton.setClickable(true);
                        return;
                    }
                }

                // Reached when no customer copy was pending; NO_PRINT leaves without printing
                // anything.
                if (secondReceiptType != null && Objects.equals(secondReceiptType, PrintSettings.PrintRequirement.NO_PRINT.ordinal() + "")) {
                    finishOrReturn();
                    return;
                }

                // Covers REQUIRED, OPTIONAL on a second press, and a null setting, all with
                // rePrint true.
                printResid(true);
                confirmButton = null;
                finishOrReturn();
                return;
            }
        }

        // Reversal and charge or bill screens end here.
        confirmButton = null;
        finishOrReturn();
    }

    // endregion

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.logInfo(this, "dispatchKeyEvent");
        // Only key-up events act. Enter triggers confirm when the button exists and is visible.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if (confirmButton != null && confirmButton.getVisibility() == View.VISIBLE) {
                OnConfirm(null);
            }
        } else if (event.getKeyCode() == event.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Back runs the cancel flow unless the activity is already finishing. In-app screens
            // then return false without passing the event on.
            if (!isFinishing())
                OnCancel(null);
            if (isInApp) {
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void initBackButton(Toolbar toolbar) {
        // Replaces the inherited back button handling so the toolbar back icon runs the same
        // print-then-leave flow as cancel.
        mBackButton = toolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(view -> onBackButtonClick(view));
    }

    @Override
    public void onBackPressed() {
        // Navigates back through Navigator, not the default activity back behaviour.
        Navigator.goBack(KharidResultActivity.this, null);
    }
}
