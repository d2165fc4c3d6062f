/*
 * Drives the floating private-chat page end to end under Robolectric. Each test runs against a
 * fresh ReplacementServer with two accounts created on it, and the app is pointed at that server's
 * URL before the float service starts. Each test logs an account in on the device, opens a
 * PrivateChatView by showing view id 1300 with a ChatUser, and drives its widgets, while raw
 * protobuf posts to the same server play the peer's other device. Results are read from the chat
 * list adapter's rows, their send states and the toast text. Most checks poll with waitFor,
 * because sends, pulls and uploads finish asynchronously.
 */
package com.alnoVo.DanMuKu.View.Chat;

import static com.alnoVo.DanMuKu.FloatWindowTest.top;
import static com.alnoVo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DanMuKu.FloatWindowTest;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.FloatDialogParams;
import com.alnoVo.DanMuKu.data.chat.ChatMessage;
import com.alnoVo.DanMuKu.View.profile.UserLoginView;
import com.alnoVo.DanMuKu.data.chat.ChatUser;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.UserApi;
import com.alnoVo.config.ServerConfig;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.protocol.chat.ChatProtos;
import com.protocol.model.ProductApi;
import com.proto.forum.ForumProtos;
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
public class ChatTest {
    /**
     * A new server per test, started in setUp and stopped in tearDown.
     */
    private ReplacementServer server;
    private ServiceController<DanMuKuService> service;
    /**
     * Uins returned by the server for the two accounts, used both as chat peers and as message
     * recipients.
     */
    private long ann;
    private long bob;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        // Both accounts share the password that login and keyOf send.
        ann = server.accounts.create("ann@example.com", "secret", "Ann");
        bob = server.accounts.create("bob@example.com", "secret", "Bob");
        // The float service starts last, after the URL is applied and the accounts exist.
        service = FloatWindowTest.startFor("com.example.game", "Example Game");
    }

    @After
    public void tearDown() {
        // Teardown runs in the reverse of setUp's order: the service goes first, then the server.
        service.destroy();
        server.stop();
    }

    /** Logs this account in on the device, with no page open. */
    private static void login(String email) throws Exception {
        // Hides the float view first so the login leaves no page open. The callback only sets a
        // flag, so a login that never succeeds fails the assertion once waitFor returns false.
        DanMuKuManager.hideFloatView();
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but must still flip the flag.
        final boolean[] done = {false};
        UserApi.login(RuntimeEnvironment.getApplication(), email, "secret", new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                done[0] = true;
            }
        });
        assertTrue(waitFor(() -> done[0]));
    }

    /** A session of this account on another device. */
    private static String keyOf(String email) {
        // Logs in by posting straight to the server with the shared password and returns the login
        // key from the response, for requests sent as that account.
        return ServerCall.post("login", ProductApi.LoginReq.newBuilder().setAccount(email).setPassword("secret").build(),
                ProductApi.LoginRes.parser()).getLoginKey();
    }

    /**
     * Sends a type 1 message with this text to uin `to` under the given key and returns the
     * server's result code; the tests expect 0.
     */
    private static int sendFromElsewhere(String key, long to, String text) {
        ChatProtos.SendChatReq req = ChatProtos.SendChatReq.newBuilder().setLoginKey(key)
                .setMsg(ChatProtos.ChatMsg.newBuilder().setToUin(to).setType(1).setContent(text)).build();
        return ServerCall.resultOf(ServerCall.post("chatSend", req, ChatProtos.SendChatRes.parser()));
    }

    private static PrivateChatView openChat(long uin, String name) {
        // Showing id 1300 with a ChatUser is expected to put a PrivateChatView on top; if another
        // page is on top, the cast throws and the test fails here.
        DanMuKuManager.showView(1300, new ChatUser(uin, name, null));
        return (PrivateChatView) top();
    }

    private static ListView list(View chat) {
        return (ListView) chat.findViewById(R.id.chat_list);
    }

    /**
     * Reads row i straight from the adapter, so no row view has to be built.
     */
    private static ChatMessage row(View chat, int i) {
        return (ChatMessage) list(chat).getAdapter().getItem(i);
    }

    /** The rows as "L:text" (from the peer) or "R:text" (own), stickers as "#id". */
    private static String rows(View chat) {
        // For example, an own text "Hi" followed by the peer's sticker 2 gives " R:Hi L:#2", which
        // trim turns into "R:Hi L:#2".
        StringBuilder out = new StringBuilder();
        ListView list = list(chat);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ChatMessage m = row(chat, i);
            // Item view type 1 marks the device account's own rows; every other type counts as the
            // peer's.
            out.append(list.getAdapter().getItemViewType(i) == 1 ? " R:" : " L:")
                    .append(m.getType() == 4 ? "#" + m.getStickerId() : m.getType() == 3 ? "[image]" : m.getContent());
        }
        return out.toString().trim();
    }

    private static void type(View chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input_text)).setText(text);
    }

    private static void send(View chat, String text) {
        type(chat, text);
        chat.findViewById(R.id.chat_input_send).performClick();
    }

    /**
     * True when every row has send state 0, and also when the list is empty.
     */
    private static boolean allSent(View chat) {
        for (int i = 0; i < list(chat).getAdapter().getCount(); i++) {
            if (row(chat, i).getSendState() != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean toasts(View chat, int textRes) throws Exception {
        // Resolves the resource in the chat's own context, then polls until the toast TextView
        // shows exactly that text.
        String text = chat.getContext().getString(textRes);
        return waitFor(() -> text.equals(((TextView) chat.findViewById(R.id.tv_toast)).getText().toString()));
    }

    @Test
    public void aChatOpenedFromThePostHeaderReachesTheAuthorsOpenChatAndTheAnswerComesBack() throws Exception {
        // The ann account opens a post on the game's board through a raw editPost, so the post
        // exists before the device shows it.
        ForumProtos.EditPostRes posted = ServerCall.post("editPost", ForumProtos.EditPostReq.newBuilder().setLoginKey(keyOf("ann@example.com"))
                .setType(ForumProtos.EditType.XXBBSEditType_New).setBoardId(server.forum.boardOf("com.example.game"))
                .setTitle("Looking for a team").setContent("Anyone up for a match tonight?").build(), ForumProtos.EditPostRes.parser());
        FloatDialogParams.DetailArgs args = new FloatDialogParams.DetailArgs();
        // The post as the server returns it for bob, who is the one opening the detail.
        args.post = server.forum.post(posted.getPost().getPostId(), bob);
        // Logged out, tapping the author's avatar must lead to the login page instead of a chat.
        AccountStore.logout(RuntimeEnvironment.getApplication());
        DanMuKuManager.showView(1202, args);
        top().findViewById(R.id.iv_author).performClick();
        assertTrue(top() instanceof UserLoginView);
        login("bob@example.com");
        // After logging in, the detail is shown again, because the earlier login left no page
        // open.
        DanMuKuManager.showView(1202, args);
        top().findViewById(R.id.iv_author).performClick();
        PrivateChatView bobs = (PrivateChatView) top();
        assertEquals("Ann", ((TextView) bobs.findViewById(R.id.tv_action_bar_title)).getText().toString());
        send(bobs, "Hi Ann");
        send(bobs, "I saw your post");
        bobs.findViewById(R.id.chat_input_sticker).performClick();
        GridView stickers = (GridView) bobs.findViewById(R.id.chat_sticker_panel);
        // Position 2 in the sticker grid becomes the row "#2" further down.
        stickers.performItemClick(null, 2, 2);
        // Waits for the texts and the sticker to be sent before the picture, so the rows keep this
        // order.
        assertTrue(waitFor(() -> allSent(bobs)));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A 40 by 30 PNG written to the public Pictures folder is the only entry in the chooser,
        // at position 0.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "map.png"));
        bobs.findViewById(R.id.chat_input_picture).performClick();
        ((GridView) ((ViewGroup) top().findViewById(R.id.rl_container)).getChildAt(0)).performItemClick(null, 0, 0);
        top().findViewById(R.id.btn_action_bar_right).performClick();
        // Confirming the chooser returns to the same chat page.
        assertSame(bobs, top());
        assertTrue(waitFor(() -> allSent(bobs)));
        assertEquals("R:Hi Ann R:I saw your post R:#2 R:[image]", rows(bobs));
        // The image row's content is the uploaded file's URL on the server, under the "chat_"
        // prefix.
        assertTrue(row(bobs, 3).getContent().startsWith(server.fileUrl("chat_")));

        login("ann@example.com");
        PrivateChatView anns = openChat(bob, "Bob");
        // The same four messages reach the other account, mirrored as peer rows.
        assertTrue(waitFor(() -> "L:Hi Ann L:I saw your post L:#2 L:[image]".equals(rows(anns))));
        send(anns, "Sure, at eight");
        // The reply comes from bob's other session, so it must arrive at ann's open chat without
        // any action on the device.
        assertEquals(0, sendFromElsewhere(keyOf("bob@example.com"), ann, "Great"));
        assertTrue(waitFor(() -> allSent(anns) && rows(anns).endsWith("R:Sure, at eight L:Great")));
    }

    @Test
    public void aSendWhileTheServerIsDownFailsAndATapSendsItAgain() throws Exception {
        login("ann@example.com");
        PrivateChatView chat = openChat(bob, "Bob");
        // An unreachable local port, so the next send cannot connect.
        ServerConfig.applyServerUrl("http://127.0.0.1:1/");
        send(chat, "Are you there?");
        // The test waits for send state 2 on the row after the failed connection.
        assertTrue(waitFor(() -> row(chat, 0).getSendState() == 2));
        assertTrue(toasts(chat, R.string.chat_connect_error_notice));
        // Builds row 0's view from the adapter to reach its send-state indicator, which must
        // accept taps so the message can be resent.
        View failed = list(chat).getAdapter().getView(0, null, list(chat)).findViewById(R.id.base_chat_message_send_state);
        assertTrue(failed.isClickable());

        // The real URL is restored before the tap, so the resend reaches the server.
        ServerConfig.applyServerUrl(server.url());
        failed.performClick();
        assertTrue(waitFor(() -> allSent(chat)));
        assertEquals("R:Are you there?", rows(chat));
        // Pulling as bob proves the resent message was actually delivered.
        ChatProtos.PullChatRes pulled = ServerCall.post("chatPull", ChatProtos.PullChatReq.newBuilder()
                .setLoginKey(keyOf("bob@example.com")).build(), ChatProtos.PullChatRes.parser());
        assertEquals("Are you there?", pulled.getMsg(0).getContent());

        // For this peer uin the chat hides its input bar.
        PrivateChatView support = openChat(995925L, "Support");
        assertEquals(View.GONE, support.findViewById(R.id.chat_input_view).getVisibility());
    }

    @Test
    public void theHistoryComesBackAtReopeningOlderPagesFromTheServerAndTheDraftStays() throws Exception {
        // A message from ann's other session, stored on the server before the device logs in, so
        // it exists only there.
        assertEquals(0, sendFromElsewhere(keyOf("ann@example.com"), bob, "From my other phone"));
        Thread.sleep(1100);
        login("ann@example.com");
        PrivateChatView chat = openChat(bob, "Bob");
        send(chat, "From this phone");
        assertTrue(waitFor(() -> allSent(chat)));
        // The first load pulls the older server message in above the local one; the second finds
        // nothing older and shows the toast.
        chat.loadMoreHistory();
        assertTrue(waitFor(() -> "R:From my other phone R:From this phone".equals(rows(chat))));
        chat.loadMoreHistory();
        assertTrue(toasts(chat, R.string.no_more_history_message));
        // An emoji given as a surrogate pair, left unsent as a draft.
        type(chat, "See you \uD83D\uDE00");
        chat.findViewById(R.id.btn_action_bar_left).performClick();

        // Reopening the same peer shows the history again and the draft is still there.
        PrivateChatView again = openChat(bob, "Bob");
        assertTrue(waitFor(() -> "R:From my other phone R:From this phone".equals(rows(again))));
        assertEquals("See you \uD83D\uDE00", ((EditText) again.findViewById(R.id.chat_input_text)).getText().toString());
        send(again, "Bye");
        DanMuKuManager.goBack();
        // Once the draft is sent, reopening shows an empty input.
        assertEquals("", ((EditText) openChat(bob, "Bob").findViewById(R.id.chat_input_text)).getText().toString());
    }

    @Test
    public void aReportedAndBlockedUsersNextMessageIsRefused() throws Exception {
        assertEquals(0, sendFromElsewhere(keyOf("bob@example.com"), ann, "Buy gold cheap"));
        login("ann@example.com");
        PrivateChatView chat = openChat(bob, "Bob");
        assertTrue(waitFor(() -> "L:Buy gold cheap".equals(rows(chat))));
        // Calls the long-press listener directly for row 0, with no row view.
        list(chat).getOnItemLongClickListener().onItemLongClick(list(chat), null, 0, 0);
        chat.findViewById(R.id.choose_button_layout).findViewWithTag("Report").performClick();
        assertTrue(toasts(chat, R.string.chat_report_success));
        // The server records the report as the sender's uin followed by the message text.
        assertEquals("[" + bob + " Buy gold cheap]", server.chat.reports.toString());

        Thread.sleep(1010);
        chat.findViewById(R.id.btn_action_bar_right_img_more).performClick();
        chat.findViewById(R.id.choose_button_layout).findViewWithTag("Block").performClick();
        // After blocking, the same menu offers Unblock instead.
        assertTrue(waitFor(() -> chat.findViewById(R.id.choose_button_layout).findViewWithTag("Unblock") != null));

        login("bob@example.com");
        PrivateChatView bobs = openChat(ann, "Ann");
        send(bobs, "Why no answer?");
        assertTrue(waitFor(() -> row(bobs, 0).getSendState() == 2));
        // Bob's next message to ann is refused and the row fails with the ban toast.
        assertTrue(toasts(bobs, R.string.chat_message_ban_error));
    }

    @Test
    public void aChatOpenedWithNoPeerClosesBackToThePageBelow() throws Exception {
        // A chat opened with no peer closes itself, leaving view 1800 on top.
        DanMuKuManager.showView(1800, null);
        DanMuKuManager.showView(1300, null);
        assertTrue(waitFor(() -> DanMuKuManager.getTopViewId() == 1800));
        assertFalse(top() instanceof PrivateChatView);
    }
}
