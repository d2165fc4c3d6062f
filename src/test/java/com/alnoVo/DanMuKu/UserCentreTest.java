/*
 * Tests the floating user centre starting without a login: logging in and out, a refused password,
 * the forgot-password and feedback forms, and the help page. Each test starts a new
 * ReplacementServer with one account, clears the AccountStore records and starts the floating
 * service for a game package. Pages are driven by clicks on top(), and steps that wait on a server
 * reply poll with TestSupport.waitFor.
 */
package com.alnoVo.DanMuKu;

import static com.alnoVo.DanMuKu.FloatWindowTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.View.CommonDialogView;
import com.alnoVo.DanMuKu.View.WebPageView;
import com.alnoVo.DanMuKu.View.profile.UserForgotPwdView;
import com.alnoVo.DanMuKu.View.profile.UserLoginView;
import com.alnoVo.DanMuKu.View.profile.UserSettingsView;
import com.alnoVo.TestSupport;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.config.ServerConfig;
import com.protocol.model.ProductApi;
import com.xmodgamesmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    private ReplacementServer server;
    private ServiceController<DanMuKuService> service;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        server.accounts.create("ann@example.com", "secret1", "Ann");
        AccountStore.setLoginData(null);
        AccountStore.setUserInfo(null);
        service = FloatWindowTest.startFor("com.example.game", "Example Game");
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /** The user centre, opened from the main panel's entry. */
    private View openUserCentre() {
        // The floating entry opens the main panel, and its first entry row opens the user centre.
        top().performClick();
        ((ViewGroup) top().findViewById(R.id.main_panel_entries)).getChildAt(0).performClick();
        assertTrue(top() instanceof UserSettingsView);
        return top();
    }

    private void logIn(String password) {
        // With no login stored, the header click opens the login page rather than the profile.
        openUserCentre().findViewById(R.id.user_message).performClick();
        assertTrue(top() instanceof UserLoginView);
        ((EditText) top().findViewById(R.id.et_account)).setText("ann@example.com");
        ((EditText) top().findViewById(R.id.et_password)).setText(password);
        top().findViewById(R.id.btn_login).performClick();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void loginWithTheRightPasswordShowsTheNameInTheUserCentre() throws Exception {
        logIn("secret1");
        assertTrue(TestSupport.waitFor(() -> top() instanceof UserSettingsView));
        assertEquals("Ann", text(top(), R.id.user_name));
        // hint_login is hidden once logged in, and the account is remembered as the last user
        // name.
        assertEquals(View.GONE, top().findViewById(R.id.hint_login).getVisibility());
        assertTrue(AccountStore.isLoggedIn(null));
        assertEquals("ann@example.com", AccountStore.getLastUserName());
    }

    @Test
    public void aWrongPasswordShowsTheRefusalAndStaysOnTheLoginPage() throws Exception {
        logIn("wrong");
        String refusal = top().getContext().getString(R.string.user_password_invalid);
        // The refusal appears in the window's own toast view; the page stays on login and no login
        // is stored.
        assertTrue(TestSupport.waitFor(() -> refusal.equals(text(top(), R.id.tv_toast))));
        assertTrue(top() instanceof UserLoginView);
        assertFalse(AccountStore.isLoggedIn(null));
    }

    @Test
    public void logoutAsksThenShowsTheLoggedOutHeader() throws Exception {
        logIn("secret1");
        assertTrue(TestSupport.waitFor(() -> top() instanceof UserSettingsView));
        View centre = top();
        // As in a new process: the login record is not read from its file yet.
        AccountStore.setLoginData(null);
        centre.findViewById(R.id.log_out).performClick();
        assertTrue(top() instanceof CommonDialogView);
        // Confirming returns to the same centre instance. It must redraw its header as logged out,
        // hide log_out and report no login, even though the login record was not in memory.
        top().findViewById(R.id.positive).performClick();
        assertEquals(centre, top());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.hint_login).getVisibility());
        assertEquals(View.GONE, centre.findViewById(R.id.log_out).getVisibility());
        assertFalse(AccountStore.isLoggedIn(null));
    }

    @Test
    public void forgotPasswordReachesTheServer() throws Exception {
        openUserCentre().findViewById(R.id.user_message).performClick();
        top().findViewById(R.id.tv_forgot_pwd).performClick();
        assertTrue(top() instanceof UserForgotPwdView);
        ((EditText) top().findViewById(R.id.email)).setText("ann@example.com");
        top().findViewById(R.id.send_email).performClick();
        // end_layout becomes visible once the server has answered, and the server keeps the
        // requested address as its first reset request.
        assertTrue(TestSupport.waitFor(() -> top().findViewById(R.id.end_layout).getVisibility() == View.VISIBLE));
        assertEquals("ann@example.com", server.accounts.resetRequests.get(0));
    }

    @Test
    public void floatingFeedbackSendsLikeTheActivity() throws Exception {
        openUserCentre().findViewById(R.id.feed_back).performClick();
        String content = "The floating window covers the game's pause button.";
        ((EditText) top().findViewById(R.id.feedback_content)).setText(content);
        ((EditText) top().findViewById(R.id.user_email)).setText("ann@example.com");
        // Sending returns to the user centre; the server must have received the text, the contact
        // address and the DanMu feedback source.
        top().findViewById(R.id.btn_action_bar_right).performClick();
        assertTrue(TestSupport.waitFor(() -> top() instanceof UserSettingsView));
        assertEquals(content, server.feedback.received.get(0).getContent());
        assertEquals("ann@example.com", server.feedback.received.get(0).getContact());
        assertEquals(ProductApi.FeedbackSource.PI_Xmodgames_DanMu, server.feedback.received.get(0).getSource());
    }

    @Test
    public void helpOpensTheWebPage() {
        openUserCentre().findViewById(R.id.mod_help).performClick();
        assertTrue(top() instanceof WebPageView);
        String url = shadowOf((WebView) top().findViewById(R.id.web_view)).getLastLoadedUrl();
        // The help page loads a guide URL carrying the platform and a lang parameter, and 1805
        // becomes the top view id.
        assertTrue(url, url.startsWith("http://api.modhelp.example/html/guide.html?platform=android&lang="));
        assertEquals(1805, DanMuKuManager.getTopViewId());
    }
}
