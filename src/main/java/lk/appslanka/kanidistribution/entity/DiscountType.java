/*
 * Maps a discount type between JSON, whose "id" and "name" keys fill its two fields, and a Sugar
 * ORM table row; it has no logic beyond field access.
 */
package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;

/**
 * Discount type stored in the discount_type table. Products of type 1 get the per-category discount.
 */
@Table
public class DiscountType implements Serializable {

    /**
     * An int with a unique column, so JSON lacking "id" leaves it 0.
     */
    @Expose
    @SerializedName("id")
    @Unique
    private int discountTypeId;

    @Expose
    @SerializedName("name")
    private String name;

    public int getDiscountTypeId() {
        return discountTypeId;
    }

    public void setDiscountTypeId(int discountTypeId) {
        this.discountTypeId = discountTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
