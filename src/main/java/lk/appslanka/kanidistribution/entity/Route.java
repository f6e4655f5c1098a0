/*
 * Carries a sales route between JSON "id" and "name" and a Sugar ORM row; there is no logic beyond
 * getters and setters.
 */
package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;

/**
 * Sales route stored in the route table. Customers point at it through route_id.
 */
@Table
public class Route implements Serializable {

    /**
     * Unique column held as a String, so a missing "id" leaves it null rather than 0.
     */
    @Expose
    @SerializedName("id")
    @Unique
    private String routeId;

    @Expose
    @SerializedName("name")
    private String name;

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
