/*
 * Receives the product row the user tapped.
 */
package listeners;

import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;

public interface ProductClickListener {
    void onProductClick(FactorProduct product);
}
