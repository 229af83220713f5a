/*
 * Holds a logged-in user's account fields as public strings, which callers may read directly or
 * through the getters; only id and rtaxiId have setters, and any field never assigned stays null.
 */
package com.oblania.common.users;

/**
 * The account data of a logged-in user.
 */
public class UserInfo {
    public String email;
    public String password;
    public String rtaxi;
    public String rtaxiId;
    public String id;
    public String firstName;
    public String lastName;
    public String phone;

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getRtaxi() {
        return rtaxi;
    }

    public String getRtaxiId() {
        return rtaxiId;
    }

    public void setRtaxiId(String rtaxiId) {
        this.rtaxiId = rtaxiId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }
}
