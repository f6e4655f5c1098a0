/*
 * Lets the discount dialog hand an edited Discount back to its host.
 */
package lk.appslanka.kanidistribution.order.discount;

import lk.appslanka.kanidistribution.entity.Discount;

public interface DiscountAddedListner {
    void onAdded(Discount discount);
}
