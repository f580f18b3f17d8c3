/*
 * Receives the product priced in the add-product dialog.
 */
package product;

import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;

public interface ProductCallback {
    void onProductSelected(FactorProduct product);
}
