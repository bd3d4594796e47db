// Small replacement of SublimePicker 1.x: a date picker with OK and Cancel; OK tells the listener
// the picked date (no time or recurrence is offered).
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

public class SublimePicker extends LinearLayout {

    private final DatePicker datePicker;
    private SublimeListenerAdapter listener;

    public SublimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        datePicker = new DatePicker(context);
        addView(datePicker);
        LinearLayout buttons = new LinearLayout(context);
        addView(buttons);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelled();
            }
        });
        buttons.addView(cancel);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.clearFocus();
                // Hour and minute are always passed as 0, and the repeat option as DOES_NOT_REPEAT
                // with a null rule, because this stub has no time or recurrence picker.
                listener.onDateTimeRecurrenceSet(SublimePicker.this, datePicker.getYear(), datePicker.getMonth(),
                        datePicker.getDayOfMonth(), 0, 0, SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
            }
        });
        buttons.addView(ok);
    }

    /**
     * The options' display flags and picker-to-show are ignored here. Only the date range and the
     * preset date take effect.
     */
    public void initializePicker(SublimeOptions options, SublimeListenerAdapter listener) {
        this.listener = listener;
        if (options == null) {
            return;
        }
        if (options.getMaxDate() != Long.MIN_VALUE) {
            datePicker.setMaxDate(options.getMaxDate());
        }
        if (options.getMinDate() != Long.MIN_VALUE) {
            datePicker.setMinDate(options.getMinDate());
        }
        if (options.getYear() >= 0) {
            datePicker.updateDate(options.getYear(), options.getMonth(), options.getDay());
        }
    }
}
