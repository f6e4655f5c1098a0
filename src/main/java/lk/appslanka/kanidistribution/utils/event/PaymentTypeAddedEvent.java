package lk.appslanka.kanidistribution.utils.event;

import lk.appslanka.kanidistribution.entity.PaymentType;

/**
 * EventBus event, posted sticky, carrying the payment type that the user picked.
 */
public class PaymentTypeAddedEvent {

    public final PaymentType paymentType;

    public PaymentTypeAddedEvent(PaymentType paymentType) {
        this.paymentType = paymentType;
    }
}
