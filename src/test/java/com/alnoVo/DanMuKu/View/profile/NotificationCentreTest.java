/*
 * Runs the notification centre end to end under Robolectric, against a ReplacementServer started
 * fresh for each test. setUp creates two accounts and publishes one post as the first account. The
 * helpers then act as the second account through direct server calls: comments, a like or a
 * notice. Only after that does logInAndStart sign the first account in through UserApi and start
 * the floating service. Tests open the centre, read rows through the page adapters, tap rows and
 * follow them into the post detail. They check the unread flags and each item's read state, which
 * must survive closing and reopening the centre.
 */
package com.alnoVo.DanMuKu.View.profile;

import static com.alnoVo.DanMuKu.FloatWindowTest.top;
import static com.alnoVo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DanMuKu.FloatWindowTest;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Tool.UnreadFlags;
import com.alnoVo.DanMuKu.View.Forum.ForumPostDetailView;
import com.alnoVo.DanMuKu.View.Notification.NotificationPage;
import com.alnoVo.DanMuKu.model.notification.NotificationItem;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.UserApi;
import com.alnoVo.config.ServerConfig;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.proto.forum.ForumProtos;
import com.protocol.model.ProductApi;
import com.xmodgamesmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationCentreTest {
    private ReplacementServer server;
    private ServiceController<DanMuKuService> service;
    private ForumProtos.ForumPost post;
    /**
     * User id returned when the second account is created; the notice test passes it as the
     * sender.
     */
    private long bob;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        server.accounts.create("ann@example.com", "secret1", "Ann");
        bob = server.accounts.create("bob@example.com", "secret2", "Bob");
        // Login data, user info and the current forum are process-wide static state, so they are
        // cleared here to keep an earlier test's session out of this one.
        AccountStore.setLoginData(null);
        AccountStore.setUserInfo(null);
        DanMuKuService.session.currentForum = null;
        // The title carries an "<image0>" token, which the comment list later renders as "[Photo]"
        // in the article column.
        post = ServerCall.post("editPost", ForumProtos.EditPostReq.newBuilder().setType(ForumProtos.EditType.XXBBSEditType_New)
                .setBoardId(server.forum.boardOf("com.example.game")).setTitle("My castle <image0>").setContent("Built in a day")
                .setLoginKey(key("ann@example.com", "secret1")).build(), ForumProtos.EditPostRes.PARSER).getPost();
    }

    /** A session of this account, for the forum calls another user makes. */
    private static String key(String email, String password) {
        // Logs in over the server API and returns only the login key, so each helper call opens
        // its own session.
        return ServerCall.post("login", ProductApi.LoginReq.newBuilder().setAccount(email).setPassword(password).build(),
                ProductApi.LoginRes.PARSER).getLoginKey();
    }

    private int bobComments(String text, int images) {
        ForumProtos.EditCommentReq.Builder req = ForumProtos.EditCommentReq.newBuilder().setType(ForumProtos.EditType.XXBBSEditType_New)
                .setPostId(post.getPostId()).setContent(text).setLoginKey(key("bob@example.com", "secret2"));
        // Every image reuses the same served file; only the count matters, since any image puts a
        // "[Photo]" prefix before the comment text in the list.
        for (int i = 0; i < images; i++) {
            req.addImage(ProductApi.AvatarUpload.newBuilder().setUrl(server.fileUrl("gate.jpg")));
        }
        // The returned comment id lets a test compare it with the first comment the post detail
        // shows.
        return ServerCall.post("editComment", req.build(), ForumProtos.EditCommentRes.PARSER).getComment().getCommentId();
    }

    @After
    public void tearDown() {
        // Every test assigns service, through logInAndStart or startFor, before this runs.
        service.destroy();
        server.stop();
    }

    private void bobLikes() {
        ServerCall.post("zan", ForumProtos.ZanReq.newBuilder().setPostId(post.getPostId()).setZan(true)
                .setLoginKey(key("bob@example.com", "secret2")).build(), ForumProtos.ZanRes.PARSER);
    }

    private void logInAndStart() throws Exception {
        // The callback is left empty; completion is detected by polling the stored login with
        // waitFor instead.
        UserApi.login(RuntimeEnvironment.getApplication(), "ann@example.com", "secret1", new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
            }
        });
        assertTrue(waitFor(() -> AccountStore.isLoggedIn(null)));
        // The floating service starts only after login, so its unread fetch already runs as the
        // logged-in account.
        service = FloatWindowTest.startFor("com.example.game", "Example Game");
    }

    /** The centre, opened from its row in the user centre. */
    private UserNotificationView openCentre() {
        // Opens view 1800 and clicks its notification row; the centre is then the top window,
        // which the cast relies on.
        DanMuKuManager.showView(1800, null);
        top().findViewById(R.id.notification).performClick();
        return (UserNotificationView) top();
    }

    private static ListView list(UserNotificationView centre, int tab) {
        // The tests use page 0 for comments, 1 for likes and 2 for notices; the list is looked up
        // in the view the page returns.
        return (ListView) ((NotificationPage) centre.pages.get(tab)).createView(centre).findViewById(R.id.notification_list);
    }

    private static NotificationItem item(ListView list, int row) {
        return (NotificationItem) list.getAdapter().getItem(row);
    }

    private static String text(ListView list, int row, int id) {
        // Asks the adapter for a fresh row view instead of reading a laid-out child, so rows can
        // be checked without a layout pass.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int row) {
        // The row index serves as both position and id for the item click listener.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** The first comment the post detail shows once it opened (0: none), else -1. */
    private static int detailComment() {
        // Returns -1 until the top view id is 1202, so waitFor keeps polling while the detail is
        // still opening.
        if (DanMuKuManager.getTopViewId() != 1202) {
            return -1;
        }
        for (View page : FloatWindowTest.windows()) {
            if (page instanceof ForumPostDetailView) {
                // The comment list has header views, so its adapter is a HeaderViewListAdapter;
                // the wrapped adapter holds only comments, making item 0 the first real comment.
                Adapter shown = ((HeaderViewListAdapter) ((ListView) page.findViewById(R.id.lv_comment)).getAdapter()).getWrappedAdapter();
                return shown.getCount() == 0 ? 0 : ((ForumProtos.Comment) shown.getItem(0)).getCommentId();
            }
        }
        return -1;
    }

    @Test
    public void commentsAndALikeOfAnotherAccountShowUnreadAndATapOpensThePostAndMarksThemRead() throws Exception {
        bobComments("Nice walls", 0);
        // This comment is made last and carries one image; it is expected in row 0, so the list is
        // newest first.
        int gate = bobComments("Where is the gate?", 1);
        bobLikes();
        logInAndStart();
        // The comments and the like exist before login, so both flags must come from the service's
        // fetch after it starts.
        assertTrue(waitFor(() -> UnreadFlags.hasUnread(4) && UnreadFlags.hasUnread(1)));

        UserNotificationView centre = openCentre();
        ListView comments = list(centre, 0);
        assertTrue(waitFor(() -> comments.getAdapter().getCount() == 2));
        // Once the comments have loaded, flag 4 is cleared, while each item stays unread until it
        // is tapped.
        assertFalse(UnreadFlags.hasUnread(4));
        assertEquals("Bob", text(comments, 0, R.id.user_name));
        assertEquals("[Photo]Where is the gate?", text(comments, 0, R.id.comment_text));
        // "My castle <image0>" is shown with its image token replaced by "[Photo]".
        assertEquals("My castle [Photo]", text(comments, 0, R.id.article_text));
        assertEquals("Nice walls", text(comments, 1, R.id.comment_text));
        assertFalse(item(comments, 0).isRead() || item(comments, 1).isRead());
        tap(comments, 0);
        assertTrue(item(comments, 0).isRead());
        // The detail opened from a comment row lists that comment first, here the one with the
        // image.
        assertTrue(waitFor(() -> detailComment() == gate));
        DanMuKuManager.goBack();

        // The indicator's second child switches to the likes tab.
        centre.indicator.getChildAt(1).performClick();
        ListView likes = list(centre, 1);
        assertTrue(waitFor(() -> likes.getAdapter().getCount() == 1));
        assertEquals("Bob", text(likes, 0, R.id.user_name));
        assertFalse(item(likes, 0).isRead());
        tap(likes, 0);
        // A like has no comment of its own, so any opened detail (0 or more) is enough.
        assertTrue(waitFor(() -> detailComment() >= 0));
        DanMuKuManager.goBack();

        // Leaves the centre too, so the reopened centre is built anew and the read states must
        // come from stored state, not from these rows.
        DanMuKuManager.goBack();
        centre = openCentre();
        ListView again = list(centre, 0);
        assertTrue(waitFor(() -> again.getAdapter().getCount() == 2));
        assertTrue(item(again, 0).isRead());
        // Only the tapped comment is read; row 1 stays unread, so a tap does not mark the whole
        // list.
        assertFalse(item(again, 1).isRead());
        centre.indicator.getChildAt(1).performClick();
        ListView likesAgain = list(centre, 1);
        assertTrue(waitFor(() -> likesAgain.getAdapter().getCount() == 1));
        assertTrue(item(likesAgain, 0).isRead());
    }

    @Test
    public void withOnlyANoticeUnreadTheCentreOpensOnNoticesAndANoticeOfType4OpensItsPost() throws Exception {
        // The notice of type 4 goes from the second account to the post author and carries the
        // post and board ids that the tap later opens.
        server.notifications.notice(post.getAuthor().getUin(), bob, 4, "Your post was picked as a best post", post.getPostId(), post.getBoard().getId());
        logInAndStart();
        assertTrue(waitFor(() -> UnreadFlags.hasUnread(26)));

        UserNotificationView centre = openCentre();
        // With only notices unread, the pager starts on page 2 instead of the comments page.
        assertEquals(2, ((ViewPager) centre.findViewById(R.id.pager)).getCurrentItem());
        ListView notices = list(centre, 2);
        assertTrue(waitFor(() -> notices.getAdapter().getCount() == 1));
        assertEquals("Your post was picked as a best post", text(notices, 0, R.id.notice_text));
        assertEquals("Bob", text(notices, 0, R.id.user_name));
        tap(notices, 0);
        assertTrue(waitFor(() -> detailComment() >= 0));
        // Tapping the notice clears flag 26.
        assertFalse(UnreadFlags.hasUnread(26));
    }

    @Test
    public void aLongCommentIsCutAtTheLimitEvenWhenAnEmojiFollows() throws Exception {
        // Sixty plain characters followed by "[e:0]" make 65; the row keeps the first 50 plain
        // ones and adds "...", so no part of the emoji token reaches the row.
        String plain = "0123456789".repeat(6);
        bobComments(plain + "[e:0]", 0);
        logInAndStart();
        ListView comments = list(openCentre(), 0);
        assertTrue(waitFor(() -> comments.getAdapter().getCount() == 1));
        assertEquals(plain.substring(0, 50) + "...", text(comments, 0, R.id.comment_text));
    }

    @Test
    public void loggedOutTheCentreShowsTheLoginLinkAndFillsAfterLogin() throws Exception {
        bobComments("Nice walls", 0);
        service = FloatWindowTest.startFor("com.example.game", "Example Game");
        // Opens the centre directly by id 1807, the same id it reports when reached through
        // openCentre, with no login done.
        DanMuKuManager.showView(1807, null);
        UserNotificationView centre = (UserNotificationView) top();
        View login = ((NotificationPage) centre.pages.get(0)).createView(centre).findViewById(R.id.notification_state_to_login);
        assertTrue(waitFor(() -> login.isShown()));

        login.performClick();
        // The login link pushes the login view on top of the centre.
        assertTrue(top() instanceof UserLoginView);
        ((EditText) top().findViewById(R.id.et_account)).setText("ann@example.com");
        ((EditText) top().findViewById(R.id.et_password)).setText("secret1");
        top().findViewById(R.id.btn_login).performClick();
        // After login the same centre instance is on top again, and its comment list fills without
        // the centre being reopened.
        assertTrue(waitFor(() -> top() == centre));
        assertTrue(waitFor(() -> list(centre, 0).getAdapter().getCount() == 1));
        assertFalse(login.isShown());
    }

    @Test
    public void aLikeOnAPostDeletedSinceToastsAndOpensNothing() throws Exception {
        bobLikes();
        // The author removes the post after the like, so the like notification outlives its post.
        ServerCall.post("editPost", ForumProtos.EditPostReq.newBuilder().setType(ForumProtos.EditType.XXBBSEditType_Remove)
                .setPostId(post.getPostId()).setLoginKey(key("ann@example.com", "secret1")).build(), ForumProtos.EditPostRes.PARSER);
        logInAndStart();
        UserNotificationView centre = openCentre();
        centre.indicator.getChildAt(1).performClick();
        ListView likes = list(centre, 1);
        assertTrue(waitFor(() -> likes.getAdapter().getCount() == 1));
        tap(likes, 0);
        String deleted = centre.getContext().getString(R.string.publish_error_post_deleted);
        // The message is read from the centre's own tv_toast view, not from an Android toast.
        assertTrue(waitFor(() -> deleted.equals(((TextView) centre.findViewById(R.id.tv_toast)).getText().toString())));
        // The top view id stays 1807, so no detail was opened over the centre.
        assertEquals(1807, DanMuKuManager.getTopViewId());
    }
}
