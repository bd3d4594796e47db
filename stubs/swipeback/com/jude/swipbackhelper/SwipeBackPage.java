// Small replacement of SwipeBackHelper's page (com.jude.swipbackhelper): the settings of one activity's
// swipe-to-close and the layout that carries its content.
package com.jude.swipbackhelper;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

public class SwipeBackPage {

    final Activity activity;
    final SwipeBackLayout layout;

    SwipeBackPage(Activity activity) {
        this.activity = activity;
        this.layout = new SwipeBackLayout(activity);
    }

    void onPostCreate() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (layout.getParent() != null || decor.getChildCount() == 0) {
            return;
        }
        android.view.View content = decor.getChildAt(0);
        decor.removeView(content);
        layout.addView(content);
        decor.addView(layout);
        // The window's background moves with the content, so the screen below shows while dragging.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        content.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public SwipeBackPage setSwipeBackEnable(boolean enable) {
        layout.enabled = enable;
        return this;
    }

    public SwipeBackPage setSwipeEdgePercent(float percent) {
        layout.edgePercent = percent;
        return this;
    }

    public SwipeBackPage addListener(SwipeListener listener) {
        layout.listeners.add(listener);
        return this;
    }
}
