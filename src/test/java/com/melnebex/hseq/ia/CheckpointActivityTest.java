/*
 * Drives the single-checkpoint screen as a scaffold inspection form opens it, under Robolectric
 * with native graphics. Each test calls open, which builds a form, clicks one checklist row and
 * builds a real CheckpointActivity from the intent that click started. The form and that intent
 * stay in fields, so the screen's result can be fed back to the same form. The tests cover
 * stepping through and answering checkpoints, a list with only one item, a camera photo that is
 * edited and then deleted, and turning a No answer into a quick report.
 */
package com.melnebex.hseq.ia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckpointActivityTest extends IATestSupport {

    /**
     * Set by open and kept for the rest of the test, so receiveResult can hand the checkpoint
     * screen's result back to the form that started it, matched to the request intent.
     */
    private IAActivity form;
    private Intent opened;

    /** Opens the checkpoint at the row from a new scaffold inspection form. */
    private CheckpointActivity open(int position) {
        form = newForm(IAActivity.class, "HSEQIAEditor", "81");
        row(form, position).performClick();
        // The row click starts CheckpointActivity for a result. Reusing that exact intent gives
        // the screen the same extras the form sent, including the serialized checkpoint list.
        opened = shadowOf(form).getNextStartedActivityForResult().intent;
        // setup drives the activity through create, start and resume, so its views are bound
        // before the test clicks them.
        return Robolectric.buildActivity(CheckpointActivity.class, opened).setup().get();
    }

    /**
     * Clicks a button on the newest AlertDialog, then idles the main looper so the work the click
     * posts, such as starting an activity or hiding a view, has run before the next assertion.
     */
    private static void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersWithCauseAndCommentStepsThroughAndReturnsTheAnswers() {
        // Positions are zero-based and the title counter is one-based, so row 1 shows as 2 of 6.
        CheckpointActivity cp = open(1);
        assertEquals("Scaffold inspection (2/6)", ((TextView) cp.findViewById(R.id.TextViewTitle)).getText().toString());
        // Help starts WebActivity. The test builds it from that intent, checks the loaded HTML for
        // a phrase, and checks that its back button finishes it.
        cp.findViewById(R.id.buttonHelp).performClick();
        Intent help = shadowOf(cp).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, help).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadData().data.contains("who approved"));
        web.findViewById(R.id.buttonBack).performClick();
        assertTrue(web.isFinishing());

        // A No answer shows the cause section. Spinner position 2 and a comment then fill in the
        // cause for this checkpoint.
        cp.findViewById(R.id.checkpointNo).performClick();
        assertEquals(View.VISIBLE, cp.findViewById(R.id.LinearLayoutCause).getVisibility());
        ((Spinner) cp.findViewById(R.id.spinnerCause)).setSelection(2);
        largeText(cp, R.id.editTextComments, "Tag is missing");

        // Next writes the current answer to the database before moving on. That is why row index 1
        // already holds the comment while the title reads 3 of 6.
        cp.findViewById(R.id.ImageButtonNext).performClick();
        assertEquals("Scaffold inspection (3/6)", ((TextView) cp.findViewById(R.id.TextViewTitle)).getText().toString());
        assertEquals("Tag is missing", Entity.query(Checkpoint.class).executeCheckpointOrderBySort(lastIA().getId()).get(1).getComment());
        cp.findViewById(R.id.checkpointYes).performClick();
        // After a Yes on the third item, Pre goes back and reloads the stored comment into the
        // field, so answers survive moving in both directions.
        cp.findViewById(R.id.ImageButtonPre).performClick();
        assertEquals("Tag is missing", ((EditText) cp.findViewById(R.id.editTextComments)).getText().toString());
        cp.findViewById(R.id.buttonBack).performClick();

        // Back returns RESULT_OK with the whole list in the checkpoints extra. Index 1 holds value
        // 2 for No, cpIndex 2 and the chosen cause text. Index 2 holds 1 from the Yes click.
        List<Checkpoint> back = ((Checkpoints) shadowOf(cp).getResultIntent().getSerializableExtra("checkpoints")).getCheckpoints();
        assertEquals(Activity.RESULT_OK, shadowOf(cp).getResultCode());
        assertEquals(2, back.get(1).getCheckpoint().intValue());
        assertEquals(2, back.get(1).getCpIndex());
        assertEquals("Missing routine", back.get(1).getDesc());
        assertEquals("Tag is missing", back.get(1).getComment());
        assertEquals(1, back.get(2).getCheckpoint().intValue());
        // After the result reaches the form, one tap on the third row's icon moves that answer
        // from 1 to 4, following the same 1, 4, 2, 3 cycle that IAActivityTest checks.
        shadowOf(form).receiveResult(opened, Activity.RESULT_OK, shadowOf(cp).getResultIntent());
        row(form, 2).findViewById(R.id.checkpoint).performClick();
        assertEquals(4, back.get(2).getCheckpoint().intValue());
    }

    @Test
    public void singleCheckpointHasNoNext() {
        // open is called only to get its intent. The checkpoints extra is then replaced with a
        // list holding just the second item, and a fresh screen is built, so the counter reads 1
        // of 1 and Next is disabled.
        open(1);
        Checkpoints all = (Checkpoints) opened.getSerializableExtra("checkpoints");
        opened.putExtra("checkpoints", new Checkpoints(new ArrayList<>(all.getCheckpoints().subList(1, 2)), 0));
        CheckpointActivity cp = Robolectric.buildActivity(CheckpointActivity.class, opened).setup().get();
        assertEquals("Scaffold inspection (1/1)", ((TextView) cp.findViewById(R.id.TextViewTitle)).getText().toString());
        assertFalse(cp.findViewById(R.id.ImageButtonNext).isEnabled());
    }

    @Test
    public void photoFromCameraEditedAndDeleted() throws Exception {
        CheckpointActivity cp = open(2);
        // The package manager is told the device has a camera before the photo button is tapped.
        // The positive dialog button then starts an ACTION_IMAGE_CAPTURE intent.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        cp.findViewById(R.id.ImageButton1).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent camera = shadowOf(cp).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture is simulated by copying a JPEG to Pic.jpg in the app file directory and
        // returning RESULT_OK with no data. The screen stores the picture as ai_, the inspection
        // id and _8102, and it decodes at a width of 40.
        Files.copy(jpeg("shot.jpg").toPath(), new File(FileUtils.getFileDir(context), "Pic.jpg").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(cp).receiveResult(camera, Activity.RESULT_OK, null);
        File photo = new File(context.getFilesDir(), "ai_" + lastIA().getId() + "_8102.jpg");
        assertEquals(40, BitmapFactory.decodeFile(photo.getPath()).getWidth());

        // Tapping the stored image offers choices, and the neutral button starts PhotoEditor. The
        // editor is built from that intent and saved, and its real result code and intent are
        // passed back.
        cp.findViewById(R.id.imageView1).performClick();
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        Intent edit = shadowOf(cp).getNextStartedActivityForResult().intent;
        assertEquals(PhotoEditor.class.getName(), edit.getComponent().getClassName());
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, edit).setup().get();
        editor.findViewById(R.id.buttonSave).performClick();
        // The bytes are read after the editor saves but before its result is delivered. Changed
        // bytes afterwards therefore show that the checkpoint screen replaces the photo when it
        // handles the result, leaving no _edit.jpg beside it.
        byte[] before = Files.readAllBytes(photo.toPath());
        shadowOf(cp).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertFalse(new File(photo.getPath().replace(".jpg", "_edit.jpg")).exists());
        assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(photo.toPath())));

        // The negative button deletes the photo: the image view goes GONE, and after Back the
        // returned item at index 2 has no image path.
        cp.findViewById(R.id.imageView1).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, cp.findViewById(R.id.imageView1).getVisibility());
        cp.findViewById(R.id.buttonBack).performClick();
        assertNull(((Checkpoints) shadowOf(cp).getResultIntent().getSerializableExtra("checkpoints")).getCheckpoints().get(2).getImagePath());
    }

    @Test
    public void createObservationOpensItInTheQuickReportForm() {
        // After a No answer, the quick-report button opens a dialog. Its yes button saves a Report
        // with an id above 0 and attr2 "Closed", and starts QuickReportActivity with it. The
        // report's JSON contains the checkpoint text with a prefix, and the report screen builds
        // without finishing.
        CheckpointActivity cp = open(1);
        cp.findViewById(R.id.checkpointNo).performClick();
        cp.findViewById(R.id.buttonQuickReports).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();

        Intent started = shadowOf(cp).getNextStartedActivity();
        assertEquals(QuickReportActivity.class.getName(), started.getComponent().getClassName());
        Report report = (Report) started.getSerializableExtra("report");
        assertEquals("Closed", report.getAttr2());
        assertTrue(report.getId() > 0);
        assertTrue(new Gson().toJson(report).contains("General - Scaffold tag is visible and valid"));
        QuickReportActivity quick = Robolectric.buildActivity(QuickReportActivity.class, started).setup().get();
        assertFalse(quick.isFinishing());
    }
}
