/*
 * Robolectric tests of the login screen against a local stub reporting server. Each test starts
 * the stub, points AppConfiguration.BASE_DOMAIN at it and drives the form through the login
 * helper. It then checks what the stub recorded, what went into SharedPreferencesHelper and which
 * activity was started.
 */
package com.melnebex.hseq;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.melnebex.hseq.util.HSEQReportsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import stubs.server.ReportingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private ReportingServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh stub per test keeps the recorded logins separate. BASE_DOMAIN is static, so
        // every test must set it before an activity sends requests.
        server = ReportingServer.start(0);
        AppConfiguration.BASE_DOMAIN = server.baseUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LoginActivity login(String user, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.b_next).performClick();
        // Polls for up to 200 rounds of 50 ms, about ten seconds, until the activity finishes or a
        // toast appears. Each round idles the main looper so that results posted from the request
        // thread can run.
        for (int i = 0; i < 200 && activity.isFinishing() == false && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void logsInAndOpensTheMainScreenWithItsSideMenu() throws Exception {
        LoginActivity activity = login("inspector", "Harbour-42");

        assertEquals("inspector", server.logins().get(0).get("app_user"));
        SharedPreferencesHelper sph = new SharedPreferencesHelper(activity);
        assertTrue(sph.getBoolean(SharedPreferencesHelper.LOGIN, false));
        assertEquals("inspector", sph.getValue(SharedPreferencesHelper.USER_NAME));
        assertEquals("11", sph.getValue(SharedPreferencesHelper.USER_SUBUID));
        // The stored password must equal HSEQReportsUtils.MD52 of the typed one, not the plain
        // text.
        assertEquals(HSEQReportsUtils.MD52("Harbour-42"), sph.getValue(SharedPreferencesHelper.APP_PASSWORD));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric only records the started intent, so MasterActivity is built from it by hand.
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class, next).setup().get();
        View menu = master.findViewById(R.id.side_menu);
        assertTrue(master.findViewById(R.id.form1).isShown());
        // Two clicks on the menu button must show and then hide the side menu.
        master.findViewById(R.id.buttonMenu).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        master.findViewById(R.id.buttonMenu).performClick();
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void refusesAWrongPasswordAndAnEmptyField() throws Exception {
        String bad = RuntimeEnvironment.getApplication().getString(R.string.login_bad_credentials);

        LoginActivity wrong = login("inspector", "not-the-password");
        assertEquals(bad, ShadowToast.getTextOfLatestToast());
        // The wrong password still reaches the stub, giving exactly one recorded login.
        assertEquals(1, server.logins().size());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // Resetting drops the earlier toast; otherwise it would end the login helper's wait at
        // once and satisfy the next assert.
        ShadowToast.reset();
        LoginActivity empty = login("inspector", "");
        assertEquals(bad, ShadowToast.getTextOfLatestToast());
        // Still one login: the empty password is refused without a request.
        assertEquals(1, server.logins().size());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }
}
