/*
 * Robolectric tests of the floating window service. The service starts for a game and shows an
 * entry window, and the page stack in DanMuKuManager opens, stacks and closes panels over that
 * entry. Helpers read the shadow window manager to find which windows are visible and which one is
 * on top, and other tests reuse startFor and top. Each test starts a fresh service in setUp and
 * destroys it in tearDown.
 */
package com.alnoVo.DanMuKu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.EventListener;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.View.CommonDialogView;
import com.alnoVo.DanMuKu.View.FeedbackView;
import com.alnoVo.DanMuKu.View.MainPanelView;
import com.alnoVo.TestSupport;
import com.alnoVo.View.LoadingSplashADActivity;
import com.alnoVo.config.ServerConfig;
import com.protocol.model.ProductApi;
import com.protocol.model.TaskProtocol;
import com.xmodgamesmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    private ServiceController<DanMuKuService> service;

    /** Starts the service the way a game launch does. */
    public static ServiceController<DanMuKuService> startFor(String pkg, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DanMuKuService.class);
        intent.putExtra(DanMuKuService.EXTRA_PACKAGE, pkg);
        intent.putExtra(DanMuKuService.EXTRA_NAME, name);
        // Running create and then startCommand, with flags 0 and start id 1, calls onCreate and
        // onStartCommand with the game extras.
        return Robolectric.buildService(DanMuKuService.class, intent).create().startCommand(0, 1);
    }

    /** The windows on screen, bottom first (hidden ones left out). */
    public static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = new ArrayList<View>();
        // The shadow lists views in the order they were added, so the last visible one is the one
        // drawn on top.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.getVisibility() == View.VISIBLE) {
                shown.add(v);
            }
        }
        return shown;
    }

    public static View top() {
        List<View> views = windows();
        // Throws IndexOutOfBoundsException when no window is visible.
        return views.get(views.size() - 1);
    }

    @Before
    public void setUp() {
        service = startFor("com.example.game", "Example Game");
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void theServiceShowsTheEntryAndATapOpensTheMainPanel() {
        assertEquals("com.example.game", DanMuKuService.gamePackage);
        assertEquals("Example Game", DanMuKuService.gameName);
        assertEquals(1, windows().size());
        top().performClick();
        assertTrue(top() instanceof MainPanelView);
        assertEquals(1000, DanMuKuManager.getTopViewId());
        // There is still one visible window, so the entry does not count as visible while the
        // panel shows.
        assertEquals(1, windows().size());
    }

    @Test
    public void backThroughTwoPagesLeavesTheFirstThenTheEntry() {
        DanMuKuManager.showView(1000, null);
        View panel = top();
        DanMuKuManager.showView(1013, null);
        assertTrue(top() instanceof FeedbackView);
        top().findViewById(R.id.btn_action_bar_left).performClick();
        // The feedback page's back button pops that page, and the very same panel instance comes
        // back rather than a new one.
        assertSame(panel, top());
        DanMuKuManager.goBack();
        // A top id of -1 means the stack holds no page, and the service's floating entry is on top
        // again.
        assertEquals(-1, DanMuKuManager.getTopViewId());
        assertSame(service.get().floatView, top());
    }

    @Test
    public void aDialogButtonRunsItsListenerAndLeavesThePageUnder() {
        DanMuKuManager.showView(1000, null);
        View panel = top();
        final boolean[] ran = {false};
        // The listener records whether the dialog flag is already cleared when it runs, so ran[0]
        // shows that the listener runs after the dialog is dismissed.
        DanMuKuManager.showDialog("Title", "Sure?", "No", "Yes", null, v -> ran[0] = DanMuKuManager.isDialogShowing == false, false);
        assertTrue(DanMuKuManager.isDialogShowing);
        assertTrue(top() instanceof CommonDialogView);
        top().findViewById(R.id.positive).performClick();
        // Runs the tasks the click queued on the main looper before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);
        assertFalse(DanMuKuManager.isDialogShowing);
        // The dialog is not a page: closing it leaves the panel on top, with 1000 still the top
        // id.
        assertSame(panel, top());
        assertEquals(1000, DanMuKuManager.getTopViewId());
    }

    /**
     * Builds the minimal record the server returns for a game: a package, a name and an icon URL.
     */
    private static TaskProtocol.GameSoftData game(String pkg, String name) {
        return TaskProtocol.GameSoftData.newBuilder().setPackageName(pkg).setGame(TaskProtocol.Software.newBuilder()
                .setBase(TaskProtocol.Base.newBuilder().setName(name))
                .setIcon(ProductApi.AvatarUpload.newBuilder().setUrl("icon.png"))).build();
    }

    @Test
    public void theMainPanelRecommendsOtherGamesAndADownloadOpensTheirDetail() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // The app's server URL is pointed at a local replacement server, so the panel loads its
        // game list from that server.
        ServerConfig.applyServerUrl(server.url());
        server.games.addGame(game("com.example.game", "Example Game"));
        server.games.addGame(game("com.other.game", "Other Game"));
        try {
            top().performClick();
            ListView list = (ListView) top().findViewById(R.id.main_panel_recommend);
            // Loading is asynchronous. waitFor polls until the list holds one row, the other game,
            // because the current game is left out.
            assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 1));
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Other Game", ((android.widget.TextView) row.findViewById(R.id.tv_content)).getText().toString());
            row.findViewById(R.id.btn_download).performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(LoadingSplashADActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("com.other.game", next.getStringExtra("KEY_PKG_NAME"));
            // Download launches the splash activity for the chosen package and closes every page.
            assertEquals(-1, DanMuKuManager.getTopViewId());
        } finally {
            // Runs even when an assertion fails, so the server does not outlive the test.
            server.stop();
        }
    }

    @Test
    public void eventsReachEachListenerOnceEvenWhenOneLeavesDuringDelivery() throws Exception {
        final List<String> got = new ArrayList<String>();
        EventListener leaving = new EventListener() {
            @Override
            public void onEvent(int id, Object... args) {
                got.add("leaving");
                EventManager.getInstance().unregister(1010, this);
            }
        };
        EventListener staying = (id, args) -> got.add("staying " + args[0]);
        EventManager.getInstance().register(1010, leaving);
        EventManager.getInstance().register(1010, staying);
        // staying is registered twice, yet the expected list shows one delivery per event, so a
        // duplicate registration counts once.
        EventManager.getInstance().register(1010, staying);
        Thread sender = new Thread(() -> EventManager.getInstance().sendEvent(1010, "a"));
        sender.start();
        sender.join();
        // Nothing is delivered on the sending thread; delivery waits for the main looper.
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Sent on the main thread, this event arrives before the assertion without an idle call.
        // leaving, already unregistered, does not get it.
        EventManager.getInstance().sendEvent(1010, "b");
        // EventManager is a shared singleton, so the remaining listener is removed before the test
        // ends.
        EventManager.getInstance().unregister(1010, staying);
        assertEquals("[leaving, staying a, staying b]", got.toString());
    }
}
