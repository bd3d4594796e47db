package com.zenlevia.cnj.views.appcompatbckport;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Refresh layout between the base and the pull layout; its listener type is the base's.
 */
public class RefreshLayout extends BaseRefreshLayout {

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
