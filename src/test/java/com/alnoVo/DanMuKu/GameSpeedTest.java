/*
 * Drives the game speed panel from end to end. A game with a speed plugin is launched through
 * AppLauncher, the floating service opens the speed panel, and button taps are checked against the
 * value shown and against the tick broadcasts sent to the game's package. The speed value lives in
 * static state of GameSpeedView, which the test resets first and then sees carry over to a
 * reopened panel and to another game.
 */
package com.alnoVo.DanMuKu;

import static com.alnoVo.DanMuKu.FloatWindowTest.top;
import static com.alnoVo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.View.GameSpeedView;
import com.alnoVo.GameSpeed.XXIpcGameSpeedController;
import com.alnoVo.Utils.AppLauncher;
import com.alnoVo.config.ServerConfig;
import com.alnoVo.db.PluginDao;
import com.protocol.model.TaskProtocol;
import com.xmodgamesmax.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class GameSpeedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private ServiceController<DanMuKuService> service;

    @After
    public void tearDown() {
        // Both fields are set inside the test; by this point service may be the second one,
        // started for the plain game.
        service.destroy();
        server.stop();
    }

    /** The ticks sent to the game's speed hook so far. */
    private List<Integer> ticks(String pkg) {
        List<Integer> ticks = new ArrayList<Integer>();
        // Reads every broadcast the app has sent so far and keeps those with the set-speed action
        // aimed at pkg; a missing tick extra reads as 0.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (XXIpcGameSpeedController.ACTION_SET_SPEED.equals(i.getAction()) && pkg.equals(i.getPackage())) {
                ticks.add(i.getIntExtra(XXIpcGameSpeedController.EXTRA_TICK, 0));
            }
        }
        return ticks;
    }

    private GameSpeedView openSpeedPanel() {
        // On the floating entry, a tap opens the main panel first; when a panel is already open,
        // the search goes straight to its entries.
        if (top() == service.get().floatView) {
            top().performClick();
        }
        ViewGroup entries = (ViewGroup) top().findViewById(R.id.main_panel_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            // Entries are matched by their visible title; if none matches, the cast below throws.
            if (((TextView) entries.getChildAt(i)).getText().toString().equals(app.getString(R.string.float_game_speed_title))) {
                entries.getChildAt(i).performClick();
            }
        }
        return (GameSpeedView) top();
    }

    private static String shown(GameSpeedView panel) {
        // The value is shown in two views, a whole part and a fraction part, joined here as for
        // example 1.0.
        return panel.valueLeftText.getText() + "." + panel.valueRightText.getText();
    }

    @Test
    public void plusPlusMinusThenStartSendsTheTickOfTheValueShownAndStopSendsNormal() throws Exception {
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        TaskProtocol.Software plugin = TaskProtocol.Software.newBuilder().setUid(31)
                .setBase(TaskProtocol.Base.newBuilder().setName("Speed Mod").setVersion("1.0")).build();
        server.games.addGame(TaskProtocol.GameSoftData.newBuilder().setPackageName("com.game.fast").setAssist(true)
                .setGame(TaskProtocol.Software.newBuilder().setBase(TaskProtocol.Base.newBuilder().setName("Fast"))).setPlugin(plugin).build());
        // Records the plugin as installed, so the service finds a current plugin for the game.
        new PluginDao(app).add(plugin, "/sdcard/mod.zip");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.game.fast";
        launcher.activityInfo.name = "com.game.fast.Main";
        // A launcher activity for the package lets AppLauncher resolve and start the game.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.game.fast"), launcher);

        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        assertTrue(AppLauncher.launch("com.game.fast", app, "Fast"));
        // The service is built from the intent that AppLauncher started, so it gets that launch's
        // extras.
        service = Robolectric.buildService(DanMuKuService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The plugin loads asynchronously, so the panel is opened only once the plugin is known.
        assertTrue(waitFor(() -> DanMuKuService.pluginManager.getCurrentPlugin() != null));
        GameSpeedView.resetState();
        GameSpeedView panel = openSpeedPanel();
        assertEquals("0.0", shown(panel));

        panel.findViewById(R.id.setting_add_params).performClick();
        panel.findViewById(R.id.setting_add_params).performClick();
        panel.findViewById(R.id.setting_sub_params).performClick();
        assertEquals("1.0", shown(panel));
        panel.findViewById(R.id.setting_switch).performClick();
        panel.findViewById(R.id.setting_switch).performClick();
        // One tick per change is expected: 1.0 sends 2000, 2.0 sends 3000, and back at 1.0 sends
        // 2000. The first switch tap then sends the normal 1000, and the second sends 2000 again
        // for the 1.0 shown.
        assertEquals(List.of(2000, 3000, 2000, 1000, 2000), ticks("com.game.fast"));

        panel.findViewById(R.id.setting_sub_params).performClick();
        panel.findViewById(R.id.setting_sub_params).performClick();
        panel.findViewById(R.id.setting_edit_params_bg).performClick();
        panel.findViewById(R.id.setting_add_params).performClick();
        assertEquals("-0.9", shown(panel));
        // After the first five ticks, the two minus taps send 1000 and 500. After the tap on the
        // value's background, the plus that leads to -0.9 sends 526.
        assertEquals(List.of(1000, 500, 526), ticks("com.game.fast").subList(5, 8));

        panel.findViewById(R.id.exit_button).performClick();
        // A new panel shows the value left behind, so the value outlives the view.
        assertEquals("-0.9", shown(openSpeedPanel()));

        service.destroy();
        service = FloatWindowTest.startFor("com.game.plain", "Plain");
        openSpeedPanel().findViewById(R.id.setting_add_params).performClick();
        assertEquals("-0.8", shown((GameSpeedView) top()));
        // For a game started with no plugin set up, the same value carries on and moves to -0.8,
        // but no tick reaches that package.
        assertEquals(0, ticks("com.game.plain").size());
    }
}
