/*
 * A dialog fragment that opens a date picker preset to today in a fixed time zone. The caller sets
 * an action with setOnDateSelectAction before showing it. When the user confirms, the chosen year,
 * month and day are put into a calendar in that same zone and delivered as a Date.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.monkeytechy.framework.interfaces.TAction;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private TAction<Date> onDateSelect;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        return datePickerDialog;
    }

    /**
     * Month is zero-based as the picker reports it, so the third month arrives as 2. The time of
     * day in the result is taken from the moment of selection, because only the date fields are
     * overwritten.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        // If no action was set, the selection is dropped.
        if (onDateSelect != null) {
            onDateSelect.execute(c.getTime());
        }
    }

    /**
     * Returns this so the setter can be chained before show.
     */
    public DialogFragment setOnDateSelectAction(TAction<Date> action) {
        this.onDateSelect = action;
        return this;
    }
}
