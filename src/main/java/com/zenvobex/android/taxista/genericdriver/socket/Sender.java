/*
 * Holds the immutable name and id of a message's sender; each subclass decides through is()
 * whether that sender matches the given credentials.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import com.zenvobex.android.model.driver.Credentials;

public abstract class Sender {
    protected final String mName;
    protected final String mId;

    public Sender(String name, String id) {
        mName = name; mId = id;
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }

    public abstract boolean is(Credentials credentials);
}
