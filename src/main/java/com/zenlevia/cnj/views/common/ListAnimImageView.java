package com.zenlevia.cnj.views.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView button that shrinks while pressed and reports a click through its ClickTouchListener.
 * It is set as its own touch listener.
 */
public class ListAnimImageView extends ImageView implements View.OnTouchListener {

    /**
     * Called when the view is tapped.
     */
    public interface ClickTouchListener {
        void onClickTouch();
    }

    private ClickTouchListener clickTouchListener;

    public ListAnimImageView(Context context) {
        super(context);
    }

    public ListAnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickTouchListener(ClickTouchListener clickTouchListener) {
        this.clickTouchListener = clickTouchListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return pressAnim(v, event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (clickTouchListener != null) {
            clickTouchListener.onClickTouch();
            return true;
        }
        return handled;
    }

    /**
     * Shrinks the view on press, restores it on release, and clicks it when released inside.
     */
    static boolean pressAnim(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.animate().scaleX(0.85f).scaleY(0.85f).setDuration(100);
                return true;
            case MotionEvent.ACTION_UP:
                v.animate().scaleX(1f).scaleY(1f).setDuration(100);
                if (event.getX() >= 0 && event.getX() <= v.getWidth()
                        && event.getY() >= 0 && event.getY() <= v.getHeight()) {
                    v.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.animate().scaleX(1f).scaleY(1f).setDuration(100);
                return true;
            default:
                return true;
        }
    }
}
