/*
 * A Parcelable pair of picture file paths. The private Parcel constructor reads the two strings in
 * the same order that writeToParcel writes them, and CREATOR gives the framework that constructor
 * and array creation.
 */
package com.zaldario.app.local.image;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One gallery picture of the image picker; travels back to the poster in a parcelable list.
 */
public class ImageItem implements Parcelable {
    public String imagePath;
    public String thumbnailPath;

    public ImageItem() {
    }

    /**
     * The read order must match writeToParcel; a null path goes through writeString and readString
     * as null.
     */
    private ImageItem(Parcel in) {
        imagePath = in.readString();
        thumbnailPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imagePath);
        dest.writeString(thumbnailPath);
    }

    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
