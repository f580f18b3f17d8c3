/*
 * Holds one seller id, set at construction and never exposed afterwards.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.product;

public class SellerInfo {

    private int sellerId;

    public SellerInfo(int sellerId) {
        this.sellerId = sellerId;
    }
}
