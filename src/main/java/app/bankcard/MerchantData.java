/*
 * The values a reply carries in its sub-TLV (field 48, or 55/63 where the client reads those;
 * tags in Iso8583Messages), read by SipaMessageBuilder.parseTlvFields. Where the screens use two
 * or three names for one value, each name is a field set from the same tag.
 */
package app.bankcard;

public class MerchantData {
    // 02: switch time yyMMddHHmmss
    public String dateTime, date;
    // 10..13: shop details of the configuration reply
    public String storyName;
    public String merchantAddress;
    public String postalCode;
    public String storyPhone;
    // 14, 15: receipt types chosen by the switch
    public String firstReceiptType, printMode, firstPrintType;
    public String secondReceiptType, printRequirement, secondPrintType;
    // 16
    public String maskedPan;
    // 17: name shown instead of the masked PAN
    public String merchantName;
    // 18: bill title
    public String title;
    // 19, 20: charge serial and the charge code, 3DES under the DP key
    public String serial, serialNumber;
    public String encryptedContractNumber, chargeCode;
    // 21: kala-barg code of an inquiry, sent back with the purchase
    public String merchantCode;
}
