package com.zenlevia.cnj.views.appcompatbckport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Layout for the hint views (empty list, no connection) laid over the same area as a
 * PullRefreshLayout: touches its children leave go to that layout, so pulling on a hint refreshes
 * too.
 */
public class SwipeRefreshHintLayout extends FrameLayout {

    private PullRefreshLayout target;

    public SwipeRefreshHintLayout(Context context) {
        super(context);
    }

    public SwipeRefreshHintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLayoutTarget(PullRefreshLayout target) {
        this.target = target;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (target == null) {
            return super.onTouchEvent(event);
        }
        return target.dispatchTouchEvent(event);
    }
}
