// Small replacement of SwipeBackHelper's listener (com.jude.swipbackhelper).
package com.jude.swipbackhelper;

public interface SwipeListener {

    void onScroll(float percent, int px);

    void onEdgeTouch();

    void onScrollToClose();
}
