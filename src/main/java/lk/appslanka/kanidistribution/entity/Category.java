/*
 * Category record that Gson fills from JSON through its exposed fields, stored in the category
 * table. Being Serializable lets it travel in intents and bundles.
 */
package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;

/**
 * Product category stored in the category table. Products point at it through category_id.
 */
@Table
public class Category implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private int categoryId;

    @Expose
    @SerializedName("name")
    private String name;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
