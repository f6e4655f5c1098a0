package lk.appslanka.kanidistribution.entity;

import com.orm.dsl.Table;

/**
 * The business whose server the app talks to. Its one row holds the API URL read from the tenant
 * QR code, which is the base URL of every call.
 */
@Table
public class Tenant {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
