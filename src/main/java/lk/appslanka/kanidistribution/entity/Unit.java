/*
 * Maps one unit between the server's JSON and the local unit table: Gson fills unitId from "id"
 * and name from "name".
 */
package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;

/**
 * Unit of sale stored in the unit table; the product loaders read its name.
 */
@Table
public class Unit implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private String unitId;

    @Expose
    @SerializedName("name")
    private String name;

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
