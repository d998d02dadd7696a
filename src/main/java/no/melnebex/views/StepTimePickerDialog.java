/*
 * A thin TimePickerDialog subclass that passes its arguments straight to the platform dialog and
 * adds no behaviour of its own.
 */
package no.melnebex.views;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The time picker of the settings screens.
 */
public class StepTimePickerDialog extends TimePickerDialog {

    public StepTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }
}
