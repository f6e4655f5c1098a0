/*
 * Callback that receives each Stock the add-stock dialog saves.
 */
package lk.appslanka.kanidistribution.stock;

import lk.appslanka.kanidistribution.entity.Stock;

public interface AddedStockListner {
    void onStockAdded(Stock stock);
}
