/*
 * Robolectric tests for QuickReportActivity, the dynamic form screen. Each test opens a form,
 * either new by index or from a stored Report, finds rows by title, fills them, then saves or
 * sends. It then checks the stored Report, the requests the stub ReportingServer recorded, the
 * started intents and the toasts. setUp starts a server, points the static
 * AppConfiguration.BASE_DOMAIN at it, and fills shared preferences with form definitions, the
 * receiver list and user settings; tearDown stops the server. Native graphics mode makes bitmaps
 * really drawn and compressed, so photos, signatures and PDFs hold actual content.
 */
package com.melnebex.hseq.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.tag.FlowTagLayout;
import stubs.server.ReportingServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickReportActivityTest {

    /**
     * Started in each setUp and stopped in tearDown.
     */
    private ReportingServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = ReportingServer.start(0);
        // Static, so it is set before any activity is built; one test points it elsewhere.
        AppConfiguration.BASE_DOMAIN = server.baseUrl();
        context = RuntimeEnvironment.getApplication();
        // FileProvider keeps the files folder of the first test in a static cache; each test has its own.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // What the quick reports tab downloads before it opens a form.
        HttpsURLConnectionHelper http = new HttpsURLConnectionHelper();
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        // Each value is fetched from the stub with an empty POST body, so the stored JSON is what
        // that server returns.
        sph.putValue("HSEQEditor", http.getPostData(server.baseUrl() + "backend.php?r=report/api/readTypes&uid=1", ""));
        sph.putValue("HSEQCHECKEditor", http.getPostData(server.baseUrl() + "backend.php?r=report/api/readField&uid=1&id=1", ""));
        sph.putValue(SharedPreferencesHelper.EMAILS_JSON, http.getPostData(server.baseUrl()
                + "sja/api/index.php?do=get_emails&send_type=Receiver&uid=1", ""));
        // SETTING1 and SETTING2 are later posted joined by a space as reported_by, SETTING4
        // becomes the mail recipient, and SETTINGLOCATION comes back as t2 in the form 3 post.
        sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER, "31");
        sph.putValue(SharedPreferencesHelper.SETTINGLOCATION, "202");
        sph.putValue(SharedPreferencesHelper.SETTING1, "Kari");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Nordmann");
        sph.putValue(SharedPreferencesHelper.SETTING4, "boss@northshore.example");
        sph.commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Tries at most 200 times with 50 ms sleeps, running the main looper between tries so
     * background threads get real time and their posted callbacks run. After about ten seconds it
     * returns without failing, and the assertions that follow report the problem.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opened as the quick reports tab opens a new form. */
    private QuickReportActivity openNew(int index) throws Exception {
        // setup() takes the activity to resumed; loaded then waits for the receiver list before
        // the test touches the form.
        return loaded(Robolectric.buildActivity(QuickReportActivity.class,
                new Intent(context, QuickReportActivity.class).putExtra("index", index)).setup().get());
    }

    /** Opened as the archive opens a stored report. */
    private QuickReportActivity reopen(Report report) throws Exception {
        return loaded(Robolectric.buildActivity(QuickReportActivity.class,
                new Intent(context, QuickReportActivity.class).putExtra("report", report)).setup().get());
    }

    /** Waits for the receiver list the form downloads when it opens. */
    private QuickReportActivity loaded(QuickReportActivity a) throws Exception {
        // Takes the receiver spinner's adapter right after setup and waits until the activity has
        // replaced it; if no new adapter comes, the wait just runs out.
        Spinner receiver = spinner(a, context.getString(R.string.receiver_of_email));
        Object cached = receiver.getAdapter();
        idleUntil(() -> receiver.getAdapter() != cached);
        return a;
    }

    private static Report lastReport() {
        // Rows come back in descending id order, so element 0 is the most recently saved report.
        return Entity.query(Report.class).execute200OrderByIdDesc().get(0);
    }

    /** The form row whose title starts with the label. */
    private static View row(Activity a, String label) {
        // Rows are matched by prefix, so a title with extra text after the label still matches;
        // the first match wins, and no match fails the test.
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.ll_content);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.tv_title);
            if (title.getText().toString().startsWith(label)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static EditText text(Activity a, String label) {
        return (EditText) row(a, label).findViewById(R.id.EditText);
    }

    private static Spinner spinner(Activity a, String label) {
        return (Spinner) row(a, label).findViewById(R.id.spinner);
    }

    /** Picks the first choice in every spinner that has none. */
    private static void chooseAllSpinners(Activity a) {
        // Position 0 counts as no choice; a spinner with only that entry is left alone. The idle
        // afterwards lets posted selection callbacks run before the test goes on.
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.ll_content);
        for (int i = 0; i < rows.getChildCount(); i++) {
            Spinner s = (Spinner) rows.getChildAt(i).findViewById(R.id.spinner);
            if (s != null && s.getSelectedItemPosition() == 0 && s.getCount() > 1) {
                s.setSelection(1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File jpeg(File file, int color) throws Exception {
        // A 60 by 40 solid JPEG at quality 90; the colour only makes the files differ.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Taps a photo tile and the menu entry at the position. */
    private static void photoMenu(QuickReportActivity a, int tile, int entry) {
        // The menu entries the tests use are 0 gallery, 1 camera, 2 edit and 3 delete, as the
        // intents and results each one leads to show.
        GridView images = (GridView) a.findViewById(R.id.gv_images);
        images.performItemClick(null, tile, tile);
        // The menu list is searched for in the activity's decor view.
        ListView menu = findList(a.getWindow().getDecorView());
        menu.performItemClick(null, entry, entry);
        // Lets delayed main looper work from the menu action finish before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Depth first, children visited last to first, so the most recently added ListView wins; null
     * when there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void addFromGallery(QuickReportActivity a, File picture) {
        // The last tile is used for adding, so with one photo the grid has two tiles and tile 1 is
        // the add tile.
        photoMenu(a, ((GridView) a.findViewById(R.id.gv_images)).getCount() - 1, 0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result hands back a file Uri as the picked image.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private static <T extends Activity> T runFor(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void drawLine(View view) {
        // Down, move and up with one timestamp give the paint view a single stroke, so there is
        // something to save.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 60, 0));
    }

    @Test
    public void fillsTheFormSavesReopensWithTheValuesAndClears() throws Exception {
        QuickReportActivity a = openNew(1);
        assertEquals(context.getString(R.string.form1name), ((TextView) a.findViewById(R.id.formName)).getText().toString());

        // The date field opens a DatePickerDialog, and confirming it opens a TimePickerDialog. The
        // month is 0-based, so month 2 is shown as 03 in the dd.MM.yyyy HH:mm text.
        text(a, "Date and time").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 2, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("14.03.2026 09:05", text(a, "Date and time").getText().toString());

        text(a, "Reported to").setText("Gate 2");
        // A large text row does not edit inline: a click starts LargeTextActivity for a result
        // with the row title. The test runs that editor and hands its result back by hand.
        text(a, "Describe the incident").performClick();
        Intent large = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("Describe the incident", large.getStringExtra("title"));
        LargeTextActivity editor = runFor(LargeTextActivity.class, large);
        ((EditText) editor.findViewById(R.id.EditText)).setText("A pallet fell off the forklift.");
        editor.findViewById(R.id.buttonSave).performClick();
        shadowOf(a).receiveResult(large, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Spinner rows still at position 0 get their first real choice before saving.
        chooseAllSpinners(a);

        a.findViewById(R.id.buttonSave).performClick();
        assertEquals(context.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());

        // Reopening the saved row must restore text, large text and spinner values from the stored
        // JSON; position 1 of Department is expected to read Production.
        QuickReportActivity again = reopen(lastReport());
        assertEquals("14.03.2026 09:05", text(again, "Date and time").getText().toString());
        assertEquals("Gate 2", text(again, "Reported to").getText().toString());
        assertEquals("A pallet fell off the forklift.", text(again, "Describe the incident").getText().toString());
        assertEquals("Production", spinner(again, "Department").getSelectedItem());

        // The negative button confirms the clear, and cleared spinners go back to position 0.
        again.findViewById(R.id.buttonClear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(again, "Reported to").getText().toString());
        assertEquals(0, spinner(again, "Department").getSelectedItemPosition());
    }

    @Test
    public void addsPhotosFromGalleryAndCameraEditsAndDeletesThem() throws Exception {
        QuickReportActivity a = openNew(3);
        // Adding a photo already stores the report: lastReport has an id, and the picked file is
        // copied to the files folder as qr_1_<id>.jpg and stored as that path plus ###.
        addFromGallery(a, jpeg(new File(context.getCacheDir(), "gallery.jpg"), Color.BLUE));
        int id = lastReport().getId();
        String first = CommonUtil.getFilesPath(context) + "qr_1_" + id + ".jpg";
        assertEquals(first + "###", lastReport().getImagePath1());

        // The camera feature is switched on before the camera entry is used.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        photoMenu(a, 1, 1);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent must carry EXTRA_OUTPUT. The test writes Pic.jpg into
        // FileUtils.getFileDir itself and returns RESULT_OK with no data, and the activity takes
        // that file as the second photo, qr_2_<id>.jpg.
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        jpeg(new File(FileUtils.getFileDir(context), "Pic.jpg"), Color.GREEN);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        String second = CommonUtil.getFilesPath(context) + "qr_2_" + id + ".jpg";
        a.findViewById(R.id.buttonSave).performClick();
        // Paths are appended in order: first###second###.
        assertEquals(first + "###" + second + "###", lastReport().getImagePath1());

        // The edit entry passes the photo path as filepath. PhotoEditor saves the drawing beside
        // it as _edit.jpg, and on the result the activity moves that file over the original, so
        // the _edit file is gone and the original's size changes.
        photoMenu(a, 0, 2);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(first, edit.getStringExtra("filepath"));
        PhotoEditor editor = runFor(PhotoEditor.class, edit);
        drawLine(editor.findViewById(R.id.paintView));
        editor.findViewById(R.id.buttonSave).performClick();
        assertTrue(new File(first.replace(".jpg", "_edit.jpg")).exists());
        long before = new File(first).length();
        shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        assertFalse(new File(first.replace(".jpg", "_edit.jpg")).exists());
        assertTrue(new File(first).length() != before);

        // Tile 1 is deleted before tile 0, so the first delete does not shift the position of the
        // second.
        photoMenu(a, 1, 3);
        photoMenu(a, 0, 3);
        a.findViewById(R.id.buttonSave).performClick();
        assertEquals("", lastReport().getImagePath1());
        // With both photos gone ImagePath1 is empty, and a reopened form shows only the add tile.
        assertEquals(1, ((GridView) reopen(lastReport()).findViewById(R.id.gv_images)).getCount());
    }

    @Test
    public void sendingWithAMandatoryFieldEmptyShowsTheToastAndSendsNothing() throws Exception {
        // Form 3 opened new leaves mandatory rows empty, so sending shows empty_message formatted
        // with "*" and posts nothing.
        QuickReportActivity a = openNew(3);
        a.findViewById(R.id.buttonSent).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
        assertTrue(server.reports().isEmpty());
        assertTrue(server.uploads().isEmpty());
    }

    /** A stored form 1 report with the given rows added. */
    private static Report stored(Context context, ReportItem... extra) {
        // The extra items are appended after the form's default items before the list becomes
        // JSON; only the index and JSON are set on the Report.
        List<ReportItem> items = DynamicReport.getReportItemListByIndex(context, 1);
        items.addAll(java.util.Arrays.asList(extra));
        Report report = new Report();
        report.setIndexOfReport(1);
        report.setJson(new Gson().toJson(items));
        report.save();
        return report;
    }

    private static String pdfText(Context context, Uri pdf) throws Exception {
        // Reads through the content resolver so FileProvider Uris from the mail intent work; page
        // numbers start at 1.
        java.io.InputStream in = context.getContentResolver().openInputStream(pdf);
        PdfReader reader = new PdfReader(in);
        in.close();
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page));
        }
        return text.toString();
    }

    /** A stored form 1 report whose items also hold the other row kinds, as a caller builds one. */
    private static Report storedReportWithEveryRowKind(Context context) {
        // Adds a connected spinner, a radio button, a checkbox and a signature row, under keys t8,
        // t13, t14 and t15.
        return stored(context, new ReportItem("", FieldTypeEnum.connected_spinner, "t8", false),
                new ReportItem("", FieldTypeEnum.radiobutton, "t13", false),
                new ReportItem("", FieldTypeEnum.checkbox, "t14", false),
                new ReportItem("", FieldTypeEnum.sign, "t15", false));
    }

    @Test
    public void otherRowKindsComeBackOnReopenAndSendingPostsUploadsWritesThePdfAndOpensTheMail() throws Exception {
        QuickReportActivity a = reopen(storedReportWithEveryRowKind(context));
        text(a, "Reported to").setText("Gate 2");
        // Fills the plain spinners and every level of the connected spinner.
        chooseAllSpinners(a);
        ((RadioButton) row(a, "Housekeeping").findViewById(R.id.rb_no)).performClick();
        ((FlowTagLayout) row(a, "Protective equipment used").findViewById(R.id.ftl_checkbox)).getChildAt(1).performClick();
        // The signature row starts SignActivity for a result with fromQuickReport set. On save the
        // pad writes the file named by signatureName into the files folder, and after the result
        // the row shows the image.
        row(a, "Signature").findViewById(R.id.buttonAdd).performClick();
        Intent sign = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(sign.getBooleanExtra("fromQuickReport", false));
        SignActivity pad = runFor(SignActivity.class, sign);
        drawLine(pad.findViewById(R.id.paintView));
        pad.findViewById(R.id.buttonSave).performClick();
        assertTrue(new File(CommonUtil.getFilesPath(context) + sign.getStringExtra("signatureName")).exists());
        shadowOf(a).receiveResult(sign, shadowOf(pad).getResultCode(), null);
        assertNotNull(((ImageView) row(a, "Signature").findViewById(R.id.signature)).getDrawable());
        addFromGallery(a, jpeg(new File(context.getCacheDir(), "gallery.jpg"), Color.BLUE));
        a.findViewById(R.id.buttonSave).performClick();

        QuickReportActivity b = reopen(lastReport());
        // Radio, checkbox tag and signature must all come back from the stored JSON.
        assertTrue(((RadioButton) row(b, "Housekeeping").findViewById(R.id.rb_no)).isChecked());
        assertTrue(((FlowTagLayout) row(b, "Protective equipment used").findViewById(R.id.ftl_checkbox)).getChildAt(1).isSelected());
        assertNotNull(((ImageView) row(b, "Signature").findViewById(R.id.signature)).getDrawable());
        while (shadowOf(b).getNextStartedActivity() != null) ;
        // Start intents queued earlier were drained just above, so the next one seen comes from
        // this send.
        b.findViewById(R.id.buttonSent).performClick();
        idleUntil(() -> shadowOf(b).peekNextStartedActivity() != null);

        // reported_by joins SETTING1 and SETTING2; t8, t10 and t11 hold the connected spinner
        // levels. The selected checkbox tag is wrapped as ##262##, and the signature t15 is sent
        // as a base64 PNG data URI.
        Map<String, String> post = server.reports().get(0);
        assertEquals("101", post.get("HrReport[type_id]"));
        assertEquals("Kari Nordmann", post.get("HrReport[reported_by]"));
        assertEquals("hse@northshore.example", post.get("HrReport[receiver_mail]"));
        assertEquals("Gate 2", post.get("HrReport[t6]"));
        assertEquals("211", post.get("HrReport[t3]"));
        assertEquals("601", post.get("HrReport[t8]"));
        assertEquals("611", post.get("HrReport[t10]"));
        assertEquals("252", post.get("HrReport[t13]"));
        assertEquals("##262##", post.get("HrReport[t14]"));
        assertTrue(post.get("HrReport[t15]").startsWith("data:image/png;base64,"));
        // The photo upload is tied to the post by its id and is labelled quick, with sub_report
        // enclosure.
        ReportingServer.Upload upload = server.uploads().get(0);
        assertEquals(post.get("id"), upload.id);
        assertEquals("quick", upload.report);
        assertEquals("enclosure", upload.params.get("sub_report"));
        // A sent report is flagged sent and has upload state 1.
        assertTrue(lastReport().isSent());
        assertEquals(1, lastReport().getUpload());

        // The next start is a chooser whose EXTRA_INTENT is the mail, addressed to SETTING4, with
        // the generated PDF first in EXTRA_STREAM; the PDF must hold the form name and the entered
        // text.
        Intent chooser = shadowOf(b).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"boss@northshore.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri pdf = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        java.io.InputStream in = context.getContentResolver().openInputStream(pdf);
        String page = new PdfTextExtractor(new PdfReader(in)).getTextFromPage(1);
        in.close();
        assertTrue(page, page.contains(context.getString(R.string.form1)) && page.contains("Gate 2"));

        // Returning from the chooser shows successToDatabase and finishes the activity.
        shadowOf(b).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(context.getString(R.string.successToDatabase), ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
    }

    @Test
    public void sendingForm3PostsItAndLeavesWithTheMessageInsteadOfAMail() throws Exception {
        // Form 3 finishes itself after the post, with no mail chooser; t2 carries SETTINGLOCATION
        // from setUp.
        QuickReportActivity a = openNew(3);
        text(a, "Inspected by").setText("Ola");
        a.findViewById(R.id.buttonSent).performClick();
        idleUntil(() -> a.isFinishing());

        assertEquals("102", server.reports().get(0).get("HrReport[type_id]"));
        assertEquals("Ola", server.reports().get(0).get("HrReport[t36]"));
        assertEquals("202", server.reports().get(0).get("HrReport[t2]"));
        assertEquals(context.getString(R.string.successToDatabase), ShadowToast.getTextOfLatestToast());
        assertTrue(lastReport().isSent());
    }

    @Test
    public void offlineWithSyncOnKeepsTheReportForLaterUpload() throws Exception {
        QuickReportActivity a = openNew(1);
        chooseAllSpinners(a);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, sending first asks with the offline_upload_title dialog.
        shadowOf(cm).setActiveNetworkInfo(null);

        a.findViewById(R.id.buttonSent).performClick();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.offline_upload_title), shadowOf(offline).getTitle().toString());
        // Confirming keeps the report with upload state 2 for a later upload, posts nothing, and
        // still opens the mail chooser.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);

        assertEquals(2, lastReport().getUpload());
        assertTrue(server.reports().isEmpty());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void sendingAReopenedReportKeepsTheProjectLevelsAndCopesWithUntouchedRows() throws Exception {
        ReportItem project = new ReportItem("", FieldTypeEnum.connected_spinner, "t8", false);
        // Setting index, index_second and index_third to 2 picks position 2 at each level, posted
        // as 602, 614 and 625 under t8, t10 and t11.
        project.setIndex(2);
        project.setIndex_second(2);
        project.setIndex_third(2);
        QuickReportActivity a = reopen(stored(context, project, new ReportItem("", FieldTypeEnum.checkbox, "t14", false),
                new ReportItem("", FieldTypeEnum.sign, "t15", false), new ReportItem("Countersigned by", FieldTypeEnum.sign, "t42", false)));
        // Lets the lower levels fill and take their stored positions before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Block B", ((Spinner) row(a, "Project").findViewById(R.id.spinner2)).getSelectedItem());
        assertEquals("Birchwood Electric", ((Spinner) row(a, "Project").findViewById(R.id.spinner3)).getSelectedItem());
        // Clearing a signature row that was never signed, and sending with an untouched checkbox
        // row, must not stop the send; the untouched checkbox posts an empty t14.
        row(a, "Countersigned by").findViewById(R.id.buttonClear).performClick();
        chooseAllSpinners(a);
        a.findViewById(R.id.buttonSent).performClick();
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);

        Map<String, String> post = server.reports().get(0);
        assertEquals("602", post.get("HrReport[t8]"));
        assertEquals("614", post.get("HrReport[t10]"));
        assertEquals("625", post.get("HrReport[t11]"));
        assertEquals("", post.get("HrReport[t14]"));
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String pdf = pdfText(context, mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        // The third-level name chosen on reopen must also appear in the generated PDF.
        assertTrue(pdf, pdf.contains("Birchwood Electric"));
    }

    @Test
    public void reopenKeepsThePoorExplanationAndALargeTextWithoutEditorEntryOpens() throws Exception {
        // A radiobutton_largetext row keeps its explanation as a nested largetext item, and on
        // reopen the row's text field shows that nested value.
        ReportItem housekeeping = new ReportItem("", FieldTypeEnum.radiobutton_largetext, "t13", false);
        housekeeping.setIndex(1);
        ReportItem why = new ReportItem("", FieldTypeEnum.largetext, "t33", false);
        why.setValue("Oil on the floor");
        housekeeping.setRadiobutton_largetext(why);
        QuickReportActivity a = reopen(stored(context, housekeeping, new ReportItem("Notes", FieldTypeEnum.largetext, "t42", false)));
        assertEquals("Oil on the floor", text(a, "Housekeeping").getText().toString());

        // A largetext row added with only a title still starts the editor, titled with it.
        text(a, "Notes").performClick();
        assertEquals("Notes", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("title"));
    }

    @Test
    public void withoutAReceiverListTheFormSavesAndIsKeptOffline() throws Exception {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        // Without a stored receiver list and with BASE_DOMAIN away from the stub server, the
        // receiver adapter is not expected to change. So the form is built with runFor instead of
        // openNew, which would wait on it.
        sph.remove(SharedPreferencesHelper.EMAILS_JSON);
        sph.commit();
        AppConfiguration.BASE_DOMAIN = "http://127.0.0.1:1/";
        QuickReportActivity a = runFor(QuickReportActivity.class, new Intent(context, QuickReportActivity.class).putExtra("index", 3));
        text(a, "Inspected by").setText("Ola");
        // Saving works without the receiver list.
        a.findViewById(R.id.buttonSave).performClick();
        assertEquals(context.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // An offline send, confirmed in the dialog, keeps the report with upload state 2 and
        // finishes the activity.
        a.findViewById(R.id.buttonSent).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> a.isFinishing());
        assertEquals(2, lastReport().getUpload());
    }

    @Test
    public void withoutDatabaseSendingPhotosAreNotUploadedAndTheXmlHoldsThePhoto() throws Exception {
        // With SEND_TO_DB off nothing reaches the server. With ENCLOSED_XML_TO_MAIL on, the mail's
        // second stream is an XML file whose Bilde1 element holds at least 100 base64 characters
        // of the photo.
        AppConfiguration.SEND_TO_DB = false;
        AppConfiguration.ENCLOSED_XML_TO_MAIL = true;
        try {
            QuickReportActivity a = openNew(1);
            chooseAllSpinners(a);
            addFromGallery(a, jpeg(new File(context.getCacheDir(), "gallery.jpg"), Color.BLUE));
            while (shadowOf(a).getNextStartedActivity() != null) ;
            // Start intents queued by the gallery pick were drained just above, so the next one
            // seen comes from this send.
            a.findViewById(R.id.buttonSent).performClick();
            idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);

            assertTrue(server.reports().isEmpty());
            assertTrue(server.uploads().isEmpty());
            Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            java.io.InputStream in = context.getContentResolver().openInputStream(
                    mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(1));
            String xml = new String(CommonUtil.inputStream2Byte(in), "UTF-8");
            assertTrue(xml, xml.matches("(?s).*<Bilde1>[A-Za-z0-9+/=]{100,}</Bilde1>.*"));
        } finally {
            // The flags are static, so they are put back even when an assertion fails.
            AppConfiguration.SEND_TO_DB = true;
            AppConfiguration.ENCLOSED_XML_TO_MAIL = false;
        }
    }
}
