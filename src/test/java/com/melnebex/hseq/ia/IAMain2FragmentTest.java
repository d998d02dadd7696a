/*
 * Robolectric tests for the IA2 tab of MasterActivity: its template list and search, its category
 * view, its drafts and finished lists, and its background sync of reports kept while offline. Each
 * test opens the tab with menu clicks on the activity and looks up the tab's fragment view. It
 * then drives widgets and checks the started intents, the adapter rows, the posts and uploads
 * recorded by the ReportingServer, and the newest IA rows in the database. Prefs and the server
 * come from IATestSupport's setup, and its teardown stops the server and turns IA_CATEGORY off
 * again.
 */
package com.melnebex.hseq.ia;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAMain2FragmentTest extends IATestSupport {

    /**
     * Set by openTabs, and directly by the failed sync test; tabView and every
     * getNextStartedActivity check read it, so a tab must be opened first.
     */
    private MasterActivity master;

    /** Shows the IA tab, then the IA2 tab, as the side menu does; answers the IA2 tab's view. */
    private View openTabs() {
        return openTabs(R.id.menu_ia);
    }

    /**
     * The first menu click picks the tab that is left for the IA2 tab. With menu_ia the IA tab's
     * fragment stays findable beside it, which the first test reads. With menu_info the IA2 tab
     * opens from the info tab, which the sync tests use to start a sync.
     */
    private View openTabs(int first) {
        master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        master.findViewById(first).performClick();
        master.findViewById(R.id.menu_ia2).performClick();
        // Runs the pending main looper work so the fragment views exist before tabView searches
        // for them.
        shadowOf(Looper.getMainLooper()).idle();
        return tabView(IAMain2Fragment.class);
    }

    /**
     * Returns the view of the first attached fragment of the given type, or null if none is found;
     * callers use the result without a check, so a missing tab fails as a NullPointerException.
     */
    private View tabView(Class<?> type) {
        for (Fragment f : master.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        return null;
    }

    /**
     * Inflates a fresh row for each position with getView(i, null, list) and reads its title text;
     * an empty adapter gives an empty list.
     */
    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void templatesBesideTheIATabSearchAndOpen() {
        View tab = openTabs();
        assertEquals(context.getString(R.string.Inspections_and_Audits2), ((TextView) tab.findViewById(R.id.tv_title)).getText());
        ListView list = tab.findViewById(android.R.id.list);
        assertEquals(List.of("Working at height", "Lifting operations"), rowTitles(list));
        // The IA tab, still attached, lists three templates against the IA2 tab's two, so the two
        // tabs show different template sets.
        assertEquals(3, ((ListView) tabView(IAMainFragment.class).findViewById(android.R.id.list)).getAdapter().getCount());

        ((SearchView) tab.findViewById(R.id.searchview)).setQuery("lift", false);
        assertEquals(List.of("Lifting operations"), rowTitles(list));
        // Row 0 of the filtered list is the lifting template, not "Working at height", and its id
        // "92" in the extra shows the click follows the filtered position.
        list.getAdapter().getView(0, null, list).performClick();
        Intent started = shadowOf(master).getNextStartedActivity();
        assertEquals(IA2Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("92", ((IAEditor) started.getSerializableExtra("iaEditor")).getId());
    }

    @Test
    public void templatesByCategoryOpen() throws Exception {
        // Switches the tabs to the grouped view; the teardown sets it back to false so later tests
        // get the flat list.
        AppConfiguration.IA_CATEGORY = true;
        HttpsURLConnectionHelper http = new HttpsURLConnectionHelper();
        // Both template prefs are replaced with the category replies before the tab is built from
        // them.
        sph.putValue("HSEQIAEditor", http.getPostData(server.baseUrl() + "backend.php?r=report/api/readIaCategories&uid=1", ""));
        sph.putValue("HSEQIAEditor2", http.getPostData(server.baseUrl() + "backend.php?r=report/api/readIaLswCategories&uid=1", ""));
        sph.commit();
        ExpandableListView groups = openTabs().findViewById(R.id.expandablelistview);
        View group = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
        // The number in parentheses is the group's child count, so group 0 holds two templates.
        assertEquals("Life-saving rules(2)", ((TextView) group.findViewById(R.id.tv_group)).getText().toString());
        groups.expandGroup(0);
        // The group is expanded first so the packed position of child 1 in group 0 maps to a flat
        // row that can be clicked.
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        assertEquals("92", ((IAEditor) shadowOf(master).getNextStartedActivity().getSerializableExtra("iaEditor")).getId());
    }

    /** Sends a filled form (a photo on the first checkpoint, no signature) offline, so it is kept for the sync. */
    private IA keptOffline() throws Exception {
        // The caller has already removed the active network, so the send cannot reach the server
        // and the report stays local with upload 0.
        IA2Activity form = newForm(IA2Activity.class, "HSEQIAEditor2", "92");
        ((EditText) form.findViewById(R.id.editTextProjectName)).setText("Crane crew");
        answerNoWithPhoto(form, 0);
        row(form, 1).findViewById(R.id.checkpoint).performClick();
        form.findViewById(R.id.buttonSend).performClick();
        // Sending asks for confirmation, and the positive button goes ahead with it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> lastIA() != null && lastIA().getUpload() == 0);
        return lastIA();
    }

    @Test
    public void offlineReportIsSyncedThenDraftsFinishedOpenAndDelete() throws Exception {
        // The active network is saved before it is set to null so the same NetworkInfo can be
        // restored once the offline report exists.
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        IA kept = keptOffline();
        assertTrue(server.iaLswJsons().isEmpty());
        // This second report is only saved, so it stays a draft and becomes the newest IA row.
        IA2Activity form = newForm(IA2Activity.class, "HSEQIAEditor2", "91");
        ((EditText) form.findViewById(R.id.editTextProjectName)).setText("Night team");
        form.findViewById(R.id.buttonSave).performClick();
        IA draft = lastIA();

        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network restored, opening the IA2 tab starts the sync of the kept report.
        View tab = openTabs(R.id.menu_info);
        // Waits until the newest row is still the draft, so the sync added no row, and the row
        // after it, the kept report, has upload 1.
        idleUntil(() -> lastIA().getId() == draft.getId() && com.roscopeco.ormdroid.Entity.query(IA.class)
                .execute200OrderByIdDesc().get(1).getUpload() == 1);
        assertEquals(1, server.iaJsons().size());
        assertTrue(server.iaJsons().get(0).contains("\"inspection\":\"92\""));
        // The photo answer from keptOffline is the first upload, under a name the app builds.
        assertEquals("ia_7001_checkpointf_9201.jpg", server.uploads().get(0).fileName);
        ListView list = tab.findViewById(android.R.id.list);
        // buttonIndex3 shows the finished list: only the synced report, titled by its date and
        // showing its sync marker.
        tab.findViewById(R.id.buttonIndex3).performClick();
        assertEquals(List.of(kept.getDate()), rowTitles(list));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.sync).getVisibility());

        tab.findViewById(R.id.buttonIndex2).performClick();
        list.getAdapter().getView(0, null, list).performClick();
        Intent open = shadowOf(master).getNextStartedActivity();
        IA2Activity reopened = Robolectric.buildActivity(IA2Activity.class, open).setup().get();
        assertEquals("Night team", ((EditText) reopened.findViewById(R.id.editTextProjectName)).getText().toString());

        // In edit mode each row has a remove control. After the dialog's negative button the list
        // is empty and the newest IA is the kept report, so only the draft was deleted.
        tab.findViewById(R.id.buttonEdit).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.click_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(kept.getId(), lastIA().getId());
    }

    @Test
    public void anIAReportWithTwoSignaturesIsSyncedByThisTabToo() throws Exception {
        // A report of the other kind (IAActivity, template 83) is left pending, to show the IA2
        // tab's sync uploads it as well.
        IAActivity form = newForm(IAActivity.class, "HSEQIAEditor", "83");
        sign(form, R.id.buttonAdd1);
        sign(form, R.id.buttonAdd2);
        row(form, 1).findViewById(R.id.checkpoint).performClick();
        row(form, 2).findViewById(R.id.checkpoint).performClick();
        saveAsPending(form);

        openTabs(R.id.menu_info);
        idleUntil(() -> lastIA().getUpload() == 1);
        assertEquals(1, lastIA().getUpload());
        // Upload 1 is the second signature file.
        assertEquals("ia_7001_sign2.jpg", server.uploads().get(1).fileName);
    }

    @Test
    public void failedSyncKeepsTheReportForTheNextOne() throws Exception {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        keptOffline();
        shadowOf(cm).setActiveNetworkInfo(online);
        // A fresh activity whose tabs are opened inside the loop, one pass per failure.
        master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        String failed = context.getString(R.string.failToDatabase);
        // a reply without an id (the info text answers every call), then no server at all
        AppConfiguration.BASE_DOMAIN = server.baseUrl() + "backend.php?r=report/api/infotext&to=";
        // The first pass gets the reply without an id. server.stop at the end of the pass means
        // the second pass finds no server.
        for (int i = 0; i < 2; i++) {
            // Clears earlier toasts so a toast from the first pass cannot satisfy the second
            // pass's check.
            ShadowToast.reset();
            // Leaving for the info tab and coming back reopens the IA2 tab, which starts a new
            // sync each pass.
            master.findViewById(R.id.menu_info).performClick();
            master.findViewById(R.id.menu_ia2).performClick();
            idleUntil(() -> ShadowToast.showedToast(failed));
            assertTrue(ShadowToast.showedToast(failed));
            assertEquals(0, lastIA().getUpload());
            server.stop();
        }
    }
}
