/*
 * Trip model filled by Gson. The nested User and Place types are Serializable too, so a whole
 * item, with its rider and both places, can be serialized together. Status is the only field with
 * a setter, so a list can change a trip's status in place while every other value comes from
 * parsing.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import java.io.Serializable;

/** A trip row of the history, scheduled and queue lists, filled by Gson. */
public class HistoryItem implements Serializable {
    /**
     * Gson matches the type text to these constants by name, and a value that matches none leaves
     * type null.
     */
    public enum TYPES {REGULAR, CORPORATE, SCHEDULED}

    private long id;
    private String status;
    private TYPES type;
    private String createdDate;
    private String executionTime;
    private String driverAssigned;
    /**
     * A primitive, so it reads 0 when the JSON has no amount.
     */
    private double amount;
    private User user;
    private Place placeFrom;
    private Place placeTo;

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The one mutable field, letting a screen update a shown trip's status without reloading it.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public TYPES getType() {
        return type;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getExecutionTime() {
        return executionTime;
    }

    public String getDriverAssigned() {
        return driverAssigned;
    }

    public double getAmount() {
        return amount;
    }

    public User getUser() {
        return user;
    }

    public Place getPlaceFrom() {
        return placeFrom;
    }

    public Place getPlaceTo() {
        return placeTo;
    }

    /**
     * Holds only the rider's names, which are read-only and filled by Gson.
     */
    public static class User implements Serializable {
        private String firstName;
        private String lastName;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }

    /**
     * A pickup or drop-off point, holding its street, number and coordinates as parsed; the
     * coordinates read 0 when absent.
     */
    public static class Place implements Serializable {
        private String street;
        private String streetNumber;
        private double lat;
        private double lng;

        public String getStreet() {
            return street;
        }

        public String getStreetNumber() {
            return streetNumber;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
