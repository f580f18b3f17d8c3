/*
 * Seller identity for requests. The constructor sets only terminalId, so merchantId stays null
 * unless it is set elsewhere.
 */
package ir.co.meldavo.pos.controller.restws.model.factor;

import com.google.gson.annotations.SerializedName;

public class MerchantInfo {
    @SerializedName("terminalId")
    String terminalId;
    @SerializedName("merchantId")
    String merchantId;

    public MerchantInfo(String terminalId) {
        this.terminalId = terminalId;
    }
}
