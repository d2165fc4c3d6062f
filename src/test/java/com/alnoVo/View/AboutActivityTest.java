/*
 * Checks the about screen reached from the main screen's about entry: its version label, the
 * update flow and the introduction link. setUp empties the FileProvider cache, points the app at a
 * ReplacementServer that publishes client versions, and mounts external storage. It also resets
 * the ClientUpdater singleton so no updater state carries over between tests. The update test
 * chains three attempts on one screen: no newer version, a failing download, and a retried full
 * download. It then reads progress from both the bar and the broadcasts the updater sends.
 */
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
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoVo.TestSupport;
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
import org.robolectric.shadows.ShadowApplication;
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
        TestSupport.clearFileProviderCache();
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        // The downloaded package is written under the external files folder, which needs mounted
        // storage.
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
        // Clicks the view tagged "about" on the main activity and builds the about activity from
        // the intent that click started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag("about").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    @Test
    public void updateCheckFindsNoneThenRetriesABrokenDownloadToTheEnd() throws Exception {
        final AboutActivity about = openAbout();
        assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        View updateRow = (View) about.findViewById(R.id.view_update_arrow).getParent();

        // Publishing 1.0.0, the version the screen shows, makes the check report that nothing is
        // newer.
        server.update.publish("1.0.0", "client.apk");
        updateRow.performClick();
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(about.getString(R.string.update_none), ShadowToast.getTextOfLatestToast());

        final List<int[]> updates = new ArrayList<int[]>();
        // Registered before the next check, so every state and progress broadcast is stored as a
        // pair, with -1 for a missing extra.
        about.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(new int[]{intent.getIntExtra("state", -1), intent.getIntExtra("progress", -1)});
            }
        }, new IntentFilter(ClientUpdater.ACTION_CLIENT_UPDATE));
        server.update.publish("1.0.1", "client.apk");
        // client.apk does not exist on the server yet, so this download fails and the label turns
        // into the retry prompt.
        updateRow.performClick();
        final TextView updateText = about.findViewById(R.id.tv_update);
        assertTrue(TestSupport.waitFor(() -> about.getString(R.string.retry).equals(updateText.getText().toString())));

        // 200000 bytes from a Random seeded with 1 give the same content every run; the file
        // appears only now, so the retry tapped next can succeed.
        byte[] apk = new byte[200000];
        new java.util.Random(1).nextBytes(apk);
        Files.write(new File(server.filesDir, "client.apk").toPath(), apk);
        updateText.performClick();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The finished download starts the package installer, which marks the end of the flow.
        assertTrue(TestSupport.waitFor(() -> app.peekNextStartedActivity() != null));
        ProgressBar bar = about.findViewById(R.id.pb_update);
        assertEquals(apk.length, bar.getProgress());
        assertEquals(apk.length, bar.getMax());
        int progressSteps = 0;
        for (int[] u : updates) {
            // Counts downloading broadcasts with positive progress; more than two means progress
            // came in steps and not only at the end.
            progressSteps += u[0] == ClientUpdater.STATE_DOWNLOADING && u[1] > 0 ? 1 : 0;
        }
        assertTrue(progressSteps > 2);
        Intent install = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is saved as update/client_<version>.apk in the external files folder, here
        // client_1.0.1.apk.
        File file = new File(about.getExternalFilesDir(null), "update/client_1.0.1.apk");
        assertEquals(apk.length, file.length());
    }

    @Test
    public void introductionOpensItsWebPage() {
        AboutActivity about = openAbout();
        // Calls the click handler directly with a null view.
        about.introduction(null);
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        // The url carries platform=android and a lang parameter whose value the test leaves open.
        assertTrue(intent.getStringExtra("url").contains("/introduction/index.html?platform=android&lang="));
        Activity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals("Introduction", ((TextView) page.findViewById(R.id.webview_title)).getText().toString());
        // The web activity built from the same intent shows the title and loads exactly the url it
        // was given.
        assertEquals(intent.getStringExtra("url"), shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
