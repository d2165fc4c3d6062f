/*
 * Robolectric tests cover the my-games flow: adding installed apps from AddMyGameListActivity to
 * the main screen's game list, following a downloaded game through install and removal broadcasts,
 * fetching launch packages from the multi-launch screen, and starting a game with or without its
 * floating window service. Each test starts a ReplacementServer and applies its URL before any
 * screen is built. Installed apps are faked through Robolectric's ShadowPackageManager, and setUp
 * installs Alpha and Beta. Screens are opened through the intents the previous screen actually
 * starts, and background work is awaited with waitFor or by idling the main looper before
 * asserting.
 */
package com.alnoVo.View;

import static com.alnoVo.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.Widget.ExDetailDownloadController;
import com.alnoVo.cache.DownloadCache;
import com.alnoVo.config.ServerConfig;
import com.protocol.model.ProductApi;
import com.protocol.model.TaskProtocol;
import com.xxlib.utils.common.FileNameUtils;
import com.alnoVo.plugin.PluginManager;
import com.xmodgamesmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MyGamesTest {
    private ReplacementServer server;
    /**
     * A shadow of the application's package manager, so apps installed or removed here are what
     * the screens see when they query installed packages.
     */
    private final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    @Before
    public void setUp() throws Exception {
        com.alnoVo.TestSupport.clearFileProviderCache();
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        install("com.game.alpha", "Alpha");
        install("com.game.beta", "Beta");
    }

    @After
    public void tearDown() {
        // DownloadCache is reached statically and so outlives each test's activities, so its tasks
        // are cleared to keep downloads out of the next test.
        DownloadCache.getTasks().clear();
        server.stop();
    }

    private void install(String pkg, String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Every fake package gets version code 7, the same value that confirmLaunch and
        // launchFromMyGames pass to PluginManager.addGame.
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The non-localized label is the name the tests later match against candidate and row
        // names.
        info.applicationInfo.nonLocalizedLabel = name;
        pm.installPackage(info);
    }

    /**
     * Items are read through String.valueOf, so each row name is whatever the item's toString
     * returns.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    private AddMyGameListActivity openAdd(MainActivity main) {
        main.findViewById(R.id.main_entries).findViewWithTag("add_game").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AddMyGameListActivity add = Robolectric.buildActivity(AddMyGameListActivity.class, intent).setup().get();
        // The candidate list is refreshed once on open. addedGameShowsInMyGamesAndLeavesTheAddList
        // refreshes it again and still expects only two rows, so a repeated refresh must not
        // duplicate candidates.
        add.refreshGetLocalGame(null);
        return add;
    }

    private static List<String> candidates(AddMyGameListActivity add) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < add.candidateApps.size(); i++) {
            names.add(add.candidateApps.get(i).getAppName());
        }
        return names;
    }

    @Test
    public void addedGameShowsInMyGamesAndLeavesTheAddList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AddMyGameListActivity add = openAdd(main);
        add.refreshGetLocalGame(null);
        ListView list = (ListView) add.findViewById(R.id.my_app_list);
        assertEquals(2, list.getAdapter().getCount());
        // The position is looked up by name, so the click does not depend on candidate order.
        int beta = candidates(add).indexOf("Beta");
        // The click passes a null view and only a position, so selection must be keyed on
        // position.
        list.performItemClick(null, beta, 0);
        // The footer counts the current selections, one here.
        assertEquals("Add(1)", add.footerText.getText().toString());
        add.add(null);
        assertEquals(add.getString(R.string.add_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // The add screen's OK result is delivered to the main screen by hand, which is what makes
        // the main screen refresh its list.
        shadowOf(main).receiveResult(new Intent(main, AddMyGameListActivity.class), Activity.RESULT_OK, null);
        assertEquals(java.util.Arrays.asList("Beta"), rows((ListView) main.findViewById(R.id.my_game_list)));
        add = openAdd(main);
        // Beta is already added, so it must no longer be offered, leaving only Alpha.
        assertEquals(java.util.Arrays.asList("Alpha"), candidates(add));
        ((ListView) add.findViewById(R.id.my_app_list)).performItemClick(null, 0, 0);
        add.add(null);
        shadowOf(main).receiveResult(new Intent(main, AddMyGameListActivity.class), Activity.RESULT_OK, null);
        // Alpha is listed before Beta even though Beta was added first.
        assertEquals(java.util.Arrays.asList("Alpha", "Beta"), rows((ListView) main.findViewById(R.id.my_game_list)));
        // Once both installed games are added, a freshly opened add screen has no candidates and
        // shows its empty view.
        assertEquals(android.view.View.VISIBLE, openAdd(main).emptyView.getVisibility());
    }

    @Test
    public void installingOrRemovingAPackageUpdatesTheDetailAndTheAddList() throws Exception {
        // A 5000-byte file is published and its URL returned for the game entry. The checksum of
        // the same URL later tags this download's row in the download manager.
        String url = server.games.publishFile("gamma.apk", new byte[5000]);
        server.games.addGame(TaskProtocol.GameSoftData.newBuilder().setPackageName("com.game.gamma").setGame(TaskProtocol.Software.newBuilder()
                .setBase(TaskProtocol.Base.newBuilder().setName("Gamma").setVersion("1.0").setFile(ProductApi.AvatarUpload.newBuilder().setUrl(url)))).build());
        // The loading splash gets the game's name and package as extras, and it starts the detail
        // screen before finishing.
        Activity loading = Robolectric.buildActivity(LoadingSplashADActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoadingSplashADActivity.class)
                .putExtra("KEY_SPLASH_AD_TYPE", 1).putExtra("KEY_APP_NAME", "Gamma").putExtra("KEY_PKG_NAME", "com.game.gamma")).setup().get();
        assertTrue(waitFor(loading::isFinishing));
        NewBaseDetailActivity detail = Robolectric.buildActivity(NewBaseDetailActivity.class, shadowOf(loading).getNextStartedActivity()).setup().get();
        ExDetailDownloadController button = (ExDetailDownloadController) detail.findViewById(R.id.download_button);
        button.performClick();
        // The download runs in the background, so the button's state is polled until it reports
        // that the download is finished.
        assertTrue(waitFor(() -> button.currentState == ExDetailDownloadController.DownloadState.DOWNLOADFINISH));
        AddMyGameListActivity add = openAdd(Robolectric.buildActivity(MainActivity.class).setup().get());

        // The package manager is changed first and the broadcasts are sent afterwards, so
        // receivers that query installed packages see the new state.
        install("com.game.gamma", "Gamma");
        pm.removePackage("com.game.alpha");
        detail.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.gamma")));
        detail.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.game.alpha")));
        // Idling the main looper delivers the broadcasts, and any work they post, before the
        // asserts run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ExDetailDownloadController.DownloadState.INSTALLED, button.currentState);
        // Child 1 of the button is the label text view, and after install it offers launch.
        assertEquals(detail.getString(R.string.launch), ((TextView) button.getChildAt(1)).getText().toString());
        DownloadManagerActivity manager = Robolectric.setupActivity(DownloadManagerActivity.class);
        // Laying out the list makes it create row views, so findViewWithTag can find the row.
        manager.listView.layout(0, 0, 480, 800);
        // Each row is tagged with the checksum of its download URL, turned into a string.
        android.view.View item = manager.listView.findViewWithTag(String.valueOf(FileNameUtils.checksum(url)));
        TextView row = (TextView) item.findViewById(R.id.download_state);
        assertEquals(manager.getString(R.string.install_success), row.getText().toString());
        assertEquals(manager.getString(R.string.install_success), ((TextView) item.findViewById(R.id.downloadSwitch)).getText().toString());
        item.findViewById(R.id.downloadSwitch_layout).performClick();
        // Clicking the switch on an installed row starts no activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Alpha's removal and Gamma's install both reach the add screen opened earlier, so its
        // candidates update without reopening it.
        assertEquals(java.util.Arrays.asList("Beta", "Gamma"), candidates(add));

        // Toasts are reset so that the count below covers only the uninstall.
        ShadowToast.reset();
        pm.removePackage("com.game.gamma");
        detail.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.game.gamma")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(detail.getString(R.string.download_detail_install), ((TextView) button.getChildAt(1)).getText().toString());
        // The list is laid out again so the same row view is rebound before its text is checked.
        manager.listView.layout(0, 0, 480, 800);
        // After uninstall, the row goes back to offering install.
        assertEquals(manager.getString(R.string.download_install), row.getText().toString());
    }

    @Test
    public void oneFailedAppMakesTheAddFail() {
        AddMyGameListActivity add = openAdd(Robolectric.buildActivity(MainActivity.class).setup().get());
        ListView list = (ListView) add.findViewById(R.id.my_app_list);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        // Candidate 0 is removed from the package manager after both candidates are selected, so
        // the add meets one app that is no longer installed.
        String gone = add.candidateApps.get(0).getPackageName();
        pm.removePackage(gone);
        add.add(null);
        // A single missing app makes the whole add report failure.
        assertEquals(add.getString(R.string.add_failed), ShadowToast.getTextOfLatestToast());
        // The other selected game is still stored, so a failure does not undo the apps that
        // succeeded.
        List<com.alnoVo.Model.AppInfo> games = new PluginManager(add).getGames();
        assertEquals(1, games.size());
        assertTrue(!games.get(0).getPackageName().equals(gone));
    }

    private MultiLaunchActivity confirmLaunch() {
        // Alpha is stored as a game directly through PluginManager, bypassing the add screen, with
        // the same version code 7 as its fake package.
        new PluginManager(RuntimeEnvironment.getApplication()).addGame("Alpha", "com.game.alpha", 7, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_entries).findViewWithTag("multi_launch").performClick();
        MultiLaunchActivity launch = Robolectric.buildActivity(MultiLaunchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) launch.findViewById(R.id.multi_launch_list);
        // The row view built by the adapter is clicked, which raises the confirm dialog.
        list.getAdapter().getView(0, null, list).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming starts the launch-package fetch in the background, and each caller waits for
        // its outcome.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return launch;
    }

    @Test
    public void multiLaunchFetchesTheLaunchPackageAndHandsItToTheInstaller() throws Exception {
        byte[] apk = new byte[50000];
        // Seeded random bytes give a repeatable payload that a cut-short or altered download would
        // not match.
        new java.util.Random(3).nextBytes(apk);
        server.launches.addLaunchPackage("com.game.alpha", apk);
        MultiLaunchActivity launch = confirmLaunch();
        final Intent[] install = new Intent[1];
        // The install intent appears only when the fetch finishes, so it is polled. It is captured
        // in a one-element array because the lambda can write to an array element but not to a
        // local variable.
        assertTrue(waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // This is the standard MIME type for Android package archives.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File file = new File(com.alnoVo.core.LaunchManager.getInstance().getFilePath());
        // The file saved by LaunchManager must match the server's bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        boolean progress = false;
        // At least one download_change broadcast must name com.game.alpha as its package.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            progress |= "com.alnoVo.download_change".equals(sent.getAction()) && "com.game.alpha".equals(sent.getStringExtra("package"));
        }
        assertTrue(progress);
        // LaunchManager reports that it is no longer running once the install has been handed off.
        assertTrue(!com.alnoVo.core.LaunchManager.getInstance().isRunning());
    }

    @Test
    public void missingLaunchPackageToastsTheFailure() throws Exception {
        // No launch package was added to the server for Alpha, so the fetch fails.
        MultiLaunchActivity launch = confirmLaunch();
        // The failure toast puts the game's name and a colon before the message.
        String expected = "Alpha: " + launch.getString(R.string.view_more_multi_launch_fail);
        assertTrue(waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
        // A failed fetch starts no installer.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Launches Alpha from the main screen's game list and returns the service the detail screen
     * started, or null. The overlays flag sets whether the app may draw over other apps.
     */
    private Intent launchFromMyGames(boolean overlays) throws Exception {
        ShadowSettings.setCanDrawOverlays(overlays);
        ComponentName game = new ComponentName("com.game.alpha", "com.game.alpha.Main");
        // Registering a launcher activity lets the package manager resolve a launch intent for
        // Alpha.
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);
        // The server's game entry lets the loading splash open Alpha's detail screen. The entry
        // carries no file URL.
        server.games.addGame(TaskProtocol.GameSoftData.newBuilder().setPackageName("com.game.alpha")
                .setGame(TaskProtocol.Software.newBuilder().setBase(TaskProtocol.Base.newBuilder().setName("Alpha").setVersion("1.0"))).build());
        new PluginManager(RuntimeEnvironment.getApplication()).addGame("Alpha", "com.game.alpha", 7, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView games = (ListView) main.findViewById(R.id.my_game_list);
        games.performItemClick(null, 0, 0);
        Activity loading = Robolectric.buildActivity(LoadingSplashADActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(loading::isFinishing));
        NewBaseDetailActivity detail = Robolectric.buildActivity(NewBaseDetailActivity.class, shadowOf(loading).getNextStartedActivity()).setup().get();
        // Alpha is installed, so the download button launches the game instead of downloading it.
        detail.findViewById(R.id.download_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The game's launcher activity must start whatever the overlay permission is.
        assertEquals(game, shadowOf(detail).getNextStartedActivity().getComponent());
        // The result is null when the detail screen started no service.
        return shadowOf(detail).getNextStartedService();
    }

    @Test
    public void launchingAGameStartsItAndTheFloatingWindowForIt() throws Exception {
        Intent service = launchFromMyGames(true);
        // The floating window service gets the game's package and name as extras.
        assertEquals(DanMuKuService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.game.alpha", service.getStringExtra(DanMuKuService.EXTRA_PACKAGE));
        assertEquals("Alpha", service.getStringExtra(DanMuKuService.EXTRA_NAME));
    }

    @Test
    public void withoutOverlaysOnlyTheGameStarts() throws Exception {
        // Without overlay permission no service is started, while the helper's own assert shows
        // the game still launches.
        assertEquals(null, launchFromMyGames(false));
    }
}
