package lk.appslanka.kanidistribution.interfaces;

import lk.appslanka.kanidistribution.entity.Product;

/**
 * Receives each line saved in the add-product dialog (a POrder for an order) with its product.
 */
public interface AddedProductListner {
    void onProductAdded(Object order, Product product);
}
