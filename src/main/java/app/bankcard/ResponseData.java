/*
 * The ten merchant sub-fields of type 7 in the S2M configuration payload, as
 * PosChecks.parseServerMessage fills them.
 */
package app.bankcard;

/**
 * Fields are declared in slot order field0 to field9. Slots 5, 7 and 8 carry the names storyPhone,
 * postalCode and merchantAddress, which MerchantData also uses for tags 13, 12 and 11.
 */
public class ResponseData {
    private String field0;
    private String field1;
    private String field2;
    private String field3;
    private String field4;
    private String storyPhone;
    private String field6;
    private String postalCode;
    private String merchantAddress;
    private String field9;

    /**
     * Each setter stores its argument as given, with no check, trimming or copy; a field stays
     * null until its setter is called, and a later call overwrites it.
     */
    public void setField0(String field0) {
        this.field0 = field0;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public void setField2(String field2) {
        this.field2 = field2;
    }

    public void setField3(String field3) {
        this.field3 = field3;
    }

    public void setField4(String field4) {
        this.field4 = field4;
    }

    public void setStoryPhone(String storyPhone) {
        this.storyPhone = storyPhone;
    }

    public void setField6(String field6) {
        this.field6 = field6;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setMerchantAddress(String merchantAddress) {
        this.merchantAddress = merchantAddress;
    }

    public void setField9(String field9) {
        this.field9 = field9;
    }
}
