/*
 * Clips NetworkImageView's drawing to a rounded rectangle the size of the view. The corner radius
 * is one eighth of the shorter side and is worked out again on each draw.
 */
package com.zenlevia.cnj.views.volley;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView with rounded corners.
 */
public class RCNetworkImageView extends NetworkImageView {

    private final Path clip = new Path();
    private final RectF rect = new RectF();

    public RCNetworkImageView(Context context) {
        super(context);
    }

    public RCNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a 400 by 240 view gives corners of radius 30.
        float corner = Math.min(getWidth(), getHeight()) / 8f;
        rect.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(rect, corner, corner, Path.Direction.CW);
        // The save and restore pair keeps the clip from reaching drawing that happens later on the
        // same canvas.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
