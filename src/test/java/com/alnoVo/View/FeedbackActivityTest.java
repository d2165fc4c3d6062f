/*
 * Robolectric tests drive the feedback screen the way a user reaches it: they open it from the
 * main screen's feedback entry, fill in its two text fields and call clickSend directly. Each test
 * gets its own ReplacementServer, and its URL is applied through ServerConfig before any activity
 * is built, so sends go to that server and the test can read what it received. A send may finish
 * in the background, so each outcome is polled with TestSupport.waitFor before the toast, the
 * finishing state or the server's received list is checked.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alnoVo.TestSupport;
import com.alnoVo.config.ServerConfig;
import com.protocol.model.ProductApi;
import com.xmodgamesmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Long enough to pass the length check that rejects the short text in
     * checksStopABadFormBeforeSending.
     */
    private static final String LONG_TEXT = "The download stops at half way every time I try it.";
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        // This must run before any activity is built, so that the screen's requests go to this
        // test's server.
        ServerConfig.applyServerUrl(server.url());
    }

    @After
    public void tearDown() {
        // Each test starts a fresh server, so stopping it here keeps one test's received feedback
        // out of the next test.
        server.stop();
    }

    private FeedbackActivity openFromMain() {
        return controllerFromMain().setup().get();
    }

    /**
     * The screen is reached through the intent the main screen actually starts, so any extras set
     * by the feedback entry are present in every test. The controller is returned unstarted, so
     * each caller chooses the lifecycle steps.
     */
    private ActivityController<FeedbackActivity> controllerFromMain() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.main_entries).findViewWithTag("feedback").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FeedbackActivity.class, next);
    }

    private void send(FeedbackActivity activity, String content, String contact) {
        ((EditText) activity.findViewById(R.id.content)).setText(content);
        ((EditText) activity.findViewById(R.id.contact)).setText(contact);
        // The click handler is called directly with a null view instead of clicking a button.
        activity.clickSend(null);
    }

    @Test
    public void feedbackReachesTheServerAndTheScreenCloses() throws Exception {
        FeedbackActivity activity = openFromMain();
        send(activity, LONG_TEXT, "player@example.com");
        // The send is complete only once the activity is finishing, so the toast and server checks
        // wait until then.
        assertTrue(TestSupport.waitFor(activity::isFinishing));
        assertEquals(activity.getString(R.string.feedback_send_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.feedback.received.size());
        assertEquals(LONG_TEXT, server.feedback.received.get(0).getContent());
        assertEquals("player@example.com", server.feedback.received.get(0).getContact());
        // The source is not set by the form, which only fills content and contact, so this checks
        // that the screen tags its own submissions.
        assertEquals(ProductApi.FeedbackSource.PI_Xmodgames, server.feedback.received.get(0).getSource());
    }

    @Test
    public void checksStopABadFormBeforeSending() throws Exception {
        FeedbackActivity activity = openFromMain();
        // Each rejected form leaves the screen open with a toast, and the same activity is reused
        // for the next try.
        send(activity, "Too short", "player@example.com");
        assertEquals(activity.getString(R.string.feedback_less_30), ShadowToast.getTextOfLatestToast());
        send(activity, LONG_TEXT, "not a contact");
        assertEquals(activity.getString(R.string.feedback_check_email), ShadowToast.getTextOfLatestToast());
        // A phone number passes the contact check, so the check accepts more than email addresses.
        send(activity, LONG_TEXT, "+44 20 7946 0958");
        assertTrue(TestSupport.waitFor(activity::isFinishing));
        // Exactly one submission shows that neither rejected form reached the server.
        assertEquals(1, server.feedback.received.size());
    }

    @Test
    public void textTypedBeforeLeavingIsStillThereOnReturn() {
        ActivityController<FeedbackActivity> first = controllerFromMain().setup();
        ((EditText) first.get().findViewById(R.id.content)).setText("An earlier draft");
        // The first screen is fully destroyed, so the draft can only come back through something
        // that outlives that activity instance.
        first.pause().stop().destroy();
        ActivityController<FeedbackActivity> screen = controllerFromMain().setup();
        EditText content = (EditText) screen.get().findViewById(R.id.content);
        assertEquals("An earlier draft", content.getText().toString());
        content.setText("An earlier draft, and more typed this time");
        // A stop and restart of the same instance must also keep later edits, not just the draft
        // from the destroyed screen.
        screen.pause().stop().restart().start().resume();
        assertEquals("An earlier draft, and more typed this time", content.getText().toString());
    }

    @Test
    public void aServerThatIsDownGivesTheFailureToast() throws Exception {
        FeedbackActivity activity = openFromMain();
        // Stopping the server before the send makes the request fail.
        server.stop();
        send(activity, LONG_TEXT, "player@example.com");
        String fail = activity.getString(R.string.feedback_send_fail);
        assertTrue(TestSupport.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast())));
        // A failed send leaves the screen open, unlike a successful one.
        assertFalse(activity.isFinishing());
    }
}
