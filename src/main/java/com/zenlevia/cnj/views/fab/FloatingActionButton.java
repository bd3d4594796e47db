package com.zenlevia.cnj.views.fab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round action button, an item of a FloatingActionMenu (or its menu button).
 */
public class FloatingActionButton extends android.support.design.widget.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
