/*
 * Represents a per-category discount line belonging to one order detail, stored as a Sugar ORM
 * table and serialized to JSON by Gson. loadDiscounts reads the stored rows for an order detail
 * and joins in the category name. loadByCategory returns those stored rows when any exist;
 * otherwise it derives new, unsaved candidates by summing the order's line quantities per product
 * category. The category name is kept only in memory, and neither method writes to the database.
 */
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
import java.util.ArrayList;
import java.util.UUID;

@Table
public class Discount implements Serializable {
    /**
     * Text id, declared unique in the table; candidates built by loadByCategory get a random UUID
     * here.
     */
    @Expose
    @SerializedName("id")
    @Unique
    String discountId;
    @Expose
    @SerializedName("order_detail_id")
    String orderDetailId;
    @Expose
    @SerializedName("category_id")
    String categoryId;
    /**
     * Quantity kept as text; for computed candidates it holds the summed line quantity of the
     * category.
     */
    @Expose
    @SerializedName("qty")
    String qty ;
    @Expose
    @SerializedName("discount")
    String discount;
    @Expose
    @SerializedName("discount_total")
    String discountTotal;
    @Expose
    @SerializedName("sent")
    int sent;

    /**
     * Category name filled from the category join and excluded from the table.
     */
    @Ignore
    String category;

    /**
     * The column and JSON key are spelled qta, while the accessors below are named QtyPerUnit but
     * read and write this same field.
     */
    @Expose
    @SerializedName("qta_per_unit")
    int qtaPerUnit;

    public String getDiscountId() {
        return discountId;
    }

    public void setDiscountId(String discountId) {
        this.discountId = discountId;
    }

    public String getOrderDetailId() {
        return orderDetailId;
    }

    public void setOrderDetailId(String orderDetailId) {
        this.orderDetailId = orderDetailId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getDiscountTotal() {
        return discountTotal;
    }

    public void setDiscountTotal(String discountTotal) {
        this.discountTotal = discountTotal;
    }

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getQtyPerUnit() {
        return qtaPerUnit;
    }

    public void setQtyPerUnit(int qtyPerUnit) {
        this.qtaPerUnit = qtyPerUnit;
    }

    /**
     * Stored rows take priority: if loadDiscounts finds any for orderDetailId, they are returned
     * unchanged and no calculation runs. Otherwise it builds one Discount per product category
     * from the p_order rows of that order detail where the product's discount_type_id is 1 and
     * order_type_id is 1. Returns an empty list when neither source has rows.
     */
    public static ArrayList<Discount> loadByCategory(Context context,String orderDetailId) {
        ArrayList<Discount> models = new ArrayList<>();

        models = Discount.loadDiscounts(context,orderDetailId);
        if (!models.isEmpty()){
            return models;
        }

        //Calc discounts(if not discounts exists)
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase db = sugarDb.getDB();
        // Grouping by category makes TOTAL_QTY the sum over each group, while the other p_order
        // and product columns are bare columns whose values SQLite takes from one row of the
        // group. For example, lines of qty 4 and 6 in the same category give one row with
        // TOTAL_QTY 10.
        String selectQuery = "SELECT p_order.*,  " +
                "category.name as CATEGORY, sum(p_order.qty) as TOTAL_QTY, product.category_id, product.qta_per_unit " +
                "FROM p_order  " +
                "INNER JOIN category ON category.category_id = product.category_id " +
                "INNER JOIN product ON product.product_id = p_order.product_id" +
                " WHERE p_order.order_detail_id = ? " +
                " AND product.discount_type_id = ? " +
                " AND p_order.order_type_id = ?" +
                " GROUP BY product.category_id";
        // Arguments bind in order to order_detail_id, discount_type_id and order_type_id;
        // String.valueOf(1) and "1" give the same bound text.
        String[] params = new String[]{orderDetailId,String.valueOf(1),"1"};
        Cursor c = db.rawQuery(selectQuery, params);

        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                String order_detail_id = c.getString(c.getColumnIndexOrThrow("ORDER_DETAIL_ID"));
                String discount = c.getString(c.getColumnIndexOrThrow("DISCOUNT"));
                String category_id = c.getString(c.getColumnIndexOrThrow("CATEGORY_ID"));
                String total_qty = c.getString(c.getColumnIndexOrThrow("TOTAL_QTY"));
                String category_name = c.getString(c.getColumnIndexOrThrow("CATEGORY"));
                int qty_per_unit = c.getInt(c.getColumnIndexOrThrow("QTA_PER_UNIT"));
                int sent = c.getInt(c.getColumnIndexOrThrow("SENT"));

                Discount model = new Discount();
                // A fresh random id is made on every call, so calling again before saving gives
                // different ids for the same category.
                model.setDiscountId(UUID.randomUUID().toString());
                model.setOrderDetailId(order_detail_id);
                model.setCategoryId(category_id);
                model.setDiscount(discount);
                model.setQty(total_qty);
                model.setQtyPerUnit(qty_per_unit);
                // Starts at 0.00; nothing in this method derives the amount from discount and
                // quantity.
                model.setDiscountTotal("0.00");
                // sent is copied from the p_order row that SQLite picked for the group.
                model.setSent(sent);
                model.setCategory(category_name);

                models.add(model);
                c.moveToNext();
            }
        }
        c.close();
        sugarDb.close();

        return models;
    }

    /**
     * Reads the stored discount rows for orderDetailId together with their category names. The
     * inner join leaves out rows whose category_id has no category row. Returns an empty list if
     * there are none, and opens and closes its own SugarDb.
     */
    public static ArrayList<Discount> loadDiscounts(Context context, String orderDetailId) {
        ArrayList<Discount> models = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase db = sugarDb.getDB();
        String selectQuery = "SELECT discount.*,  " +
                "category.name as CATEGORY FROM discount  " +
                "INNER JOIN category ON category.category_id = discount.category_id" +
                " WHERE discount.order_detail_id = ? ";
        String[] params = new String[]{orderDetailId};
        Cursor c = db.rawQuery(selectQuery, params);

        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                // Every column of the discount table is read back, including discount_total, so
                // stored totals survive a reload.
                String discount_id = c.getString(c.getColumnIndexOrThrow("DISCOUNT_ID"));
                String order_detail_id = c.getString(c.getColumnIndexOrThrow("ORDER_DETAIL_ID"));
                String discount = c.getString(c.getColumnIndexOrThrow("DISCOUNT"));
                String category_id = c.getString(c.getColumnIndexOrThrow("CATEGORY_ID"));
                String qty = c.getString(c.getColumnIndexOrThrow("QTY"));
                String category_name = c.getString(c.getColumnIndexOrThrow("CATEGORY"));
                String discount_total = c.getString(c.getColumnIndexOrThrow("DISCOUNT_TOTAL"));
                int qty_per_unit = c.getInt(c.getColumnIndexOrThrow("QTA_PER_UNIT"));
                int sent = c.getInt(c.getColumnIndexOrThrow("SENT"));

                Discount model = new Discount();
                model.setDiscountId(discount_id);
                model.setOrderDetailId(order_detail_id);
                model.setCategoryId(category_id);
                model.setDiscount(discount);
                model.setQty(qty);
                model.setQtyPerUnit(qty_per_unit);
                model.setDiscountTotal(discount_total);
                model.setSent(sent);
                model.setCategory(category_name);

                models.add(model);
                c.moveToNext();
            }
        }
        c.close();
        sugarDb.close();

        return models;
    }
}
