/*
 * Holds a latitude and longitude pair as mutable strings; the no-argument constructor fills both
 * with empty strings, the unknown marker.
 */
package com.zenvobex.android.model.driver;

/**
 * A stored location, as text; "" means unknown.
 */
public class LocationSp {
    private String lat;
    private String lng;

    public LocationSp() {
        this("", "");
    }

    public LocationSp(String lat, String lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
