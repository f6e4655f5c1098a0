/*
 * Bank record that Gson fills from the server's JSON through the @Expose and @SerializedName
 * fields, stored in the bank table. Being Serializable lets it travel in intents and bundles.
 */
package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;

/**
 * Bank stored in the bank table. Cheques point at it through bank_id.
 */
@Table
public class Bank implements Serializable {

    @Expose
    @SerializedName("id")
    @Unique
    private String bankId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("address")
    private String address;

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
