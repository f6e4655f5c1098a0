/*
 * Models one order header, stored through Sugar ORM and exchanged as JSON via Gson. It holds the
 * customer, timestamps, money totals, quantities, location, status and a sent flag, and the JSON
 * form also nests the order lines, discounts, customer and user. The static load builds a filtered
 * SQL query over order_detail joined to customer and user, and returns headers carrying the
 * customer and staff names and a partial Customer. load does not fill line items or discounts;
 * getOrders(true) and getDiscounts(true) fetch them later through SugarRecord by this header's id
 * and cache them in the fields that the plain getters return.
 */
package lk.appslanka.kanidistribution.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarDb;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lk.appslanka.kanidistribution.utils.Constants;

@Table
public class OrderDetail implements Serializable {
    /**
     * Server id as text, declared unique in the table; the fromDB getters and load's single-order
     * filter match on it.
     */
    @Expose
    @SerializedName("id")
    @Unique
    private String orderDetailId;
    @Expose
    @SerializedName("customer_id")
    private String customerId;
    @Expose
    @SerializedName("order_detail_at")
    private String orderDetailAt;
    @Expose
    @SerializedName("sub_total")
    private String subTotal;
    @Expose
    @SerializedName("discount")
    private String discount;
    @Expose
    @SerializedName("total")
    private String total;
    @Expose
    @SerializedName("paid")
    private String paid;
    @Expose
    @SerializedName("balance")
    private String balance;
    @Expose
    @SerializedName("qty")
    private String qty;
    @Expose
    @SerializedName("case_qty")
    private String caseQty;
    @Expose
    @SerializedName("single_qty")
    private String singleQty;
    /**
     * Location defaults to 0.0 when none was set, and load does not read it back.
     */
    @Expose
    @SerializedName("latitude")
    private double lat = 0.0;
    @Expose
    @SerializedName("longitude")
    private double longtitute = 0.0;
    @Expose
    @SerializedName("user_id")
    private int userId;
    @Expose
    @SerializedName("status_id")
    private int statusId;
    @Expose
    @SerializedName("serial_no")
    private int serialNo;
    /**
     * Integer flag; getSent and isSent both return it.
     */
    @Expose
    @SerializedName("sent")
    private int sent ;
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * customerName and staff are filled from the joins in load and are excluded from the table.
     */
    @Ignore
    String customerName;

    @Ignore
    String staff;

    /**
     * Filled by setOrders or getOrders(true); load leaves it null.
     */
    @Expose
    @SerializedName("orders")
    private List<POrder> orders;

    @Expose
    @SerializedName("discounts")
    private List<Discount> discounts;

    /**
     * load fills this with a Customer holding only the id and name.
     */
    @Expose
    @SerializedName("customer")
    private Customer customer;

    @Expose
    @SerializedName("user")
    private User user;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getOrderDetailId() {
        return orderDetailId;
    }

    public void setOrderDetailId(String orderDetailId) {
        this.orderDetailId = orderDetailId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getOrderDetailAt() {
        return orderDetailAt;
    }

    public void setOrderDetailAt(String orderDetailAt) {
        this.orderDetailAt = orderDetailAt;
    }

    public int getSent() {
        return sent;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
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

    /**
     * Despite the boolean-style name, it returns the raw int flag, the same value as getSent.
     */
    public int isSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getCaseQty() {
        return caseQty;
    }

    public void setCaseQty(String caseQty) {
        this.caseQty = caseQty;
    }

    public String getSingleQty() {
        return singleQty;
    }

    public void setSingleQty(String singleQty) {
        this.singleQty = singleQty;
    }

    public List<POrder> getOrders() {
        return orders;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLongtitute() {
        return longtitute;
    }

    public void setLongtitute(double longtitute) {
        this.longtitute = longtitute;
    }

    public List<Discount> getDiscounts() {
        return discounts;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getPaid() {
        return paid;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public String getStaff() {
        return staff;
    }

    public void setStaff(String staff) {
        this.staff = staff;
    }

    /**
     * With fromDB true, it replaces the cached list with every POrder row whose order_detail_id
     * equals this header's id and returns that list. With false, it returns whatever list is held,
     * which may be null.
     */
    public List<POrder> getOrders(boolean fromDB) {
        if (fromDB){
            orders = SugarRecord.find(POrder.class, " order_detail_id = ?", orderDetailId);
        }
        return orders;
    }

    public void setOrders(List<POrder> orders) {
        this.orders = orders;
    }

    /**
     * Works the same way as getOrders(boolean): true reloads this header's Discount rows into the
     * field, and false returns the cached list. Rows fetched this way have no category name, since
     * that field is excluded from the table.
     */
    public List<Discount> getDiscounts(boolean fromDB) {
        if (fromDB){
            discounts = SugarRecord.find(Discount.class, " order_detail_id = ?", orderDetailId);
        }
        return discounts;
    }

    public void setDiscounts(List<Discount> discounts) {
        this.discounts = discounts;
    }

    /**
     * Returns headers newest-first by order_detail_at. Either id filter may be null: if both are
     * given it filters by both, if one is given it filters by that one, and if none is given only
     * the IS NOT NULL condition applies. The inner joins drop headers with no matching customer or
     * user row, and an empty list is returned when nothing matches.
     */
    public static ArrayList<OrderDetail> load(Context context, String orderDetailId, String customerId, Date fromDate, Date toDate) {
        ArrayList<OrderDetail> models = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase db = sugarDb.getDB();

        String selectQuery = "SELECT order_detail.*,  customer.name as CUSTOMER_NAME, " +
                " user.name as STAFF FROM order_detail  " +
                "INNER JOIN customer ON customer.customer_id = order_detail.customer_id " +
                " INNER JOIN user ON user.user_id = order_detail.user_id " +
                " WHERE order_detail.order_detail_id IS NOT NULL ";

        // Stays null when no id filter applies, which rawQuery accepts because the SQL then has no
        // placeholders.
        String[] params = null;

        // For example, with orderDetailId null and customerId "C7", the first two branches are
        // skipped and only the customer condition is appended, with params {"C7"}.
        if (orderDetailId!= null && customerId != null){
            selectQuery+=" AND order_detail.order_detail_id = ? AND order_detail.customer_id = ? ";
            params = new String[]{orderDetailId,customerId};
        }else if (orderDetailId!= null){
            selectQuery+=" AND order_detail.order_detail_id = ?";
            params = new String[]{orderDetailId};
        }else if (customerId!= null){
            selectQuery+=" AND order_detail.customer_id = ? ";
            params = new String[]{customerId};
        }

        // Applied only when both dates are non-null. The clause matches order_detail_at values
        // that begin with fromDate formatted by Constants.onlyDateFormatMySQL, and toDate does not
        // appear in the text. It is appended as literal SQL, so params needs no extra entry.
        if (fromDate !=null && toDate != null){
            selectQuery+="   AND order_detail.order_detail_at  LIKE  '".concat(
                    Constants.onlyDateFormatMySQL.format(fromDate)).concat("%'") ;
        }

        // The sort is on the stored text, so the order follows string comparison of
        // order_detail_at.
        selectQuery+=" ORDER BY order_detail.order_detail_at DESC ";

        Cursor c = db.rawQuery(selectQuery, params);

        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                // Columns are looked up by name, and CUSTOMER_NAME and STAFF come from the query
                // aliases; getColumnIndexOrThrow throws IllegalArgumentException if the query
                // stops returning one of them.
                String order_detail_at = c.getString(c.getColumnIndexOrThrow("ORDER_DETAIL_AT"));
                String order_detail_id = c.getString(c.getColumnIndexOrThrow("ORDER_DETAIL_ID"));
                String customer_id = c.getString(c.getColumnIndexOrThrow("CUSTOMER_ID"));
                String customer_name = c.getString(c.getColumnIndexOrThrow("CUSTOMER_NAME"));
                String staff = c.getString(c.getColumnIndexOrThrow("STAFF"));
                String discount = c.getString(c.getColumnIndexOrThrow("DISCOUNT"));
                String sub_total = c.getString(c.getColumnIndexOrThrow("SUB_TOTAL"));
                String total = c.getString(c.getColumnIndexOrThrow("TOTAL"));
                String paid = c.getString(c.getColumnIndexOrThrow("PAID"));
                String balance = c.getString(c.getColumnIndexOrThrow("BALANCE"));
                String qty = c.getString(c.getColumnIndexOrThrow("QTY"));
                String case_qty = c.getString(c.getColumnIndexOrThrow("CASE_QTY"));
                String single_qty = c.getString(c.getColumnIndexOrThrow("SINGLE_QTY"));
                int sent = c.getInt(c.getColumnIndexOrThrow("SENT"));
                int status_id = c.getInt(c.getColumnIndexOrThrow("STATUS_ID"));
                int user_id = c.getInt(c.getColumnIndexOrThrow("USER_ID"));
                int serial_no = c.getInt(c.getColumnIndexOrThrow("SERIAL_NO"));

                // Location, timestamps, orders and discounts are not set here, so loaded headers
                // keep their defaults for those fields.
                OrderDetail orderDetail = new OrderDetail();
                orderDetail.setSerialNo(serial_no);
                orderDetail.setOrderDetailAt(order_detail_at);
                orderDetail.setOrderDetailId(order_detail_id);
                orderDetail.setCustomerId(customer_id);
                orderDetail.setSubTotal(sub_total);
                orderDetail.setDiscount(discount);
                orderDetail.setQty(qty);
                orderDetail.setCaseQty(case_qty);
                orderDetail.setSingleQty(single_qty);
                orderDetail.setTotal(total);
                orderDetail.setSent(sent);
                orderDetail.setStatusId(status_id);
                orderDetail.setUserId(user_id);
                orderDetail.setCustomerName(customer_name);
                orderDetail.setStaff(staff);
                orderDetail.setPaid(paid);
                orderDetail.setBalance(balance);

                // A partial Customer with just the id and the joined name; its other fields stay
                // at their defaults.
                Customer customer = new Customer();
                customer.setCustomerId(customer_id);
                customer.setName(customer_name);
                orderDetail.setCustomer(customer);

                models.add(orderDetail);
                c.moveToNext();
            }
        }
        c.close();
        sugarDb.close();
        // Logs at debug level how many headers were loaded.
        Log.d("EASYBIZ","----------------->orders count "+models.size());
        return models;
    }
}
