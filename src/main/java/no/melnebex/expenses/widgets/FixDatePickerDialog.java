package no.melnebex.expenses.widgets;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The date picker dialog the app's forms open.
 */
public class FixDatePickerDialog extends DatePickerDialog {

    public FixDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, as in DatePickerDialog, so 0 is January.
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }
}
