/*
 * Describes one chat message: the sender's id, full name and picture id, the body, time, read
 * flag, a msgBy string and an unread-message count. All fields are set and read through accessors,
 * with no logic between them.
 */
package com.zenlevia.cnj.model;

/**
 * POJO to hold a chat message.
 */

public class ChatMessage {

    private int msgId;
    private int fromId;
    /**
     * The sender's image id is a String here, while msgId and fromId are ints.
     */
    private String fromUserImageId;
    private String fromUserFullName;
    private String body;
    private String msgTime;
    /**
     * This is false until setRead(true) is called.
     */
    private boolean read;
    private String msgBy;
    /**
     * A plain int per message. It stays 0 unless setUnreadMsgCount is called and is not derived
     * from the read flag.
     */
    private int unreadMsgCount;

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public void setFromUserImageId(String fromUserImageId) {
        this.fromUserImageId = fromUserImageId;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setFromUserFullName(String fromUserFullName) {
        this.fromUserFullName = fromUserFullName;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getFromId() {
        return fromId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public String getFromUserImageId() {
        return fromUserImageId;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public String getFromUserFullName() {
        return fromUserFullName;
    }

    public void setMsgBy(String msgBy) {
        this.msgBy = msgBy;
    }

    public String getBody() {
        return body;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public boolean isRead() {
        return read;
    }

    public String getMsgBy() {
        return msgBy;
    }

}
