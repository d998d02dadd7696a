/*
 * Settings screen where each of nine fields shows a duration held in an int pref as minutes. bind
 * wires each field so that a tap opens a StepTimePickerDialog set to the stored value. The picked
 * hour and minute are turned back into minutes, committed and shown in the field. The Done button
 * only finishes, since every pick is already saved.
 */
package no.melnebex.timesheets;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.StepTimePickerDialog;

/**
 * The work schedule for timesheets: regular hours, lunch and overtime (50 %) for Mon-Fri,
 * Saturday and Sunday, each kept in minutes and saved as soon as it is picked.
 */
public class SettingsScheduleActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_schedule);

        bind(R.id.etRegularMonFri, SharedPreferencesHelper.SETTING_REGULAR_MONFRI);
        bind(R.id.etLunchMonFri, SharedPreferencesHelper.SETTING_LUNCH_MONFRI);
        bind(R.id.etOvertimeMonFri, SharedPreferencesHelper.SETTING_OVERTIME50_MONFRI);
        bind(R.id.etRegularSat, SharedPreferencesHelper.SETTING_REGULAR_SAT);
        bind(R.id.etLunchSat, SharedPreferencesHelper.SETTING_LUNCH_SAT);
        bind(R.id.etOvertimeSat, SharedPreferencesHelper.SETTING_OVERTIME50_SAT);
        bind(R.id.etRegularSun, SharedPreferencesHelper.SETTING_REGULAR_SUN);
        bind(R.id.etLunchSun, SharedPreferencesHelper.SETTING_LUNCH_SUN);
        bind(R.id.etOvertimeSun, SharedPreferencesHelper.SETTING_OVERTIME50_SUN);

        findViewById(R.id.buttonScheduleDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void bind(int id, final String pref) {
        final EditText field = (EditText) findViewById(id);
        // The pref is read in minutes and shown in hour-and-minute form.
        field.setText(Utils.getHoursAndMinutesStringClock(sph.getInt(pref)));
        field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pref is read again on each tap, so the picker opens at the last saved value;
                // 450 minutes opens at 7 hours and 30 minutes.
                int time = sph.getInt(pref);
                new StepTimePickerDialog(SettingsScheduleActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Stored as minutes again: 7 and 30 become 7 * 60 + 30 = 450. With a
                        // 24-hour picker, stored values range from 0 to 1439.
                        sph.putInt(pref, hourOfDay * 60 + minute);
                        // Any pick marks the schedule as set, even one that leaves the value
                        // unchanged.
                        sph.putBoolean(SharedPreferencesHelper.SETTING_SCHEDULE_SET, true);
                        sph.commit();
                        // The field shows the same minute count that was just committed.
                        field.setText(Utils.getHoursAndMinutesStringClock(hourOfDay * 60 + minute));
                    }
                }, time / 60, time % 60, true).show();
            }
        });
    }
}
