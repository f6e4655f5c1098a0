package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;
import java.util.List;

/**
 * Server setting stored in the setting table as a key and a value, for example
 * "settings.customer_price" = "1" or "print.company_address_mobile_print" = "Shop:Street:0771234567".
 */
@Table
public class Setting implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private String settingId;

    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("value")
    private String value;

    public String getSettingId() {
        return settingId;
    }

    public void setSettingId(String settingId) {
        this.settingId = settingId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the first stored setting with this key, or null when there is none.
     */
    public static Setting getSetting(String key) {
        List<Setting> settings = SugarRecord.find(Setting.class, "key = ?", key);
        if (!settings.isEmpty()) {
            return settings.get(0);
        }
        return null;
    }

    /**
     * A feature is on only when its setting is stored with the value "1". A missing setting, or
     * any other value, leaves it off.
     */
    public static boolean isEnabled(String key) {
        Setting setting = getSetting(key);
        return setting != null && "1".equals(setting.getValue());
    }
}
