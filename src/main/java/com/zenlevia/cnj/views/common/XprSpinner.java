/*
 * Spinner subclass with no behaviour of its own; both constructors pass their arguments to Spinner
 * unchanged.
 */
package com.zenlevia.cnj.views.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner of the post category choice.
 */
public class XprSpinner extends Spinner {

    public XprSpinner(Context context) {
        super(context);
    }

    public XprSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
