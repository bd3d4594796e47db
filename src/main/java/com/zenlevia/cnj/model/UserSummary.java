/*
 * Holds a user's id, name, profile image id, follower count as text and a following flag, through
 * getters and setters.
 */
package com.zenlevia.cnj.model;

/**
 * POJO to hold a user summary.
 */

public class UserSummary {

    private int userId;
    private String name;
    private int profileImageId;
    private String followersCount;
    /**
     * This is false until setFollowing is called; isFollowing just reports the stored value.
     */
    private boolean following;

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public String getName() {
        return this.name;
    }

    public void setFollowersCount(String followersCount) {
        this.followersCount = followersCount;
    }

    public void setProfileImageId(int profileImageId) {
        this.profileImageId = profileImageId;
    }

    public int getProfileImageId() {
        return profileImageId;
    }

    public String getFollowersCount() {
        return this.followersCount;
    }

    public boolean isFollowing() {
        return following;
    }

}
