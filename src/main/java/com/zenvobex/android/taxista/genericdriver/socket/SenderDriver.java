/*
 * A sender that matches credentials whose id equals its own; credentials.getId() must not return
 * null, since equals is called on it.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import com.zenvobex.android.model.driver.Credentials;

public class SenderDriver extends Sender {
    public SenderDriver(String name, String id) {
        super(name, id);
    }

    @Override
    public boolean is(Credentials credentials) {
        // Equality is exact string comparison, so an id that differs only in case or whitespace
        // does not match.
        return credentials.getId().equals(getId()) ;
    }
}
