/*
 * Robolectric tests for the IA tab of MasterActivity: flat and category template lists with
 * search, opening a new IAActivity from a template, drafts and finished lists with reopen and
 * delete, and the sync of pending reports. The IA2 kind is synced here too. Each test opens the
 * tab through openTab and reads views straight from the activity. They check adapters, started
 * intents, the server's recorded uploads and the newest IA rows. One sync test also covers a
 * failed attempt, then a sync started by a second activity that is destroyed before the sync ends.
 */
package com.melnebex.hseq.ia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAMainFragmentTest extends IATestSupport {

    /**
     * Builds a new MasterActivity on every call. The idle lets the tab's fragment transaction run
     * so its list and search views can be found from the activity.
     */
    private MasterActivity openTab() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        master.findViewById(R.id.menu_ia).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return master;
    }

    /**
     * Inflates a fresh row per position and reads its title; an empty adapter gives an empty list.
     */
    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    @Test
    public void templatesListSearchAndOpenANewForm() {
        MasterActivity master = openTab();
        ListView list = master.findViewById(android.R.id.list);
        assertEquals(List.of("Scaffold inspection", "Excavation check", "Waste sorting round"), rowTitles(list));

        ((SearchView) master.findViewById(R.id.searchview)).setQuery("SORT", false);
        assertEquals(List.of("Waste sorting round"), rowTitles(list));

        list.getAdapter().getView(0, null, list).performClick();
        Intent started = shadowOf(master).getNextStartedActivity();
        assertEquals(IAActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("83", ((IAEditor) started.getSerializableExtra("iaEditor")).getId());
    }

    @Test
    public void templatesByCategorySearchAndOpen() throws Exception {
        // Only the IA template pref is replaced with the category reply before the tab is built.
        AppConfiguration.IA_CATEGORY = true;
        sph.putValue("HSEQIAEditor", new HttpsURLConnectionHelper().getPostData(server.baseUrl()
                + "backend.php?r=report/api/readIaCategories&uid=1", ""));
        sph.commit();
        MasterActivity master = openTab();
        ExpandableListView groups = master.findViewById(R.id.expandablelistview);
        assertEquals(View.VISIBLE, groups.getVisibility());
        // The number in parentheses counts the group's templates: two safety inspections, one
        // environment template.
        assertEquals("Safety inspections(2)", groupTitle(groups, 0));
        assertEquals("Environment(1)", groupTitle(groups, 1));

        ((SearchView) master.findViewById(R.id.searchview)).setQuery("excav", false);
        assertEquals("Safety inspections(1)", groupTitle(groups, 0));
        assertTrue(groups.isGroupExpanded(0));
        int child = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        groups.performItemClick(null, child, 0);
        Intent started = shadowOf(master).getNextStartedActivity();
        assertEquals("82", ((IAEditor) started.getSerializableExtra("iaEditor")).getId());
    }

    @Test
    public void anIA2ReportWithTwoSignaturesIsSyncedByThisTabToo() throws Exception {
        // An IA2 report saved as pending, to show the IA tab's sync uploads that kind as well;
        // upload 1 is its second signature.
        IA2Activity form = newForm(IA2Activity.class, "HSEQIAEditor2", "92");
        ((android.widget.EditText) form.findViewById(R.id.editTextProjectName)).setText("Crane crew");
        sign(form, R.id.buttonAdd1);
        sign(form, R.id.buttonAdd2);
        row(form, 0).findViewById(R.id.checkpoint).performClick();
        row(form, 1).findViewById(R.id.checkpoint).performClick();
        saveAsPending(form);

        openTab();
        idleUntil(() -> lastIA().getUpload() == 1);
        assertEquals(1, lastIA().getUpload());
        assertEquals("ia_7001_sign2.jpg", server.uploads().get(1).fileName);
    }

    @Test
    public void aFailedSyncKeepsTheReportPendingAndALaterOneSendsItsPhotoAfterTheTabIsGone() throws Exception {
        // The photo answer on row 0 gives this report a file to upload besides its data.
        IAActivity form = newForm(IAActivity.class, "HSEQIAEditor", "82");
        answerNoWithPhoto(form, 0);
        row(form, 1).findViewById(R.id.checkpoint).performClick();
        row(form, 2).findViewById(R.id.checkpoint).performClick();
        saveAsPending(form);

        // Points the app at an address where the test expects the connection to fail, so the first
        // sync ends with the failure toast.
        AppConfiguration.BASE_DOMAIN = "http://127.0.0.1:1/";
        openTab();
        // The sync shows a progress dialog; waiting for it to close marks the end of the failed
        // attempt before the toast and the flag are checked.
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        assertEquals(context.getString(R.string.failToDatabase), ShadowToast.getTextOfLatestToast());
        assertEquals(0, lastIA().getUpload());

        AppConfiguration.BASE_DOMAIN = server.baseUrl();
        // A second activity opens the tab against the live server and is paused, stopped and
        // destroyed at once, so the sync has to finish after the tab is gone.
        ActivityController<MasterActivity> master = Robolectric.buildActivity(MasterActivity.class).setup();
        master.get().findViewById(R.id.menu_ia).performClick();
        master.pause().stop().destroy();
        idleUntil(() -> lastIA().getUpload() == 1);
        // The extra sleep and idle give the rest of the background work time to record the photo
        // upload before upload 0 is checked.
        Thread.sleep(200);
        idle();
        assertEquals("ia_7001_checkpointf_8201.jpg", server.uploads().get(0).fileName);
    }

    /**
     * Builds group view `position` fresh, collapsed, and reads its tv_group text, which includes
     * the count suffix.
     */
    private static String groupTitle(ExpandableListView groups, int position) {
        View group = groups.getExpandableListAdapter().getGroupView(position, false, null, groups);
        return ((TextView) group.findViewById(R.id.tv_group)).getText().toString();
    }

    @Test
    public void draftsAndFinishedListTheReportsOpenThemAndDeleteInEditMode() throws Exception {
        // The first saved report is set to upload 1, so it counts as finished rather than as a
        // draft.
        IAActivity form = newForm(IAActivity.class, "HSEQIAEditor", "83");
        form.findViewById(R.id.buttonSave).performClick();
        IA sent = lastIA();
        sent.setUpload(1);
        sent.save();
        form = newForm(IAActivity.class, "HSEQIAEditor", "82");
        sign(form, R.id.buttonAdd1);
        answerNoWithPhoto(form, 0);
        form.findViewById(R.id.buttonSave).performClick();
        IA draft = lastIA();
        // The checkpoint's image path plus ".jpg" is the stored photo file. Both it and the
        // signature must exist so the delete below can be shown to remove them.
        String photo = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(draft.getId()).get(0).getImagePath() + ".jpg";
        assertTrue(exists(photo) && exists(draft.getSignature1()));

        MasterActivity master = openTab();
        ListView list = master.findViewById(android.R.id.list);
        // The finished list holds only the sent report and the drafts list only the draft, each
        // titled by its date.
        master.findViewById(R.id.buttonIndex3).performClick();
        assertEquals(List.of(sent.getDate()), rowTitles(list));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.sync).getVisibility());

        master.findViewById(R.id.buttonIndex2).performClick();
        assertEquals(List.of(draft.getDate()), rowTitles(list));
        list.getAdapter().getView(0, null, list).performClick();
        Intent open = shadowOf(master).getNextStartedActivity();
        assertEquals("82", ((IAEditor) open.getSerializableExtra("iaEditor")).getId());
        // The reopened draft shows its signature and its No answer (the no_selected image) on row
        // 0.
        IAActivity reopened = Robolectric.buildActivity(IAActivity.class, open).setup().get();
        assertNotNull(((ImageView) reopened.findViewById(R.id.signature1)).getDrawable());
        ImageView answer = row(reopened, 0).findViewById(R.id.checkpoint);
        assertEquals(R.drawable.no_selected, shadowOf(answer.getDrawable()).getCreatedFromResId());

        // Deleting the draft in edit mode removes its row, its checkpoints and both files, and
        // leaves the sent report as the newest IA.
        master.findViewById(R.id.buttonEdit).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.click_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(sent.getId(), lastIA().getId());
        assertTrue(Entity.query(Checkpoint.class).executeCheckpointOrderBySort(draft.getId()).isEmpty());
        assertFalse(exists(photo) || exists(draft.getSignature1()));
    }
}
