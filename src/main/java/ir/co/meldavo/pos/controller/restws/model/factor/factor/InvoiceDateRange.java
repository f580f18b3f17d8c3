/*
 * Request body with fromDate and toDate strings, stored as passed with no check of their format or
 * order.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.factor;

import json.JsonName;

public class InvoiceDateRange {
    @JsonName("fromDate")
    String fromDate;

    @JsonName("toDate")
    String toDate;

    public InvoiceDateRange(String fromDate, String toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }
}
