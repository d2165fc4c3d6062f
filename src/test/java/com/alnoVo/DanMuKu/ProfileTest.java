/*
 * Exercises the floating user-profile pages end to end: editing nickname and sex, picking and
 * cropping an avatar, changing the password, and reacting to a session the server has dropped.
 * Each test runs against a newly started ReplacementServer holding one account, with the
 * AccountStore login and user records cleared, the floating service started for a game package,
 * and the user already logged in through the floating login page. Every step acts on top(), the
 * topmost floating view. Server replies arrive asynchronously, so results are polled with
 * TestSupport.waitFor rather than read at once.
 */
package com.alnoVo.DanMuKu;

import static com.alnoVo.DanMuKu.FloatWindowTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.View.CommonDialogView;
import com.alnoVo.DanMuKu.View.profile.UserIconChooseView;
import com.alnoVo.DanMuKu.View.profile.UserLoginView;
import com.alnoVo.DanMuKu.View.profile.UserProfileView;
import com.alnoVo.DanMuKu.View.profile.UserResetPasswordView;
import com.alnoVo.DanMuKu.View.profile.UserSettingsView;
import com.alnoVo.DanMuKu.Widget.ClipImageLayout;
import com.alnoVo.DanMuKu.Widget.ImageGridView;
import com.alnoVo.TestSupport;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Widget.RoundAngleImageView;
import com.alnoVo.config.ServerConfig;
import com.xmodgamesmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * A new server per test, stopped in tearDown, so accounts, stored files and sessions never
     * carry over between tests.
     */
    private ReplacementServer server;
    private ServiceController<DanMuKuService> service;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        // Runs before the service starts, so every request the app makes goes to this server.
        ServerConfig.applyServerUrl(server.url());
        server.accounts.create("ann@example.com", "secret1", "Ann");
        // Clearing both records makes the user centre open logged out, so the header click inside
        // logIn leads to the login page.
        AccountStore.setLoginData(null);
        AccountStore.setUserInfo(null);
        service = FloatWindowTest.startFor("com.example.game", "Example Game");
        // Clicking the floating entry opens the main panel; its first entry row is the user centre
        // that logIn starts from.
        top().performClick();
        ((ViewGroup) top().findViewById(R.id.main_panel_entries)).getChildAt(0).performClick();
        logIn("secret1");
        // Login finishes on a server reply, so the test waits for the user centre to return; every
        // test therefore starts logged in on UserSettingsView.
        assertTrue(TestSupport.waitFor(() -> top() instanceof UserSettingsView));
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /** From the logged-out user centre through the floating login. */
    private static void logIn(String password) {
        top().findViewById(R.id.user_message).performClick();
        assertTrue(top() instanceof UserLoginView);
        ((EditText) top().findViewById(R.id.et_account)).setText("ann@example.com");
        ((EditText) top().findViewById(R.id.et_password)).setText(password);
        top().findViewById(R.id.btn_login).performClick();
    }

    /** An action bar button (taps closer than a second apart are dropped, so a second passes first). */
    private static void tap(int id) throws InterruptedException {
        // 1010 ms keeps the pause just over the one-second threshold.
        Thread.sleep(1010);
        top().findViewById(id).performClick();
    }

    private static void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    private static String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /**
     * Resolves the expected text from resources first, so the comparison follows the current
     * locale; it returns false if the in-window toast view never shows that text before waitFor
     * gives up.
     */
    private static boolean toasts(int textRes) throws Exception {
        String expected = top().getContext().getString(textRes);
        return TestSupport.waitFor(() -> expected.equals(text(R.id.tv_toast)));
    }

    /**
     * Depth-first search that adds every view of the given type to found and returns that same
     * list. A matching ViewGroup is added but its children are not searched, and an empty list
     * means nothing matched.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void nicknameAndSexSavedShowInTheUserCentreAndAnIllegalNicknameIsNotSent() throws Exception {
        top().findViewById(R.id.user_message).performClick();
        assertTrue(top() instanceof UserProfileView);
        assertEquals("Ann", text(R.id.et_username));
        assertEquals("ann@example.com", text(R.id.tv_email));
        // Angle brackets make the nickname illegal: saving shows the refusal toast and leaves the
        // profile page open, so nothing is sent.
        type(R.id.et_username, "<Ann>");
        tap(R.id.btn_action_bar_right);
        assertTrue(toasts(R.string.user_nickname_illegal));
        assertTrue(top() instanceof UserProfileView);

        type(R.id.et_username, "Annie");
        // Sex is picked in a dialog opened from tv_sex; the female choice is stored as 2, as
        // checked below.
        top().findViewById(R.id.tv_sex).performClick();
        top().findViewById(R.id.btn_dialog_female).performClick();
        tap(R.id.btn_action_bar_right);
        assertTrue(TestSupport.waitFor(() -> top() instanceof UserSettingsView));
        assertEquals("Annie", text(R.id.user_name));
        assertEquals(2, AccountStore.getUserInfo().getSex());
        // Reopening the profile must show the saved choice as the female label.
        top().findViewById(R.id.user_message).performClick();
        assertEquals(top().getContext().getString(R.string.dialog_sex_female), text(R.id.tv_sex));
    }

    @Test
    public void aPickedAndCroppedPictureBecomesTheAvatar() throws Exception {
        // Exactly one picture is placed in the public pictures directory, so the library grid
        // below must list exactly one item.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // An 800 by 600 source differs from the 480 by 480 avatar checked later in both width and
        // height.
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "beach.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        top().findViewById(R.id.user_message).performClick();
        top().findViewById(R.id.iv_add_user_icon).performClick();
        top().findViewById(R.id.choose_from_library).performClick();
        assertTrue(top() instanceof UserIconChooseView);
        ImageGridView grid = find(top(), ImageGridView.class, new ArrayList<>()).get(0);
        assertEquals(1, grid.getCount());
        grid.performItemClick(null, 0, 0);
        // Next, back, then next again: the single ClipImageLayout counted afterwards shows that
        // returning to the crop page does not leave a second crop layout in the tree.
        tap(R.id.btn_action_bar_right);
        tap(R.id.btn_action_bar_left);
        tap(R.id.btn_action_bar_right);
        assertEquals(1, find(top(), ClipImageLayout.class, new ArrayList<>()).size());
        // Confirms the crop and returns to the profile page, which shows the cropped bitmap as its
        // icon.
        tap(R.id.btn_action_bar_right);

        assertTrue(top() instanceof UserProfileView);
        Bitmap avatar = ((RoundAngleImageView) top().findViewById(R.id.iv_user_icon)).getBackgroundBitmap();
        assertEquals(480, avatar.getWidth());
        assertEquals(480, avatar.getHeight());
        // Saving the profile uploads the avatar; the stored URL must point at a server file whose
        // name starts with avatar_.
        tap(R.id.btn_action_bar_right);
        assertTrue(TestSupport.waitFor(() -> top() instanceof UserSettingsView));
        String url = AccountStore.getUserInfo().getbHeadImg();
        assertTrue(url, url.startsWith(server.fileUrl("avatar_")));
        // The file name is the part of the URL after its last slash. It is looked up in the
        // server's files directory to check that the uploaded image kept its 480 pixel width.
        Bitmap stored = BitmapFactory.decodeFile(new File(server.filesDir, url.substring(url.lastIndexOf('/') + 1)).getPath());
        assertEquals(480, stored.getWidth());
        ImageView icon = (ImageView) top().findViewById(R.id.user_icon);
        // The user centre icon loads asynchronously, so the test polls until a 480-wide bitmap
        // drawable is in place.
        assertTrue(TestSupport.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 480));
    }

    @Test
    public void aChangedPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        top().findViewById(R.id.change_password).performClick();
        assertTrue(top() instanceof UserResetPasswordView);
        // A wrong old password is refused with its own toast before anything is saved, so secret1
        // still works on the second attempt.
        type(R.id.et_old_pwd, "wrong12");
        type(R.id.et_new_pwd, "newpass1");
        type(R.id.et_new_pwd_confirm, "newpass1");
        tap(R.id.btn_action_bar_right);
        assertTrue(toasts(R.string.user_old_password_illegal));
        type(R.id.et_old_pwd, "secret1");
        tap(R.id.btn_action_bar_right);
        assertTrue(TestSupport.waitFor(() -> top() instanceof UserSettingsView));

        // Logs out through AccountStore rather than the UI; logIn then opens the login page from
        // the logged-out centre.
        AccountStore.logout(top().getContext());
        logIn("secret1");
        // The old password now fails with the same refusal as any wrong password. The left action
        // bar button leaves that login page, so logIn can start again from the user centre.
        assertTrue(toasts(R.string.user_password_invalid));
        tap(R.id.btn_action_bar_left);
        logIn("newpass1");
        assertTrue(TestSupport.waitFor(() -> top() instanceof UserSettingsView));
        assertTrue(AccountStore.isLoggedIn(null));
    }

    @Test
    public void aSessionTheServerNoLongerHasAsksToLogInAgain() throws Exception {
        // A login key the server does not know makes the next authenticated request fail as an
        // ended session.
        AccountStore.setLoginKey("ended-session");
        top().findViewById(R.id.change_password).performClick();
        type(R.id.et_old_pwd, "secret1");
        type(R.id.et_new_pwd, "newpass1");
        type(R.id.et_new_pwd_confirm, "newpass1");
        tap(R.id.btn_action_bar_right);
        // Instead of an error toast, a dialog appears; its positive button opens the login page,
        // and the stored login is cleared.
        assertTrue(TestSupport.waitFor(() -> top() instanceof CommonDialogView));
        top().findViewById(R.id.positive).performClick();
        assertTrue(top() instanceof UserLoginView);
        assertFalse(AccountStore.isLoggedIn(null));
    }
}
