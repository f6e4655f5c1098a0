/*
 * Holds one customer-specific price for a product, mapped both to a Sugar ORM table and to JSON
 * keys for Gson. The static load method reads all prices for one customer straight from the Sugar
 * database with a raw SQL join. For each row it builds a CustomerPrice and a Product that carries
 * the product's name, SKU and image plus its brand, category and unit names. The Product exists
 * only in memory, because the product field is excluded from the table.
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

@Table
public class CustomerPrice implements Serializable {
    /**
     * Server id of the price row, declared unique in the table.
     */
    @Expose
    @SerializedName("id")
    @Unique
    private Integer customerPriceId;
    @Expose
    @SerializedName("customer_id")
    private String customerId;
    @Expose
    @SerializedName("product_id")
    private String productId;
    @Expose
    @SerializedName("unit_price")
    private String unitPrice;
    @Expose
    @SerializedName("price")
    private String price;
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * Excluded from the table by Sugar; load fills it through setProduct, otherwise it stays null
     * until a caller sets it.
     */
    @Ignore
    private Product product;

    public Integer getCustomerPriceId() {
        return customerPriceId;
    }

    public void setCustomerPriceId(Integer customerPriceId) {
        this.customerPriceId = customerPriceId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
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

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * Returns the prices for customerId sorted by product name in descending order, so Z comes
     * before A. The inner joins drop any price whose product, or that product's brand, category or
     * unit, has no matching row. Returns an empty list when nothing matches, and opens and closes
     * its own SugarDb.
     */
    public static ArrayList<CustomerPrice> load(Context context, String customerId) {
        ArrayList<CustomerPrice> models = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase db = sugarDb.getDB();
        String selectQuery = "SELECT customer_price.*, product.sku as SKU , product.name as NAME, product.image as IMAGE, " +
                "unit.name as UNIT,  brand.name as BRAND,  " +
                "category.name as CATEGORY FROM customer_price  " +
                "INNER JOIN product ON customer_price.product_id = product.product_id " +
                "INNER JOIN brand ON brand.brand_id = product.brand_id " +
                "INNER JOIN category ON category.category_id = product.category_id " +
                "INNER JOIN unit ON unit.unit_id = product.unit_id " +
                "where customer_id = ? ORDER BY product.name DESC ";
        // customerId is bound to the single placeholder rather than written into the SQL text.
        String[] params = new String[]{customerId};
        Cursor c = db.rawQuery(selectQuery, params);
        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                // NAME, SKU, CATEGORY, BRAND, UNIT and IMAGE are aliases set in the query, so
                // renaming an alias means changing the matching lookup here; getColumnIndexOrThrow
                // throws IllegalArgumentException for a column the query does not return.
                String product_id = c.getString(c.getColumnIndexOrThrow("PRODUCT_ID"));
                String name = c.getString(c.getColumnIndexOrThrow("NAME"));
                String sku = c.getString(c.getColumnIndexOrThrow("SKU"));
                String category_name = c.getString(c.getColumnIndexOrThrow("CATEGORY"));
                String brand_name = c.getString(c.getColumnIndexOrThrow("BRAND"));
                String unit_name = c.getString(c.getColumnIndexOrThrow("UNIT"));
                String price = c.getString(c.getColumnIndexOrThrow("PRICE"));
                String unit_price = c.getString(c.getColumnIndexOrThrow("UNIT_PRICE"));
                String image = c.getString(c.getColumnIndexOrThrow("IMAGE"));

                // Only customer id, price and unit price are copied onto the CustomerPrice; its
                // id, product id and timestamps stay null.
                CustomerPrice customerPrice = new CustomerPrice();
                customerPrice.setCustomerId(customerId);
                customerPrice.setPrice(price);
                customerPrice.setUnitPrice(unit_price);
                customerPrice.setCustomerId(customerId);

                Product product = new Product();
                product.setProductId(product_id);
                product.setName(name);
                product.setSku(sku);
                product.setUnitName(unit_name);
                product.setCategoryName(category_name);
                product.setBrandName(brand_name);
                // Price and unit price are copied onto the Product as well, so both objects carry
                // them.
                product.setPrice(price);
                product.setUnitPrice(unit_price);
                product.setImage(image);

                customerPrice.setProduct(product);

                models.add(customerPrice);
                c.moveToNext();
            }
        }
        // The cursor is closed before the database helper that produced it.
        c.close();
        sugarDb.close();

        return models;
    }
}
