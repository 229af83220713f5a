/*
 * Carries one chat message as plain fields with no checks, so any int is kept as the type or
 * typeMessage code, whatever the documented meaning. Each setter returns the same instance, so a
 * message can be built and filled in one chained expression. Only some fields have getters:
 * recipients and recipientsAck can be set but not read back through this class.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import java.util.Date;

/**
 * A chat message: type 0 broadcast, 1 direct; typeMessage 0 audio (fileName holds the clip),
 * 1 text (bytes holds the text), 2 image. Setters chain.
 */
public class Message {
    private String id;
    private int type;
    private int typeMessage;
    private String bytes;
    private String fileName;
    /**
     * The setter keeps the Date object it is given, not a copy, so changing that Date later also
     * changes what getCreatedAt returns.
     */
    private Date createdAt;
    private Integer[] recipients;
    private Integer[] recipientsAck;
    private Contact sender;

    public String getId() {
        return id;
    }

    public Message setId(String id) {
        this.id = id;
        return this;
    }

    public int getType() {
        return type;
    }

    public Message setType(int type) {
        this.type = type;
        return this;
    }

    public int getTypeMessage() {
        return typeMessage;
    }

    public Message setTypeMessage(int typeMessage) {
        this.typeMessage = typeMessage;
        return this;
    }

    public String getBytes() {
        return bytes;
    }

    public Message setBytes(String bytes) {
        this.bytes = bytes;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public Message setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Message setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public Message setRecipients(Integer[] recipients) {
        this.recipients = recipients;
        return this;
    }

    public Message setRecipientsAck(Integer[] recipientsAck) {
        this.recipientsAck = recipientsAck;
        return this;
    }

    public Contact getSender() {
        return sender;
    }

    public Message setSender(Contact sender) {
        this.sender = sender;
        return this;
    }
}
