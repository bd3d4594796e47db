/*
 * Stores a user id, name, profile image id and follower count through getters and setters. The
 * count is a String, not a number.
 */
package com.zenlevia.cnj.model;

/**
 * POJO to hold a badge.
 */

public class Badge {

    private int userId;
    private String name;
    private int profileImageId;
    /**
     * This is null until setFollowersCount runs, while the int fields start at 0.
     */
    private String followersCount;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setProfileImageId(int profileImageId) {
        this.profileImageId = profileImageId;
    }

    public int getProfileImageId() {
        return profileImageId;
    }

    public String getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(String followersCount) {
        this.followersCount = followersCount;
    }
}
