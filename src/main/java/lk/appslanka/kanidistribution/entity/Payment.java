package lk.appslanka.kanidistribution.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarDb;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

import lk.appslanka.kanidistribution.utils.Constants;

/**
 * Payment from a customer, read from JSON and stored in the payment table. paymentId holds the
 * "id" value and must be unique. sent is 0 for a payment taken on the device and not uploaded yet.
 * The customer, receiver, order and type objects are not stored; they come with the JSON or are
 * filled by the loaders.
 */
@Table
public class Payment implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private String paymentId;

    @Expose
    @SerializedName("amount")
    private String amount;

    @Expose
    @SerializedName("payment_at")
    private String paymentAt;

    @Expose
    @SerializedName("customer_id")
    private String customerId;

    @Expose
    @SerializedName("payment_type_id")
    private String paymentTypeId;

    /**
     * Set only for a payment made against one order.
     */
    @Expose
    @SerializedName("order_detail_id")
    private String orderDetailId;

    @Expose
    @SerializedName("note")
    private String note;

    /**
     * Id of the user who took the payment.
     */
    @Expose
    @SerializedName("received_by")
    private Integer receivedBy;

    @Expose
    @SerializedName("created_by")
    private Integer createdBy;

    @Expose
    @SerializedName("updated_by")
    private Integer updatedBy;

    @Expose
    @SerializedName("deleted_by")
    private Integer deletedBy;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    @Expose
    @SerializedName("updated_at")
    private String updatedAt;

    @Expose
    @SerializedName("sent")
    private Integer sent;

    /**
     * Name of the user who took the payment, filled only by getPayments.
     */
    @Ignore
    private String _receivedBy;

    /**
     * Sum of the amounts of one payment type, filled only by getPaymentsByType.
     */
    @Ignore
    private String total;

    @Ignore
    @Expose
    @SerializedName("customer")
    private Customer customer;

    /**
     * The user who took the payment.
     */
    @Ignore
    @Expose
    @SerializedName("received")
    private User received;

    @Ignore
    @Expose
    @SerializedName("order_detail")
    private OrderDetail orderDetail;

    @Ignore
    @Expose
    @SerializedName("payment_type")
    private PaymentType paymentType;

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPaymentAt() {
        return paymentAt;
    }

    public void setPaymentAt(String paymentAt) {
        this.paymentAt = paymentAt;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPaymentTypeId() {
        return paymentTypeId;
    }

    public void setPaymentTypeId(String paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
    }

    public String getOrderDetailId() {
        return orderDetailId;
    }

    public void setOrderDetailId(String orderDetailId) {
        this.orderDetailId = orderDetailId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getReceivedBy() {
        return receivedBy;
    }

    public void setReceivedBy(Integer receivedBy) {
        this.receivedBy = receivedBy;
    }

    public Integer getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Integer createdBy) {
        this.createdBy = createdBy;
    }

    public Integer getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(Integer updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Integer getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(Integer deletedBy) {
        this.deletedBy = deletedBy;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getSent() {
        return sent;
    }

    public void setSent(Integer sent) {
        this.sent = sent;
    }

    public String get_receivedBy() {
        return _receivedBy;
    }

    public void set_receivedBy(String _receivedBy) {
        this._receivedBy = _receivedBy;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public User getReceived() {
        return received;
    }

    public void setReceived(User received) {
        this.received = received;
    }

    public OrderDetail getOrderDetail() {
        return orderDetail;
    }

    public void setOrderDetail(OrderDetail orderDetail) {
        this.orderDetail = orderDetail;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Stored payments, newest first, with their customer, receiver name and order serial. A
     * non-null customerId keeps that customer's payments, and a from and to date keep the
     * payments of those days, both included. With every filter null, all payments are returned.
     */
    public static ArrayList<Payment> getPayments(Context context, Date fromDate, Date toDate, String customerId) {
        ArrayList<Payment> models = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase db = sugarDb.getDB();

        // The LEFT JOINs keep payments whose customer, receiver or order is not stored; their
        // names then come back null.
        String selectQuery = "SELECT payment.*, customer.name as CUSTOMER_NAME, customer.address as CUSTOMER_ADDRESS, " +
                "user.name as RECEIVED_BY_NAME, order_detail.serial_no as SERIAL_NO FROM payment " +
                "LEFT JOIN customer ON customer.customer_id = payment.customer_id " +
                "LEFT JOIN user ON user.user_id = payment.received_by " +
                "LEFT JOIN order_detail ON order_detail.order_detail_id = payment.order_detail_id " +
                "WHERE payment.payment_id IS NOT NULL ";
        ArrayList<String> params = new ArrayList<>();
        if (customerId != null) {
            selectQuery += " AND payment.customer_id = ? ";
            params.add(customerId);
        }
        if (fromDate != null && toDate != null) {
            selectQuery += " AND date(payment.payment_at) BETWEEN ? AND ? ";
            params.add(Constants.onlyDateFormatMySQL.format(fromDate));
            params.add(Constants.onlyDateFormatMySQL.format(toDate));
        }
        selectQuery += " ORDER BY payment.payment_at DESC ";

        Cursor c = db.rawQuery(selectQuery, params.toArray(new String[0]));
        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                Payment payment = new Payment();
                payment.setPaymentId(c.getString(c.getColumnIndexOrThrow("PAYMENT_ID")));
                payment.setAmount(c.getString(c.getColumnIndexOrThrow("AMOUNT")));
                payment.setPaymentAt(c.getString(c.getColumnIndexOrThrow("PAYMENT_AT")));
                payment.setCustomerId(c.getString(c.getColumnIndexOrThrow("CUSTOMER_ID")));
                payment.setPaymentTypeId(c.getString(c.getColumnIndexOrThrow("PAYMENT_TYPE_ID")));
                payment.setOrderDetailId(c.getString(c.getColumnIndexOrThrow("ORDER_DETAIL_ID")));
                payment.setNote(c.getString(c.getColumnIndexOrThrow("NOTE")));
                payment.setCreatedAt(c.getString(c.getColumnIndexOrThrow("CREATED_AT")));
                payment.setUpdatedAt(c.getString(c.getColumnIndexOrThrow("UPDATED_AT")));
                // getInt turns a missing sent value into 0, so such a payment shows as unsent.
                payment.setSent(c.getInt(c.getColumnIndexOrThrow("SENT")));
                payment.set_receivedBy(c.getString(c.getColumnIndexOrThrow("RECEIVED_BY_NAME")));

                // A customer only when one is stored, holding only an id, a name and an address.
                if (c.getString(c.getColumnIndexOrThrow("CUSTOMER_NAME")) != null) {
                    Customer customer = new Customer();
                    customer.setCustomerId(payment.getCustomerId());
                    customer.setName(c.getString(c.getColumnIndexOrThrow("CUSTOMER_NAME")));
                    customer.setAddress(c.getString(c.getColumnIndexOrThrow("CUSTOMER_ADDRESS")));
                    payment.setCustomer(customer);
                }

                if (payment.getOrderDetailId() != null) {
                    OrderDetail orderDetail = new OrderDetail();
                    orderDetail.setOrderDetailId(payment.getOrderDetailId());
                    orderDetail.setSerialNo(c.getInt(c.getColumnIndexOrThrow("SERIAL_NO")));
                    payment.setOrderDetail(orderDetail);
                }

                models.add(payment);
                c.moveToNext();
            }
        }
        c.close();
        sugarDb.close();
        return models;
    }

    /**
     * One payment per payment type, holding the sum of the amounts of the stored payments of
     * those days, both included, in amount and total. A non-null customerId keeps only that
     * customer's payments. Payments whose type is not stored are dropped by the inner join.
     */
    public static ArrayList<Payment> getPaymentsByType(Context context, Date fromDate, Date toDate, String customerId) {
        ArrayList<Payment> models = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase db = sugarDb.getDB();

        String selectQuery = "SELECT payment.payment_type_id, payment_type.name as PAYMENT_TYPE_NAME, " +
                "sum(payment.amount) as TOTAL FROM payment " +
                "INNER JOIN payment_type ON payment_type.payment_type_id = payment.payment_type_id " +
                "WHERE date(payment.payment_at) BETWEEN ? AND ? ";
        ArrayList<String> params = new ArrayList<>();
        params.add(Constants.onlyDateFormatMySQL.format(fromDate));
        params.add(Constants.onlyDateFormatMySQL.format(toDate));
        if (customerId != null) {
            selectQuery += " AND payment.customer_id = ? ";
            params.add(customerId);
        }
        selectQuery += " GROUP BY payment.payment_type_id ORDER BY payment_type.name ASC ";

        Cursor c = db.rawQuery(selectQuery, params.toArray(new String[0]));
        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                // SQLite sums the text amounts as numbers, so the total is read back as a double
                // and rounded to two places, e.g. 1250.5 gives "1250.50".
                String total = new BigDecimal(c.getDouble(c.getColumnIndexOrThrow("TOTAL")))
                        .setScale(2, RoundingMode.HALF_UP).toString();

                PaymentType paymentType = new PaymentType();
                paymentType.setPaymentTypeId(c.getString(c.getColumnIndexOrThrow("PAYMENT_TYPE_ID")));
                paymentType.setName(c.getString(c.getColumnIndexOrThrow("PAYMENT_TYPE_NAME")));

                Payment payment = new Payment();
                payment.setPaymentTypeId(paymentType.getPaymentTypeId());
                payment.setPaymentType(paymentType);
                payment.setAmount(total);
                payment.setTotal(total);

                models.add(payment);
                c.moveToNext();
            }
        }
        c.close();
        sugarDb.close();
        return models;
    }
}
