package lk.appslanka.kanidistribution.utils.event;

import lk.appslanka.kanidistribution.entity.Product;

/**
 * EventBus event, posted sticky, carrying the product that the user picked.
 */
public class ProductAddedEvent {

    public final Product message;

    public ProductAddedEvent(Product message) {
        this.message = message;
    }
}
