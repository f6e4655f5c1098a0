package lk.appslanka.kanidistribution.utils.event;

import lk.appslanka.kanidistribution.entity.Customer;

/**
 * EventBus event, posted sticky, carrying the customer that the user picked.
 */
public class CustomerAddedEvent {

    public final Customer customer;

    public CustomerAddedEvent(Customer customer) {
        this.customer = customer;
    }
}
