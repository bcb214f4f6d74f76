/*
 * Shows a system time picker that starts at the current time in a fixed zone. It passes the chosen
 * time as a Date to an optional callback.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.monkeytechy.framework.interfaces.TAction;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private TAction<Date> onTimeSelect ;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem")) ;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * The Calendar starts at "now" in the same zone, and only hour and minute are replaced. The
     * Date therefore keeps today's date, and the current seconds and milliseconds. For example,
     * picking 14:30 at 09:12:45 gives today 14:30:45.
     */
    public void onTimeSet(TimePicker view, int hour, int minute) {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);

        if(onTimeSelect!=null) onTimeSelect.execute(c.getTime());

    }

    /**
     * Returns this, so it can be chained after construction and before show().
     */
    public DialogFragment setOnTimeSelectAction(TAction<Date> onTimeSelect){
        this.onTimeSelect = onTimeSelect ;

        return this ;
    }
}
