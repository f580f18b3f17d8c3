/*
 * Single-invoice reply: the base code and description plus the invoice key, read as a Factor
 * object.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.factor;

import com.google.gson.annotations.SerializedName;

public class InvoiceResponse extends ir.co.meldavo.pos.controller.restws.model.factor.BaseFactorResponse {
    @SerializedName("invoice")
    ir.co.meldavo.pos.view.factor.factor.model.Factor invoice;

    public ir.co.meldavo.pos.view.factor.factor.model.Factor getInvoice() {
        return invoice;
    }
}
