package lk.appslanka.kanidistribution.utils.event;

import lk.appslanka.kanidistribution.entity.OrderDetail;

/**
 * EventBus event, posted sticky, carrying the order that a payment was made for.
 */
public class PaymentCreatedEvent {

    public final OrderDetail orderDetail;

    public PaymentCreatedEvent(OrderDetail orderDetail) {
        this.orderDetail = orderDetail;
    }
}
