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
 * Stock row of a product, stored in the stock table under a magazine. stockId holds the "id"
 * value and must be unique. sent is 0 for a row made on the device and not uploaded yet.
 */
@Table
public class Stock implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private String stockId;

    @Expose
    @SerializedName("product_id")
    private String productId;

    @Expose
    @SerializedName("magazine_id")
    private String magazineId;

    /**
     * Serial of a single tracked item. Rows added by serial scanning carry one each, with a
     * stock of "1".
     */
    @Expose
    @SerializedName("product_serial")
    private String productSerial;

    /**
     * Quantity held, as a decimal string.
     */
    @Expose
    @SerializedName("stock")
    private String stock;

    /**
     * Quantity of the current entry: the amount added, or the amount picked for a sale.
     */
    @Expose
    @SerializedName("qty")
    private String qty;

    @Expose
    @SerializedName("price")
    private String price;

    @Expose
    @SerializedName("total")
    private String total;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    @Expose
    @SerializedName("sent")
    private int sent;

    /**
     * The product's unit price, filled by the loaders.
     */
    @Ignore
    private String unitPrice;

    /**
     * Not stored with the row. It comes with the JSON and is filled by the loaders.
     */
    @Ignore
    @Expose
    @SerializedName("product")
    private Product product;

    @Ignore
    private Magazine magazine;

    public String getStockId() {
        return stockId;
    }

    public void setStockId(String stockId) {
        this.stockId = stockId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getMagazineId() {
        return magazineId;
    }

    public void setMagazineId(String magazineId) {
        this.magazineId = magazineId;
    }

    public String getProductSerial() {
        return productSerial;
    }

    public void setProductSerial(String productSerial) {
        this.productSerial = productSerial;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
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

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Magazine getMagazine() {
        return magazine;
    }

    public void setMagazine(Magazine magazine) {
        this.magazine = magazine;
    }

    /**
     * Returns the first stock row with this serial, or null if none exists.
     */
    public static Stock existForProductSerial(String productSerial) {
        List<Stock> stocks = SugarRecord.find(Stock.class, "product_serial = ?", productSerial);
        if (!stocks.isEmpty()) {
            return stocks.get(0);
        }
        return null;
    }

    /**
     * Saves the row under the given magazine. A row whose id is already stored is updated in
     * place; any other row is added.
     */
    public static void createOrUpdate(Stock stock, String magazineId) {
        stock.setMagazineId(magazineId);
        SugarRecord.save(stock);
    }

    /**
     * Stock rows with their product and magazine, sorted by product name. A categoryId of 0 takes
     * every category and a null magazineId every magazine. Rows whose product or category row is
     * missing are dropped by the inner joins. The result is empty, never null, when nothing
     * matches.
     */
    public static ArrayList<Stock> load(Context context, int categoryId, String magazineId) {
        String selectQuery = SELECT + " WHERE stock.stock_id IS NOT NULL ";
        ArrayList<String> params = new ArrayList<>();
        if (categoryId != 0) {
            selectQuery += " AND product.category_id = ? ";
            params.add(String.valueOf(categoryId));
        }
        if (magazineId != null) {
            selectQuery += " AND stock.magazine_id = ? ";
            params.add(magazineId);
        }
        selectQuery += " ORDER BY product.name ASC ";
        return loadWithQuery(context, selectQuery, params.toArray(new String[0]));
    }

    /**
     * Stock rows of one product, in the order they were stored. With serialOnly, only the rows
     * that carry a product serial are returned.
     */
    public static ArrayList<Stock> loadBulkInserted(Context context, String productId, boolean serialOnly) {
        String selectQuery = SELECT + " WHERE stock.product_id = ? ";
        if (serialOnly) {
            selectQuery += " AND stock.product_serial IS NOT NULL ";
        }
        selectQuery += " ORDER BY stock.id ASC ";
        return loadWithQuery(context, selectQuery, new String[]{productId});
    }

    /**
     * The product columns are aliased so that they do not collide with the stock columns of the
     * same name, such as PRICE.
     */
    private static final String SELECT = "SELECT stock.*, product.name as PRODUCT_NAME, product.sku as SKU, " +
            "product.image as IMAGE, product.price as PRODUCT_PRICE, product.unit_price as UNIT_PRICE, " +
            "product.qta_per_unit as QTA_PER_UNIT, category.name as CATEGORY, magazine.name as MAGAZINE_NAME " +
            "FROM stock " +
            "INNER JOIN product ON product.product_id = stock.product_id " +
            "INNER JOIN category ON category.category_id = product.category_id " +
            "LEFT JOIN magazine ON magazine.magazine_id = stock.magazine_id ";

    private static ArrayList<Stock> loadWithQuery(Context context, String selectQuery, String[] params) {
        ArrayList<Stock> models = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase db = sugarDb.getDB();
        Cursor c = db.rawQuery(selectQuery, params);
        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                Stock stock = new Stock();
                stock.setStockId(c.getString(c.getColumnIndexOrThrow("STOCK_ID")));
                stock.setProductId(c.getString(c.getColumnIndexOrThrow("PRODUCT_ID")));
                stock.setMagazineId(c.getString(c.getColumnIndexOrThrow("MAGAZINE_ID")));
                stock.setProductSerial(c.getString(c.getColumnIndexOrThrow("PRODUCT_SERIAL")));
                stock.setStock(c.getString(c.getColumnIndexOrThrow("STOCK")));
                stock.setQty(c.getString(c.getColumnIndexOrThrow("QTY")));
                stock.setPrice(c.getString(c.getColumnIndexOrThrow("PRICE")));
                stock.setTotal(c.getString(c.getColumnIndexOrThrow("TOTAL")));
                stock.setCreatedAt(c.getString(c.getColumnIndexOrThrow("CREATED_AT")));
                stock.setSent(c.getInt(c.getColumnIndexOrThrow("SENT")));
                stock.setUnitPrice(c.getString(c.getColumnIndexOrThrow("UNIT_PRICE")));

                Product product = new Product();
                product.setProductId(stock.getProductId());
                product.setName(c.getString(c.getColumnIndexOrThrow("PRODUCT_NAME")));
                product.setSku(c.getString(c.getColumnIndexOrThrow("SKU")));
                product.setImage(c.getString(c.getColumnIndexOrThrow("IMAGE")));
                product.setPrice(c.getString(c.getColumnIndexOrThrow("PRODUCT_PRICE")));
                product.setUnitPrice(stock.getUnitPrice());
                product.setQtaPerUnit(c.getInt(c.getColumnIndexOrThrow("QTA_PER_UNIT")));
                product.setCategoryName(c.getString(c.getColumnIndexOrThrow("CATEGORY")));
                stock.setProduct(product);

                // A row without a magazine keeps a null magazine.
                if (stock.getMagazineId() != null) {
                    Magazine magazine = new Magazine();
                    magazine.setMagazineId(stock.getMagazineId());
                    magazine.setName(c.getString(c.getColumnIndexOrThrow("MAGAZINE_NAME")));
                    stock.setMagazine(magazine);
                }

                models.add(stock);
                c.moveToNext();
            }
        }
        c.close();
        sugarDb.close();
        return models;
    }
}
