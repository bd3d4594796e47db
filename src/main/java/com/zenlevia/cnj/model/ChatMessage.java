package com.zenlevia.cnj.model;

/**
 * POJO to hold a chat message.
 */

public class ChatMessage {

    private int senderId;
    private int chatId;
    private String senderName;
    private String text;
    private String sentTime;
    private String status;
    private boolean read;
    private String attachmentUrl;
    /**
     * The value is stored as given. Nothing in this class checks its range.
     */
    private int messageType;

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public int getChatId() {
        return chatId;
    }

    public void setSentTime(String sentTime) {
        this.sentTime = sentTime;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getText() {
        return text;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getSentTime() {
        return sentTime;
    }

    public String getStatus() {
        return status;
    }

    public boolean isRead() {
        return read;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

}
