/*
 * Request body holding a single product id, fixed at construction.
 */
package ir.co.meldavo.pos.controller.restws.model.factor.product;

import e3.b_2;

public class ProductIdRequest {

    @b_2("id")
    int id;

    public ProductIdRequest(int id) {
        this.id = id;
    }
}
