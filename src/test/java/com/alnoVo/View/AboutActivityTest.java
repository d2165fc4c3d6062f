package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoVo.config.ServerConfig;
import com.alnoVo.update.ClientUpdater;
import com.xmodgamesmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The updater is a process-wide singleton; each test runs in a new application.
        Field instance = ClientUpdater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AboutActivity openAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag("about").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    private static void waitFor(int state) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 5000;
        while (ClientUpdater.getInstance(context).getState() != state && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(state, ClientUpdater.getInstance(context).getState());
    }

    @Test
    public void updateCheckFindsNoneThenRetriesABrokenDownloadToTheEnd() throws Exception {
        AboutActivity about = openAbout();
        assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        View updateRow = (View) about.findViewById(R.id.view_update_arrow).getParent();

        server.update.publish("1.0.0", "client.apk");
        updateRow.performClick();
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(about.getString(R.string.update_none), ShadowToast.getTextOfLatestToast());

        final List<int[]> updates = new ArrayList<int[]>();
        about.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(new int[]{intent.getIntExtra("state", -1), intent.getIntExtra("progress", -1)});
            }
        }, new IntentFilter(ClientUpdater.ACTION_CLIENT_UPDATE));
        server.update.publish("1.0.1", "client.apk");
        updateRow.performClick();
        waitFor(ClientUpdater.STATE_FAILED);
        TextView updateText = about.findViewById(R.id.tv_update);
        assertEquals(about.getString(R.string.retry), updateText.getText().toString());

        byte[] apk = new byte[200000];
        new java.util.Random(1).nextBytes(apk);
        Files.write(new File(server.filesDir, "client.apk").toPath(), apk);
        updateText.performClick();
        waitFor(ClientUpdater.STATE_FINISHED);
        ProgressBar bar = about.findViewById(R.id.pb_update);
        assertEquals(apk.length, bar.getProgress());
        assertEquals(apk.length, bar.getMax());
        int progressSteps = 0;
        for (int[] u : updates) {
            progressSteps += u[0] == ClientUpdater.STATE_DOWNLOADING && u[1] > 0 ? 1 : 0;
        }
        assertTrue(progressSteps > 2);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(about.getExternalFilesDir(null), "update/client_1.0.1.apk");
        assertEquals(apk.length, file.length());
    }

    @Test
    public void introductionOpensItsWebPage() {
        AboutActivity about = openAbout();
        about.introduction(null);
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("url").contains("/introduction/index.html?platform=android&lang="));
        Activity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals("Introduction", ((TextView) page.findViewById(R.id.webview_title)).getText().toString());
        assertEquals(intent.getStringExtra("url"), shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
