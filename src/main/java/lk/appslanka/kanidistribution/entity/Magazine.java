package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;
import java.util.List;

/**
 * Store room (magazine) stored in the magazine table. Stock rows point at it through magazine_id.
 */
@Table
public class Magazine implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private String magazineId;

    @Expose
    @SerializedName("name")
    private String name;

    public String getMagazineId() {
        return magazineId;
    }

    public void setMagazineId(String magazineId) {
        this.magazineId = magazineId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the magazine with this id, or null when there is none. A null id, as when no
     * magazine has been chosen yet, also gives null.
     */
    public static Magazine getMagazine(String magazineId) {
        if (magazineId == null) {
            return null;
        }
        List<Magazine> magazines = SugarRecord.find(Magazine.class, "magazine_id = ?", magazineId);
        if (!magazines.isEmpty()) {
            return magazines.get(0);
        }
        return null;
    }
}
