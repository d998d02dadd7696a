/*
 * Robolectric tests that drive the settings screen of MasterActivity the way a user would: tap a
 * field, fill in or pick from the dialog it opens, and confirm. Each test then checks both the
 * field's text and the value stored through SharedPreferencesHelper. setUp starts a fresh
 * ReportingServer and points AppConfiguration.BASE_DOMAIN at it, so the app's downloads go there.
 * tearDown stops the server and resets the default locale. The helpers wrap dialog handling: ok()
 * clicks the positive button and drains the main looper, and waitFor() polls for results that do
 * not appear within one looper pass.
 */
package com.melnebex.hseq.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.util.DeviceUuidFactory;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.Callable;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.timesheets.SettingsScheduleActivity;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import push.PushRegistry;
import stubs.server.ReportingServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private ReportingServer server;
    private SharedPreferencesHelper sph;
    private MasterActivity activity;

    @Before
    public void setUp() throws Exception {
        server = ReportingServer.start(0);
        // The URL is read back from the server that was just started, so BASE_DOMAIN points at
        // this test's server and not at a fixed address.
        AppConfiguration.BASE_DOMAIN = server.baseUrl();
        sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        // These values are stored before any test builds the activity, so the app starts logged in
        // and in English, which the asserted label texts assume.
        sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "en");
        // the form definitions, as the quick reports tab downloads them
        sph.putValue("HSEQEditor", new HttpsURLConnectionHelper().getPostData(
                AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes", ""));
        sph.commit();
    }

    @After
    public void tearDown() {
        server.stop();
        // Restores the JVM default locale after every test, so the language test cannot leave its
        // locale behind for the next one.
        Locale.setDefault(Locale.US);
    }

    private MasterActivity openSettings() {
        // setup() runs create, start and resume, so views can be looked up as soon as this
        // returns; the activity is kept in a field for field() and the tests.
        activity = Robolectric.buildActivity(MasterActivity.class,
                new Intent().putExtra("forceSettings", true)).setup().get();
        return activity;
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private static AlertDialog latestAlert() {
        // Robolectric records the most recently created alert dialog; callers read it right after
        // the click that opened it, so it is that click's dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks posted by the click handler, so the field text and stored preferences are
        // updated before the caller asserts on them.
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls at most 200 times with a 50 ms sleep, about ten seconds in all; each round drains
        // the main looper so results posted back to the UI thread get handled.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.call());
    }

    /** Picks an entry of the spinner dialog the field opens and confirms it. */
    private void choose(int fieldId, int position) {
        field(fieldId).performClick();
        AlertDialog dialog = latestAlert();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(position);
        // AdapterView delivers selection callbacks through the looper, so this lets the new
        // position take effect before OK is clicked.
        ShadowLooper.idleMainLooper();
        ok(dialog);
    }

    @Test
    public void personalSettingsAreSavedAndShownThenSetupHolds() {
        openSettings();
        // No personal field is filled yet, so setup must not count as done; the final assertion
        // shows that filling these fields flips it.
        assertFalse(sph.alreadySetup());
        // ids and values are paired by index: each field is given the value at the same position.
        int[] ids = {R.id.etFirstName, R.id.etLastName, R.id.etCompany, R.id.etEmail, R.id.etEmployee,
                R.id.etCardNumber, R.id.etOrganizationNumber};
        String[] values = {"Jane", "Doe", "Northshore", "jane@northshore.example", "42", "1234", "987654321"};
        for (int i = 0; i < ids.length; i++) {
            field(ids[i]).performClick();
            AlertDialog dialog = latestAlert();
            ((EditText) dialog.findViewById(no.melnebex.mellorautils.R.id.EditTextInput)).setText(values[i]);
            ok(dialog);
            assertEquals(values[i], field(ids[i]).getText().toString());
        }
        field(R.id.etBirthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 4 is May, and the field shows the date in
        // day.month.year form as 17.05.1990.
        picker.updateDate(1990, 4, 17);
        ok(picker);
        assertEquals("17.05.1990", field(R.id.etBirthdate).getText().toString());

        assertEquals("jane@northshore.example", sph.getValue(SharedPreferencesHelper.SETTING_EMAIL));
        // Pins which preference key each field writes: the email goes under SETTING_EMAIL and the
        // organisation number under SETTING203.
        assertEquals("987654321", sph.getValue(SharedPreferencesHelper.SETTING203));
        assertTrue(sph.alreadySetup());
    }

    @Test
    public void departmentAndLocationComeFromTheFormDefinitions() {
        openSettings();
        // Both labels are expected to be the texts from the form definitions that setUp stored;
        // the next test shows the location label empty without them.
        assertEquals("Department", ((TextView) activity.findViewById(no.melnebex.mellorautils.R.id.tvDepartment)).getText().toString());
        assertEquals("Location", ((TextView) activity.findViewById(R.id.tvLocation)).getText().toString());

        // The stored value is the entry's id while the field shows its name: department position 2
        // gives "212" and "Logistics", location position 1 gives "201" and "Harbour depot".
        choose(R.id.etDepartment, 2);
        choose(R.id.etLocation, 1);

        assertEquals("212", sph.getValue(SharedPreferencesHelper.SETTING9));
        assertEquals("Logistics", field(R.id.etDepartment).getText().toString());
        assertEquals("201", sph.getValue(SharedPreferencesHelper.SETTINGLOCATION));
        assertEquals("Harbour depot", field(R.id.etLocation).getText().toString());
    }

    @Test
    public void opensBeforeTheFormDefinitionsAreDownloaded() {
        // With the definitions removed, the location label stays empty, but the screen must still
        // open and show its fields.
        sph.remove("HSEQEditor");
        sph.commit();
        openSettings();
        assertEquals("", ((TextView) activity.findViewById(R.id.tvLocation)).getText().toString());
        assertTrue(field(R.id.etFirstName).isShown());
    }

    @Test
    public void receiversComeFromTheDownloadedList() throws Exception {
        openSettings();
        // The receiver list arrives after the screen opens, so the test waits until EMAILS_JSON is
        // stored before it opens the receiver dialogs.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !sph.getValue(SharedPreferencesHelper.EMAILS_JSON).isEmpty();
            }
        });
        choose(R.id.etReceiver, 2);
        // Both fields pick position 2 but expect different entries (32 "Site manager" and 33
        // "Quality lead"), so each field is filled from its own list.
        choose(R.id.etReceiver_ia, 2);

        assertEquals("32", sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER));
        assertEquals("Site manager", field(R.id.etReceiver).getText().toString());
        assertEquals("33", sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA));
        assertEquals("Quality lead", field(R.id.etReceiver_ia).getText().toString());
    }

    @Test
    public void languageChangeRestartsOnSettingsInTheNewLanguage() {
        openSettings();
        // Position 3 of the language list is Danish, judging by the texts asserted after the
        // restart.
        choose(R.id.etLanguage, 3);

        // Robolectric only records the restart intent and launches nothing, so the test builds the
        // new MasterActivity from that intent itself.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), restart.getComponent().getClassName());
        activity = Robolectric.buildActivity(MasterActivity.class, restart).setup().get();
        // The Danish title proves that the restarted activity loaded the new language's resources.
        assertEquals("Indstillinger", ((TextView) activity.findViewById(R.id.tvSettingsTitle)).getText().toString());
        assertEquals("Dansk", field(R.id.etLanguage).getText().toString());
    }

    @Test
    public void countryChangeClearsRowsAndRegistersTheDevice() throws Exception {
        openSettings();
        // Puts one row each into the Event and Infopage tables, which the country change must
        // empty.
        new Event().save();
        new Infopage().save();

        field(R.id.etCountry).performClick();
        // Clicks item 3 of the country list, which the assertions expect to be Poland, stored as
        // the int 3.
        shadowOf(latestAlert()).clickOnItem(3);

        assertEquals("Poland", field(R.id.etCountry).getText().toString());
        assertEquals(3, sph.getInt(SharedPreferencesHelper.SETTING_COUNTRY_INT));
        // Opens the activeandroid.db file directly, so the rows are counted without going through
        // the model classes.
        SQLiteDatabase db = activity.openOrCreateDatabase("activeandroid.db", 0, null);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Event"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Infopage"));
        // Registration is checked by asking PushRegistry for the device id's country; it is
        // awaited with waitFor because it does not complete within the click.
        final String device = new DeviceUuidFactory(activity).getDeviceUuid().toString();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Poland".equals(PushRegistry.countryOf(device));
            }
        });
    }

    @Test
    public void untickingATabHidesIt() {
        openSettings();
        field(R.id.etTabVisibility).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cbTabIA)).setChecked(false);
        // The tab chooser is a plain Dialog with its own OK button rather than an AlertDialog, so
        // ok() cannot be used and the looper is drained by hand.
        dialog.findViewById(R.id.buttonTabChoiceOk).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(field(R.id.etTabVisibility).getText().toString().contains("Inspections and audits"));
        // Only the unticked tab's menu entry is hidden; the check tab must stay visible.
        assertEquals(View.GONE, activity.findViewById(R.id.menu_ia).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_check).getVisibility());
    }

    @Test
    public void timesheetTimesAndScheduleAreSaved() {
        openSettings();
        field(R.id.etTimesheetsStartDay).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is stored as minutes since midnight: 7 * 60 + 30 = 450, shown as "07:30".
        picker.updateTime(7, 30);
        ok(picker);
        assertEquals(450, sph.getInt(SharedPreferencesHelper.SETTING10));
        assertEquals("07:30", field(R.id.etTimesheetsStartDay).getText().toString());

        activity.findViewById(R.id.buttonTimesheetsSchedule).performClick();
        // The schedule button only records an intent under Robolectric, so the schedule screen is
        // built from that intent to test it.
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        SettingsScheduleActivity screen = Robolectric.buildActivity(SettingsScheduleActivity.class, schedule).setup().get();
        screen.findViewById(R.id.etLunchSat).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 0 hours 45 minutes gives 45, stored under SETTING_LUNCH_SAT and shown as "00:45".
        picker.updateTime(0, 45);
        ok(picker);
        assertEquals(45, sph.getInt(SharedPreferencesHelper.SETTING_LUNCH_SAT));
        assertEquals("00:45", ((EditText) screen.findViewById(R.id.etLunchSat)).getText().toString());
    }

    @Test
    public void newCheckWithSettingsMissingLeadsToSettings() {
        // Built without the "forceSettings" extra, so the activity opens on its usual screen while
        // settings are still missing.
        activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        activity.findViewById(R.id.menu_check).performClick();
        activity.findViewById(R.id.buttonNew).performClick();
        AlertDialog dialog = latestAlert();
        assertEquals(activity.getString(R.string.settings_missing),
                shadowOf(dialog).getMessage().toString());
        // Confirming the message must switch to settings: the first-name field is shown and the
        // new-check button is hidden.
        ok(dialog);

        assertTrue(field(R.id.etFirstName).isShown());
        assertFalse(activity.findViewById(R.id.buttonNew).isShown());
    }
}
