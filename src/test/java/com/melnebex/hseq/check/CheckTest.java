/*
 * Robolectric tests of the site check screens, the checks list tab in MasterActivity and
 * CheckActivity, run against the local stub reporting server. setUp marks the user as logged in,
 * fills the profile settings that the check header reads and stores the connected-dropdown data.
 * The tests then create checks directly on the stub, open screens, press rows and wait until
 * background requests reach the stub and their results show. The helpers at the end open screens,
 * pick dropdown values, pull to refresh and poll the main looper.
 */
package com.melnebex.hseq.check;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.CheckList;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import stubs.server.ReportingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class CheckTest {
    private ReportingServer server;
    private SharedPreferencesHelper sph;

    @Before
    public void setUp() throws Exception {
        server = ReportingServer.start(0);
        AppConfiguration.BASE_DOMAIN = server.baseUrl();
        // The settings are written through the application's preferences helper, so each screen
        // starts logged in with these header values.
        sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
        sph.putValue(SharedPreferencesHelper.APP_USERNAME, "kari");
        sph.putValue(SharedPreferencesHelper.SETTING1, "Kari");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Nordmann");
        sph.putValue(SharedPreferencesHelper.SETTING3, "Fjordbygg AS");
        sph.putValue(SharedPreferencesHelper.SETTING201, "01.02.1980");
        sph.putValue(SharedPreferencesHelper.SETTING202, "HMS-123");
        sph.putValue(SharedPreferencesHelper.SETTING203, "987654321");
        // the connected dropdowns as the app downloads them (readField)
        sph.putValue("HSEQCHECKEditor", new HttpsURLConnectionHelper().getPostData(server.baseUrl()
                + "backend.php?r=report/api/readField&uid=1&id=" + AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID, ""));
        sph.commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listShowsChecksWithStateAndPullRefreshes() throws Exception {
        // The first check is left checked in; the second is created and checked out at once.
        String in = checkIn("", "601", "611", "621");
        checkOut(checkIn("", "602", "613", "624"));
        MasterActivity master = openTab();
        final ListView list = master.findViewById(R.id.lv_checks);
        // The rows arrive from a background request, so the test waits for both.
        waitUntil(() -> list.getCount() == 2);

        // Row 0 is the checked-out check and row 1 is the one still checked in.
        View out = row(list, 0);
        assertEquals(R.drawable.check_out, shadowOf(((ImageView) out.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());
        assertEquals("School renovation", ((TextView) out.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Block A  Greenfield Carpentry", ((TextView) out.findViewById(R.id.tv_subtitle)).getText().toString());
        assertEquals(R.drawable.check_in, shadowOf(((ImageView) row(list, 1).findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());

        // Checking the first check out on the stub and then pulling to refresh must turn row 1's
        // icon to checked out while the count stays 2.
        checkOut(in);
        SwipeRefreshLayout srl = master.findViewById(R.id.srl_list);
        pull(srl);
        waitUntil(() -> !srl.isRefreshing());
        assertEquals(2, list.getCount());
        assertEquals(R.drawable.check_out, shadowOf(((ImageView) row(list, 1).findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void helpDialogIsShownUntilNeverAgain() throws Exception {
        openTab();
        // Opening the tab shows the help dialog first.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof CheckHelpDialog);
        help.findViewById(R.id.buttonNeverAgain).performClick();
        assertFalse(help.isShowing());

        openTab();
        int helps = 0;
        // getShownDialogs counts the dialogs from the whole test, so exactly one help dialog means
        // the second opening showed none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CheckHelpDialog) helps++;
        }
        assertEquals(1, helps);
    }

    @Test
    public void newCheckIsCheckedInThenOut() throws Exception {
        CheckActivity activity = newCheck();
        // The header is prefilled from the employer and organisation number settings stored in
        // setUp.
        assertEquals("Fjordbygg AS", ((TextView) activity.findViewById(R.id.editTextEmployer)).getText().toString());
        assertEquals("987654321", ((TextView) activity.findViewById(R.id.editTextOrganizationNumber)).getText().toString());
        chooseSite(activity);
        final ListView rows = activity.findViewById(R.id.lv_check);

        // The check-in is sent in the background. The wait ends once the stub holds the check and
        // the row shows a time.
        row(rows, 0).findViewById(R.id.ll_checkin).performClick();
        waitUntil(() -> server.checks().size() == 1 && ((TextView) row(rows, 0).findViewById(R.id.tv_checkintime)).length() > 0);
        ReportingServer.SiteCheck check = server.checks().get(0);
        assertEquals("in", check.status());
        // The stub must receive the name joined from the first and last name settings, the ids of
        // the chosen dropdown items and the card number setting.
        assertEquals("Kari Nordmann", check.fields.get("name"));
        assertEquals("601", check.fields.get("project_reference"));
        assertEquals("611", check.fields.get("construction_site"));
        assertEquals("621", check.fields.get("builder"));
        assertEquals("HMS-123", check.fields.get("cardnumber"));
        // The shown time must be the stub's stored millisecond value formatted by
        // Utils.getDateByLong.
        assertEquals(Utils.getDateByLong(Long.parseLong(check.inouts.get(0).checkIn)),
                ((TextView) row(rows, 0).findViewById(R.id.tv_checkintime)).getText().toString());

        row(rows, 0).findViewById(R.id.ll_checkout).performClick();
        // After check-out a new empty row appears at the top. The finished row moves to position 1
        // with its check-out time, and row 0 has no check-in time.
        waitUntil(() -> rows.getCount() == 2);
        check = server.checks().get(0);
        assertEquals("out", check.status());
        assertEquals(1, check.inouts.size());
        assertEquals(Utils.getDateByLong(Long.parseLong(check.inouts.get(0).checkOut)),
                ((TextView) row(rows, 1).findViewById(R.id.tv_checkouttime)).getText().toString());
        assertEquals("", ((TextView) row(rows, 0).findViewById(R.id.tv_checkintime)).getText().toString());
    }

    @Test
    public void checkInIsRefusedWhileAnotherCheckIsIn() throws Exception {
        // The first check stays checked in; the second, checked out, is the one opened at row 0.
        checkIn("", "601", "611", "621");
        checkOut(checkIn("", "602", "613", "624"));
        CheckActivity activity = openCheck(0);
        ListView rows = activity.findViewById(R.id.lv_check);

        row(rows, 0).findViewById(R.id.ll_checkin).performClick();
        idle();
        // The alert names the site of the check that is still in, and the stub keeps a single
        // in-out for the opened check.
        assertEquals("You are still checked in at Quay 3. Check out there first.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, server.checks().get(1).inouts.size());
    }

    @Test
    public void checkInWithEmptyHeaderFieldShowsToast() throws Exception {
        CheckActivity activity = newCheck();

        row(activity.findViewById(R.id.lv_check), 0).findViewById(R.id.ll_checkin).performClick();
        // With no site chosen, the toast names the required-field marker and no request is sent.
        assertEquals(activity.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
        assertTrue(server.checks().isEmpty());
    }

    @Test
    public void editModeDeletesUnsentAndSentRows() throws Exception {
        checkIn("", "601", "611", "621");
        CheckActivity activity = openCheck(0);
        final ListView rows = activity.findViewById(R.id.lv_check);
        // Adding a sub-task gives an unsent row beside the sent one, and edit mode shows the
        // remove controls.
        activity.findViewById(R.id.buttonAddSubTask).performClick();
        activity.findViewById(R.id.buttonEdit).performClick();
        assertEquals(2, rows.getCount());

        row(rows, 0).findViewById(R.id.click_remove).performClick();
        // The negative button is the one that confirms removal here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, rows.getCount());
        // Removing the unsent row is local only; the stub still holds its in-out.
        assertEquals(1, server.checks().get(0).inouts.size());

        row(rows, 0).findViewById(R.id.click_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // the row is replaced on the main thread once the server's answer is back
        waitUntil(() -> server.checks().get(0).inouts.isEmpty() && rows.getCount() == 1
                && ((CheckItemAdapter) rows.getAdapter()).getData(0).getCheck_in() == null);
        // Deleting the last sent in-out leaves the stub's check out, and the row becomes an empty
        // one with no check-in.
        assertEquals("out", server.checks().get(0).status());
        assertNull(((CheckItemAdapter) rows.getAdapter()).getData(0).getCheck_in());
    }

    @Test
    public void freeTextLayoutNeedsEmployerAndSiteThenChecksIn() throws Exception {
        // The flag is static and shared by all tests, so it is restored in finally even when an
        // assertion fails.
        AppConfiguration.CHECK_CONNECTED_DROPDOWN = false;
        try {
            CheckActivity activity = newCheck();
            ListView rows = activity.findViewById(R.id.lv_check);
            String empty = activity.getString(R.string.empty_message, "*");
            ((TextView) activity.findViewById(R.id.editTextBuilder)).setText("Greenfield Carpentry");
            // A builder alone is not enough.
            row(rows, 0).findViewById(R.id.ll_checkin).performClick();
            assertEquals(empty, ShadowToast.getTextOfLatestToast());

            ((TextView) activity.findViewById(R.id.editTextSite)).setText("Quay 3");
            ((TextView) activity.findViewById(R.id.editTextEmployer)).setText("");
            // A filled site with the employer emptied must also be refused, and no request may be
            // sent.
            ShadowToast.reset();
            row(rows, 0).findViewById(R.id.ll_checkin).performClick();
            assertEquals(empty, ShadowToast.getTextOfLatestToast());
            assertTrue(server.checks().isEmpty());

            ((TextView) activity.findViewById(R.id.editTextEmployer)).setText("Fjordbygg AS");
            // With employer, site and builder all filled, the free-text site is sent as
            // construction_site.
            row(rows, 0).findViewById(R.id.ll_checkin).performClick();
            waitUntil(() -> server.checks().size() == 1);
            assertEquals("Quay 3", server.checks().get(0).fields.get("construction_site"));
        } finally {
            AppConfiguration.CHECK_CONNECTED_DROPDOWN = true;
        }
    }

    @Test
    public void openRowStoredWithEmptyCheckOutCanBeCheckedOut() {
        // An in-out whose check_out is an empty string, rather than missing, must still count as
        // open.
        CheckList list = new Gson().fromJson("{\"check\":{\"id\":\"1\",\"status\":\"in\"},"
                + "\"inouts\":[{\"id\":\"2\",\"check_in\":\"1700000000000\",\"check_out\":\"\"}]}", CheckList.class);
        // The check is passed in the intent extra, so no server call is needed to show it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckActivity.class).putExtra("CheckList", list);
        CheckActivity activity = Robolectric.buildActivity(CheckActivity.class, intent).setup().get();
        View open = row(activity.findViewById(R.id.lv_check), 0);
        assertEquals("", ((TextView) open.findViewById(R.id.tv_checkouttime)).getText().toString());
        assertTrue(open.findViewById(R.id.ll_checkout).isClickable());
    }

    @Test
    public void failedRefreshStopsTheSpinnerAndSaysSo() throws Exception {
        // Port 1 on the loopback address is used so that every request fails to connect.
        AppConfiguration.BASE_DOMAIN = "http://127.0.0.1:1/"; // nothing answers there
        MasterActivity master = openTab();
        // The tab's first load fails and reports check_send_fail.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(master.getString(R.string.check_send_fail), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        SwipeRefreshLayout srl = master.findViewById(R.id.srl_list);
        pull(srl);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // After a failed pull the refresh spinner must be off again.
        assertFalse(srl.isRefreshing());
    }

    private MasterActivity openTab() throws Exception {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // Selecting the check tab starts its list load; idle runs the posted work.
        master.findViewById(R.id.menu_check).performClick();
        idle();
        return master;
    }

    private CheckActivity newCheck() throws Exception {
        MasterActivity master = openTab();
        master.findViewById(R.id.buttonNew).performClick();
        return start(master);
    }

    private CheckActivity openCheck(int position) throws Exception {
        MasterActivity master = openTab();
        final ListView list = master.findViewById(R.id.lv_checks);
        waitUntil(() -> list.getCount() > position);
        row(list, position).performClick();
        return start(master);
    }

    private CheckActivity start(MasterActivity master) {
        // Robolectric records the started intent without launching it, so the activity is built
        // from that intent here.
        Intent intent = shadowOf(master).getNextStartedActivity();
        assertEquals(CheckActivity.class.getName(), intent.getComponent().getClassName());
        CheckActivity activity = Robolectric.buildActivity(CheckActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private void chooseSite(CheckActivity activity) {
        // Item 1 is picked in each of the three spinners in turn. Idling after each one lets its
        // selection handler run before the next spinner is set.
        for (int id : new int[]{R.id.spinner_ref, R.id.spinner_site, R.id.spinner_builder}) {
            ((Spinner) activity.findViewById(id)).setSelection(1);
            idle();
        }
    }

    /**
     * Drags the list down past the refresh distance; the spinner's end-of-animation call to the
     * listener (not run without drawing here) is made by hand.
     */
    private void pull(SwipeRefreshLayout srl) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Every event shares one timestamp. The drag goes from y 10 to 810 in 40 px steps, well
        // past the distance that starts a refresh.
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 810; y += 40) {
            srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 810, 0));
        assertTrue(srl.isRefreshing());
        // mListener is the library's private field for the refresh listener, so it is read by
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
    }

    private static View row(ListView list, int position) {
        idle();
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void idle() {
        // idleFor advances the main looper's clock by 100 ms and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Real sleeps give the background request threads time to finish. After up to 200 rounds
        // of 50 ms, the final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A check-in that reached the server from elsewhere; returns the answer's check id. */
    private String checkIn(String checkId, String ref, String site, String builder) throws Exception {
        // An empty check_id creates a new check; spaces in the form are sent as +.
        return post("check_in", "uid=1&app_user=kari&name=Kari+Nordmann&employer=Fjordbygg+AS&organization_number=987654321&check_id=" + checkId
                + "&project_reference=" + ref + "&construction_site=" + site + "&builder=" + builder).get("id").getAsString();
    }

    private void checkOut(String checkId) throws Exception {
        post("check_out", "uid=1&app_user=kari&inout_id=&check_id=" + checkId);
    }

    private JsonObject post(String action, String form) throws Exception {
        // Posts the form to the stub's endpoint for the given action and parses the reply as one
        // JSON object.
        return JsonParser.parseString(new HttpsURLConnectionHelper().getPostData(
                server.baseUrl() + "sja/api/index.php?do=" + action, form)).getAsJsonObject();
    }
}
