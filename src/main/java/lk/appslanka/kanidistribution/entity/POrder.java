/*
 * Models one order line for a product and customer, stored in the p_order table through Sugar ORM
 * and mapped to JSON through Gson. Setting the quantity with a product attached runs calculateQty.
 * That step may swap in customer-specific prices, splits the quantity into full cases and loose
 * units, and fills the line totals, subtotal, discount and total as decimal strings. The static
 * loaders read rows joined with product and customer, copy the stored values through the setters
 * and attach a minimal Product. Because that product is attached after setQty, loaded totals are
 * kept as stored rather than recalculated.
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
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lk.appslanka.kanidistribution.utils.Constants;

@Table
public class POrder implements Serializable{


    /**
     * Unique in the Sugar table and serialized as the JSON "id", so it identifies one line.
     */
    @Expose
    @SerializedName("id")
    @Unique
    private String orderId;

    @Expose
    @SerializedName("order_detail_id")
    private String orderDetailId;

    @Expose
    @SerializedName("order_at")
    private String orderAt;

    @Expose
    @SerializedName("customer_id")
    private String customerId;

    @Expose
    @SerializedName("product_id")
    private String productId;

    @Expose
    @SerializedName("qty")
    private String qty;

    /**
     * Only the value 1 makes calculateQty price the line; any other type sets every money field to
     * 0.00.
     */
    @Expose
    @SerializedName("order_type_id")
    private int orderTypeId;

    /**
     * With settings.order_discount_percentage enabled, this holds a percentage until calculateQty
     * turns it into an amount; getDiscountPercentage gives the percentage back.
     */
    @Expose
    @SerializedName("discount")
    private String discount;

    @Expose
    @SerializedName("sub_total")
    private String subTotal;

    @Expose
    @SerializedName("total")
    private String total;

    @Expose
    @SerializedName("status_id")
    private int statusId;


    @Expose
    @SerializedName("sent")
    private int sent;

    @Expose
    @SerializedName("product_serial")
    private String productSerial;

    @Expose
    @SerializedName("free")
    private int free;

    /**
     * Whole cases derived by calculateQty; caseQty times the per-case count plus singleQty adds
     * back up to qty.
     */
    @Expose
    @SerializedName("case_qty")
    private String caseQty;

    @Expose
    @SerializedName("single_qty")
    private String singleQty;

    /**
     * Price per loose unit; calculateQty may replace it with the customer price or derive it from
     * the case price.
     */
    @Expose
    @SerializedName("single_price")
    private String singlePrice;

    @Expose
    @SerializedName("single_total_price")
    private String singleTotalPrice;

    @Expose
    @SerializedName("case_price")
    private String casePrice;

    @Expose
    @SerializedName("case_total_price")
    private String caseTotalPrice;

    @Expose
    @SerializedName("customer")
    private Customer customer;

    @Ignore
    String customerName;

    @Ignore
    String productName;


    @Ignore
    @Expose
    @SerializedName("product")
    private Product product;

    @Ignore
    private String uni;

    @Ignore
    @Expose
    @SerializedName("total_qty")
    private double totalQty;

    @Ignore
    private double purchase_price;


    /**
     * Leaves product null, so setQty does no calculation until setProduct has been called.
     */
    public POrder(){}
    /**
     * Seeds the line with the product's unit and case prices before any quantity is set, so a
     * following setQty prices from these unless customer prices replace them.
     */
    public POrder(Product product){
        this.product = product;
        this.singlePrice = product.getUnitPrice();
        this.casePrice = product.getPrice();
    }


    /**
     * Reads order lines joined with their product and customer, filtering by order detail and
     * customer only when both arguments are non-null; otherwise every line comes back. The inner
     * joins drop lines whose product or customer row is absent, and rows are sorted by product
     * category.
     */
    public static ArrayList<POrder> load(Context context, String orderDetailId, String customerId) {
        ArrayList<POrder> dataList = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(context);

        SQLiteDatabase sqLiteDatabase = sugarDb.getDB();

        String query = "SELECT p_order.*,  product.name as PRODUCT_NAME, product.sku as SKU_NAME , product.init_price, customer.name as CUSTOMER_NAME" +
                " FROM p_order " +
                " INNER JOIN product ON product.product_id = p_order.product_id" +
                " INNER JOIN customer ON customer.customer_id = p_order.customer_id";

        // Null params leave rawQuery with no bindings, which matches the unfiltered query.
        String[] params = null;

        if (orderDetailId != null && customerId != null) {
            query += " WHERE p_order.order_detail_id = ? AND p_order.customer_id = ? ";
            params = new String[]{orderDetailId,customerId};
        }
        query += " ORDER BY product.category_id ASC ";

        Cursor cursor = sqLiteDatabase.rawQuery(query, params);

        // An empty result skips the loop but still reaches the cursor and database closes below.
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {

                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing
                // from the result.
                String _order_at = cursor.getString(cursor.getColumnIndexOrThrow("ORDER_AT"));
                String _order_id = cursor.getString(cursor.getColumnIndexOrThrow("ORDER_ID"));
                String _product_id = cursor.getString(cursor.getColumnIndexOrThrow("PRODUCT_ID"));
                String _qty  = cursor.getString(cursor.getColumnIndexOrThrow("QTY"));
                String h_case_qty = cursor.getString(cursor.getColumnIndexOrThrow("CASE_QTY"));
                String h_single_qty  = cursor.getString(cursor.getColumnIndexOrThrow("SINGLE_QTY"));

                String h_order_detail_id = cursor.getString(cursor.getColumnIndexOrThrow("ORDER_DETAIL_ID"));


                String h_product_name = cursor.getString(cursor.getColumnIndexOrThrow("PRODUCT_NAME"));
                String h_customer_name = cursor.getString(cursor.getColumnIndexOrThrow("CUSTOMER_NAME"));
                String h_sku_name = cursor.getString(cursor.getColumnIndexOrThrow("SKU_NAME"));

                String h_single_price = cursor.getString(cursor.getColumnIndexOrThrow("SINGLE_PRICE"));
                String h_case_price  = cursor.getString(cursor.getColumnIndexOrThrow("CASE_PRICE"));

                String h_discount = cursor.getString(cursor.getColumnIndexOrThrow("DISCOUNT"));
                String h_total = cursor.getString(cursor.getColumnIndexOrThrow("TOTAL"));

                String h_case_total_price = cursor.getString(cursor.getColumnIndexOrThrow("CASE_TOTAL_PRICE"));
                String h_single_total_price = cursor.getString(cursor.getColumnIndexOrThrow("SINGLE_TOTAL_PRICE"));

                String h_sub_total = cursor.getString(cursor.getColumnIndexOrThrow("SUB_TOTAL"));

                int h_order_type_id = cursor.getInt(cursor.getColumnIndexOrThrow("ORDER_TYPE_ID"));
                int h_sent = cursor.getInt(cursor.getColumnIndexOrThrow("SENT"));
                int h_free = cursor.getInt(cursor.getColumnIndexOrThrow("FREE"));

                String h_init_price = cursor.getString(cursor.getColumnIndexOrThrow("INIT_PRICE"));
                String h_productSerial = cursor.getString(cursor.getColumnIndexOrThrow("PRODUCT_SERIAL"));

                POrder p_order = new POrder();

                p_order.setOrderAt(_order_at);
                // Uses the customerId argument rather than the row's customer_id column.
                p_order.setCustomerId(customerId);
                p_order.setOrderId(_order_id);
                p_order.setOrderTypeId(h_order_type_id);
                p_order.setOrderDetailId(_order_id);
                p_order.setProductId(_product_id);

                p_order.setOrderDetailId(h_order_detail_id);
                p_order.setCustomerName(h_customer_name);
                p_order.setProductName(h_product_name);

                // The product is still null here, so setQty only stores the value and the case,
                // single and money fields come from the row instead of being recomputed.
                p_order.setQty(_qty);
                p_order.setCaseQty(h_case_qty);
                p_order.setSingleQty(h_single_qty);

                p_order.setSinglePrice(h_single_price);
                p_order.setCasePrice(h_case_price);

                p_order.setCaseTotalPrice(h_case_total_price);
                p_order.setSingleTotalPrice(h_single_total_price);

                p_order.setSubTotal(h_sub_total);
                p_order.setDiscount(h_discount);
                p_order.setSent(h_sent);
                p_order.setTotal(h_total);
                p_order.setProductId(_product_id);
                p_order.setFree(h_free);
                p_order.setProductSerial(h_productSerial);

                // Only id, name, initial price and SKU are filled; the per-case count is not read
                // from the row.
                Product product = new Product();
                product.setProductId(_product_id);
                product.setName(h_product_name);
                product.setInitPrice(h_init_price);
                product.setSku(h_sku_name);

                p_order.setProduct(product);

                dataList.add(p_order);
                cursor.moveToNext();
            }
        }
        // The cursor is closed before the database it was read from.
        cursor.close();
        sugarDb.close();
        return dataList;
    }

    /**
     * Maps rows as load does, but selects them by the day part of order_at. The date is formatted
     * with Constants.onlyDateFormatMySQL and matched as a LIKE prefix, so any time on that day
     * matches. A null date returns every line.
     */
    public static ArrayList<POrder> loadOrderByDate(Context context, Date date) {

        ArrayList<POrder> dataList = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase sqLiteDatabase = sugarDb.getDB();

        String query = "SELECT p_order.*,  product.name as PRODUCT_NAME, product.sku as SKU_NAME , product.init_price, customer.name as CUSTOMER_NAME" +
                " FROM p_order " +
                " INNER JOIN product ON product.product_id = p_order.product_id" +
                " INNER JOIN customer ON customer.customer_id = p_order.customer_id";

        if (date != null)
            query += "   WHERE p_order.order_at  LIKE  '" + Constants.onlyDateFormatMySQL.format(date) + "%'";


        query += " ORDER BY product.category_id ASC ";
        // No bound arguments here; the date text is already part of the query string.
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {

                String _order_at = cursor.getString(cursor.getColumnIndexOrThrow("ORDER_AT"));
                String _order_id = cursor.getString(cursor.getColumnIndexOrThrow("ORDER_ID"));
                String _product_id = cursor.getString(cursor.getColumnIndexOrThrow("PRODUCT_ID"));
                String _qty  = cursor.getString(cursor.getColumnIndexOrThrow("QTY"));
                String h_case_qty = cursor.getString(cursor.getColumnIndexOrThrow("CASE_QTY"));
                String h_single_qty  = cursor.getString(cursor.getColumnIndexOrThrow("SINGLE_QTY"));

                String h_order_detail_id = cursor.getString(cursor.getColumnIndexOrThrow("ORDER_DETAIL_ID"));

                String h_product_name = cursor.getString(cursor.getColumnIndexOrThrow("PRODUCT_NAME"));
                String h_customer_name = cursor.getString(cursor.getColumnIndexOrThrow("CUSTOMER_NAME"));
                String h_sku_name = cursor.getString(cursor.getColumnIndexOrThrow("SKU_NAME"));

                String h_single_price = cursor.getString(cursor.getColumnIndexOrThrow("SINGLE_PRICE"));
                String h_case_price  = cursor.getString(cursor.getColumnIndexOrThrow("CASE_PRICE"));

                String h_discount = cursor.getString(cursor.getColumnIndexOrThrow("DISCOUNT"));
                String h_total = cursor.getString(cursor.getColumnIndexOrThrow("TOTAL"));

                String h_case_total_price = cursor.getString(cursor.getColumnIndexOrThrow("CASE_TOTAL_PRICE"));
                String h_single_total_price = cursor.getString(cursor.getColumnIndexOrThrow("SINGLE_TOTAL_PRICE"));

                String h_sub_total = cursor.getString(cursor.getColumnIndexOrThrow("SUB_TOTAL"));

                int h_order_type_id = cursor.getInt(cursor.getColumnIndexOrThrow("ORDER_TYPE_ID"));
                int h_sent = cursor.getInt(cursor.getColumnIndexOrThrow("SENT"));
                int h_free = cursor.getInt(cursor.getColumnIndexOrThrow("FREE"));

                String h_init_price = cursor.getString(cursor.getColumnIndexOrThrow("INIT_PRICE"));

                String h_productSerial = cursor.getString(cursor.getColumnIndexOrThrow("PRODUCT_SERIAL"));

                POrder p_order = new POrder();
                p_order.setOrderAt(_order_at);
                // The customer id is left null, so in these results only the joined customer name
                // identifies the customer.
                p_order.setCustomerId(null);
                p_order.setOrderId(_order_id);
                p_order.setOrderTypeId(h_order_type_id);
                p_order.setOrderDetailId(_order_id);
                p_order.setProductId(_product_id);

                p_order.setOrderDetailId(h_order_detail_id);
                p_order.setCustomerName(h_customer_name);
                p_order.setProductName(h_product_name);

                p_order.setQty(_qty);
                p_order.setCaseQty(h_case_qty);
                p_order.setSingleQty(h_single_qty);

                p_order.setSinglePrice(h_single_price);
                p_order.setCasePrice(h_case_price);

                p_order.setCaseTotalPrice(h_case_total_price);
                p_order.setSingleTotalPrice(h_single_total_price);

                p_order.setSubTotal(h_sub_total);
                p_order.setDiscount(h_discount);
                p_order.setSent(h_sent);
                p_order.setTotal(h_total);
                p_order.setProductId(_product_id);
                p_order.setFree(h_free);
                p_order.setProductSerial(h_productSerial);

                Product product = new Product();
                product.setProductId(_product_id);
                product.setName(h_product_name);
                product.setInitPrice(h_init_price);
                product.setSku(h_sku_name);

                p_order.setProduct(product);

                dataList.add(p_order);
                cursor.moveToNext();
            }
        }
        cursor.close();
        sugarDb.close();
        return dataList;
    }

    /**
     * Derives all pricing fields from qty, the attached product and the current prices,
     * overwriting what they held. It is reached only through setQty with a product set, and qty
     * must parse as a number.
     */
    private void calculateQty() {

        // Customer prices apply only to a positive quantity. With this setting on, a non-numeric
        // qty throws NumberFormatException here; with it off, the first BigDecimal below throws
        // instead.
        if (Setting.isEnabled("settings.customer_price") && Double.parseDouble(qty) > 0) {
            CustomerPrice customerPrice = getCustomerPrice();
            // Without a matching customer price, the existing single and case prices stay as they
            // are.
            if (customerPrice != null){
                singlePrice = customerPrice.getUnitPrice();
                casePrice = customerPrice.getPrice();
            }

            // The loose-unit price is derived from the case price only for at least one full case;
            // with customer prices on, the customer's case price then sets both prices.
            if (Setting.isEnabled("settings.only_case_price") && Double.parseDouble(qty) >= product.getQtaPerUnit()) {
                // Kept to two decimals, rounded up: 120.00 / 12 gives 10.00, and 100 / 12 gives
                // 8.34.
                BigDecimal _single_price = new BigDecimal(casePrice).divide(new BigDecimal(product.getQtaPerUnit()), 2, BigDecimal.ROUND_CEILING);
                singlePrice = String.valueOf(_single_price);
            }
        }

        // Split the quantity into full cases and leftover single units
        MathContext mc = MathContext.UNLIMITED;
        // The remainder gives the loose units. For qty 27 and 12 per case, this is 3, and any
        // number of cases is allowed.
        BigDecimal _remaining = new BigDecimal(qty).remainder(new BigDecimal(product.getQtaPerUnit()), mc);
        singleQty = String.valueOf(_remaining);

        // Subtracting the remainder leaves an exact multiple of the per-case count, so the
        // unscaled divide below cannot fail on a repeating decimal: 27 − 3 = 24, and 24 / 12 = 2
        // cases.
        BigDecimal _sub_qty = new BigDecimal(qty).subtract(_remaining);
        caseQty = String.valueOf(_sub_qty.divide(new BigDecimal(product.getQtaPerUnit())));

        // For qty 27 at 10.00 single and 120.00 per case: 3 × 10.00 = 30.00, 2 × 120.00 = 240.00,
        // giving a subtotal of 270.00.
        if (orderTypeId == 1) {
            singleTotalPrice = String.valueOf(new BigDecimal(singleQty).multiply(new BigDecimal(singlePrice)));
            caseTotalPrice = String.valueOf(new BigDecimal(caseQty).multiply(new BigDecimal(casePrice)));
            subTotal = String.valueOf(new BigDecimal(singleTotalPrice).add(new BigDecimal(caseTotalPrice)));

            // Converts the percentage to an amount, a hundredth of the subtotal rounded up to two
            // decimals. For example, 250.00 / 100 = 2.50, and 2.50 × 10 = 25.00; 185 / 100 = 1.85.
            if(Setting.isEnabled("settings.order_discount_percentage")) {
                BigDecimal discountPerc = new BigDecimal(discount);
                Log.i("KANI","Discount in percentage"+ discountPerc);

                discount = String.valueOf((new BigDecimal(subTotal).divide(new BigDecimal(100), 2, BigDecimal.ROUND_CEILING)).multiply(discountPerc));
                Log.i("KANI","Discount percentage"+ (new BigDecimal(subTotal).divide(new BigDecimal(100), 2, BigDecimal.ROUND_CEILING)).multiply(discountPerc));
            }

            // The total is the subtotal less the discount amount; at 270.00 with 10 percent,
            // 270.00 / 100 = 2.70, the discount is 27.00 and the total is 243.00.
            total = String.valueOf(new BigDecimal(subTotal).subtract(new BigDecimal(discount)));
        }
        else {
            // Every money field is set to 0.00, the discount included, while the case and single
            // quantities computed above are kept.
            singleTotalPrice = "0.00";
            caseTotalPrice = "0.00";
            discount = "0.00";
            subTotal = "0.00";
            total = "0.00";
        }
    }


    /**
     * Looks up the per-customer price row for this line's customer and product and returns the
     * first match, or null when there is none.
     */
    public CustomerPrice getCustomerPrice() {
        List<CustomerPrice> customerPrices = SugarRecord.find(CustomerPrice.class, "customer_id = ? AND product_id = ? ", customerId, productId);
        if (!customerPrices.isEmpty()) {
            return customerPrices.get(0);
        }
        return null;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getFree() {
        return free;
    }

    public void setFree(int free) {
        this.free = free;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }


    public String getSingleQty() {
        return singleQty;
    }

    public void setSingleQty(String singleQty) {
        this.singleQty = singleQty;
    }

    public String getCasePrice() {
        return casePrice;
    }

    public void setCasePrice(String casePrice) {
        this.casePrice = casePrice;
    }

    public String getSinglePrice() {
        return singlePrice;
    }

    public void setSinglePrice(String singlePrice) {
        this.singlePrice = singlePrice;
    }

    public String getSingleTotalPrice() {
        return singleTotalPrice;
    }

    public void setSingleTotalPrice(String singleTotalPrice) {
        this.singleTotalPrice = singleTotalPrice;
    }

    public String getCaseTotalPrice() {
        return caseTotalPrice;
    }

    public void setCaseTotalPrice(String caseTotalPrice) {
        this.caseTotalPrice = caseTotalPrice;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderDetailId() {
        return orderDetailId;
    }

    public void setOrderDetailId(String orderDetailId) {
        this.orderDetailId = orderDetailId;
    }

    public void setOrderAt(String orderAt) {
        this.orderAt = orderAt;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getQty() {
        return qty;
    }

    /**
     * Storing the quantity recalculates the derived fields only when a product is attached;
     * otherwise cases, singles and totals keep their previous values.
     */
    public void setQty(String qty) {
        this.qty = qty;

        if (product != null)
            calculateQty();
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getDiscount() {
        return discount;
    }

    /**
     * The discount amount as a percentage of the subtotal, for example 120.00 of 2400.00 is 5, so
     * that calculateQty gives the amount two decimals, as for a typed percentage.
     */
    public String getDiscountPercentage() {
        // A zero subtotal returns "0" instead of dividing by zero. Otherwise the result is rounded
        // half-up to two decimals with trailing zeros dropped, so 25.00 of 270.00 gives 9.26.
        BigDecimal _sub_total = new BigDecimal(subTotal);
        return _sub_total.signum() == 0 ? "0" : new BigDecimal(discount).multiply(new BigDecimal(100)).divide(_sub_total, 2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
    }

    public String getOrderAt() {
        return orderAt;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }


    /**
     * Recomputes the undiscounted amount from quantities and prices rather than reading subTotal.
     */
    private BigDecimal getTotalPrice() {
        return getCasePriceTotal().add(getSinglePriceTotal());
    }


    private BigDecimal getSinglePriceTotal() {
        return new BigDecimal(singleQty).multiply(new BigDecimal(singlePrice));
    }


    private BigDecimal getCasePriceTotal() {
        return new BigDecimal(caseQty).multiply(new BigDecimal(casePrice));
    }

    /**
     * Subtracts the stored discount, which is an amount once calculateQty has run with the
     * percentage setting on.
     */
    private BigDecimal getTotalWithDiscount() {
        return getTotalPrice().subtract(new BigDecimal(discount));
    }


    public double getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(double totalQty) {
        this.totalQty = totalQty;
    }

    public String getUni() {
        return uni;
    }

    public void setUni(String uni) {
        this.uni = uni;
    }

    public String getProductSerial() {
        return productSerial;
    }

    public void setProductSerial(String productSerial) {
        this.productSerial = productSerial;
    }

    public double getPurchase_price() {
        return purchase_price;
    }

    public void setPurchase_price(double purchase_price) {
        this.purchase_price = purchase_price;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Returns the first stored line carrying the given product serial, or null when none has it.
     */
    public static POrder existForProductSerial(String productSerial) {
        List<POrder> orders = SugarRecord.find(POrder.class, "product_serial = ?", productSerial);
        if (!orders.isEmpty()) {
            return orders.get(0);
        }
        return null;
    }

    public String getCaseQty() {
        return caseQty;
    }

    public void setCaseQty(String caseQty) {
        this.caseQty = caseQty;
    }
}
