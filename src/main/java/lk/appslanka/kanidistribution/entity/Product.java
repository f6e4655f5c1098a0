/*
 * Loads products from the local Sugar ORM tables in two ways. load(String) fetches one row by id
 * plus its unit name through two finds. load(Context) runs one raw SQL query that left-joins unit,
 * category and brand and copies every column into a new Product. Sugar never fills the three
 * @Ignore name fields; the loaders set them. load(Context) reads columns by the upper-case
 * snake_case names Sugar derives from the field names, so renaming a field makes it throw.
 */
package lk.appslanka.kanidistribution.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarDb;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Product record, read from JSON and stored in the product table. The unit, category and brand
 * names are not stored and are only filled by the loaders.
 */
@Table
public class Product implements Serializable {

    /**
     * Unique column PRODUCT_ID; both loaders match on it, and load(String) takes the first match.
     */
    @Expose
    @SerializedName("id")
    @Unique
    private String productId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("sku")
    private String sku;

    @Expose
    @SerializedName("image")
    private String image;

    /**
     * Price of a full case.
     */
    @Expose
    @SerializedName("price")
    private String price;

    /**
     * Price of a single unit.
     */
    @Expose
    @SerializedName("unit_price")
    private String unitPrice;

    /**
     * Purchase price of a single unit, used for the profit report.
     */
    @Expose
    @SerializedName("init_price")
    private String initPrice;

    /**
     * Quantity in stock.
     */
    @Expose
    @SerializedName("qta")
    private String qta;

    /**
     * Units in one case, for example 12.
     */
    @Expose
    @SerializedName("qta_per_unit")
    private int qtaPerUnit;

    /**
     * Products of level 1 are pre-filled into new orders.
     */
    @Expose
    @SerializedName("level")
    private int level;

    /**
     * An int, so a JSON product without "category_id" is stored as 0; load(Context) left-joins it
     * to category.category_id.
     */
    @Expose
    @SerializedName("category_id")
    private int categoryId;

    /**
     * Held as text and left-joined to brand.brand_id; null when the JSON omits it.
     */
    @Expose
    @SerializedName("brand_id")
    private String brandId;

    /**
     * Matched to unit.unit_id by both loaders; a null here leaves unitName null.
     */
    @Expose
    @SerializedName("unit_id")
    private String unitId;

    /**
     * Read back with getInt, so a null column becomes 0.
     */
    @Expose
    @SerializedName("discount_type_id")
    private int discountTypeId;

    /**
     * Not a column, so Sugar never fills it; load(String) and load(Context) set it from the unit
     * table.
     */
    @Ignore
    private String unitName;

    /**
     * Of the two loaders, only load(Context) fills this.
     */
    @Ignore
    private String categoryName;

    /**
     * Filled by load(Context); null when the brand row is missing.
     */
    @Ignore
    private String brandName;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getInitPrice() {
        return initPrice;
    }

    public void setInitPrice(String initPrice) {
        this.initPrice = initPrice;
    }

    public String getQta() {
        return qta;
    }

    public void setQta(String qta) {
        this.qta = qta;
    }

    public int getQtaPerUnit() {
        return qtaPerUnit;
    }

    public void setQtaPerUnit(int qtaPerUnit) {
        this.qtaPerUnit = qtaPerUnit;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public int getDiscountTypeId() {
        return discountTypeId;
    }

    public void setDiscountTypeId(int discountTypeId) {
        this.discountTypeId = discountTypeId;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    /**
     * Returns the product with this id and its unit name, or null when there is none.
     */
    public static Product load(String productId) {
        // Sugar binds productId as a query argument rather than splicing it into the SQL.
        List<Product> products = SugarRecord.find(Product.class, "product_id = ?", productId);
        if (products.isEmpty()) {
            return null;
        }
        Product product = products.get(0);
        // The subquery reads unit_id from the stored product row rather than from the object, so
        // both finds see the same row; if that unit_id is null the comparison matches nothing.
        List<Unit> units = SugarRecord.find(Unit.class, "unit_id = (SELECT unit_id FROM product WHERE product_id = ?)", productId);
        // With no unit row, unitName stays null; category and brand names are left null in either
        // case.
        if (!units.isEmpty()) {
            product.setUnitName(units.get(0).getName());
        }
        return product;
    }

    /**
     * Returns every product with its unit, category and brand names, sorted by name. A name stays
     * null when its row is missing. The result is empty, never null, when there are no products.
     */
    public static ArrayList<Product> load(Context context) {
        ArrayList<Product> models = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase db = sugarDb.getDB();
        // Aliases UNIT, CATEGORY and BRAND keep the joined names apart from product's own NAME
        // column, and the LEFT JOINs keep products whose unit, category or brand is missing.
        String selectQuery = "SELECT product.*, unit.name as UNIT, category.name as CATEGORY, brand.name as BRAND " +
                "FROM product " +
                "LEFT JOIN unit ON unit.unit_id = product.unit_id " +
                "LEFT JOIN category ON category.category_id = product.category_id " +
                "LEFT JOIN brand ON brand.brand_id = product.brand_id " +
                "ORDER BY product.name ASC ";
        // No placeholders in the query, so the selection arguments are null.
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.getCount() > 0) {
            // The cursor starts before the first row, so it must be moved before the first read;
            // the loop then advances once per row.
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                Product product = new Product();
                product.setProductId(c.getString(c.getColumnIndexOrThrow("PRODUCT_ID")));
                product.setName(c.getString(c.getColumnIndexOrThrow("NAME")));
                product.setSku(c.getString(c.getColumnIndexOrThrow("SKU")));
                product.setImage(c.getString(c.getColumnIndexOrThrow("IMAGE")));
                product.setPrice(c.getString(c.getColumnIndexOrThrow("PRICE")));
                product.setUnitPrice(c.getString(c.getColumnIndexOrThrow("UNIT_PRICE")));
                product.setInitPrice(c.getString(c.getColumnIndexOrThrow("INIT_PRICE")));
                product.setQta(c.getString(c.getColumnIndexOrThrow("QTA")));
                // getInt yields 0 for a null column, here and for level, category and discount
                // type.
                product.setQtaPerUnit(c.getInt(c.getColumnIndexOrThrow("QTA_PER_UNIT")));
                product.setLevel(c.getInt(c.getColumnIndexOrThrow("LEVEL")));
                product.setCategoryId(c.getInt(c.getColumnIndexOrThrow("CATEGORY_ID")));
                product.setBrandId(c.getString(c.getColumnIndexOrThrow("BRAND_ID")));
                product.setUnitId(c.getString(c.getColumnIndexOrThrow("UNIT_ID")));
                product.setDiscountTypeId(c.getInt(c.getColumnIndexOrThrow("DISCOUNT_TYPE_ID")));
                // Null when the LEFT JOIN found no unit row; the same holds for category and brand
                // below.
                product.setUnitName(c.getString(c.getColumnIndexOrThrow("UNIT")));
                product.setCategoryName(c.getString(c.getColumnIndexOrThrow("CATEGORY")));
                product.setBrandName(c.getString(c.getColumnIndexOrThrow("BRAND")));
                models.add(product);
                c.moveToNext();
            }
        }
        // The cursor is closed before the database it reads from; each call opens and closes its
        // own SugarDb.
        c.close();
        sugarDb.close();
        return models;
    }
}
