/*
 * Request body with fromDate and toDate strings, stored as passed with no check of their format or
 * order.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.factor;

import com.google.gson.annotations.SerializedName;

public class InvoiceDateRange {
    @SerializedName("fromDate")
    String fromDate;

    @SerializedName("toDate")
    String toDate;

    public InvoiceDateRange(String fromDate, String toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }
}
