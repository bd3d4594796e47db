/*
 * Reuses ListAnimImageView's static pressAnim for touch, so the text shrinks to 85% while pressed.
 * A release inside its bounds calls performClick, which then reaches the ClickTouchListener.
 */
package com.zenlevia.cnj.views.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * TextView button with the press animation and click listener of ListAnimImageView.
 */
public class ListAnimTextView extends TextView implements View.OnTouchListener {

    /**
     * Same listener type as the image version, so one handler can serve both.
     */
    private ListAnimImageView.ClickTouchListener clickTouchListener;

    public ListAnimTextView(Context context) {
        super(context);
    }

    public ListAnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickTouchListener(ListAnimImageView.ClickTouchListener clickTouchListener) {
        this.clickTouchListener = clickTouchListener;
    }

    /**
     * Runs only when the view is registered as its own touch listener, as XLoginActivity does with
     * the image version.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return ListAnimImageView.pressAnim(v, event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // When a listener is set, true is returned even if no ordinary OnClickListener handled the
        // click.
        if (clickTouchListener != null) {
            clickTouchListener.onClickTouch();
            return true;
        }
        return handled;
    }
}
