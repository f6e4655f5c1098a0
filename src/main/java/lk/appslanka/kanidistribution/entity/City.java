/*
 * A city record that is read from JSON by Gson and stored as a Sugar ORM table with a unique
 * cityId. getCity fetches one stored city by its id through SugarRecord.find and returns null when
 * there is none. getCenters runs raw SQL that lists every stored city with the number of local
 * customers whose city_id points at it. Those counts go into total, which is not stored and is set
 * only by getCenters.
 */
package lk.appslanka.kanidistribution.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarDb;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

@Table
public class City implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private String cityId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    @Expose
    @SerializedName("updated_at")
    private String updatedAt;

    @Ignore
    int total;

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public static City getCity(String cityId) {
        // cityId is unique, so at most one row can match and the first one found is returned.
        List<City> cities = SugarRecord.find(City.class, "city_id = ?", cityId);
        if (!cities.isEmpty()) {
            return cities.get(0);
        }
        return null;
    }

    public static Collection<? extends City> getCenters(Context mContext) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);

        ArrayList<City> cityArrayList = new ArrayList<>();
        SugarDb sugarDb = new SugarDb(mContext);
        SQLiteDatabase db = sugarDb.getDB();

        // COUNT(customer.city_id) skips NULLs, so rows left unmatched by the LEFT JOIN add nothing
        // to TOTAL. Grouping by the city's own id keeps one row for each city, with or without
        // customers.
        String mQuery = "SELECT city.NAME , city.CITY_ID,COUNT(customer.city_id) as TOTAL FROM city LEFT JOIN customer ON customer.city_id = city.city_id " +
                "GROUP BY city.city_id";


        // Cities come back in descending name order, so names starting with Z come before names
        // starting with A.
        mQuery +=" ORDER BY city.NAME DESC ";

        Cursor cursor = db.rawQuery(mQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i <cursor.getCount(); i++) {
                String mName, mCityId;
                int mCount;
                mName = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
                mCityId = cursor.getString(cursor.getColumnIndexOrThrow("CITY_ID"));
                // For example, a city with three customers reads 3 here, and a city with none
                // reads 0 rather than being left out.
                mCount = cursor.getInt(cursor.getColumnIndexOrThrow("TOTAL"));

                City city = new City();
                city.setCityId(mCityId);
                city.setName(mName);
                city.setTotal(mCount);

                cityArrayList.add(city);
                cursor.moveToNext();
            }
        }
        cursor.close();
        // The database handle opened for this call is closed before the list is returned.
        sugarDb.close();
        return  cityArrayList;

    }
}
