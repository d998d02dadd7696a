package com.melnebex.hseq.ia;

import android.content.Context;
import android.os.Looper;

import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import stubs.server.ReportingServer;

import static org.robolectric.Shadows.shadowOf;

/** Server stand-in and the prefs the app has after login, settings and the quick reports tab's downloads. */
public abstract class IATestSupport {

    protected ReportingServer server;
    protected Context context;
    protected SharedPreferencesHelper sph;

    @Before
    public void setUpServerAndPrefs() throws Exception {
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

    protected static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
