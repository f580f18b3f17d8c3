/*
 * Gathers readiness checks over stored terminal settings, localized menu and label lookups, and
 * the parser for the server's configuration message. The readiness checks only read
 * AppPreferences, each passing a fixed argument (-1, 0 or 1) to the getters, and they add an
 * isMaster requirement when DeviceUtil.isDisabled() is true. parseServerMessage is the one method
 * that writes state: it stores merchant details and the TMS port in AppPreferences, fills
 * AccountRepository with switch and account records, and finally turns the tashim flags on or off
 * depending on which segment types arrived.
 */
package app.billing;

import android.text.TextUtils;

import app.bankcard.FormatUtils;
import app.bankcard.ResponseData;
import app.prefs.AppPreferences;
import device.info.DeviceUtil;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import sheba.AccountRepository;

import java.util.ArrayList;

public class PosChecks {
    /**
     * Both settings must be present, and a port of -1 fails the check.
     */
    public static boolean hasBasicSettings() {
        return AppPreferences.getInstance().getIpAddress(-1) != null
                && AppPreferences.getInstance().getIpPort(-1) != -1;
    }

    /**
     * Activation here means only the isGkeyInserted flag read with argument -1.
     */
    public static boolean isActivated() {
        return AppPreferences.getInstance().isGkeyInserted(-1);
    }

    /**
     * All five merchant fields must be non-null; only null is tested, so an empty string still
     * passes.
     */
    public static boolean hasAllCredentials() {
        return AppPreferences.getInstance().getMerchantId(-1) != null
                && AppPreferences.getInstance().getTerminalId(-1) != null
                && AppPreferences.getInstance().getStoryPhone(-1) != null
                && AppPreferences.getInstance().getStoryName(-1) != null
                && AppPreferences.getInstance().getPostalCode(-1) != null;
    }

    /**
     * Payment needs activation, connection settings, all five merchant fields and isPinMac, and
     * isMaster(-1) as well when DeviceUtil.isDisabled() is true. The && chain stops at the first
     * false, so later getters are not called.
     */
    public static boolean isReadyForPayment() {
        if (DeviceUtil.isDisabled()) {
            return AppPreferences.getInstance().isGkeyInserted(-1)
                    && AppPreferences.getInstance().getIpAddress(-1) != null
                    && AppPreferences.getInstance().getIpPort(-1) != -1
                    && AppPreferences.getInstance().getMerchantId(-1) != null
                    && AppPreferences.getInstance().getTerminalId(-1) != null
                    && AppPreferences.getInstance().getStoryPhone(-1) != null
                    && AppPreferences.getInstance().getStoryName(-1) != null
                    && AppPreferences.getInstance().getPostalCode(-1) != null
                    && AppPreferences.getInstance().isMaster(-1)
                    && AppPreferences.getInstance().isPinMac(-1)
                    ;
        }
        return AppPreferences.getInstance().isGkeyInserted(-1)
                && AppPreferences.getInstance().getIpAddress(-1) != null
                && AppPreferences.getInstance().getIpPort(-1) != -1
                && AppPreferences.getInstance().getMerchantId(-1) != null
                && AppPreferences.getInstance().getTerminalId(-1) != null
                && AppPreferences.getInstance().getStoryPhone(-1) != null
                && AppPreferences.getInstance().getStoryName(-1) != null
                && AppPreferences.getInstance().getPostalCode(-1) != null
                && AppPreferences.getInstance().isPinMac(-1)
                ;
    }

    /**
     * This has the same shape as isReadyForPayment but skips the phone, name and postal code
     * checks, so charging can be ready while those fields are still null.
     */
    public static boolean isReadyForCharge() {
        if (DeviceUtil.isDisabled()) {
            return AppPreferences.getInstance().isGkeyInserted(-1)
                    && AppPreferences.getInstance().getIpAddress(-1) != null
                    && AppPreferences.getInstance().getIpPort(-1) != -1
                    && AppPreferences.getInstance().getMerchantId(-1) != null
                    && AppPreferences.getInstance().getTerminalId(-1) != null
                    && AppPreferences.getInstance().isMaster(-1)
                    && AppPreferences.getInstance().isPinMac(-1)
                    ;
        }
        return AppPreferences.getInstance().isGkeyInserted(-1)
                && AppPreferences.getInstance().getIpAddress(-1) != null
                && AppPreferences.getInstance().getIpPort(-1) != -1
                && AppPreferences.getInstance().getMerchantId(-1) != null
                && AppPreferences.getInstance().getTerminalId(-1) != null
                && AppPreferences.getInstance().isPinMac(-1)
                ;
    }

    /**
     * The port half is written by parseServerMessage from a type-5 segment, and a port of -1 fails
     * the check.
     */
    public static boolean hasSelectedTerminal() {
        return AppPreferences.getInstance().getTmsIpAddress() != null
                && AppPreferences.getInstance().getTmsIpPort() != -1;
    }

    /**
     * Each call builds a new list from string resources, so callers may modify the returned list
     * without affecting later calls.
     */
    public static ArrayList<String> getChargeMenuTitles(){
        ArrayList<String> charges = new ArrayList<>();
        charges.add(Application.getAppContext().getString(R.string.top_up_charge));
        charges.add(Application.getAppContext().getString(R.string.charge_with_code));
        return charges;
    }

    public static ArrayList<String> getInquiryMenuTitles(){
        ArrayList<String> inquiries = new ArrayList<>();
        inquiries.add(Application.getAppContext().getString(R.string.inquiry_with_account));
        inquiries.add(Application.getAppContext().getString(R.string.inquiry_with_national_code));
        return inquiries;
    }

    /**
     * There are four entries; the purchase and charge strings are the same resources getMenuTitle
     * returns for ids 1001 and 1003.
     */
    public static ArrayList<String> getMainMenuTitles(){
        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(Application.getAppContext().getString(R.string.main_menu_purchase));
        menuItems.add(Application.getAppContext().getString(R.string.kala_barg));
        menuItems.add(Application.getAppContext().getString(R.string.main_menu_charge));
        menuItems.add(Application.getAppContext().getString(R.string.main_menu_qabz));
        return menuItems;
    }

    /**
     * Positions line up with getOperatorName and getChargeHelp (0 irancell, 1 hamrahe_aval, 2
     * rightell, 3 talia), so reordering one of the three means reordering all of them.
     */
    public static ArrayList<String> getOperatorNames(){
        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(Application.getAppContext().getString(R.string.irancell));
        menuItems.add(Application.getAppContext().getString(R.string.hamrahe_aval));
        menuItems.add(Application.getAppContext().getString(R.string.rightell));
        menuItems.add(Application.getAppContext().getString(R.string.talia));
        return menuItems;
    }

    public static ArrayList<String> getReadOptions(){
        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(Application.getAppContext().getString(R.string.read_with_barcode));
        menuItems.add(Application.getAppContext().getString(R.string.read_data_handy));

        return menuItems;
    }

    /**
     * A leading all-transactions entry shifts positions relative to getMainMenuTitles, and
     * kala_barg is absent here.
     */
    public static ArrayList<String> getTransactionMenuTitles(){
        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(Application.getAppContext().getString(R.string.all_transaction));
        menuItems.add(Application.getAppContext().getString(R.string.main_menu_purchase));
        menuItems.add(Application.getAppContext().getString(R.string.main_menu_charge));
        menuItems.add(Application.getAppContext().getString(R.string.main_menu_qabz));
        return menuItems;
    }

    /**
     * Maps a transaction id to its menu title: ids 1005, 1007, 1011 and 1012 share one title, as
     * do 1008 to 1010. Id 1006 and any id outside 1001 to 1013 fall through to an empty string.
     */
    public static String getMenuTitle(int id, String param){
        switch (id){
            case 1001:
                return Application.getAppContext().getString(R.string.main_menu_purchase);
            case 1002:
                return Application.getAppContext().getString(R.string.main_menu_mande);
            case 1003:
                // For id 1003 a null param selects the general charge title, and any non-null
                // param, even an empty one, selects the top-up title.
                if (param == null)
                    return Application.getAppContext().getString(R.string.main_menu_charge);
                else
                    return Application.getAppContext().getString(R.string.top_up_charge);
            case 1004:
                return Application.getAppContext().getString(R.string.main_menu_qabz);
            case 1005:
            case 1007:
            case 1011:
            case 1012:
                return Application.getAppContext().getString(R.string.sokht);
            case 1008:
            case 1009:
            case 1010:
                return Application.getAppContext().getString(R.string.sokht_kharid);
            case 1013:
                return Application.getAppContext().getString(R.string.kala_barg);
        }
        return "";
    }

    /**
     * Positions 0 to 3 follow getOperatorNames, and anything else returns an empty string rather
     * than throwing.
     */
    public static String getChargeHelp(int position) {
        switch (position) {
            case 0:
                return Application.getAppContext().getString(R.string.irancell_charge_help);
            case 1:
                return Application.getAppContext().getString(R.string.hamrahe_aval_charge_help);
            case 2:
                return Application.getAppContext().getString(R.string.rightel_charge_help);
            case 3:
                return Application.getAppContext().getString(R.string.talia_charge_help);
        }
        return "";
    }

    public static String getOperatorName(int position) {
        if (position == 0) {
            return Application.getAppContext().getString(R.string.irancell);
        } else if (position == 1) {
            return Application.getAppContext().getString(R.string.hamrahe_aval);
        } else if (position == 2) {
            return Application.getAppContext().getString(R.string.rightell);
        } else if (position == 3) {
            return Application.getAppContext().getString(R.string.talia);
        }
        return "";
    }

    /**
     * Bill positions are 1-based, unlike the 0-based operator positions, so 0 and anything past 6
     * give the question-mark icon. The order 1 to 6 matches getQabzTitle.
     */
    public static int getBillIconRes(int position) {
        switch (position) {
            case 1:
                return R.drawable.ic_water;
            case 2:
                return R.drawable.ic_electricity;
            case 3:
                return R.drawable.ic_gas;
            case 4:
                return R.drawable.ic_tci;
            case 5:
                return R.drawable.ic_mci;
            case 6:
                return R.drawable.ic_home_town;

        }
        return R.drawable.ic_question_mark;
    }

    /**
     * This uses the same 1 to 6 bill order as getBillIconRes, but an unknown position returns the
     * unknow string resource rather than an empty string.
     */
    public static String getQabzTitle(int position) {
        switch (position) {
            case 1:
                return Application.getAppContext().getString(R.string.qabz_water);
            case 2:
                return Application.getAppContext().getString(R.string.qabz_electricity);
            case 3:
                return Application.getAppContext().getString(R.string.qabz_gaz);
            case 4:
                return Application.getAppContext().getString(R.string.qabz_tci);
            case 5:
                return Application.getAppContext().getString(R.string.qabz_mci);
            case 6:
                return Application.getAppContext().getString(R.string.qabz_home_town);

        }
        return Application.getAppContext().getString(R.string.unknow);
    }

    public static String getTransactionResult(boolean isSuccessful) {
        if (isSuccessful) {
            return Application.getAppContext().getString(R.string.successful_transaction);
        } else {
            return Application.getAppContext().getString(R.string.unsuccessful_transaction);
        }
    }

    public static String getResidenceStatus(boolean isOwner) {
        if (isOwner) {
            return Application.getAppContext().getString(R.string.resid_moshtary);
        } else {
            return Application.getAppContext().getString(R.string.resid_pazirande);
        }
    }

    /**
     * Runs the same checks as isReadyForCharge, but every getter takes argument 0 except isMaster,
     * which still takes -1.
     */
    public static boolean isReadyForBasicTransaction() {
        if (DeviceUtil.isDisabled()) {
            return AppPreferences.getInstance().isGkeyInserted(0)
                    && AppPreferences.getInstance().getIpAddress(0) != null
                    && AppPreferences.getInstance().getIpPort(0) != -1
                    && AppPreferences.getInstance().getMerchantId(0) != null
                    && AppPreferences.getInstance().isMaster(-1)
                    && AppPreferences.getInstance().getTerminalId(0) != null
                    && AppPreferences.getInstance().isPinMac(0)
                    ;
        }
        return AppPreferences.getInstance().isGkeyInserted(0)
                && AppPreferences.getInstance().getIpAddress(0) != null
                && AppPreferences.getInstance().getIpPort(0) != -1
                && AppPreferences.getInstance().getMerchantId(0) != null
                && AppPreferences.getInstance().getTerminalId(0) != null
                && AppPreferences.getInstance().isPinMac(0)
                ;
    }

    /**
     * Mirrors isReadyForBasicTransaction with argument 1 for every getter except isMaster(-1), so
     * the two results rest on different getter arguments.
     */
    public static boolean isReadyForFullTransaction() {
        if (DeviceUtil.isDisabled()) {
            return AppPreferences.getInstance().isGkeyInserted(1)
                    && AppPreferences.getInstance().getIpAddress(1) != null
                    && AppPreferences.getInstance().getIpPort(1) != -1
                    && AppPreferences.getInstance().getMerchantId(1) != null
                    && AppPreferences.getInstance().isMaster(-1)
                    && AppPreferences.getInstance().getTerminalId(1) != null
                    && AppPreferences.getInstance().isPinMac(1)
                    ;
        }
        return AppPreferences.getInstance().isGkeyInserted(1)
                && AppPreferences.getInstance().getIpAddress(1) != null
                && AppPreferences.getInstance().getIpPort(1) != -1
                && AppPreferences.getInstance().getMerchantId(1) != null
                && AppPreferences.getInstance().getTerminalId(1) != null
                && AppPreferences.getInstance().isPinMac(1)
                ;
    }

    /**
     * Walks the message segment by segment, dispatching on the numeric type and writing results as
     * it goes. A message under 4 characters returns null; otherwise it returns a ResponseData
     * filled only from type-7 segments. AppPreferences and AccountRepository are written as each
     * segment is read, so an exception part-way leaves earlier writes in place and skips the final
     * tashim flag update. Errors from Integer.parseInt and out-of-range substring calls reach the
     * caller.
     */
    public static ResponseData parseServerMessage(String message) throws Exception {
        ResponseData responseData = new ResponseData();
        if (message.length() < 4) {
            return null;
        }
        boolean tmsIp = false;
        boolean switchCodes = false;
        boolean tashimAddresses = false;
        // Each segment: 4-digit length, 4-char type, then data; the length covers type and data
        while (message.length() > 4) {
            // The loop runs only while more than 4 characters remain, so a trailing fragment of 4
            // or fewer characters is ignored.
            String lenStr = message.substring(0, 4);
            int len = Integer.parseInt(lenStr);
            // The prefix counts character pairs, so "0005" becomes len 10, giving type chars 4 to
            // 8 and data chars 8 to 14, with the next segment starting at index 14.
            len *= 2;
            // Rejects a segment too short to hold its type or longer than the remaining text,
            // which keeps the substrings below in range.
            if (len < 4 || len > message.length() - 4) {
                throw new Exception("Invalid segment length: " + lenStr);
            }
            String typeStr = message.substring(4, 8);
            typeStr = FormatUtils.formatField(typeStr);

            String str;
            int i = Integer.parseInt(typeStr);

            // Types not listed here fall out of the switch, and their segment is skipped whole.
            switch (i) {
                case 1:
                    str = message.substring(8, len + 4);
                    str = FormatUtils.formatField(str);
                    break;
                // Type 5 carries the TMS port: an empty value leaves the stored port and the tmsIp
                // flag untouched, and a non-numeric value throws.
                case 5:
                    str = message.substring(8, len + 4);
                    str = FormatUtils.formatField(str);
                    if (!TextUtils.isEmpty(str)) {
                        AppPreferences.getInstance().setTmsIpPort(Integer.parseInt(str));
                        tmsIp = true;
                    }
                    break;
                // Type 6 is a run of fixed 19-character records, 3 for the switch number and 16
                // for its name, both trimmed and inserted under the current switch type. For
                // example, 38 characters give two records; a leftover of 1 to 3 characters is
                // dropped, while 4 to 18 makes substring throw.
                case 6:
                    str = message.substring(8, len + 4);
                    str = FormatUtils.formatField(str);
                    if (!TextUtils.isEmpty(str)) {
                        while (str.length() > 3) {
                            String switchNumber = str.substring(0, 3);
                            switchNumber = switchNumber.trim();
                            str = str.substring(3);
                            String switchName = str.substring(0, 16);
                            switchName = switchName.trim();
                            str = str.substring(16);
                            AccountRepository.insertRecord(Application.getAppContext(), switchNumber, switchName, AppPreferences.getInstance().getSwitchType());

                        }
                        switchCodes = true;
                    }
                    break;
                // Type 7 is not formatted as a whole but holds exactly ten subfields, each with a
                // 2-digit pair count doubled like the segment length, so "03" means 6 characters.
                // Running out of text before the tenth prefix throws.
                case 7:
                    str = message.substring(8, len + 4);
                    for (int j = 0; j < 10; j++) {
                        String dataLengthStr = str.substring(0, 2);
                        int dataLength = Integer.parseInt(dataLengthStr);
                        dataLength *= 2;
                        str = str.substring(2);
                        if (dataLength < 0 || dataLength > str.length()) {
                            throw new Exception("Invalid field length: " + dataLengthStr);
                        }
                        // A zero-length subfield consumes only its prefix and leaves the matching
                        // ResponseData field and preference unset.
                        if (dataLength != 0) {
                            String temp = str.substring(0, dataLength);
                            temp = FormatUtils.formatField(temp);
                            str = str.substring(dataLength);
                            // Subfields 0, 5, 7 and 8 are also saved to AppPreferences as name,
                            // phone, postal code and merchant address; the others only reach
                            // ResponseData.
                            switch (j) {
                                case 0:
                                    AppPreferences.getInstance().setStoryName(temp);
                                    responseData.setField0(temp);
                                    break;
                                case 1:
                                    responseData.setField1(temp);
                                    break;
                                case 2:
                                    responseData.setField2(temp);
                                    break;
                                case 3:
                                    responseData.setField3(temp);
                                    break;
                                case 4:
                                    responseData.setField4(temp);
                                    break;
                                case 5:
                                    AppPreferences.getInstance().setStoryPhone(temp);
                                    responseData.setStoryPhone(temp);
                                    break;
                                case 6:
                                    responseData.setField6(temp);
                                    break;
                                case 7:
                                    AppPreferences.getInstance().setPostalCode(temp);
                                    responseData.setPostalCode(temp);
                                    break;
                                case 8:
                                    AppPreferences.getInstance().setMerchantAddress(temp);
                                    responseData.setMerchantAddress(temp);
                                    break;
                                case 9:
                                    responseData.setField9(temp);
                                    break;
                            }
                        }
                    }
                    break;
                // Type 8 records are 63 characters each (3 switch number, 26 readable account, 17
                // account code, 17 status), all trimmed and passed to updateRecord. As with type
                // 6, a leftover of up to 3 characters is dropped, while 4 to 62 throws.
                case 8:
                    str = message.substring(8, len + 4);
                    str = FormatUtils.formatField(str);
                    if (!TextUtils.isEmpty(str)) {
                        while (str.length() > 3) {
                            String switchNumber = str.substring(0, 3);
                            switchNumber = switchNumber.trim();
                            str = str.substring(3);
                            String accountReadable = str.substring(0, 26);
                            accountReadable = accountReadable.trim();
                            str = str.substring(26);
                            String accountCode = str.substring(0, 17);
                            accountCode = accountCode.trim();
                            str = str.substring(17);
                            String status = str.substring(0, 17);
                            status = status.trim();
                            str = str.substring(17);
                            AccountRepository.updateRecord(Application.getAppContext(), switchNumber, accountReadable, accountCode, status);
                        }
                        tashimAddresses = true;

                    }
                    break;

            }
            // Advances past the 4-character prefix plus the len characters it covers.
            message = message.substring(len + 4);
        }

        // The feature is enabled only when non-empty type 5, 6 and 8 segments have all arrived;
        // otherwise it is disabled, AccountRepository.removeForOwner is called for the current
        // switch type, and the destination flag is cleared.
        if (tmsIp && switchCodes && tashimAddresses) {
            AppPreferences.getInstance().setTashimEnabled(true);
        } else {
            if (tmsIp && switchCodes && tashimAddresses) {
                throw new Exception();
            }
            AppPreferences.getInstance().setTashimEnabled(false);
            AccountRepository.removeForOwner(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
            AppPreferences.getInstance().setDestinationTashimEnabled(false);
        }
        return responseData;
    }

    /**
     * Makes an exact, case-sensitive match against a single literal, so null or any other text
     * returns false.
     */
    public static boolean isVersionSupported(String currentVersion) {
        return "1.0.7".equals(currentVersion);
    }

    // The settings screen's names for hasAllCredentials and hasBasicSettings.
    public static boolean isConfigured() { return hasAllCredentials(); }
    public static boolean isSwitchConfigured() { return hasBasicSettings(); }

}
