package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

/**
 * Customer record, read from JSON and stored in the customer table. customerId holds the "id"
 * value and must be unique. sent is 0 for a customer created or changed on the device and not
 * uploaded yet. prices are not stored here; callers save them to the customer_price table.
 */
@Table
public class Customer implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private String customerId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("company_name")
    private String companyName;

    @Expose
    @SerializedName("business")
    private String business;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("mobile")
    private String mobile;

    @Expose
    @SerializedName("note")
    private String note;

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("bottles")
    private int bottles;

    @Expose
    @SerializedName("credit_limit")
    private String creditLimit;

    /**
     * The customer's own discount in percent, for example "5.00".
     */
    @Expose
    @SerializedName("discount")
    private String discount;

    /**
     * 0.0 means no location is stored.
     */
    @Expose
    @SerializedName("latitude")
    private double lat;

    @Expose
    @SerializedName("longitude")
    private double longtitute;

    @Expose
    @SerializedName("city_id")
    private String cityId;

    @Expose
    @SerializedName("route_id")
    private String routeId;

    @Expose
    @SerializedName("sent")
    private int sent;

    @Ignore
    @Expose
    @SerializedName("prices")
    private List<CustomerPrice> prices;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getBottles() {
        return bottles;
    }

    public void setBottles(int bottles) {
        this.bottles = bottles;
    }

    public String getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(String creditLimit) {
        this.creditLimit = creditLimit;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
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

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public List<CustomerPrice> getPrices() {
        return prices;
    }

    public void setPrices(List<CustomerPrice> prices) {
        this.prices = prices;
    }

    /**
     * Same as SugarRecord.find, for the callers that call it through this class.
     */
    public static List<Customer> find(Class<Customer> type, String whereClause, String... whereArgs) {
        return SugarRecord.find(type, whereClause, whereArgs);
    }

    /**
     * Same as SugarRecord.listAll with an ORDER BY clause, for example "sent asc".
     */
    public static List<Customer> listAll(Class<Customer> type, String orderBy) {
        return SugarRecord.listAll(type, orderBy);
    }

    /**
     * Same as SugarRecord.saveInTx: all customers are written in one transaction.
     */
    public static void saveInTx(Collection<Customer> customers) {
        SugarRecord.saveInTx(customers);
    }

    /**
     * Returns the customer with this id, or null when there is none.
     */
    public static Customer getCustomerById(String customerId) {
        List<Customer> customers = SugarRecord.find(Customer.class, "customer_id = ?", customerId);
        if (!customers.isEmpty()) {
            return customers.get(0);
        }
        return null;
    }

    /**
     * Looks up the customer whose code was read from a customer QR code. Returns null when no
     * stored customer has that code.
     */
    public static Customer isExistCustomer(String code) {
        List<Customer> customers = SugarRecord.find(Customer.class, "code = ?", code);
        if (!customers.isEmpty()) {
            return customers.get(0);
        }
        return null;
    }

    /**
     * What the customer still owes, from the local tables: the totals of their order details less
     * the amounts of their payments. For example orders of 1000.00 and 500.00 with one payment of
     * 600.00 give 900.00. A null total or amount counts as nothing.
     */
    public static BigDecimal getBalance(String customerId) {
        BigDecimal balance = new BigDecimal(0);
        for (OrderDetail orderDetail : SugarRecord.find(OrderDetail.class, "customer_id = ?", customerId)) {
            if (orderDetail.getTotal() != null) {
                balance = balance.add(new BigDecimal(orderDetail.getTotal()));
            }
        }
        for (Payment payment : SugarRecord.find(Payment.class, "customer_id = ?", customerId)) {
            if (payment.getAmount() != null) {
                balance = balance.subtract(new BigDecimal(payment.getAmount()));
            }
        }
        return balance;
    }
}
