package lk.appslanka.kanidistribution.report.payments.users;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One user's payment total for a day, as the payments_by_users call returns it. It is not stored.
 */
public class PaymentByUser implements Serializable {

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * Sum of the payments the user took, e.g. "1250.50".
     */
    @Expose
    @SerializedName("total")
    private String total;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
