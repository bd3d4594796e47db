package com.zenlevia.cnj.model;

/**
 * POJO to hold a user summary.
 */

public class UserSummary {

    private int userId;
    private String name;
    private int count;
    private String avatarUrl;
    private boolean verified;

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getName() {
        return this.name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public boolean isVerified() {
        return verified;
    }

}
