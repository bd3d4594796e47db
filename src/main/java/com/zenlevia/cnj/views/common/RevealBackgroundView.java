/*
 * Animates a filled circle that grows from a chosen point until it covers the whole view, then
 * keeps the view filled with the primary colour. startFromLocation turns a screen point into view
 * coordinates, moves to state 1 and runs a 400 ms animator; each animator update stores a new
 * radius and redraws. The animator's end, or a direct call to setToFinishedState, moves the view
 * to state 2. onDraw reads only state, the start point and radius, and every state change goes
 * through changeState, which also tells the optional listener.
 */
package com.zenlevia.cnj.views.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.zenlevia.cnj.R;

/**
 * View that fills itself with a circle growing from a given point. States: 0 not started,
 * 1 filling, 2 finished.
 */
public class RevealBackgroundView extends View {

    /**
     * Told each time the reveal state changes.
     */
    public interface OnStateChangeListener {
        void onStateChange(int state);
    }

    /**
     * Anti-aliased so the circle's edge is smooth while it grows; the colour is set once in the
     * two-argument constructor, which the one-argument constructor also goes through.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnStateChangeListener onStateChangeListener;
    /**
     * In state 0, onDraw draws nothing, so the view stays see-through until a reveal starts or the
     * finished state is set.
     */
    private int state = 0;
    /**
     * startX and startY are relative to this view's top-left corner, because Canvas.drawCircle
     * works in view coordinates.
     */
    private int startX;
    private int startY;
    private float radius;

    public RevealBackgroundView(Context context) {
        this(context, null);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    /**
     * Starts the reveal from a point given in screen coordinates.
     */
    public void startFromLocation(int[] location) {
        int[] own = new int[2];
        getLocationOnScreen(own);
        // For example, a point at screen (300, 500) on a view whose top-left is at screen (0, 200)
        // gives a centre of (300, 300).
        startX = location[0] - own[0];
        startY = location[1] - own[1];
        changeState(1);
        // The end radius is the view's diagonal, which reaches every corner from any centre inside
        // the view. For example, 1080 by 1920 gives about 2203. Width and height are read now, so
        // a call before layout animates from 0 to 0.
        ValueAnimator animator = ValueAnimator.ofFloat(0, (float) Math.hypot(getWidth(), getHeight()));
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (float) animation.getAnimatedValue();
                // invalidate schedules onDraw, which then draws the circle at the new radius.
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // State 2 makes onDraw fill the whole rectangle, so the view stays covered after
                // the animation ends.
                changeState(2);
            }
        });
        animator.start();
    }

    public void setToFinishedState() {
        changeState(2);
    }

    /**
     * The state is set before the redraw and the listener call, so both see the new value.
     */
    private void changeState(int state) {
        this.state = state;
        invalidate();
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == 2) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        } else if (state == 1) {
            canvas.drawCircle(startX, startY, radius, paint);
        }
    }
}
