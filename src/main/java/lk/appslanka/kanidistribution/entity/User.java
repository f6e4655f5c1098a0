package lk.appslanka.kanidistribution.entity;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;
import java.util.List;

/**
 * Staff member stored in the user table. roles are not stored here: they are kept in the role and
 * pivot tables and attached again by getRoleOfUser.
 */
@Table
public class User implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private int userId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("avatar")
    private String avatar;

    /**
     * 1 for an active user, 0 for one who may no longer work in the app.
     */
    @Expose
    @SerializedName("active")
    private int active;

    /**
     * The device's push token, sent to the server with the user.
     */
    @Expose
    @SerializedName("fcmt")
    private String fcmt;

    @Ignore
    @Expose
    @SerializedName("roles")
    private List<Role> roles;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getFcmt() {
        return fcmt;
    }

    public void setFcmt(String fcmt) {
        this.fcmt = fcmt;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    /**
     * True when one of the user's roles is named "admin", in any letter case.
     */
    public boolean isAdmin() {
        return hasRole("admin");
    }

    /**
     * True when one of the user's roles is named "manager", in any letter case.
     */
    public boolean isManager() {
        return hasRole("manager");
    }

    public boolean isAdminOrManager() {
        return isAdmin() || isManager();
    }

    private boolean hasRole(String roleName) {
        if (roles != null) {
            for (Role role : roles) {
                if (roleName.equalsIgnoreCase(role.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the signed-in user, whose id TokenManager holds, from the user table with the roles
     * that the pivot table links to it. Returns null when that user is not stored.
     */
    public static User getRoleOfUser(Context context) {
        TokenManager tokenManager = TokenManager.getInstance(context.getSharedPreferences("prefs", Context.MODE_PRIVATE));
        String userId = String.valueOf(tokenManager.getUser().getUserId());
        List<User> users = SugarRecord.find(User.class, "user_id = ?", userId);
        if (users.isEmpty()) {
            return null;
        }
        User user = users.get(0);
        user.setRoles(SugarRecord.findWithQuery(Role.class, "SELECT role.* FROM role " +
                "INNER JOIN pivot ON pivot.role_id = role.role_id WHERE pivot.user_id = ?", userId));
        return user;
    }
}
