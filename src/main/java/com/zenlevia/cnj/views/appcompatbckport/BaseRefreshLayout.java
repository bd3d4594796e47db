package com.zenlevia.cnj.views.appcompatbckport;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Base of the app's pull-to-refresh layouts: a support SwipeRefreshLayout with the app's own
 * refresh listener type.
 */
public class BaseRefreshLayout extends SwipeRefreshLayout {

    /**
     * Called when the user pulls the layout down to refresh.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    public BaseRefreshLayout(Context context) {
        super(context);
    }

    public BaseRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }
}
