/*
 * Holds one post's author, text, time, like count and state, a comment id and a link stored
 * encoded. getDecodedLink runs the stored link through AppUtils.decodeHtml on every call; the
 * result is not cached.
 */
package com.zenlevia.cnj.model;

import com.zenlevia.cnj.util.AppUtils;

/**
 * POJO to hold the Posts.
 */

public class Post {

    private String profilePicUrl;
    private String body;
    private String time;
    /**
     * The user id is a String here, unlike the int ids in the other models.
     */
    private String userId;
    /**
     * No getter returns this raw value; it can only be read back through getDecodedLink.
     */
    private String encodedLink;
    private int likeCount;
    private boolean liked;
    /**
     * Explicitly 0, the same as the int default, until setCommentId is called.
     */
    private int commentId = 0;

    public String getProfilePicUrl() {
        return this.profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public int getCommentId() {
        return commentId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public String getBody() {
        return this.body;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return this.time;
    }

    public void setEncodedLink(String encodedLink) {
        this.encodedLink = encodedLink;
    }

    public int getLikeCount() {
        return this.likeCount;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getDecodedLink() {
        return AppUtils.decodeHtml(this.encodedLink);
    }

    public boolean isLiked() {
        return this.liked;
    }

}
