package com.melnebex.hseq.info;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.melnebex.hseq.MasterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import stubs.server.ReportingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    private ReportingServer server;

    @Before
    public void setUp() throws Exception {
        server = ReportingServer.start(0);
        AppConfiguration.BASE_DOMAIN = server.baseUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheAboutTextAndSharesTheApp() throws Exception {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = master.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains(AppConfiguration.CUSTOMER_NAME + " app"));

        master.findViewById(R.id.ImageButtonShare).performClick();
        Intent chooser = shadowOf(master).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("HSEQ-app"));
    }
}
