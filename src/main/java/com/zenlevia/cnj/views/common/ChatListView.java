/*
 * Adds no behaviour to ListView: both constructors only pass through, so layouts get a plain list.
 */
package com.zenlevia.cnj.views.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView of the comment and chat screens.
 */
public class ChatListView extends ListView {

    public ChatListView(Context context) {
        super(context);
    }

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
