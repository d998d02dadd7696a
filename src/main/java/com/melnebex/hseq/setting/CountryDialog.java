/*
 * Wraps an AlertDialog that lists the given country names and passes the tapped row's position to
 * the listener. The caller sets the listener with setListener before calling show.
 */
package com.melnebex.hseq.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import no.melnebex.hseq.kingspan.R;

/**
 * Lists the countries; tapping one hands its index to the listener.
 */
public class CountryDialog {

    public interface CountryListener {
        void onCountrySelected(int item);
    }

    private final Context context;
    private final String[] countries;
    private CountryListener listener;

    public CountryDialog(Context context, String[] countries) {
        this.context = context;
        this.countries = countries;
    }

    public void setListener(CountryListener listener) {
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.settings_country)
                .setItems(countries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row's position in the countries array, so the listener maps
                        // it back through the same array. The listener is used without a null
                        // check, so setListener must run before a row is tapped.
                        listener.onCountrySelected(which);
                    }
                })
                .show();
    }
}
