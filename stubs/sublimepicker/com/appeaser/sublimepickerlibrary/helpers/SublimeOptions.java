// Small replacement of SublimePicker's options: which picker shows, the preset date and the date
// range, carried as a Parcelable.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

public class SublimeOptions implements Parcelable {

    public static final int ACTIVATE_DATE_PICKER = 0x01;
    public static final int ACTIVATE_TIME_PICKER = 0x02;
    public static final int ACTIVATE_RECURRENCE_PICKER = 0x04;

    public enum Picker { DATE_PICKER, TIME_PICKER, REPEAT_OPTION_PICKER, INVALID }

    int displayOptions = ACTIVATE_DATE_PICKER;
    Picker pickerToShow = Picker.DATE_PICKER;
    /**
     * A year of -1 and a date bound of Long.MIN_VALUE mark values that were never set.
     * SublimePicker then leaves the DatePicker's own date or bound alone.
     */
    int year = -1, month, day;
    long minDate = Long.MIN_VALUE, maxDate = Long.MIN_VALUE;

    public SublimeOptions() {
    }

    /**
     * Any value is stored without a check, whereas the library throws IllegalArgumentException for
     * invalid display options.
     */
    public SublimeOptions setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
        return this;
    }

    public SublimeOptions setPickerToShow(Picker picker) {
        this.pickerToShow = picker;
        return this;
    }

    public SublimeOptions setDateParams(int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.day = dayOfMonth;
        return this;
    }

    public SublimeOptions setDateRange(long minDate, long maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
        return this;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public long getMinDate() {
        return minDate;
    }

    public long getMaxDate() {
        return maxDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(displayOptions);
        out.writeString(pickerToShow.name());
        out.writeInt(year);
        out.writeInt(month);
        out.writeInt(day);
        out.writeLong(minDate);
        out.writeLong(maxDate);
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            SublimeOptions o = new SublimeOptions();
            o.displayOptions = in.readInt();
            o.pickerToShow = Picker.valueOf(in.readString());
            o.year = in.readInt();
            o.month = in.readInt();
            o.day = in.readInt();
            o.minDate = in.readLong();
            o.maxDate = in.readLong();
            return o;
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
