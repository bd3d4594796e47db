// Small replacement of the recent-images library (com.amirarcane.recentimages): an adapter over the
// device's latest pictures.
package com.amirarcane.recentimages;

import android.content.Context;

import com.amirarcane.recentimages.thumbnailOptions.ImageAdapter;

public class RecentImages {

    public ImageAdapter getAdapter(Context context) {
        return new ImageAdapter(context);
    }
}
