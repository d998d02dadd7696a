/*
 * Base class for the IA tab tests. Before each test it clears FileProvider's root cache, starts a
 * ReportingServer, points BASE_DOMAIN at it, and fills the prefs with login, settings and the
 * server's template and email replies. After each test it stops the server and turns IA_CATEGORY
 * off. The helpers drive forms and their child screens: each child screen is built from the intent
 * the form started, used, and its result is passed back with receiveResult. Database checks go
 * through lastIA, the newest IA row by id.
 */
package com.melnebex.hseq.ia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.IA;

import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import java.util.concurrent.Callable;

import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import stubs.server.ReportingServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Server stand-in and the prefs the app has after login, settings and the quick reports tab's downloads. */
public abstract class IATestSupport {

    /**
     * All three fields are set again by setUpServerAndPrefs before each test; the tests write to
     * sph and commit before opening a tab.
     */
    protected ReportingServer server;
    protected Context context;
    protected SharedPreferencesHelper sph;

    @Before
    public void setUpServerAndPrefs() throws Exception {
        // FileProvider keeps the roots of the first test's data folder in a static cache.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is made accessible, and get(null) reads the
        // static value.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        server = ReportingServer.start(0);
        AppConfiguration.BASE_DOMAIN = server.baseUrl();
        context = RuntimeEnvironment.getApplication();
        sph = new SharedPreferencesHelper(context);
        sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
        for (String key : new String[]{SharedPreferencesHelper.SETTING3, SharedPreferencesHelper.SETTING201,
                SharedPreferencesHelper.SETTING202, SharedPreferencesHelper.SETTING203}) {
            sph.putValue(key, "x");
        }
        sph.putValue(SharedPreferencesHelper.SETTING1, "Kari");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Nordmann");
        sph.putValue(SharedPreferencesHelper.SETTING5, "boss@northshore.example");
        sph.putValue(SharedPreferencesHelper.SETTINGLOCATION, "202");
        sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA, "33");
        // Each template or email pref is filled with the raw text of a server reply, fetched with
        // an empty post body; category tests later overwrite two of these keys.
        HttpsURLConnectionHelper http = new HttpsURLConnectionHelper();
        sph.putValue("HSEQEditor", http.getPostData(server.baseUrl() + "backend.php?r=report/api/readTypes&uid=1", ""));
        sph.putValue("HSEQIAEditor", http.getPostData(server.baseUrl() + "backend.php?r=report/api/readIaTypes&uid=1", ""));
        sph.putValue("HSEQIAEditor2", http.getPostData(server.baseUrl() + "backend.php?r=report/api/readIaLswTypes&uid=1", ""));
        sph.putValue(SharedPreferencesHelper.EMAILS_JSON, http.getPostData(server.baseUrl()
                + "sja/api/index.php?do=get_emails&send_type=Receiver&uid=1", ""));
        sph.commit();
    }

    @After
    public void tearDownServer() {
        server.stop();
        AppConfiguration.IA_CATEGORY = false;
    }

    /**
     * Polls up to 200 times with a 50 ms sleep and a main looper idle each time, about ten seconds
     * in all. It returns quietly on timeout, so callers assert the condition afterwards.
     */
    protected static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a field that opens the large text screen, saves the value there; returns the screen's intent. */
    protected static Intent largeText(Activity screen, int field, String value) {
        screen.findViewById(field).performClick();
        Intent large = shadowOf(screen).getNextStartedActivityForResult().intent;
        LargeTextActivity editor = Robolectric.buildActivity(LargeTextActivity.class, large).setup().get();
        ((EditText) editor.findViewById(R.id.EditText)).setText(value);
        editor.findViewById(R.id.buttonSave).performClick();
        shadowOf(screen).receiveResult(large, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        return large;
    }

    /**
     * Parses the pref under `key` into templates and returns the one with matching id, or null
     * when none matches.
     */
    protected IAEditor editor(String key, String id) {
        for (IAEditor editor : HSEQEditorUtils.getIAEditorList(sph.getValue(key))) {
            if (editor.getId().equals(id)) return editor;
        }
        return null;
    }

    /** A new form, as a tap on a template opens it. */
    protected <T extends Activity> T newForm(Class<T> type, String key, String editorId) {
        return Robolectric.buildActivity(type, new Intent(context, type).putExtra("iaEditor", editor(key, editorId))).setup().get();
    }

    /**
     * Inflates a fresh row view for the position from the form's list; clicks on it act as taps on
     * that row.
     */
    protected static View row(Activity form, int position) {
        ListView list = form.findViewById(R.id.ListView);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a sign button and signs in the sign screen. */
    protected static void sign(Activity form, int button) {
        // Clicking save on the sign screen without drawing still produces the result fed back to
        // the form, as the signature checks in the tests show.
        form.findViewById(button).performClick();
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        SignActivity signer = Robolectric.buildActivity(SignActivity.class, intent).setup().get();
        signer.findViewById(R.id.buttonSave).performClick();
        shadowOf(form).receiveResult(intent, shadowOf(signer).getResultCode(), shadowOf(signer).getResultIntent());
    }

    /**
     * Writes a 40 by 30 solid-colour bitmap as JPEG at quality 90 into the cache folder; the same
     * name overwrites the earlier file.
     */
    protected File jpeg(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Opens a checkpoint from the form, answers No with a gallery photo, and goes back. */
    protected CheckpointActivity answerNoWithPhoto(Activity form, int position) throws Exception {
        row(form, position).performClick();
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        CheckpointActivity cp = Robolectric.buildActivity(CheckpointActivity.class, intent).setup().get();
        cp.findViewById(R.id.checkpointNo).performClick();
        cp.findViewById(R.id.ImageButton1).performClick();
        // In the photo source dialog the negative button leads to the pick request answered below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(cp).getNextStartedActivityForResult().intent;
        // The pick is answered with RESULT_OK and a file Uri of a freshly written JPEG.
        shadowOf(cp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("photo.jpg"))));
        cp.findViewById(R.id.buttonBack).performClick();
        shadowOf(form).receiveResult(intent, shadowOf(cp).getResultCode(), shadowOf(cp).getResultIntent());
        return cp;
    }

    /** Saves the form and leaves its report complete but not uploaded, for a tab's sync to pick up. */
    protected static void saveAsPending(Activity form) {
        form.findViewById(R.id.buttonSave).performClick();
        IA pending = lastIA();
        pending.setUpload(0);
        pending.save();
    }

    /**
     * Newest IA row by descending id, or null when the table is empty.
     */
    protected static IA lastIA() {
        List<IA> all = com.roscopeco.ormdroid.Entity.query(IA.class).execute200OrderByIdDesc();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * The name is appended directly to getFilesPath, with no separator added.
     */
    protected boolean exists(String name) {
        return new File(CommonUtil.getFilesPath(context) + name).exists();
    }
}
