/*
 * Carries an order type between JSON, whose "id" and "name" keys fill its two fields, and a Sugar
 * ORM row; nothing here reads or writes the table itself.
 */
package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;

/**
 * Order type stored in the order_type table. Order lines point at it through order_type_id.
 */
@Table
public class OrderType implements Serializable {

    /**
     * Unique column; being an int, it reads 0 when the JSON omits "id".
     */
    @Expose
    @SerializedName("id")
    @Unique
    private int orderTypeId;

    @Expose
    @SerializedName("name")
    private String name;

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
