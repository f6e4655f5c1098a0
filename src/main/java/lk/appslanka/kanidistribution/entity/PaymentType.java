/*
 * Holds a payment type as read from JSON "id" and "name" and saved as a Sugar ORM row;
 * Payment.getPaymentsByType also builds these from joined columns to label each summed group.
 */
package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;

/**
 * Payment type stored in the payment_type table, picked for each payment.
 */
@Table
public class PaymentType implements Serializable {

    /**
     * A String, so a JSON object without "id" leaves it null rather than 0.
     */
    @Expose
    @SerializedName("id")
    @Unique
    private String paymentTypeId;

    @Expose
    @SerializedName("name")
    private String name;

    public String getPaymentTypeId() {
        return paymentTypeId;
    }

    public void setPaymentTypeId(String paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
