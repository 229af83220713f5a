/*
 * Serializable model of a chat party with chained setters. getFullName joins the stored names.
 * isChatEnabled ignores this contact's own data and reads the setting from the current screen's
 * session credentials through Global.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import com.zenvobex.android.taxista.genericdriver.global.Global;

import java.io.Serializable;

/** A chat party: typeUser 0 operator, 1 driver, 2 monitor, 3 call-taker. Setters chain. */
public class Contact implements Serializable {
    private int id;
    private int typeUser;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String imageURL;

    public int getId() {
        return id;
    }

    public Contact setId(int id) {
        this.id = id;
        return this;
    }

    public int getTypeUser() {
        return typeUser;
    }

    public Contact setTypeUser(int typeUser) {
        this.typeUser = typeUser;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public Contact setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public Contact setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getFullName() {
        // Uses the first name alone when the last name is null or empty. Otherwise the two are
        // joined by one space, so first A and last B give "A B".
        return lastName == null || lastName.isEmpty() ? firstName : firstName + " " + lastName;
    }

    public String getEmail() {
        return email;
    }

    public Contact setEmail(String email) {
        this.email = email;
        return this;
    }

    public Contact setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getImageURL() {
        return imageURL;
    }

    public Contact setImageURL(String imageURL) {
        this.imageURL = imageURL;
        return this;
    }

    /** Chat is a setting of the logged-in driver's company, kept in the session credentials. */
    public boolean isChatEnabled() {
        // Boolean.TRUE.equals treats a missing flag as false. Global.setContext must have run
        // first, or getContext returns null.
        return Boolean.TRUE.equals(Global.getContext().getDS().getCredentials().isChatEnabled);
    }
}
