package com.zenlevia.cnj.views.appcompatbckport;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh layout around a list: the pull starts only when the given list view is
 * scrolled to its top, wherever the list sits inside the layout.
 */
public class PullRefreshLayout extends RefreshLayout {

    private ListView listView;

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (listView == null) {
            return super.canChildScrollUp();
        }
        return listView.canScrollList(-1);
    }
}
