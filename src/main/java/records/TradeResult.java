/*
 * Result that carries a single string code; the superclass gets the fourth and then the first
 * constructor argument.
 */
package records;

import listitem.ResultBase;

public class TradeResult extends ResultBase {
    private String code;
    public TradeResult(int methodNumber, String serialNo, int methodNumber2, int methodNumber3) {
        super(methodNumber3, methodNumber);
        code = serialNo;
    }

    public String getCode() {
        return code;
    }
}
