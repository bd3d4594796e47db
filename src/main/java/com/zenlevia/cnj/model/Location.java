/*
 * Holds a post id, picture id, title and description, each set and read through its own accessor.
 */
package com.zenlevia.cnj.model;

/**
 * POJO to hold one of the top posts shown on home.
 */

public class Location {

    private int postId;
    /**
     * Both ids are ints and read 0 until their setters run.
     */
    private int picId;
    private String description;
    private String title;

    public int getPostId() {
        return postId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public int getPicId() {
        return picId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPicId(int picId) {
        this.picId = picId;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

}
