// Small replacement of SwipeBackHelper's layout (com.jude.swipbackhelper): its content follows a horizontal
// drag that starts at the left edge; released past a third of the width, the activity closes.
package com.jude.swipbackhelper;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeBackLayout extends FrameLayout {

    private static final float CLOSE_PERCENT = 0.3f;

    final List<SwipeListener> listeners = new ArrayList<>();
    boolean enabled = true;
    float edgePercent = 0.1f;
    private final int touchSlop;
    private boolean fromEdge;
    private boolean dragging;
    private float downX;
    private float downY;

    public SwipeBackLayout(Activity activity) {
        super(activity);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enabled || getChildCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                fromEdge = downX <= getWidth() * edgePercent;
                if (fromEdge) {
                    for (SwipeListener listener : new ArrayList<>(listeners)) {
                        listener.onEdgeTouch();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (fromEdge && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled || getChildCount() == 0 || (!fromEdge && !dragging)) {
            return super.onTouchEvent(ev);
        }
        // Only the first child is shifted, through translationX, and no shadow or scrim is drawn.
        // The library's layout drags its content with ViewDragHelper and paints both.
        final View content = getChildAt(0);
        float offset = Math.min(getWidth(), Math.max(0, ev.getX() - downX));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                content.setTranslationX(offset);
                for (SwipeListener listener : new ArrayList<>(listeners)) {
                    listener.onScroll(getWidth() == 0 ? 0 : offset / getWidth(), (int) offset);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                fromEdge = false;
                // Only the released distance is checked, so a quick short fling springs back. The
                // library also closes on a rightward fling velocity.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset > getWidth() * CLOSE_PERCENT) {
                    content.animate().translationX(getWidth()).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    }).start();
                } else {
                    content.animate().translationX(0).start();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void close() {
        Activity activity = (Activity) getContext();
        if (activity.isFinishing()) {
            return;
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onScrollToClose();
        }
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
