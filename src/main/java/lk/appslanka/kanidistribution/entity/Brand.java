/*
 * Brand record that Gson fills from JSON through its exposed fields, stored in the brand table.
 * Being Serializable lets it travel in intents and bundles.
 */
package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;

/**
 * Product brand stored in the brand table; the product loaders read its name.
 */
@Table
public class Brand implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private String brandId;

    @Expose
    @SerializedName("name")
    private String name;

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
