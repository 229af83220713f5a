package com.oblania.common.users;

/**
 * A logged-in session: the token every request carries.
 */
public class Session {
    /**
     * Public and mutable: whoever holds the session can replace the token.
     */
    public String token;

    public Session(String token) {
        this.token = token;
    }
}
