/*
 * Tests IAActivity, the first inspection form, opened with editor type HSEQIAEditor and fixture
 * editor ids 81 to 83. The tests cover how the version note and help dialog remember never-again
 * across forms, and the answer cycle. They cover header fields and signatures, where the second
 * and extra signatures are saved in signature2 joined by ###, and the checks done before sending.
 * They also cover a full send to the stub server, a send that fails because a signature file is
 * gone, and an offline send that is kept and then synced when MasterActivity's inspection tab is
 * opened. State is checked through the database via lastIA and the checkpoint query after each
 * action.
 */
package com.melnebex.hseq.ia;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import no.melnebex.utils.CommonUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAActivityTest extends IATestSupport {

    /**
     * Narrows the shared newForm to IAActivity and its editor type, so each test passes only the
     * editor id.
     */
    private IAActivity newForm(String editorId) {
        return newForm(IAActivity.class, "HSEQIAEditor", editorId);
    }

    @Test
    public void versionNoteAndHelpShowUntilNeverAgain() {
        // Never-again on the version note hides it and brings up the help dialog. Never-again on
        // that dialog closes it.
        IAActivity form = newForm("81");
        assertEquals(View.VISIBLE, form.findViewById(R.id.rl_version).getVisibility());
        form.findViewById(R.id.buttonNeverAgain).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.rl_version).getVisibility());
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof IAHelpDialog && help.isShowing());
        help.findViewById(R.id.buttonNeverAgain).performClick();
        assertFalse(help.isShowing());

        // A second form for the same editor keeps the note hidden, and the newest dialog is still
        // the old one, so no new help dialog was shown.
        IAActivity again = newForm("81");
        assertEquals(View.GONE, again.findViewById(R.id.rl_version).getVisibility());
        assertSame(help, ShadowDialog.getLatestDialog());
    }

    @Test
    public void tappingTheIconCyclesTheAnswerAndSavesIt() {
        // Each tap saves at once and leaves exactly one row. Starting from no answer, five taps
        // give 1, 4, 2, 3 and then wrap back to 1.
        IAActivity form = newForm("82");
        View icon = row(form, 1).findViewById(R.id.checkpoint);
        List<Integer> saved = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            icon.performClick();
            List<Checkpoint> rows = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(0);
            assertEquals(1, rows.size());
            saved.add(rows.get(0).getCheckpoint());
        }
        assertEquals(List.of(1, 4, 2, 3, 1), saved);
    }

    @Test
    public void fillsTheHeaderSignsSavesClearsAndGoesBack() {
        IAActivity form = newForm("82");
        // Same date-then-time flow as the second form: month index 2 is saved as 03 and 9, 5 as
        // 09:05.
        form.findViewById(R.id.editTextDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 2, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) form.findViewById(R.id.editTextProjectName)).setText("North Shore AS");
        largeText(form, R.id.editTextPartiSJA, "Ola, Per");
        ((Spinner) form.findViewById(R.id.spinner_Location)).setSelection(3);
        // Tapping Add2 twice still leaves one second signature, and AddMore adds one child to
        // ll_container.
        sign(form, R.id.buttonAdd1);
        sign(form, R.id.buttonAdd2);
        sign(form, R.id.buttonAdd2);
        sign(form, R.id.buttonAddMore);
        assertNotNull(((ImageView) form.findViewById(R.id.signature1)).getDrawable());
        assertNotNull(((ImageView) form.findViewById(R.id.signature2)).getDrawable());
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.ll_container)).getChildCount());
        // One tap on the first row's icon sets that answer to 1, which is checked after saving.
        row(form, 0).findViewById(R.id.checkpoint).performClick();

        // Location position 3 is saved as "203". The receiver address comes from the editor
        // fixture, not from a field.
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(context.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());
        IA ia = lastIA();
        assertEquals("14.03.2026 09:05", ia.getDate());
        assertEquals("Kari Nordmann", ia.getName());
        assertEquals("North Shore AS", ia.getCompany());
        assertEquals("Ola, Per", ia.getParti());
        assertEquals("203", ia.getLocation());
        assertEquals("quality@northshore.example", ia.getEmailAddressReceiver());
        // signature1 is stored as a bare file name. signature2 joins full paths: the second
        // signature's ai2 file, then the extra signature's ia_100_ file, separated by ###.
        assertEquals("ai1" + ia.getId() + ".jpg", ia.getSignature1());
        assertTrue(exists(ia.getSignature1()));
        String files = CommonUtil.getFilesPath(context);
        assertEquals(files + "ai2" + ia.getId() + ".jpg###" + files + "ia_100_" + ia.getId() + ".jpg", ia.getSignature2());
        assertEquals(1, Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId()).get(0).getCheckpoint().intValue());

        // The clear dialog's negative button resets the answers. After Back finishes the form, the
        // stored answer reads 0.
        form.findViewById(R.id.buttonClear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.buttonBack).performClick();
        assertTrue(form.isFinishing());
        assertEquals(0, Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId()).get(0).getCheckpoint().intValue());
    }

    @Test
    public void clearedSecondAndRemovedExtraSignaturesAreNotKept() {
        // A second signature and one extra are saved. Both are then cleared, the extra through its
        // own clear button in ll_container, and after saving again signature2 is an empty string.
        IAActivity form = newForm("82");
        sign(form, R.id.buttonAdd2);
        sign(form, R.id.buttonAddMore);
        form.findViewById(R.id.buttonSave).performClick();
        form.findViewById(R.id.buttonClear2).performClick();
        ((ViewGroup) form.findViewById(R.id.ll_container)).getChildAt(0).findViewById(R.id.buttonClear2).performClick();
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals("", lastIA().getSignature2());
    }

    @Test
    public void anExtraSignatureAddedAfterReopeningKeepsTheStoredOnes() {
        // Two extras get numbers 100 and 101. Removing the first leaves 101 stored.
        IAActivity form = newForm("82");
        sign(form, R.id.buttonAddMore);
        sign(form, R.id.buttonAddMore);
        ((ViewGroup) form.findViewById(R.id.ll_container)).getChildAt(0).findViewById(R.id.buttonClear2).performClick();
        form.findViewById(R.id.buttonSave).performClick();
        IA ia = lastIA();
        // Reopening with the saved ia and the same editor and adding one more extra gives number
        // 102. signature2 then lists 101 then 102, so the stored extra is kept and no number is
        // reused.
        IAActivity reopened = Robolectric.buildActivity(IAActivity.class, new Intent(context, IAActivity.class)
                .putExtra("ia", ia).putExtra("iaEditor", editor("HSEQIAEditor", "82"))).setup().get();
        sign(reopened, R.id.buttonAddMore);
        reopened.findViewById(R.id.buttonSave).performClick();
        String files = CommonUtil.getFilesPath(context) + "ia_";
        assertEquals(files + "101_" + ia.getId() + ".jpg###" + files + "102_" + ia.getId() + ".jpg", lastIA().getSignature2());
    }

    @Test
    public void sendNeedsTheFieldsAndEveryAnswer() {
        // An empty form fails the field check with empty_message. Signing the first signature is
        // enough to pass that check here, after which the missing answers give empty_ai_message.
        // Nothing is posted in either case.
        IAActivity form = newForm("82");
        form.findViewById(R.id.buttonSend).performClick();
        assertEquals(context.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
        sign(form, R.id.buttonAdd1);
        form.findViewById(R.id.buttonSend).performClick();
        assertEquals(context.getString(R.string.empty_ai_message), ShadowToast.getTextOfLatestToast());
        assertTrue(server.iaJsons().isEmpty());
    }

    @Test
    public void sendPostsUploadsMarksSentWritesThePdfAndOpensTheMail() throws Exception {
        // Both signatures, a No answer with a photo on the first row, answers on the other two
        // rows and a company name make the send succeed.
        IAActivity form = newForm("82");
        sign(form, R.id.buttonAdd1);
        sign(form, R.id.buttonAdd2);
        answerNoWithPhoto(form, 0);
        row(form, 1).findViewById(R.id.checkpoint).performClick();
        row(form, 2).findViewById(R.id.checkpoint).performClick();
        ((EditText) form.findViewById(R.id.editTextProjectName)).setText("North Shore AS");

        form.findViewById(R.id.buttonSend).performClick();
        idleUntil(() -> form.isFinishing());
        IA ia = lastIA();
        assertEquals(1, ia.getUpload());
        assertEquals(1, server.iaJsons().size());
        // One JSON is posted with the company and cp_value "2" for cp_id 8201. Uploads arrive in
        // order: sign1, then sign2, then the checkpoint photo.
        String json = server.iaJsons().get(0);
        assertTrue(json, json.contains("\"company\":\"North Shore AS\"") && json.contains("\"cp_id\":\"8201\",\"cp_value\":\"2\""));
        List<String> uploaded = new ArrayList<>();
        for (stubs.server.ReportingServer.Upload u : server.uploads()) uploaded.add(u.fileName);
        assertEquals(List.of("ia_7001_sign1.jpg", "ia_7001_sign2.jpg", "ia_7001_checkpoint_8201.jpg"), uploaded);

        // The started activity is a chooser wrapping an ACTION_SEND_MULTIPLE mail intent with at
        // least one attachment stream. Exactly one PDF is written.
        Intent chooser = shadowOf(form).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertNotNull(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        File[] pdfs = new File(CommonUtil.getFilesPath(context) + "HSEQ Report").listFiles();
        assertEquals(1, pdfs.length);
        assertTrue(pdfs[0].getName().startsWith("IA Excavation check") && pdfs[0].length() > 1000);
    }

    @Test
    public void aSignatureThatCannotBeReadLeavesTheReportUnsent() throws Exception {
        IAActivity form = newForm("83");
        sign(form, R.id.buttonAdd1);
        row(form, 1).findViewById(R.id.checkpoint).performClick();
        row(form, 2).findViewById(R.id.checkpoint).performClick();
        form.findViewById(R.id.buttonSave).performClick();
        // The first signature's file is deleted after saving, so the send cannot read it.
        assertTrue(new File(CommonUtil.getFilesPath(context) + lastIA().getSignature1()).delete());
        form.findViewById(R.id.buttonSend).performClick();
        // The progress dialog is captured right after the send starts, so the wait follows that
        // dialog even if others open later. When it closes, the form is still open and upload is
        // not 1.
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        assertFalse(form.isFinishing());
        assertTrue(lastIA().getUpload() != 1);
    }

    @Test
    public void offlineSendIsKeptAndSyncedWhenTheTabShowsOnline() throws Exception {
        // The active network is kept so it can be restored, then set to null so the form sees no
        // connection.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        IAActivity form = newForm("83");
        sign(form, R.id.buttonAdd1);
        sign(form, R.id.buttonAdd2);
        row(form, 1).findViewById(R.id.checkpoint).performClick();
        row(form, 2).findViewById(R.id.checkpoint).performClick();
        form.findViewById(R.id.buttonSend).performClick();
        // With no network, the send asks first. The positive button keeps the report locally with
        // upload 0 and complete 1, and posts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> lastIA().getUpload() == 0);
        assertEquals(1, lastIA().getComplete());
        assertTrue(server.iaJsons().isEmpty());

        // With the network restored, opening the inspection tab in MasterActivity posts the
        // pending report for editor 83 and uploads sign1 then sign2. It sets upload to 1 and shows
        // successToDatabase once the looper idles.
        shadowOf(cm).setActiveNetworkInfo(online);
        com.melnebex.hseq.MasterActivity master = Robolectric.buildActivity(com.melnebex.hseq.MasterActivity.class).setup().get();
        master.findViewById(R.id.menu_ia).performClick();
        idleUntil(() -> lastIA().getUpload() == 1);
        assertEquals(1, server.iaJsons().size());
        assertTrue(server.iaJsons().get(0).contains("\"inspection\":\"83\""));
        assertEquals("ia_7001_sign1.jpg", server.uploads().get(0).fileName);
        assertEquals("ia_7001_sign2.jpg", server.uploads().get(1).fileName);
        idle();
        assertEquals(context.getString(R.string.successToDatabase), ShadowToast.getTextOfLatestToast());
    }
}
