/*
 * Holds one notification entry through plain getters and setters: its ids, description, type, a
 * count kept as text, an update time and a checked flag.
 */
package com.zenlevia.cnj.model;

/**
 * POJO to hold a notification.
 */

public class Article {

    private String notificationId;
    private String description;
    private String postId;
    private String type;
    /**
     * The count is a String, so any numeric use needs parsing by the caller. updatedAt is also
     * kept as text.
     */
    private String count;
    private String updatedAt;
    /**
     * This starts false, and setChecked is the only way it changes.
     */
    private boolean checked;

    public String getNotificationId() {
        return this.notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getPostId() {
        return this.postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCount() {
        return this.count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }
}
