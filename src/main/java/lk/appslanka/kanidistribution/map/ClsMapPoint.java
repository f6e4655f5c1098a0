package lk.appslanka.kanidistribution.map;

import java.io.Serializable;

/**
 * One marker for CustomerLocationsMapActivity, passed in the "POINTS" extra. key is the customer
 * id, type tells what the point marks and color is the marker's "#RRGGBB" colour.
 */
public class ClsMapPoint implements Serializable {

    private String title;
    private String snippet;
    private double lat;
    private double lon;
    private String key;
    private String type;
    private String color;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
