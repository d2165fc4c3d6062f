/*
 * Exercises the floating forum pages under Robolectric against a fresh ReplacementServer per test.
 * It covers publishing from the main panel, the my-posts and favourites lists, and post details
 * with comments, likes, favourites, moderation, reports, editing, deletion and paging. setUp
 * clears DanMuKuService.session.currentForum before starting the float service for a game package,
 * so no board is chosen when a test begins. Helpers create and log in accounts, write PNGs for the
 * image chooser, find views by text or tag, and open a detail with the server's copy of a post for
 * a given viewer. Assertions poll with waitFor, because network work finishes asynchronously.
 */
package com.alnoVo.DanMuKu.View.Forum;

import static com.alnoVo.DanMuKu.FloatWindowTest.top;
import static com.alnoVo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DanMuKu.FloatWindowTest;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.FloatDialogParams;
import com.alnoVo.DanMuKu.View.Chat.PrivateChatView;
import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.Utils.api.UserApi;
import com.alnoVo.config.ServerConfig;
import com.alnoVo.network.callback.ResponseCallback;
import com.proto.forum.ForumProtos;
import com.proto.forum.ForumProtos.ForumPost;
import com.xmodgamesmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private ReplacementServer server;
    private ServiceController<DanMuKuService> service;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        // Cleared before the service starts, so a forum chosen by an earlier test does not carry
        // over.
        DanMuKuService.session.currentForum = null;
        service = FloatWindowTest.startFor("com.example.game", "Example Game");
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /**
     * Creates the account on the server on every call, logs it in on the device with the float
     * view hidden, and returns the uin that AccountStore holds afterwards.
     */
    private long login(String email, String nickname) throws Exception {
        server.accounts.create(email, "secret", nickname);
        DanMuKuManager.hideFloatView();
        final boolean[] done = {false};
        UserApi.login(RuntimeEnvironment.getApplication(), email, "secret", new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                done[0] = true;
            }
        });
        assertTrue(waitFor(() -> done[0]));
        return com.alnoVo.Utils.AccountStore.getUin();
    }

    /**
     * Writes a 40 by 30 PNG under this name into the public Pictures folder, where the image
     * chooser lists it.
     */
    private static void picture(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
    }

    /**
     * Depth-first search, in child order, for the first TextView whose text equals `text` exactly;
     * returns null when nothing matches.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ticks the first pictures in the chooser on top, then OK. */
    private static void choose(int pictures) {
        View chooser = top();
        GridView grid = (GridView) ((ViewGroup) chooser.findViewById(R.id.rl_container)).getChildAt(0);
        for (int i = 0; i < pictures; i++) {
            grid.performItemClick(null, i, i);
        }
        chooser.findViewById(R.id.btn_action_bar_right).performClick();
    }

    /** Publishes from the main panel's entry, with the pictures of the device ticked in the chooser. */
    private void publish(String title, String content, int pictures) throws Exception {
        // Starts from view 1000 so the "New post" entry can be found by its label.
        DanMuKuManager.showView(1000, null);
        withText(top(), "New post").performClick();
        View publish = top();
        ((EditText) publish.findViewById(R.id.et_title)).setText(title);
        EditText contentEdit = (EditText) publish.findViewById(R.id.et_content);
        contentEdit.setText(content);
        // The cursor goes to the end of the content before any picture is added.
        contentEdit.setSelection(content.length());
        if (pictures > 0) {
            publish.findViewById(R.id.btn_img).performClick();
            publish.findViewWithTag("Choose from photos").performClick();
            choose(pictures);
            // Confirming the chooser must return to the same publish page.
            assertSame(publish, top());
        }
        publish.findViewById(R.id.btn_action_bar_right).performClick();
        // A finished publish leaves view 1000 on top again.
        assertTrue(waitFor(() -> DanMuKuManager.getTopViewId() == 1000));
    }

    private ListView openList(int viewId, int rows) throws Exception {
        DanMuKuManager.showView(viewId, null);
        final ListView list = (ListView) top().findViewById(R.id.my_post_list);
        // Waits for this exact row count, so a list that loads too many or too few rows fails the
        // test.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == rows));
        return list;
    }

    @Test
    public void aPostWithTwoPicturesIsInMyPostsAndOpensWithItsPictures() throws Exception {
        login("ann@example.com", "Ann");
        picture("one.png");
        picture("two.png");
        publish("Two pictures", "Look at these", 2);

        // Opens view 1808, which is expected to list the one post just published.
        ListView list = openList(1808, 1);
        list.performItemClick(null, 0, 0);
        assertTrue(top() instanceof ForumPostDetailView);
        assertEquals("Two pictures", ((TextView) top().findViewById(R.id.tv_post_title)).getText().toString());
        LinearLayout body = (LinearLayout) top().findViewById(R.id.ll_post_content);
        int pictures = 0;
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof ImageView) {
                // Each ImageView in the body must match an uploaded file on the server, named
                // forum_1.jpg, then forum_2.jpg, in order.
                assertTrue(new File(server.filesDir, "forum_" + (++pictures) + ".jpg").isFile());
            }
        }
        assertEquals(2, pictures);
    }

    private static final String TEXT = "A first text that is long enough to post";

    /**
     * Reads row 0 of view 1808 and goes back, so the list does not stay on top for the next step.
     */
    private ForumPost myFirstPost() throws Exception {
        ForumPost post = (ForumPost) openList(1808, 1).getItemAtPosition(0);
        DanMuKuManager.goBack();
        return post;
    }

    /** The detail as the notification centre opens it, for this viewer, after its comments loaded. */
    private View detail(ForumPost post, long viewer) throws Exception {
        FloatDialogParams.DetailArgs args = new FloatDialogParams.DetailArgs();
        args.post = server.forum.post(post.getPostId(), viewer);
        DanMuKuManager.showView(1202, args);
        return loaded(top());
    }

    private static View loaded(View detail) throws Exception {
        assertTrue(detail instanceof ForumPostDetailView);
        // Loading is treated as done once loading_view is no longer visible.
        assertTrue(waitFor(() -> detail.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE));
        return detail;
    }

    private static CommentAdapter comments(View detail) {
        // The comment list has a header, so its adapter is a HeaderViewListAdapter that must be
        // unwrapped to reach the CommentAdapter.
        return (CommentAdapter) ((HeaderViewListAdapter) ((ListView) detail.findViewById(R.id.lv_comment)).getAdapter()).getWrappedAdapter();
    }

    private static void send(View detail, String text) throws Exception {
        // Counts the comments first, then waits for exactly one more, so a comment that is not
        // added, or added twice, fails.
        int before = comments(detail).getCount();
        ((EditText) detail.findViewById(R.id.et_content)).setText(text);
        detail.findViewById(R.id.btn_send).performClick();
        assertTrue(waitFor(() -> comments(detail).getCount() == before + 1));
    }

    private static void tapComment(View detail, int position, String menuItem) {
        // Builds the row view for this position and taps it to open its menu; the chosen item is
        // then found by its tag.
        comments(detail).getView(position, null, (ViewGroup) detail.findViewById(R.id.lv_comment)).performClick();
        detail.findViewWithTag(menuItem).performClick();
    }

    private static void more(View detail, String menuItem) {
        detail.findViewById(R.id.btn_action_bar_right_img_more).performClick();
        detail.findViewWithTag(menuItem).performClick();
    }

    private static boolean toast(View page, String text) throws Exception {
        return waitFor(() -> text.equals(((TextView) page.findViewById(R.id.tv_toast)).getText().toString()));
    }

    @Test
    public void aCommentAndAReplyAppearAndDeletingOnesOwnRemovesIt() throws Exception {
        login("ann@example.com", "Ann");
        publish("Question", TEXT, 0);
        ForumPost post = myFirstPost();
        long bob = login("bob@example.com", "Bob");
        picture("shot.png");
        View first = detail(post, bob);
        // Attaches the one picture written above to the comment before it is sent.
        first.findViewById(R.id.btn_pic).performClick();
        first.findViewWithTag("Choose from photos").performClick();
        choose(1);
        assertSame(first, top());
        send(first, "Try the blue team");
        assertEquals(1, comments(first).getComment(0).getImageCount());

        long ann = login("ann@example.com", "Ann");
        View detail = detail(post, ann);
        assertEquals("Bob", comments(detail).getComment(0).getAuthor().getName());
        tapComment(detail, 0, "Reply");
        send(detail, "Thanks");
        // Replying from the first comment's menu sets the reply's target user to that comment's
        // author.
        assertEquals("Bob", comments(detail).getComment(1).getReplyUser().getName());

        login("bob@example.com", "Bob");
        detail = detail(post, bob);
        assertEquals(2, comments(detail).getCount());
        tapComment(detail, 0, "Delete");
        top().findViewById(R.id.positive).performClick();
        // An effectively final copy for the lambda, because `detail` was reassigned.
        View shown = detail;
        assertTrue(waitFor(() -> comments(shown).getCount() == 1));
        // Only ann's reply is left, now at position 0.
        assertEquals("Thanks", comments(detail(post, ann)).getComment(0).getContent());
    }

    @Test
    public void aLikeCountsAndFavouringPutsThePostInMyFavouritesUntilUnfavoured() throws Exception {
        long ann = login("ann@example.com", "Ann");
        publish("Nice place", TEXT, 0);
        ForumPost post = myFirstPost();
        long bob = login("bob@example.com", "Bob");
        View detail = detail(post, bob);
        detail.findViewById(R.id.ll_zan_view).performClick();
        // The like shows up at once in the count text.
        assertEquals("1", ((TextView) detail.findViewById(R.id.tv_zan_count)).getText().toString());
        // The favourite star is the first child of the action bar's image layout, and it is
        // selected while the post is a favourite.
        View star = ((ViewGroup) detail.findViewById(R.id.btn_action_bar_right_img_layout)).getChildAt(0);
        star.performClick();
        assertTrue(waitFor(star::isSelected));
        // Read back as ann, the post's like count shows the like was stored on the server.
        assertEquals(1, server.forum.post(post.getPostId(), ann).getZanCount());

        // Opens view 1809, which should hold the one favoured post.
        ListView favourites = openList(1809, 1);
        favourites.performItemClick(null, 0, 0);
        View star2 = ((ViewGroup) loaded(top()).findViewById(R.id.btn_action_bar_right_img_layout)).getChildAt(0);
        assertTrue(star2.isSelected());
        star2.performClick();
        assertTrue(waitFor(() -> !star2.isSelected()));
        DanMuKuManager.goBack();
        // After unfavouring and going back, the favourites list empties.
        assertTrue(waitFor(() -> favourites.getAdapter().getCount() == 0));
    }

    @Test
    public void aModeratorSticksAPostAndOthersSeeItStuckAndMayReportIt() throws Exception {
        long carl = login("carl@example.com", "Carl");
        // Makes carl a moderator of the game's board before the post exists.
        server.forum.addModerator(server.forum.boardOf("com.example.game"), carl);
        login("ann@example.com", "Ann");
        publish("Rules", TEXT, 0);
        ForumPost post = myFirstPost();

        login("carl@example.com", "Carl");
        View detail = detail(post, carl);
        more(detail, "Stick on top");
        // Sticking a post adds the "[Top] " prefix to its title.
        assertTrue(waitFor(() -> ((TextView) detail.findViewById(R.id.tv_post_title)).getText().toString().equals("[Top] Rules")));

        long bob = login("bob@example.com", "Bob");
        View seen = detail(post, bob);
        assertEquals("[Top] Rules", ((TextView) seen.findViewById(R.id.tv_post_title)).getText().toString());
        seen.findViewById(R.id.btn_action_bar_right_img_more).performClick();
        // A viewer who is not a moderator gets no "Stick on top" item.
        assertNull(seen.findViewWithTag("Stick on top"));
        seen.findViewWithTag("Report").performClick();
        assertTrue(toast(seen, "Post reported"));
        // The server records a post report as post id, reporter uin and the word "report".
        assertEquals(post.getPostId() + " " + bob + " report", server.forum.reports.get(0));
    }

    @Test
    public void anEditedPostShowsItsNewTextToBoth() throws Exception {
        long ann = login("ann@example.com", "Ann");
        publish("Draft", TEXT, 0);
        ListView list = openList(1808, 1);
        list.performItemClick(null, 0, 0);
        more(loaded(top()), "Edit");
        View edit = top();
        assertTrue(edit instanceof PublishPostView);
        EditText content = (EditText) edit.findViewById(R.id.et_content);
        // The edit page opens with the post's current text filled in.
        assertEquals(TEXT, content.getText().toString());
        content.setText("A second text, new and also long enough");
        edit.findViewById(R.id.btn_action_bar_right).performClick();
        // Saving returns to view 1808, and the list row shows the new text.
        assertTrue(waitFor(() -> DanMuKuManager.getTopViewId() == 1808
                && ((ForumPost) list.getItemAtPosition(0)).getContent().startsWith("A second")));

        long bob = login("bob@example.com", "Bob");
        View body = detail((ForumPost) list.getItemAtPosition(0), bob).findViewById(R.id.ll_post_content);
        // Another viewer sees the new text as the first child of the post body.
        assertEquals("A second text, new and also long enough", ((TextView) ((ViewGroup) body).getChildAt(0)).getText().toString());
    }

    /** The board's list, opened from the main panel's entry. */
    private static ListView board(int rows) throws Exception {
        // Needs the main panel on top, because the entry is found there by its label.
        withText(top(), "Game forum").performClick();
        final ListView list = (ListView) top().findViewById(R.id.my_post_list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == rows));
        return list;
    }

    @Test
    public void anotherAccountOpensAPostFromTheBoardCommentsLikesFavoursAndChatsWithItsAuthor() throws Exception {
        long ann = login("ann@example.com", "Ann");
        publish("First", TEXT, 0);
        publish("Second", TEXT, 0);
        long bob = login("bob@example.com", "Bob");
        // Tapping the float view opens the main panel for the current game.
        service.get().floatView.performClick();
        ListView list = board(2);
        // The board lists the newest post first.
        assertEquals("Second", ((ForumPost) list.getItemAtPosition(0)).getTitle());
        assertEquals("First", ((ForumPost) list.getItemAtPosition(1)).getTitle());

        list.performItemClick(null, 0, 0);
        View detail = loaded(top());
        send(detail, "Well said");
        // The board row's comment count updates while the detail is still on top.
        assertTrue(waitFor(() -> ((ForumPost) list.getItemAtPosition(0)).getCommentCount() == 1));
        detail.findViewById(R.id.ll_zan_view).performClick();
        View star = ((ViewGroup) detail.findViewById(R.id.btn_action_bar_right_img_layout)).getChildAt(0);
        star.performClick();
        assertTrue(waitFor(star::isSelected));
        ForumPost post = server.forum.post(((ForumPost) list.getItemAtPosition(0)).getPostId(), bob);
        assertEquals(1, post.getZanCount());
        assertEquals(1, post.getFavorite());

        detail.findViewById(R.id.iv_author).performClick();
        assertTrue(top() instanceof PrivateChatView);
        assertEquals("Ann", ((TextView) top().findViewById(R.id.tv_action_bar_title)).getText().toString());
        DanMuKuManager.goBack();
        // The first goBack closes the chat, the second closes the detail, returning to the board
        // list.
        DanMuKuManager.goBack();
        assertTrue(waitFor(() -> top() == list.getRootView() && ((ForumPost) list.getItemAtPosition(0)).getZanCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        // A freshly built row view shows the updated comment count.
        assertEquals("1", ((TextView) row.findViewById(R.id.my_post_item_comment_count)).getText().toString());
    }

    @Test
    public void aPostDeletedByItsAuthorLeavesTheBoardAndAnotherGameHasItsOwnBoard() throws Exception {
        login("ann@example.com", "Ann");
        publish("Stays", TEXT, 0);
        publish("Goes", TEXT, 0);
        ListView list = board(2);
        list.performItemClick(null, 0, 0);
        more(loaded(top()), "Delete");
        top().findViewById(R.id.positive).performClick();
        // Deleting one's own post removes it from the board list still open below.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals("Stays", ((ForumPost) list.getItemAtPosition(0)).getTitle());

        DanMuKuManager.hideFloatView();
        // Restarting the service with another package switches the float window to that game.
        service.withIntent(new Intent().putExtra(DanMuKuService.EXTRA_PACKAGE, "com.example.other")).startCommand(0, 2);
        service.get().floatView.performClick();
        View other = board(0).getRootView();
        assertTrue(waitFor(() -> "No posts yet".equals(((TextView) other.findViewById(R.id.no_data_text)).getText().toString())));
        publish("Over B", TEXT, 0);
        // Both posts are expected in view 1808, the newest first, and that one belongs to the
        // other game's board.
        ForumPost post = (ForumPost) openList(1808, 2).getItemAtPosition(0);
        assertEquals(server.forum.boardOf("com.example.other"), post.getBoard().getId());
    }

    @Test
    public void anEmptyTitleIsRefusedBeforeSending() throws Exception {
        login("ann@example.com", "Ann");
        // Opens the publish page directly as view 1203, with no main panel underneath.
        DanMuKuManager.showView(1203, null);
        View publish = top();
        ((EditText) publish.findViewById(R.id.et_content)).setText(TEXT);
        publish.findViewById(R.id.btn_action_bar_right).performClick();
        assertTrue(toast(publish, "Please enter a title"));
        assertSame(publish, top());
        // The refused post leaves the session's forum unset.
        assertNull(DanMuKuService.session.currentForum);
    }

    @Test
    public void aDeletedPostsDetailSaysSo() throws Exception {
        long ann = login("ann@example.com", "Ann");
        publish("Old news", TEXT, 0);
        ForumPost post = myFirstPost();
        more(detail(post, ann), "Delete");
        top().findViewById(R.id.positive).performClick();
        // Deleting from the detail returns to view 1000 with a confirming toast.
        assertTrue(waitFor(() -> DanMuKuManager.getTopViewId() == 1000));
        assertTrue(toast(top(), "Deleted"));

        long bob = login("bob@example.com", "Bob");
        FloatDialogParams.DetailArgs args = new FloatDialogParams.DetailArgs();
        // The post object read before the deletion is reused, so the detail asks for a post that
        // no longer exists.
        args.post = post;
        DanMuKuManager.showView(1202, args);
        assertTrue(toast(top(), "The post has been deleted"));
    }

    @Test
    public void aSharedScreenshotIsPostedWithItsPicture() throws Exception {
        login("ann@example.com", "Ann");
        picture("shot.png");
        DanMuKuManager.showView(1000, null);
        FloatDialogParams.EditArgs args = new FloatDialogParams.EditArgs();
        // Mode 3 with an image path opens the publish page with the screenshot attached.
        args.mode = 3;
        args.imagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shot.png").getPath();
        DanMuKuManager.showView(1203, args);
        ((EditText) top().findViewById(R.id.et_title)).setText("My shot");
        top().findViewById(R.id.btn_action_bar_right).performClick();
        assertTrue(waitFor(() -> DanMuKuManager.getTopViewId() == 1000));
        assertTrue(toast(top(), "Screenshot shared"));
        ForumPost post = myFirstPost();
        // The screenshot is posted as the post's only picture, and the content holds just its
        // placeholder.
        assertEquals("<image1>", post.getContent());
        assertEquals(1, post.getImageCount());
    }

    @Test
    public void myPostsLoggedOutAsksForTheLoginAndReloadsAfterIt() throws Exception {
        server.accounts.create("ann@example.com", "secret", "Ann");
        // Logged out, view 1808 shows a link to the login page instead of posts.
        DanMuKuManager.showView(1808, null);
        View page = top();
        View link = page.findViewById(R.id.no_data_to_login);
        assertTrue(waitFor(() -> link.getVisibility() == View.VISIBLE));
        link.performClick();
        View login = top();
        ((EditText) login.findViewById(R.id.et_account)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        // After the login, the same page is on top again, the link is gone and the page reloads to
        // its empty-list text.
        assertTrue(waitFor(() -> top() == page && link.getVisibility() != View.VISIBLE
                && "You have not posted yet".equals(((TextView) page.findViewById(R.id.no_data_text)).getText().toString())));
    }

    @Test
    public void myPostsLoadTheNextPageOnceAShortFirstPageGrewFull() throws Exception {
        login("ann@example.com", "Ann");
        publish("Post 0", TEXT, 0);
        ListView list = openList(1808, 1);
        final int[] sent = {0};
        for (int i = 1; i <= 20; i++) {
            // Twenty more posts go straight through ForumApi, without the UI, so the open list is
            // not refreshed by them.
            ForumApi.editPost(ForumProtos.EditType.XXBBSEditType_New, server.forum.boardOf("com.example.game"), 0, "Post " + i, TEXT,
                    null, null, null, new ResponseCallback() {
                        @Override
                        public void onSuccess(int code, Object data) {
                            sent[0]++;
                        }
                    }, null);
        }
        assertTrue(waitFor(() -> sent[0] == 20));
        // Opening a detail and going back makes the list reload; it then shows 20 of the 21 posts.
        list.performItemClick(null, 0, 0);
        DanMuKuManager.goBack();
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 20));
        list.setSelection(19);
        // Scrolling to the last row loads the next page, which adds the 21st post.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 21));
    }

    @Test
    public void afterADeletedCommentTheAuthorsCommentsStillLoadTheirNextPage() throws Exception {
        long ann = login("ann@example.com", "Ann");
        publish("Many", TEXT, 0);
        ForumPost post = myFirstPost();
        View first = detail(post, ann);
        // Seventeen comments are made through the UI.
        for (int i = 1; i <= 17; i++) {
            send(first, "Comment number " + i);
        }
        View detail = detail(post, ann);
        // A fresh detail loads the first page of 15.
        assertEquals(15, comments(detail).getCount());
        tapComment(detail, 0, "Delete");
        top().findViewById(R.id.positive).performClick();
        // Deleting one leaves 14 on screen and 16 on the server.
        assertTrue(waitFor(() -> comments(detail).getCount() == 14));
        more(detail, "Author only");
        // Reloading with the author-only filter shows 15 of the remaining 16.
        assertTrue(waitFor(() -> comments(detail).getCount() == 15));
        ((ListView) detail.findViewById(R.id.lv_comment)).setSelection(16);
        // Scrolling to the end loads the 16th comment.
        assertTrue(waitFor(() -> comments(detail).getCount() == 16));
    }

    /**
     * Counts the float windows whose class name ends in PopupDecorView, which is how the guide
     * popups are counted.
     */
    private static int guides() {
        int shown = 0;
        for (View window : FloatWindowTest.windows()) {
            if (window.getClass().getName().endsWith("PopupDecorView")) {
                shown++;
            }
        }
        return shown;
    }

    @Test
    public void aNewGuideTakesThePlaceOfOneStillShowing() throws Exception {
        long ann = login("ann@example.com", "Ann");
        publish("Mine", TEXT, 0);
        ForumPost post = myFirstPost();
        detail(post, ann);
        // The first detail shows one guide popup.
        assertTrue(waitFor(() -> guides() == 1));
        detail(post, login("bob@example.com", "Bob"));
        assertTrue(waitFor(() -> withText(top(), "Tap the author to see their profile") != null));
        // The second detail's guide takes the place of the first, so only one is showing.
        assertEquals(1, guides());
    }
}
