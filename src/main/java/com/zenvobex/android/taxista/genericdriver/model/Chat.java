/*
 * Plain model of one conversation. Each setter returns the same Chat, so the object can be built
 * in one chained expression.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import java.util.Date;

/** A conversation with its other party (receiver) and its last message. Setters chain. */
public class Chat {
    private String id;
    private Date updatedAt;
    /**
     * Primitive field, so it reads false until it is set.
     */
    private boolean inConversation;
    private Contact sender;
    private Contact receiver;
    private Message lastMessage;

    public Chat setId(String id) {
        this.id = id;
        return this;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Chat setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public boolean isInConversation() {
        return inConversation;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws
     * NullPointerException.
     */
    public Chat setInConversation(Boolean inConversation) {
        this.inConversation = inConversation;
        return this;
    }

    public Chat setSender(Contact sender) {
        this.sender = sender;
        return this;
    }

    public Contact getReceiver() {
        return receiver;
    }

    public Chat setReceiver(Contact receiver) {
        this.receiver = receiver;
        return this;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public Chat setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
        return this;
    }
}
