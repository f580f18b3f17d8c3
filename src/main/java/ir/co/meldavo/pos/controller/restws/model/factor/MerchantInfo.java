/*
 * Seller identity for requests. The constructor sets only terminalId, so merchantId stays null
 * unless it is set elsewhere.
 */
package ir.co.meldavo.pos.controller.restws.model.factor;

import json.JsonName;

public class MerchantInfo {
    @JsonName("terminalId")
    String terminalId;
    @JsonName("merchantId")
    String merchantId;

    public MerchantInfo(String terminalId) {
        this.terminalId = terminalId;
    }
}
