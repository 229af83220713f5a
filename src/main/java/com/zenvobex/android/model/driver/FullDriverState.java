/*
 * Pairs a driver's state, one of five enum values, with a latitude and longitude. The one-argument
 * constructor defaults both coordinates to 0.0, and both constructors assign through init.
 */
package com.zenvobex.android.model.driver;

public class FullDriverState {
    public enum DriverState {ONLINE, OFFLINE, BLOCKED, INTRAVEL, SEARCHINGPASSENGER}

    public DriverState state;
    public Double lat;
    public Double lng;

    public FullDriverState(DriverState state) {
        this(state, 0.0, 0.0);
    }

    public FullDriverState(DriverState state, Double lat, Double lng) {
        init(state, lat, lng);
    }

    void init(DriverState state, Double lat, Double lng) {
        this.lat = lat;
        this.lng = lng;
        this.state = state;
    }
}
