/*
 * Result holding a code, a title and a subtitle; the constructor takes subtitle before title, so
 * callers must pass them in that order.
 */
package records;

import listitem.ResultBase;

public class ReceiptInfo extends ResultBase {
    private String code;

    private String subtitle;
    private String title;
    public ReceiptInfo(int methodNumber, String subtitle, String title, String serialNo, int methodNumber2, int methodNumber3) {
        // The superclass gets the last constructor argument first, then the first one.
        super(methodNumber3, methodNumber);
        code = serialNo;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
