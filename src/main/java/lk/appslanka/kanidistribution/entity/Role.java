package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;

/**
 * Role of a user, such as admin or manager, stored in the role table. The pivot that links it to
 * the user is stored in its own table.
 */
@Table
public class Role implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private int roleId;

    @Expose
    @SerializedName("name")
    private String name;

    @Ignore
    @Expose
    @SerializedName("pivot")
    private Pivot pivot;

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Pivot getPivot() {
        return pivot;
    }

    public void setPivot(Pivot pivot) {
        this.pivot = pivot;
    }
}
