/*
 * Carries one feed post: creator, title, time, category, picture id and aspect ratio, description,
 * counts, liked and choice-listed flags, and full and short URLs. It can be flattened into a
 * Parcel to travel inside an Intent or Bundle. writeToParcel and the Parcel constructor walk the
 * fields in the same fixed order, and CREATOR lets Android rebuild single instances and arrays.
 */
package com.zenlevia.cnj.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable POJO to hold a post of the feed.
 */

public class Venue implements Parcelable {

    private int postId;
    private int creatorId;
    private int creatorPicId;
    private String creatorName;
    private String title;
    private String time;
    private String category;
    private int picId;
    private double picAspectRatio;
    private String description;
    private int likeCount;
    private int commentCount;
    private int viewCount;
    private boolean liked;
    private boolean choiceListed;
    private String url;
    private String shortUrl;

    /**
     * Used when a post is filled through setters. Every field starts at its default: 0, false or
     * null.
     */
    public Venue() {

    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so any change in order, type or field count on one side must be mirrored on the
     * other, or later values come back wrong.
     */
    public Venue(Parcel in) {
        postId = in.readInt();
        creatorId = in.readInt();
        creatorPicId = in.readInt();
        creatorName = in.readString();
        title = in.readString();
        time = in.readString();
        category = in.readString();
        picId = in.readInt();
        picAspectRatio = in.readDouble();
        description = in.readString();
        likeCount = in.readInt();
        commentCount = in.readInt();
        viewCount = in.readInt();
        // Booleans travel as ints. A 1 becomes true, and any other value, including 0, becomes
        // false.
        liked = in.readInt() == 1;
        choiceListed = in.readInt() == 1;
        url = in.readString();
        shortUrl = in.readString();
    }

    public int getPostId() {
        return postId;
    }

    public void setPicAspectRatio(double picAspectRatio) {
        this.picAspectRatio = picAspectRatio;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChoiceListed(boolean choiceListed) {
        this.choiceListed = choiceListed;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public int getCreatorPicId() {
        return creatorPicId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setCreatorPicId(int creatorPicId) {
        this.creatorPicId = creatorPicId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPicId(int picId) {
        this.picId = picId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public String getTime() {
        return time;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getCategory() {
        return this.category;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public int getPicId() {
        return picId;
    }

    public double getPicAspectRatio() {
        return this.picAspectRatio;
    }

    public String getDescription() {
        return this.description;
    }

    public int getLikeCount() {
        return this.likeCount;
    }

    public int getCommentCount() {
        return this.commentCount;
    }

    public int getViewCount() {
        return this.viewCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isChoiceListed() {
        return choiceListed;
    }

    public String getUrl() {
        return this.url;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    /**
     * Android finds this public static CREATOR field by name when unparceling. createFromParcel
     * delegates to the Parcel constructor, and newArray returns an array of nulls of the requested
     * size.
     */
    public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
        public Venue createFromParcel(Parcel in) {
            return new Venue(in);
        }

        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the contract with the Parcel constructor: postId goes first, shortUrl
        // last, with each int, String and the double in the slot shown.
        out.writeInt(postId);
        out.writeInt(creatorId);
        out.writeInt(creatorPicId);
        out.writeString(creatorName);
        out.writeString(title);
        out.writeString(time);
        out.writeString(category);
        out.writeInt(picId);
        // The aspect ratio goes in as a double and must be read back with readDouble at the same
        // position.
        out.writeDouble(picAspectRatio);
        out.writeString(description);
        out.writeInt(likeCount);
        out.writeInt(commentCount);
        out.writeInt(viewCount);
        // true is written as 1 and false as 0. The constructor maps only 1 back to true.
        out.writeInt(liked ? 1 : 0);
        out.writeInt(choiceListed ? 1 : 0);
        out.writeString(url);
        out.writeString(shortUrl);
    }
}
