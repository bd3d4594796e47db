/*
 * NetworkImageView that is measured with its width constraint used for both directions.
 */
package com.zenlevia.cnj.views.volley;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Square NetworkImageView of the home screen's top posts.
 */
public class TopPostImageView extends NetworkImageView {

    public TopPostImageView(Context context) {
        super(context);
    }

    public TopPostImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for the height as well, so under an exact width of 300 the
        // height is also measured against exactly 300.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
