/*
 * Invoice list reply: the base code and description plus the invoices key as a list of Factor
 * objects, which getInvoices returns without copying.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.factor;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class InvoiceListResponse extends ir.co.meldavo.pos.controller.restws.model.factor.BaseFactorResponse {
    @SerializedName("invoices")
    ArrayList<ir.co.meldavo.pos.view.factor.factor.model.Factor> invoices;

    public ArrayList<ir.co.meldavo.pos.view.factor.factor.model.Factor> getInvoices() {
        return invoices;
    }
}
