/*
 * Holds one track point as plain fields, and the id can be set but not read back. The time and
 * both coordinates are strings, so any parsing or number formatting happens in the code that fills
 * or reads the point.
 */
package com.zenvobex.android.taxista.genericdriver.sqlite.tracker;

/** One stored track point: when, and where as text coordinates. */
public class TrackDto {
    private long id;
    private String creationDate;
    private String latitude;
    private String longitude;

    public void setId(long id) {
        this.id = id;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
