/*
 * A dialog of check boxes, one per side-menu tab, each tied to a boolean pref through bind. Each
 * box starts from its stored value (true when unset), and every toggle is committed at once. The
 * OK button therefore only closes the dialog, with nothing left to save. somethingChanged records
 * whether any box was toggled, for the opener to read after the dialog closes.
 */
package com.melnebex.hseq.setting;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Lets the user tick the tabs the side menu shows; each box writes its TAB_* pref at once.
 */
public class TabChoiceDialog extends Dialog {

    private final SharedPreferencesHelper sph;
    /**
     * Set on the first toggle and never cleared, so it stays true even if the user flips a box
     * back.
     */
    private boolean somethingChanged;

    public TabChoiceDialog(Context context) {
        super(context);
        sph = new SharedPreferencesHelper(context);
        setTitle(R.string.settings_tab_visibility);
        setContentView(R.layout.dialog_tab_choice);

        bind(R.id.cbTabQuickreports, SharedPreferencesHelper.TAB_QUICKREPORTS);
        bind(R.id.cbTabIA, SharedPreferencesHelper.TAB_IA);
        bind(R.id.cbTabSJA, SharedPreferencesHelper.TAB_SJA);
        CheckBox timesheets = bind(R.id.cbTabTimesheets, SharedPreferencesHelper.TAB_TIMESHEETS);
        // Boxes for disabled features are still bound, only hidden, so their prefs keep their
        // stored values.
        if (!AppConfiguration.TIMESHEETS_ENABLED) {
            timesheets.setVisibility(View.GONE);
        }
        CheckBox check = bind(R.id.cbTabCheck, SharedPreferencesHelper.TAB_CHECK);
        if (!AppConfiguration.CHECK_ENABLED) {
            check.setVisibility(View.GONE);
        }

        findViewById(R.id.buttonTabChoiceOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private CheckBox bind(int id, final String pref) {
        CheckBox box = (CheckBox) findViewById(id);
        // An unset pref reads as true, so tabs are visible by default. setChecked runs before the
        // listener is attached, so loading the stored state neither writes the pref nor marks a
        // change.
        box.setChecked(sph.getBoolean(pref, true));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sph.putBoolean(pref, isChecked);
                sph.commit();
                somethingChanged = true;
            }
        });
        return box;
    }

    public boolean isSomethingChanged() {
        return somethingChanged;
    }
}
