/*
 * ProgressBar subclass with no behaviour of its own; both constructors pass their arguments
 * straight to ProgressBar.
 */
package com.zenlevia.cnj.views.indicators;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Indeterminate loading indicator.
 */
public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
