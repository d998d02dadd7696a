package no.melnebex.expenses.widgets;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The time picker dialog the app's forms open after the date.
 */
public class FixTimePickerDialog extends TimePickerDialog {

    public FixTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        // hourOfDay runs from 0 to 23 whatever is24HourView says. The flag only changes how the
        // picker shows it.
        super(context, callBack, hourOfDay, minute, is24HourView);
    }
}
