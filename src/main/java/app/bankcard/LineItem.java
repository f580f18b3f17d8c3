/*
 * One account of the configuration reply's field 59 (caption|sheba|index|owner|bank), as
 * SipaMessageBuilder.parseShebaList reads it for AccountRepository.insertFull.
 */
package app.bankcard;

/**
 * Immutable: every field is final and set only by the constructor, with no setters, so an instance
 * can be shared freely once parsed.
 */
public class LineItem {
    private final String caption;
    private final String sheba;
    private final String index;
    private final String ownerName;
    private final String bankName;

    /**
     * Arguments follow the order of the pipe-separated parts 0 to 4; parseShebaList keeps empty
     * parts, so a value may be an empty string but is never null from that path.
     */
    public LineItem(String caption, String sheba, String index, String ownerName, String bankName) {
        this.caption = caption;
        this.sheba = sheba;
        this.index = index;
        this.ownerName = ownerName;
        this.bankName = bankName;
    }

    public String getCaption() {
        return caption;
    }

    public String getSheba() {
        return sheba;
    }

    public String getIndex() {
        return index;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getBankName() {
        return bankName;
    }
}
