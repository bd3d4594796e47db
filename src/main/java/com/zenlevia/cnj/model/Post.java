package com.zenlevia.cnj.model;

import com.zenlevia.cnj.util.AppUtils;

/**
 * POJO to hold the Posts.
 */

public class Post {

    private String title;
    private String body;
    private String imageUrl;
    private String thumbnailUrl;
    private String encodedLink;
    private int likeCount;
    private boolean liked;
    /**
     * Stays 0 unless it is set.
     */
    private int commentId = 0;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setEncodedLink(String encodedLink) {
        this.encodedLink = encodedLink;
    }

    public int getLikeCount() {
        return this.likeCount;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    /**
     * Decodes the stored link on every call and keeps no decoded copy.
     */
    public String getDecodedLink() {
        return AppUtils.decodeHtml(this.encodedLink);
    }

    public boolean isLiked() {
        return this.liked;
    }

}
