package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;

/**
 * Appointment with a customer, read from JSON and stored in the appointment table. appointmentId
 * holds the "id" value and must be unique. sent is 0 for an appointment made on the device and not
 * uploaded yet. The customer is not stored; it comes with the JSON.
 */
@Table
public class Appointment implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private String appointmentId;

    @Expose
    @SerializedName("customer_id")
    private String customerId;

    @Expose
    @SerializedName("user_id")
    private int userId;

    /**
     * Date and time in Constants.dateFormatMySQL, e.g. "2020-03-15 14:05:00".
     */
    @Expose
    @SerializedName("start_at")
    private String startAt;

    @Expose
    @SerializedName("notes")
    private String notes;

    @Expose
    @SerializedName("sent")
    private int sent;

    @Ignore
    @Expose
    @SerializedName("customer")
    private Customer customer;

    public String getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getStartAt() {
        return startAt;
    }

    public void setStartAt(String startAt) {
        this.startAt = startAt;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
