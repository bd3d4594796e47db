/*
 * Dialog fragment that hosts a SublimePicker. onCreateView inflates the picker and initializes it
 * with options taken from the fragment arguments. The picker reports back through an adapter that
 * passes either a cancel or the chosen date, time and recurrence to the listener set by
 * setDobListener, and then dismisses the dialog. The listener is optional, and the dialog closes
 * whether or not one is set.
 */
package com.zenlevia.cnj.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.zenlevia.cnj.R;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * date picker in dialog box
 */
public class DobPickerDialog extends DialogFragment {

    SublimePicker picker;
    DobPickerListener dobListener;
    /**
     * Both callbacks notify the listener first and only then request dismissal, so the listener is
     * told before the dialog is asked to close.
     */
    SublimeListenerAdapter pickerListener  = new SublimeListenerAdapter () {
        @Override
        public void onCancelled() {
            if(dobListener != null) {
                dobListener.onCancel();
            }
            DobPickerDialog.this.dismiss();
        }

        @Override
        public void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
            if(dobListener != null) {
                dobListener.onDateSet(year, monthOfYear, dayOfMonth, hourOfDay, minute, recurrenceOption, recurrenceRule);
            }
            DobPickerDialog.this.dismiss();
        }
    };

    public interface DobPickerListener {
        void onCancel();

        void onDateSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);
    }

    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    public DobPickerDialog() {
        // Only the time formatter is moved to GMT+0; the date formatter keeps the device's default
        // time zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    /**
     * Replaces any earlier listener; passing null makes both callbacks only dismiss the dialog.
     */
    public void setDobListener(DobPickerListener listener) {
        this.dobListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        picker = (SublimePicker) getActivity().getLayoutInflater().inflate(R.layout.sublime_picker, container);
        Bundle args = getArguments();
        // Stays null when there are no arguments or no "SUBLIME_OPTIONS" entry, and that null is
        // passed straight to initializePicker.
        SublimeOptions options = null;
        if (args != null) {
            options = args.getParcelable("SUBLIME_OPTIONS");
        }

        picker.initializePicker(options, pickerListener);
        return picker;
    }
}
