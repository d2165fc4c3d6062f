/*
 * Tests SplashActivity under Robolectric against a ReplacementServer that is started fresh for
 * each test, with ServerConfig pointed at its URL. Splash-ad tests need two launches: the first
 * only fetches the server's splash ad into AdManager and moves on to MainActivity, and the second
 * shows that ad. Notification tests pass a Base64 PushInfo in NOTIFICATION_EXTRA. Each test then
 * checks which screen is started and with which extras. Every check of a started screen goes
 * through next(), which drains the main looper before taking the next started intent.
 */
package com.alnoVo.View;

import static com.alnoVo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.ad.AdManager;
import com.alnoVo.config.ServerConfig;
import com.proto.message.AdProtocol;
import com.proto.message.PushProtocol;
import com.proto.message.PushProtocol.PushInfo.Type;
import com.protocol.model.TaskProtocol;
import com.xmodgamesmax.R;
import com.xxlib.utils.prefs.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import xmodserver.ReplacementServer;

/** The splash ad from the server replacement, the ad page, and notification taps routed by SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    /**
     * Created in setUp and stopped in tearDown, so ads, games and image files added through it
     * last for one test only.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        // Stores a version under the first-start key before any splash is built, so every launch
        // in these tests sees that key already set.
        PrefsStore.putString(SplashActivity.FIRST_START_KEY, "1.0.0");
        // A static flag that other tests' never-destroyed MainActivity leaves set.
        MainActivity.isAlive = false;
    }

    @After
    public void tearDown() {
        // JUnit runs this after a failed assertion too, so the server is always stopped.
        server.stop();
    }

    /**
     * Encodes a 72x128 RGB image as PNG bytes, so the ad has a real image file that can be
     * decoded. The missing-image test passes null instead.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(72, 128, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Left unbuilt so each test can add a skip flag, jump type or URL. For example, ad(7) has
     * title "Ad 7" and asks for 3 seconds of display, which the timing checks below rely on.
     */
    private static AdProtocol.AdInfo.Builder ad(int id) {
        return AdProtocol.AdInfo.newBuilder().setId(id).setTitle("Ad " + id).setShowSeconds(3);
    }

    /**
     * Idles the looper first so that work already posted, such as a startActivity from a handler,
     * has run. It does not move the clock. getNextStartedActivity removes the intent it returns,
     * so a second call gives the following start, or null when there is none.
     */
    private static Intent next(ActivityController<?> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** Puts the ad on the server, runs a start (which fetches it) and returns the next start. */
    private ActivityController<SplashActivity> secondStartWith(AdProtocol.AdInfo ad) throws Exception {
        // Passing true makes this the ad that getSplashAd answers with. Because image bytes are
        // given, the ad's image is rewritten to a file URL on the server.
        server.ads.add(ad, png(), true);
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        // The first launch fetches in the background, so this polls until AdManager holds this
        // very ad id and has an image URL. Only then will the second launch have an ad to show.
        assertTrue(waitFor(() -> AdManager.getCurrent() != null && AdManager.getCurrent().detail.getId() == ad.getId()
                && AdManager.getCurrent().imageUrl != null));
        // Five seconds is enough for the first splash's own timer to start MainActivity. The
        // assertion that follows also shows that the first launch ends without the ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(MainActivity.class.getName(), next(first).getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    @Test
    public void secondStartShowsTheServersAdWithSkipAndSkipMovesOnToMain() throws Exception {
        // The ad asks for 3 seconds of display, so after 2000 ms nothing may have started yet.
        // Only the skip click moves on to MainActivity, before the timer, and it finishes the
        // splash.
        ActivityController<SplashActivity> splash = secondStartWith(ad(7).setShowSkip(1).build());
        assertEquals(View.VISIBLE, splash.get().findViewById(R.id.splash_ad_iv_splash_img).getVisibility());
        assertEquals(View.VISIBLE, splash.get().findViewById(R.id.splash_ad_btn_skip).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(next(splash));
        splash.get().findViewById(R.id.splash_ad_btn_skip).performClick();
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void tapOnAGameAdOpensItsDetailAndOnAnotherAdItsUrl() throws Exception {
        // The detail screen opened at the end of the tap path takes the game's name from this
        // server entry.
        server.games.addGame(TaskProtocol.GameSoftData.newBuilder().setPackageName("com.game.one").setGame(TaskProtocol.Software
                .newBuilder().setBase(TaskProtocol.Base.newBuilder().setName("Game One").setVersion("1.0"))).build());
        // Jump type 1 with a package name marks this as a game ad. It sets no skip flag, so the
        // skip button must be GONE.
        ActivityController<SplashActivity> splash = secondStartWith(ad(8).setJumpType(1)
                .setPkgName("com.game.one").setAppName("Game One").build());
        assertEquals(View.GONE, splash.get().findViewById(R.id.splash_ad_btn_skip).getVisibility());
        splash.get().findViewById(R.id.splash_ad_iv_splash_img).performClick();
        Intent loading = next(splash);
        assertEquals(LoadingSplashADActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(1, loading.getIntExtra("KEY_SPLASH_AD_TYPE", 0));
        assertEquals("com.game.one", loading.getStringExtra("KEY_PKG_NAME"));
        // After the tap, the splash's timer must not also start MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(next(splash));
        // The loading page fetches the game and finishes itself; the intent it leaves behind is
        // then built as the detail screen.
        ActivityController<LoadingSplashADActivity> page = Robolectric.buildActivity(LoadingSplashADActivity.class, loading).setup();
        assertTrue(waitFor(page.get()::isFinishing));
        NewBaseDetailActivity detail = Robolectric.buildActivity(NewBaseDetailActivity.class, next(page)).setup().get();
        assertEquals("Game One", ((TextView) detail.findViewById(R.id.game_name)).getText().toString());

        // A second call replaces the server's splash ad with id 9 and waits for AdManager to hold
        // it. This ad has only a URL, so a tap gives a view intent on that URL.
        splash = secondStartWith(ad(9).setUrl("https://ads.test/9").build());
        splash.get().findViewById(R.id.splash_ad_iv_splash_img).performClick();
        assertEquals("https://ads.test/9", next(splash).getDataString());
    }

    @Test
    public void anAdWhoseImageIsMissingGivesThePlainSplash() throws Exception {
        // No bytes are given, so add keeps this file URL, which points to a file that is never
        // written.
        server.ads.add(ad(6).setShowSkip(1).setImage(server.fileUrl("gone.png")).build(), null, true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Unlike secondStartWith, this does not wait for an image URL, since the image can never
        // be loaded.
        assertTrue(waitFor(() -> AdManager.getCurrent() != null));
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The skip button stays hidden even though the ad asks for it. The splash is finishing
        // within 2000 ms, short of the ad's 3 seconds, so the plain splash ran.
        assertEquals(View.GONE, splash.get().findViewById(R.id.splash_ad_btn_skip).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void adPageOpensTheAdsGameOrUrl() throws Exception {
        // Passing false stores these ads only for loadActivity and leaves the splash ad unset. Id
        // 5 is never stored, so the server answers result 1 and the page starts nothing, giving
        // null.
        server.ads.add(ad(3).setPkgName("com.game.two").setAppName("Game Two").build(), null, false);
        server.ads.add(ad(4).setUrl("https://ads.test/4").build(), null, false);
        Intent game = adPage(3);
        assertEquals(LoadingSplashADActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("com.game.two", game.getStringExtra("KEY_PKG_NAME"));
        assertEquals("https://ads.test/4", adPage(4).getDataString());
        assertNull(adPage(5));
    }

    /**
     * Opens the ad page as an activity-detail tap does (type 3 with an activity id). It waits for
     * the page to finish on its own and returns what it started.
     */
    private Intent adPage(int id) throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), LoadingSplashADActivity.class)
                .putExtra("KEY_SPLASH_AD_TYPE", 3).putExtra("KEY_ACTIVITY_ID", id);
        ActivityController<LoadingSplashADActivity> page = Robolectric.buildActivity(LoadingSplashADActivity.class, in).setup();
        assertTrue(waitFor(page.get()::isFinishing));
        return next(page);
    }

    /**
     * NO_WRAP keeps the Base64 extra on one line with no line breaks.
     */
    private static Intent push(PushProtocol.PushInfo.Builder info) {
        return new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("NOTIFICATION_EXTRA", Base64.encodeToString(info.build().toByteArray(), Base64.NO_WRAP));
    }

    @Test
    public void eachPushKindOpensItsScreen() {
        // Cloned for each case, so every push kind carries the same name and package without one
        // case's type leaking into the next.
        PushProtocol.PushInfo.Builder game = PushProtocol.PushInfo.newBuilder().setName("Game One").setPkg("com.game.one");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                push(game.clone().setType(Type.CXMGPushInfo_Type_GAMEDETAIL))).setup();
        // next only drains what is already due, so each of these intents comes from handling the
        // push itself, not from a timer.
        Intent to = next(splash);
        assertEquals(1, to.getIntExtra("KEY_SPLASH_AD_TYPE", 0));
        assertEquals("com.game.one", to.getStringExtra("KEY_PKG_NAME"));
        // Later taps reach the same (single task) splash as a new intent.
        splash.newIntent(push(game.clone().setType(Type.CXMGPushInfo_Type_ASSISTDETAIL)));
        assertEquals(2, next(splash).getIntExtra("KEY_SPLASH_AD_TYPE", 0));
        splash.newIntent(push(game.clone().setType(Type.CXMGPushInfo_Type_TOOLDETAIL)));
        assertEquals(4, next(splash).getIntExtra("KEY_SPLASH_AD_TYPE", 0));
        splash.newIntent(push(PushProtocol.PushInfo.newBuilder().setType(Type.CXMGPushInfo_Type_ACTIVITYDETAIL).setActivityId(3)));
        assertEquals(3, next(splash).getIntExtra("KEY_ACTIVITY_ID", 0));
        splash.newIntent(push(PushProtocol.PushInfo.newBuilder().setType(Type.CXMGPushInfo_Type_ASSISTHISTORYLIST).setUid(42)));
        to = next(splash);
        assertEquals(HistoryPluginActivity.class.getName(), to.getComponent().getClassName());
        assertEquals(42, to.getIntExtra("uid", 0));
        splash.newIntent(push(PushProtocol.PushInfo.newBuilder().setType(Type.CXMGPushInfo_Type_URL).setUrl("https://news.test/1")));
        to = next(splash);
        assertEquals(Intent.ACTION_VIEW, to.getAction());
        assertEquals("https://news.test/1", to.getDataString());
        // Even five seconds later, a splash that handled pushes starts nothing more, MainActivity
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(next(splash));
    }

    @Test
    public void unreadablePayloadMovesOnLikeNone() {
        // One payload is plain text and the other is a Base64 string over a few raw bytes. Both
        // must end the same way as a launch with no payload.
        for (String payload : new String[] {"not a push", Base64.encodeToString(new byte[] {8, 99, 18}, Base64.NO_WRAP)}) {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("NOTIFICATION_EXTRA", payload)).setup();
            assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        }
    }
}
