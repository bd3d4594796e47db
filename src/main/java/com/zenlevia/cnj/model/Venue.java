package com.zenlevia.cnj.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable POJO to hold a venue.
 */

public class Venue implements Parcelable {

    private int venueId;
    private int categoryId;
    private int ownerId;
    private String name;
    private String address;
    private String phone;
    private String website;
    private int rating;
    private double price;
    private String description;
    private int capacity;
    private int minAge;
    private int maxAge;
    private boolean open;
    private boolean featured;
    private String imageUrl;
    private String thumbnailUrl;

    public Venue() {

    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Any mismatch shifts
     * every later field.
     */
    public Venue(Parcel in) {
        venueId = in.readInt();
        categoryId = in.readInt();
        ownerId = in.readInt();
        name = in.readString();
        address = in.readString();
        phone = in.readString();
        website = in.readString();
        rating = in.readInt();
        price = in.readDouble();
        description = in.readString();
        capacity = in.readInt();
        minAge = in.readInt();
        maxAge = in.readInt();
        // Booleans travel as ints: 1 means true and any other value means false.
        open = in.readInt() == 1;
        featured = in.readInt() == 1;
        imageUrl = in.readString();
        thumbnailUrl = in.readString();
    }

    public int getVenueId() {
        return venueId;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setVenueId(int venueId) {
        this.venueId = venueId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getAddress() {
        return this.address;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public String getPhone() {
        return phone;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public String getWebsite() {
        return this.website;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public int getRating() {
        return rating;
    }

    public double getPrice() {
        return this.price;
    }

    public String getDescription() {
        return this.description;
    }

    public int getCapacity() {
        return this.capacity;
    }

    public int getMinAge() {
        return this.minAge;
    }

    public int getMaxAge() {
        return this.maxAge;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isFeatured() {
        return featured;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Rebuilds venues through the Parcel constructor.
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
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * When you add a field, add it here and in the Parcel constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(venueId);
        out.writeInt(categoryId);
        out.writeInt(ownerId);
        out.writeString(name);
        out.writeString(address);
        out.writeString(phone);
        out.writeString(website);
        out.writeInt(rating);
        out.writeDouble(price);
        out.writeString(description);
        out.writeInt(capacity);
        out.writeInt(minAge);
        out.writeInt(maxAge);
        out.writeInt(open ? 1 : 0);
        out.writeInt(featured ? 1 : 0);
        out.writeString(imageUrl);
        out.writeString(thumbnailUrl);
    }
}
