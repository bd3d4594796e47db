package com.zenlevia.cnj.ui;

import android.os.Bundle;
import android.support.v4.app.i;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.zenlevia.cnj.R;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * date picker in dialog box
 */
public class DobPickerDialog extends i {

    SublimePicker picker;
    DobPickerListener dobListener;
    /**
     * Both callbacks tell the listener first and then dismiss the dialog, so the listener runs
     * while the dialog is still attached.
     */
    com.appeaser.sublimepickerlibrary.b.a_2 pickerListener  = new com.appeaser.sublimepickerlibrary.b.a_2 () {
        @Override
        public void a() {
            // The listener is optional; with none set, cancel and date selection only close the
            // dialog.
            if(dobListener != null) {
                dobListener.onCancel();
            }
            DobPickerDialog.this.a();
        }

        @Override
        public void a(SublimePicker sublimeMaterialPicker, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, SublimeRecurrencePicker.c_2 recurrenceOption, String recurrenceRule) {
            if(dobListener != null) {
                dobListener.onDateSet(year, monthOfYear, dayOfMonth, hourOfDay, minute, recurrenceOption, recurrenceRule);
            }
            DobPickerDialog.this.a();
        }
    };

    public interface DobPickerListener {
        void onCancel();

        void onDateSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, SublimeRecurrencePicker.c_2 recurrenceOption, String recurrenceRule);
    }

    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    /**
     * Only the time format is set to GMT+0; the date format keeps the default time zone.
     */
    public DobPickerDialog() {
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    public void setDobListener(DobPickerListener listener) {
        this.dobListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Options stay null when no arguments or no "SUBLIME_OPTIONS" entry were supplied, and
        // null is then passed to the picker.
        picker = (SublimePicker) getActivity().getLayoutInflater().inflate(R.layout.sublime_picker, container);
        Bundle args = getArguments();
        com.appeaser.sublimepickerlibrary.b.b_2 options = null;
        if (args != null) {
            options = args.getParcelable("SUBLIME_OPTIONS");
        }

        picker.a(options, pickerListener);
        return picker;
    }
}
