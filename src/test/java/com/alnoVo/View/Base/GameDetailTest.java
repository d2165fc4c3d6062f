/*
 * Runs game detail pages, downloads and plugins end to end against a ReplacementServer that serves
 * game data and files. Detail pages are reached through LoadingSplashADActivity, which looks the
 * game up and finishes, leaving the intent that builds NewBaseDetailActivity. Downloads run on
 * background threads and are kept in the static DownloadCache under a mark, the checksum of the
 * file url as a string. The manager row and the file are found by that same mark. Plugins go
 * through PluginInstallingDialogActivity and are stored in PluginDao by uid.
 */
package com.alnoVo.View.Base;

import static com.alnoVo.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DialogView.PluginInstallingDialogActivity;
import com.alnoVo.View.DownloadManagerActivity;
import com.alnoVo.View.HistoryPluginActivity;
import com.alnoVo.View.LoadingSplashADActivity;
import com.alnoVo.View.MainActivity;
import com.alnoVo.View.xxApplication;
import com.alnoVo.Widget.ExDetailDownloadController.DownloadState;
import com.alnoVo.Widget.MyViewPager;
import com.alnoVo.cache.DownloadCache;
import com.alnoVo.config.ServerConfig;
import com.alnoVo.db.DownloadDao;
import com.alnoVo.db.PluginDao;
import com.alnoVo.download.DownloadTask;
import com.alnoVo.plugin.PluginManager;
import com.protocol.model.ProductApi;
import com.protocol.model.TaskProtocol;
import com.xmodgamesmax.R;
import com.xxlib.utils.common.FileNameUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class GameDetailTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        // FileProvider keeps the roots of the first app it served, whose files folder an earlier test had
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void tearDown() {
        // Tasks are paused before the map is cleared, so no download keeps running past its test.
        for (DownloadTask task : DownloadCache.getTasks().values()) {
            task.pause();
        }
        DownloadCache.getTasks().clear();
        server.stop();
    }

    private static ProductApi.AvatarUpload upload(String url) {
        return ProductApi.AvatarUpload.newBuilder().setUrl(url).build();
    }

    private static TaskProtocol.Software software(String name, String version, String fileUrl, int uid) {
        // Every entry gets rating 40 and a file url; uid 0 leaves the uid unset, which is how the
        // game entries are built.
        TaskProtocol.Software.Builder b = TaskProtocol.Software.newBuilder().setRating(40)
                .setBase(TaskProtocol.Base.newBuilder().setName(name).setVersion(version).setFile(upload(fileUrl)));
        return uid == 0 ? b.build() : b.setUid(uid).build();
    }

    private TaskProtocol.GameSoftData addGame(String pkg, String name, int shots, String fileUrl, TaskProtocol.Software plugin) {
        TaskProtocol.Software.Builder game = software(name, "1.0", fileUrl, 0).toBuilder();
        for (int i = 0; i < shots; i++) {
            game.addScreenshot(upload(server.fileUrl(pkg + i + ".png")));
        }
        TaskProtocol.GameSoftData.Builder data = TaskProtocol.GameSoftData.newBuilder().setPackageName(pkg).setGame(game);
        if (plugin != null) {
            // A plugin is always paired with the assist flag.
            data.setPlugin(plugin).setAssist(true);
        }
        // Adding the same package again with another plugin version is what gives the history test
        // an earlier version to pick.
        server.games.addGame(data.build());
        return data.build();
    }

    private NewBaseDetailActivity openDetail(String name, String pkg) throws Exception {
        // The extras carry the splash type, app name and package; the second game opens with an
        // empty name, so the package alone finds it.
        return openDetail(new Intent(RuntimeEnvironment.getApplication(), LoadingSplashADActivity.class)
                .putExtra("KEY_SPLASH_AD_TYPE", 1).putExtra("KEY_APP_NAME", name).putExtra("KEY_PKG_NAME", pkg));
    }

    private NewBaseDetailActivity openDetail(Intent in) throws Exception {
        LoadingSplashADActivity loading = Robolectric.buildActivity(LoadingSplashADActivity.class, in).setup().get();
        // The loading screen finishes once its lookup is done, and its next started intent opens
        // the detail.
        assertTrue(waitFor(loading::isFinishing));
        Intent next = shadowOf(loading).getNextStartedActivity();
        return Robolectric.buildActivity(NewBaseDetailActivity.class, next).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers a bare PackageInfo so the package manager reports the game as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void eachGameOpensFromLoadingSplashWithItsNameAndScreenshots() throws Exception {
        addGame("com.game.one", "Game One", 2, server.fileUrl("one.apk"), null);
        addGame("com.game.two", "Game Two", 7, server.fileUrl("two.apk"), null);
        // Puts Game One into the local game list so the main screen's list has a row 0 to click.
        new PluginManager(RuntimeEnvironment.getApplication()).addGame("Game One", "com.game.one", 1, 0);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ListView) main.findViewById(R.id.my_game_list)).performItemClick(null, 0, 0);
        NewBaseDetailActivity one = openDetail(shadowOf(main).getNextStartedActivity());
        assertEquals("Game One", text(one.findViewById(android.R.id.content), R.id.game_name));
        assertEquals(2, ((MyViewPager) one.findViewById(R.id.image_slide_page)).getAdapter().getCount());
        NewBaseDetailActivity two = openDetail("", "com.game.two");
        assertEquals("Game Two", text(two.findViewById(android.R.id.content), R.id.game_name));
        // Seven screenshots were added but the pager is expected to hold 5.
        assertEquals(5, ((MyViewPager) two.findViewById(R.id.image_slide_page)).getAdapter().getCount());
    }

    @Test
    public void unknownGameClosesTheLoadingScreenWithoutDetail() throws Exception {
        LoadingSplashADActivity loading = Robolectric.buildActivity(LoadingSplashADActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), LoadingSplashADActivity.class).putExtra("KEY_SPLASH_AD_TYPE", 2)).setup().get();
        assertTrue(waitFor(loading::isFinishing));
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void gameDownloadShowsInManagerPausesResumesAndFinishes() throws Exception {
        byte[] apk = new byte[400 * 1024];
        new Random(1).nextBytes(apk);
        String url = server.games.publishFile("big.apk", apk);
        addGame("com.game.big", "Big Game", 1, url, null);
        // Slows the server's file sending so the 409600-byte download is still running when the
        // manager is opened and paused.
        server.fileRate = 100 * 1024;
        NewBaseDetailActivity detail = openDetail("Big Game", "com.game.big");
        detail.downloadButton.performClick();
        String mark = String.valueOf(FileNameUtils.checksum(url));
        assertTrue(waitFor(() -> DownloadCache.get(mark) != null && DownloadCache.get(mark).currentLength > 0
                && detail.downloadButton.currentState == DownloadState.DOWNLOADING));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.main_entries).findViewWithTag("downloads").performClick();
        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // A manual layout gives the list its children, so findViewWithTag can find the row.
        manager.listView.layout(0, 0, 480, 800);
        View row = manager.listView.findViewWithTag(mark);
        assertEquals("Big Game", text(row, R.id.download_Name));
        // 409600 bytes show as 0.4M; while running, the counter must read between 0.1M and 0.9M.
        assertTrue(waitFor(() -> text(row, R.id.download_percent).matches("0\\.[1-9]M/0\\.4M")));
        assertEquals(manager.getString(R.string.downloading), text(row, R.id.download_state));

        row.findViewById(R.id.downloadSwitch_layout).performClick();
        assertTrue(waitFor(() -> detail.downloadButton.currentState == DownloadState.STOPING));
        int stoppedAt = DownloadCache.get(mark).currentLength;
        // Waits over a second after the pause, then runs the looper; an unchanged length shows the
        // task stopped and did not merely stop reporting.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stoppedAt, DownloadCache.get(mark).currentLength);
        assertEquals(manager.getString(R.string.download_stop), text(row, R.id.download_state));

        row.findViewById(R.id.downloadSwitch_layout).performClick();
        assertTrue(waitFor(() -> detail.downloadButton.currentState == DownloadState.DOWNLOADFINISH));
        assertEquals(manager.getString(R.string.install_click), text(row, R.id.download_state));
        assertEquals("0.4M/0.4M", text(row, R.id.download_percent));
        assertArrayEquals(apk, Files.readAllBytes(DownloadCache.get(mark).file.toPath()));
        // Clicking the finished button starts the package installer.
        detail.downloadButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void installedGameLaunches() throws Exception {
        addGame("com.game.here", "Here", 0, server.fileUrl("here.apk"), null);
        install("com.game.here");
        // A ResolveInfo for the package's launcher intent lets the detail find the game's main
        // activity.
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.game.here";
        main.activityInfo.name = "com.game.here.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.game.here"), main);
        NewBaseDetailActivity detail = openDetail("Here", "com.game.here");
        // An installed package puts the button into INSTALLED with no download.
        assertEquals(DownloadState.INSTALLED, detail.downloadButton.currentState);
        detail.downloadButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.game.here.Main", shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingFileOnServerEndsInDownloadFailed() throws Exception {
        // gone.apk is never published, so the download fails, the button returns to STOPING and
        // the failure is toasted.
        addGame("com.game.gone", "Gone", 0, server.fileUrl("gone.apk"), null);
        NewBaseDetailActivity detail = openDetail("Gone", "com.game.gone");
        detail.downloadButton.performClick();
        assertTrue(waitFor(() -> detail.downloadButton.currentState == DownloadState.STOPING));
        assertEquals(detail.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadRecordedBeforeARestartResumesFromWhereItStopped() throws Exception {
        byte[] apk = new byte[20000];
        new Random(2).nextBytes(apk);
        String url = server.games.publishFile("r.apk", apk);
        String mark = String.valueOf(FileNameUtils.checksum(url));
        new DownloadDao(RuntimeEnvironment.getApplication()).add(mark, addGame("com.game.r", "R", 0, url, null));
        // A stored record plus the first 7000 of 20000 bytes on disk stand for a download stopped
        // before a restart; restore rebuilds the cache from them.
        Files.write(new File(xxApplication.downloadDir + mark + ".apk").toPath(), Arrays.copyOf(apk, 7000));
        DownloadCache.restore(RuntimeEnvironment.getApplication());
        DownloadManagerActivity manager = Robolectric.setupActivity(DownloadManagerActivity.class);
        manager.listView.layout(0, 0, 480, 800);
        View row = manager.listView.findViewWithTag(mark);
        // The restored task starts stopped, and a tap on its switch resumes it.
        assertEquals(manager.getString(R.string.download_stop), text(row, R.id.download_state));
        row.findViewById(R.id.downloadSwitch_layout).performClick();
        // After resuming from the 7000 bytes on disk, the whole 20000-byte file must match.
        assertTrue(waitFor(() -> DownloadCache.get(mark).state == 2));
        assertArrayEquals(apk, Files.readAllBytes(DownloadCache.get(mark).file.toPath()));
    }

    @Test
    public void deletingInEditModeRemovesRowTaskAndFile() throws Exception {
        String url = server.games.publishFile("small.apk", new byte[5000]);
        addGame("com.game.small", "Small", 0, url, null);
        NewBaseDetailActivity detail = openDetail("Small", "com.game.small");
        detail.downloadButton.performClick();
        String mark = String.valueOf(FileNameUtils.checksum(url));
        assertTrue(waitFor(() -> DownloadCache.get(mark) != null && DownloadCache.get(mark).state == 2));
        File file = DownloadCache.get(mark).file;

        DownloadManagerActivity manager = Robolectric.setupActivity(DownloadManagerActivity.class);
        manager.listView.layout(0, 0, 480, 800);
        // Outside edit mode a row click opens that game's detail again.
        manager.listView.performItemClick(null, 0, 0);
        NewBaseDetailActivity again = Robolectric.buildActivity(NewBaseDetailActivity.class, shadowOf(manager).getNextStartedActivity()).setup().get();
        assertEquals("Small", text(again.findViewById(android.R.id.content), R.id.game_name));
        // In edit mode the same switch deletes the row instead of pausing it.
        manager.edit(null);
        manager.listView.findViewWithTag(mark).findViewById(R.id.downloadSwitch_layout).performClick();
        assertTrue(waitFor(() -> {
            // Each poll also advances the looper by 100 ms, so delayed work posted by the delete
            // can run before the database is checked.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return new DownloadDao(manager).find(mark) == null;
        }));
        // The delete removes the database record, the file, the cache entry and the list row.
        assertTrue(!file.exists());
        assertNull(DownloadCache.get(mark));
        assertEquals(0, manager.listView.getAdapter().getCount());
    }

    @Test
    public void pluginInstallRecordsItAndHistoryInstallsAnEarlierVersion() throws Exception {
        String v1 = server.games.publishFile("mod1.zip", new byte[3000]);
        String v2 = server.games.publishFile("mod2.zip", new byte[4000]);
        addGame("com.game.mod", "Modded", 0, server.fileUrl("mod.apk"), software("Mod", "1.0", v1, 77));
        // Same package and plugin uid 77, version 2.0 after 1.0; the install takes 2.0 and the
        // history lists the other one.
        addGame("com.game.mod", "Modded", 0, server.fileUrl("mod.apk"), software("Mod", "2.0", v2, 77));
        install("com.game.mod");
        NewBaseDetailActivity detail = openDetail("Modded", "com.game.mod");
        detail.downloadAssistButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(detail).getNextStartedActivity();
        assertEquals(PluginInstallingDialogActivity.class.getName(), dialog.getComponent().getClassName());
        PluginInstallingDialogActivity installing = Robolectric.buildActivity(PluginInstallingDialogActivity.class, dialog).setup().get();
        // The dialog finishes once the plugin is installed and stored under uid 77.
        assertTrue(waitFor(installing::isFinishing));
        assertEquals("2.0", new PluginDao(detail).findByUid(77).getSoftware().getBase().getVersion());
        assertEquals(detail.getString(R.string.installed_assist), detail.downloadAssistButton.getText().toString());

        detail.historyList(null);
        HistoryPluginActivity history = Robolectric.buildActivity(HistoryPluginActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> ((ListView) history.findViewById(R.id.history_list)).getCount() == 1));
        ListView list = (ListView) history.findViewById(R.id.history_list);
        list.performItemClick(null, 0, 0);
        // Picking a history entry sets result code 1 and starts a new installing dialog for the
        // older version.
        assertEquals(1, shadowOf(history).getResultCode());
        PluginInstallingDialogActivity older = Robolectric.buildActivity(PluginInstallingDialogActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(older::isFinishing));
        assertEquals("1.0", new PluginDao(detail).findByUid(77).getSoftware().getBase().getVersion());
    }

    @Test
    public void cancelStopsAndDropsThePluginDownload() throws Exception {
        String url = server.games.publishFile("slow.zip", new byte[200 * 1024]);
        addGame("com.game.slow", "Slow", 0, server.fileUrl("slow.apk"), software("Mod", "1.0", url, 9));
        install("com.game.slow");
        // Slower file sending keeps the 204800-byte plugin download running until cancel is
        // clicked.
        server.fileRate = 50 * 1024;
        NewBaseDetailActivity detail = openDetail("Slow", "com.game.slow");
        detail.downloadAssistButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PluginInstallingDialogActivity installing = Robolectric.buildActivity(PluginInstallingDialogActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        String mark = String.valueOf(FileNameUtils.checksum(url));
        assertTrue(waitFor(() -> DownloadCache.get(mark) != null && DownloadCache.get(mark).currentLength > 0));
        File file = DownloadCache.get(mark).file;
        // Cancel finishes the dialog, drops the task and its partial file, stores no plugin record
        // and restores the download label.
        detail.downloadAssistCancel.performClick();
        assertTrue(waitFor(installing::isFinishing));
        assertNull(DownloadCache.get(mark));
        assertTrue(!file.exists());
        assertNull(new PluginDao(detail).findByUid(9));
        assertEquals(detail.getString(R.string.download_assist), detail.downloadAssistButton.getText().toString());
    }

    @Test
    public void pluginNeedsTheGameInstalledFirst() throws Exception {
        addGame("com.game.absent", "Absent", 0, server.fileUrl("absent.apk"), software("Mod", "1.0", server.fileUrl("m.zip"), 5));
        NewBaseDetailActivity detail = openDetail("Absent", "com.game.absent");
        // Without the game installed, the plugin button starts no activity and shows a dialog
        // instead.
        detail.downloadAssistButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
