/*
 * Follows start-up from the splash screen as Android lifecycle calls drive it, printing each
 * screen reached. The value stored under FIRST_START_KEY decides the route. When it is unset the
 * splash passes through the guide; "1.0.0" goes straight home; "0" again gets the guide. Each test
 * idles the main looper for 2 seconds so the splash's delayed start can fire. The last test checks
 * that the splash starts its next screen at most once, and none after the user leaves.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alnoVo.config.ServerConfig;
import com.xxlib.utils.prefs.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import xmodserver.ReplacementServer;

/** The app's start as Android runs it: `mvn -B test -Dtest=AppStartTest` prints the screens it reaches. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        // isAlive is static, so it is cleared to keep a value from an earlier test out of this
        // start.
        MainActivity.isAlive = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent next(ActivityController<?> controller, Class<?> expected) {
        // Takes the next started activity, prints it and asserts its class; a missing intent would
        // throw before the assertion.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        System.out.println("reached: " + next.getComponent().getShortClassName());
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void firstStartGoesThroughTheGuideToTheHome() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        System.out.println("reached: SplashActivity");
        // Two seconds of looper time let the splash's delayed start fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent guideIntent = next(splash, GuideActivity.class);
        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup();
        guide.get().findViewById(com.xmodgamesmax.R.id.guide_start).performClick();
        assertTrue(guide.get().isFinishing());
        // Finishing the guide brings the splash back, and resuming it is what starts the main
        // activity.
        splash.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        next(splash, MainActivity.class);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void laterStartOfTheSameVersionGoesStraightHome() {
        // Storing 1.0.0, the app's version, marks this as a later start.
        PrefsStore.putString(SplashActivity.FIRST_START_KEY, "1.0.0");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        next(splash, MainActivity.class);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void leavingTheSplashEarlyOpensTheNextScreenOnlyOnce() {
        PrefsStore.putString(SplashActivity.FIRST_START_KEY, "0");
        // Frames would run the splash's fade to its end, and the clock with it.
        ShadowChoreographer.setPaused(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Leaving and returning before the delay passes must not make the guide start twice once
        // the delay fires.
        splash.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        next(splash, GuideActivity.class);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back, then pause, stop and destroy before the delay passes; the delayed start must then
        // open nothing.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
