/*
 * Holds one chat message: body, time, read and pending flags and a msgBy string, plus message and
 * sender ids that can be set. The class has only plain accessors.
 */
package com.zenlevia.cnj.model;

/**
 * POJO to hold one message of a chat.
 */

public class Session {

    private int msgId;
    private int fromId;
    private String body;
    private String msgTime;
    private boolean read;
    /**
     * This is false by default, and setPending is the only way it changes.
     */
    private boolean pending;
    private String msgBy;

    public String getBody() {
        return body;
    }

    /**
     * Stores the argument as the message body.
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * This stores the flag as given. Nothing links it to pending.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public String getMsgTime() {
        return this.msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public boolean isRead() {
        return this.read;
    }

    public void setMsgBy(String msgBy) {
        this.msgBy = msgBy;
    }

    public String getMsgBy() {
        return this.msgBy;
    }

    public boolean isPending() {
        return this.pending;
    }

}
