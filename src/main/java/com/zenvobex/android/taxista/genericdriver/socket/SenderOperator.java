package com.zenvobex.android.taxista.genericdriver.socket;

import com.zenvobex.android.model.driver.Credentials;

/**
 * A sender that never matches any credentials, since is() returns false whatever it is given.
 */
public class SenderOperator extends Sender {
    public SenderOperator(String name, String id) {
        super(name, id);
    }

    @Override
    public boolean is(Credentials credentials) {
        return false;
    }
}
