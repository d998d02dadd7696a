/*
 * Robolectric tests for the quick reports tab of MasterActivity, the reports archive and the form
 * chooser dialog. They use the preferences helper sph, the stub server, context, jpeg and
 * idleUntil inherited from IATestSupport. Each test builds an activity, drives it with clicks,
 * then waits with idleUntil until background work shows up as recorded server requests, stored
 * preferences or queued intents. Reports are saved straight into the ORM table with storedReport,
 * so the archive and the pending upload path find them when they start. Each preference change is
 * committed before the build or click that should see it.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.ia.IAActivity;
import com.melnebex.hseq.ia.IATestSupport;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.SharedPreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickReportsFragmentTest extends IATestSupport {

    /**
     * setup() takes the activity through create, start and resume; every call makes a new
     * instance, so a test keeps the one it drives.
     */
    private MasterActivity master() {
        return Robolectric.buildActivity(MasterActivity.class).setup().get();
    }

    @Test
    public void downloadsTheFormDefinitionsAndLogsOutARefusedLogin() throws Exception {
        // Clears the cached form definitions, so the wait below can only end once the tab has
        // downloaded them again.
        for (String key : new String[]{"HSEQEditor", "HSEQIAEditor", "HSEQIAEditor2", "HSEQCHECKEditor"}) {
            sph.remove(key);
        }
        sph.putValue(SharedPreferencesHelper.APP_USERNAME, "inspector");
        // The stored password is the MD52 hash of a plain one; the LOGIN assertion below shows the
        // first login with it succeeds.
        sph.putValue(SharedPreferencesHelper.APP_PASSWORD, HSEQReportsUtils.MD52("Harbour-42"));
        sph.commit();
        final MasterActivity master = master();
        // The wait covers a login request and three of the definitions; HSEQIAEditor is not in the
        // condition but is asserted right after, so it must be stored by then as well.
        idleUntil(() -> server.logins().size() > 0 && sph.getValue("HSEQCHECKEditor").length() > 0
                && sph.getValue("HSEQEditor").length() > 0 && sph.getValue("HSEQIAEditor2").length() > 0);
        // Each cached definition is checked only for a marker substring, not parsed.
        assertTrue(sph.getValue("HSEQEditor").contains("\"fields\""));
        assertTrue(sph.getValue("HSEQIAEditor").contains("checkpoints"));
        assertTrue(sph.getValue("HSEQIAEditor2").contains("checkpoints"));
        // The first recorded login sends the stored username under the app_user key.
        assertEquals("inspector", server.logins().get(0).get("app_user"));
        assertTrue(sph.getBoolean(SharedPreferencesHelper.LOGIN, false));

        // With a password the server does not accept, the next login is refused.
        sph.putValue(SharedPreferencesHelper.APP_PASSWORD, "changed-on-the-server");
        sph.commit();
        // Leaving the tab through the menu and coming back to quick reports is the step after
        // which the refused login is expected to clear LOGIN and start LoginActivity.
        master.findViewById(R.id.buttonMenu).performClick();
        master.findViewById(R.id.menu_info).performClick();
        master.findViewById(R.id.menu).performClick();
        master.findViewById(R.id.menu_quickreports).performClick();
        // peekNextStartedActivity leaves the queued intent in place, so getNextStartedActivity
        // below still returns it.
        idleUntil(() -> !sph.getBoolean(SharedPreferencesHelper.LOGIN, false) && shadowOf(master).peekNextStartedActivity() != null);
        assertFalse(sph.getBoolean(SharedPreferencesHelper.LOGIN, false));
        Intent login = shadowOf(master).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void formButtonsOpenTheirFormsOrTheSettingsDialog() throws Exception {
        MasterActivity master = master();
        // Button i must start a form with index i + 1, so form1 gives index 1 and form3 gives
        // index 3; only form2 (i == 1) starts IAActivity with a serialized iaEditor extra instead.
        int[] buttons = {R.id.form1, R.id.form2, R.id.form3, R.id.form4, R.id.form5, R.id.form6};
        for (int i = 0; i < buttons.length; i++) {
            master.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each pass of the loop
            // sees only its own click.
            Intent form = shadowOf(master).getNextStartedActivity();
            if (i == 1) {
                assertEquals(IAActivity.class.getName(), form.getComponent().getClassName());
                assertNotNull(form.getSerializableExtra("iaEditor"));
            } else {
                assertEquals(QuickReportActivity.class.getName(), form.getComponent().getClassName());
                assertEquals(i + 1, form.getIntExtra("index", 0));
            }
        }

        // Without SETTING2 a form click starts nothing and an alert dialog is shown instead.
        sph.remove(SharedPreferencesHelper.SETTING2);
        sph.commit();
        master.findViewById(R.id.form1).performClick();
        assertEquals(null, shadowOf(master).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With LOGIN false a form click leads to LoginActivity instead of the form.
        sph.putBoolean(SharedPreferencesHelper.LOGIN, false);
        sph.commit();
        master.findViewById(R.id.form3).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Saves a form 3 report whose JSON is the form's default item list with the first three items
     * filled: a date in dd.MM.yyyy HH:mm, position 1 for the second item, and a text. upload is
     * the sync state the tests use (2 waits for upload, 1 is uploaded), and imagePath goes
     * unchanged into ImagePath1.
     */
    private Report storedReport(int upload, String imagePath) {
        Report report = new Report();
        List<ReportItem> items = DynamicReport.getReportItemListByIndex(context, 3);
        items.get(0).setValue("01.12.2026 10:00");
        items.get(1).setIndex(1);
        items.get(2).setValue("Hammer & nails = 2 boxes");
        report.setJson(new Gson().toJson(items));
        report.setIndexOfReport(3);
        report.setType(context.getString(R.string.form3));
        report.setDate("01.12.2026 10:00");
        report.setType_id("102");
        report.setImagePath1(imagePath);
        report.setUpload(upload);
        report.save();
        return report;
    }

    @Test
    public void uploadsOfflineReportsWithTheirPhotosWhenTheTabShowsOnline() throws Exception {
        // Photo paths are each followed by ###, the separator form ImagePath1 uses; upload 2
        // leaves the report waiting for the tab to send it.
        final Report report = storedReport(2, jpeg("a.jpg").getAbsolutePath() + "###" + jpeg("b.jpg").getAbsolutePath() + "###");
        // Starting the tab is the only trigger; the pending report is posted in the background.
        master();
        idleUntil(() -> server.uploads().size() == 2);
        assertEquals(1, server.reports().size());
        // The stored dd.MM.yyyy HH:mm date is posted as yyyy-MM-dd HH:mm under t1, and the third
        // item's text reaches t36 unchanged, so the ampersand and equals sign must survive the
        // form encoding.
        assertEquals("2026-12-01 10:00", server.reports().get(0).get("HrReport[t1]"));
        assertEquals("Hammer & nails = 2 boxes", server.reports().get(0).get("HrReport[t36]"));
        assertEquals(2, server.uploads().size());
        // After the upload the stored state changes from 2 to 1.
        assertEquals(1, Entity.query(Report.class).execute200OrderByIdDesc().get(0).getUpload());
    }

    @Test
    public void archiveListsReopensAndDeletesReports() throws Exception {
        // The list is newest first, so row 0 is the pending report (upload 2) and must show the
        // un_sync icon.
        storedReport(1, "");
        Report newest = storedReport(2, "");
        ReportsArchiveActivity archive = Robolectric.buildActivity(ReportsArchiveActivity.class).setup().get();
        ListView list = archive.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // Compares the resource id the sync icon's drawable was created from.
        assertEquals(String.valueOf(R.drawable.un_sync), String.valueOf(shadowOf(((android.widget.ImageView)
                first.findViewById(R.id.sync)).getDrawable()).getCreatedFromResId()));

        first.performClick();
        // A row click starts QuickReportActivity for a result with the Report as a Serializable
        // extra; the ids are compared, not the objects.
        Intent open = shadowOf(archive).getNextStartedActivityForResult().intent;
        assertEquals(QuickReportActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(newest.getId(), ((Report) open.getSerializableExtra("report")).getId());

        // Edit mode shows a remove control on each row; the confirmation's negative button is the
        // one that deletes, as the count drop below shows.
        archive.findViewById(R.id.buttonEdit).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.click_remove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The deletion only shows in the adapter after the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        List<Report> left = Entity.query(Report.class).execute200OrderByIdDesc();
        assertEquals(1, left.size());
        // The remaining report is the older one, so the removed row 0 was the newest.
        assertTrue(left.get(0).getId() != newest.getId());

        // After the configuration change the list is looked up again and must still hold one row.
        archive.onConfigurationChanged(new android.content.res.Configuration(archive.getResources().getConfiguration()));
        list = archive.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void quickreportDialogHandsOnTheChosenForm() {
        final List<Integer> chosen = new ArrayList<>();
        QuickreportDialog dialog = new QuickreportDialog(master());
        dialog.setListener(chosen::add);
        dialog.show();
        ListView list = dialog.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(2, (int) chosen.get(0));
        assertFalse(dialog.isShowing());
    }
}
