/*
 * Exercises IA2Activity, the second inspection form, opened through the support base with editor
 * type HSEQIAEditor2 and the fixture editor ids 91 and 92. The tests fill and save the header,
 * cycle checklist answers, open the checkpoint screen and help, clear and collapse the list, and
 * send to the stub server. Sending is checked for the order of its checks (required fields first,
 * then answers). It is also checked for its results: the posted JSON, the photo upload, the upload
 * flag, the mail chooser and the PDF. Last, it checks that a reply without an id, or no server at
 * all, leaves the form open and the report unsent.
 */
package com.melnebex.hseq.ia;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IA2ActivityTest extends IATestSupport {

    /**
     * Narrows the shared newForm to IA2Activity and its editor type, so each test passes only the
     * editor id.
     */
    private IA2Activity newForm(String editorId) {
        return newForm(IA2Activity.class, "HSEQIAEditor2", editorId);
    }

    @Test
    public void fillsTheFormSignsAndSaves() {
        // The version note is visible on a fresh form, and its OK button brings up an
        // IAHelpDialog.
        IA2Activity form = newForm("91");
        assertEquals(View.VISIBLE, form.findViewById(R.id.rl_version).getVisibility());
        form.findViewById(R.id.buttonOk).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof IAHelpDialog);
        // The date field opens a DatePickerDialog, and confirming it opens a TimePickerDialog once
        // the looper idles. DatePicker months are zero-based, so month index 2 is saved as 03, and
        // 9, 5 become 09:05.
        form.findViewById(R.id.editTextDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 2, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) form.findViewById(R.id.editTextProjectName)).setText("Crane crew");
        ((Spinner) form.findViewById(R.id.spinner_Location)).setSelection(3);
        // largeText returns an intent whose title extra names the edited field. The participants
        // field uses a Norwegian title, while the conclusion field uses an English one.
        assertEquals("Andre som deltar", largeText(form, R.id.editTextPartiSJA, "Ola").getStringExtra("title"));
        assertEquals("Information and Notes", largeText(form, R.id.editTextConclusion, "Windy").getStringExtra("title"));
        sign(form, R.id.buttonAdd1);
        sign(form, R.id.buttonAdd2);
        assertNotNull(((ImageView) form.findViewById(R.id.signature2)).getDrawable());

        // Saving shows SaveSuccess and stores each header value. Location spinner position 3 is
        // saved as "203". The receiver setting id "33" is not entered anywhere in this test.
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(context.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());
        IA ia = lastIA();
        assertEquals(List.of("14.03.2026 09:05", "Kari Nordmann", "Crane crew", "203", "Ola", "Windy", "33"),
                List.of(ia.getDate(), ia.getName(), ia.getCompany(), ia.getLocation(), ia.getParti(),
                        ia.getConclusion(), ia.getSettingIdReceiver()));
        // The first signature is stored as ai1 plus the inspection id plus .jpg. signature2 also
        // has to name an existing file.
        assertTrue(exists("ai1" + ia.getId() + ".jpg") && exists(ia.getSignature2()));
    }

    @Test
    public void checklistIconsCheckpointScreenHelpClearAndCollapse() {
        IA2Activity form = newForm("91");
        // Checkpoint rows of a form that has not been saved are read with 0 as the query argument.
        // Tapping this form's icon cycles 1, 2, 3 and back to 1, with no 4 step unlike IAActivity.
        View icon = row(form, 1).findViewById(R.id.checkpoint);
        List<Integer> saved = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            icon.performClick();
            saved.add(Entity.query(Checkpoint.class).executeCheckpointOrderBySort(0).get(0).getCheckpoint());
        }
        assertEquals(List.of(1, 2, 3, 1), saved);

        // Tapping the row itself, rather than its icon, starts CheckpointActivity for a result.
        row(form, 2).performClick();
        Intent checkpoint = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(CheckpointActivity.class.getName(), checkpoint.getComponent().getClassName());
        form.findViewById(R.id.buttonHelp).performClick();
        assertTrue(shadowOf(form).getNextStartedActivity().getStringExtra("html").contains("Observe one task"));

        // The clear dialog's negative button resets the answers. The first row's icon is then
        // drawn from R.drawable.yes.
        form.findViewById(R.id.buttonClear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ImageView cleared = row(form, 1).findViewById(R.id.checkpoint);
        assertEquals(R.drawable.yes, shadowOf(cleared.getDrawable()).getCreatedFromResId());

        // buttonPush toggles the scroll area between GONE and VISIBLE on each tap.
        form.findViewById(R.id.buttonPush).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.scroll).getVisibility());
        form.findViewById(R.id.buttonPush).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.scroll).getVisibility());
        form.findViewById(R.id.buttonBack).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void sendNeedsFieldsAndAnswersThenPostsUploadsMarksSentAndMails() throws Exception {
        // Sending an empty form shows empty_message with "*". With the first row answered No with
        // a photo and the team set, it shows empty_ai_message until row 1 is answered too. Only
        // then does the send run until the form finishes.
        IA2Activity form = newForm("92");
        form.findViewById(R.id.buttonSend).performClick();
        assertEquals(context.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
        answerNoWithPhoto(form, 0);
        ((EditText) form.findViewById(R.id.editTextProjectName)).setText("Crane crew");
        form.findViewById(R.id.buttonSend).performClick();
        assertEquals(context.getString(R.string.empty_ai_message), ShadowToast.getTextOfLatestToast());
        row(form, 1).findViewById(R.id.checkpoint).performClick();
        form.findViewById(R.id.buttonSend).performClick();
        idleUntil(() -> form.isFinishing());
        assertEquals(1, lastIA().getUpload());
        // The team name goes out as team, and the No answer goes out as cp_value "2" for cp_id
        // 9201. The uploaded photo name carries the same 9201.
        String json = server.iaLswJsons().get(0);
        assertTrue(json, json.contains("\"team\":\"Crane crew\"") && json.contains("\"cp_id\":\"9201\",\"cp_value\":\"2\""));
        assertEquals("ialsw_7001_checkpoint_9201.jpg", server.uploads().get(0).fileName);
        // The started activity is a chooser wrapping an ACTION_SEND_MULTIPLE mail intent. A PDF of
        // more than 1000 bytes is written to the HSEQ Report folder.
        Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        File[] pdfs = new File(CommonUtil.getFilesPath(context) + "HSEQ Report").listFiles();
        assertTrue(pdfs[0].getName().startsWith("IA Lifting operations") && pdfs[0].length() > 1000);
    }

    @Test
    public void failedSendKeepsTheFormOpenAndTheReportUnsent() throws Exception {
        // Both rows are answered and the team is set, so the send passes validation and reaches
        // the network.
        IA2Activity form = newForm("92");
        ((EditText) form.findViewById(R.id.editTextProjectName)).setText("Crane crew");
        row(form, 0).findViewById(R.id.checkpoint).performClick();
        row(form, 1).findViewById(R.id.checkpoint).performClick();
        // a reply without an id (the info text answers every call), then no server at all
        AppConfiguration.BASE_DOMAIN = server.baseUrl() + "backend.php?r=report/api/infotext&to=";
        // The first pass gets the info-text reply. server.stop then makes the second pass find no
        // server. Each pass waits for the progress dialog to close, and in both cases the form
        // stays open and upload stays -1.
        for (int i = 0; i < 2; i++) {
            form.findViewById(R.id.buttonSend).performClick();
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(form.isFinishing());
            assertEquals(-1, lastIA().getUpload());
            server.stop();
        }
    }
}
