/*
 * Overrides setVisibility to start the matching animation before the visibility actually changes.
 * Both animations are optional and set by the owner.
 */
package com.zenlevia.cnj.views.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * FrameLayout that plays an animation when it is shown and another when it is hidden.
 */
public class AnimFrameLayout extends FrameLayout {

    private Animation inAnimation;
    private Animation outAnimation;

    public AnimFrameLayout(Context context) {
        super(context);
    }

    public AnimFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    public void setOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a real change animates, so setting the same visibility twice plays nothing.
        if (visibility != getVisibility()) {
            // INVISIBLE and GONE both pick the out animation.
            Animation animation = visibility == VISIBLE ? inAnimation : outAnimation;
            if (animation != null) {
                startAnimation(animation);
            }
        }
        // The visibility is applied in every case, with or without an animation.
        super.setVisibility(visibility);
    }
}
