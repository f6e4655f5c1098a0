package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.MultiUnique;
import com.orm.dsl.Table;

import java.io.Serializable;

/**
 * Link between a user and one of their roles, sent inside each role of the user. Saving the same
 * pair again replaces the stored row.
 */
@Table
@MultiUnique("userId,roleId")
public class Pivot implements Serializable {

    @Expose
    @SerializedName("user_id")
    private int userId;

    @Expose
    @SerializedName("role_id")
    private int roleId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }
}
