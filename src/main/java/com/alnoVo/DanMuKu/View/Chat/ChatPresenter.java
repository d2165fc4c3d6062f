/*
 * Runs a one-to-one chat for the view and answers through the view's Handler. A background thread
 * started by connect polls the server for new messages and stores them. History, sends, reports
 * and block changes run on one shared single-thread executor. The local database is shared state:
 * received messages and the first local history load are guarded by one lock, so a stored message
 * reaches the view either in the loaded history or, after it, on its own. Call loadLocalHistory
 * before expecting live messages, connect to start polling and release to stop it.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.os.Handler;

import com.alnoVo.DanMuKu.Main.BlockListManager;
import com.alnoVo.DanMuKu.data.chat.ChatDbManager;
import com.alnoVo.DanMuKu.data.chat.ChatMessage;
import com.alnoVo.DanMuKu.data.chat.ChatUser;
import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.DanMuKu.model.ItemUpdateMessage;
import com.alnoVo.DanMuKu.protocol.chat.SendResult;
import com.alnoVo.network.ServerCall;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.protocol.chat.ChatProtos;
import com.xxlib.utils.log.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server side of a private chat with one user. Answers reach the view's handler: 1000 a
 * message from the user, 1001 a SendResult, 1005 a page of history, 1006/1007 report done or
 * failed (code), 1008 reconnect, 1009/1010 block done (uin) or failed (ItemUpdateMessage), 1011/1012
 * the same for unblock. While connected, what was sent to the account is pulled every second and
 * stored; the user's messages are shown once the local history is.
 */
public class ChatPresenter {
    private static final String TAG = "ChatPresenter";
    private static final int POLL_INTERVAL = 1000;
    private static final int PAGE_SIZE = 20;
    /**
     * Static, so the history loads, sends, reports and block calls of every presenter queue on one
     * thread and run one at a time in the order submitted; two messages sent in a row reach the
     * server in that order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler handler;
    private final long targetUin;
    private ChatUser target;
    private final Object lock = new Object();
    /**
     * Set once the local history has been posted, and guarded by lock. Until then received
     * messages are stored but not posted, so the view never gets a live message ahead of its
     * history page.
     */
    private boolean localLoaded;
    /**
     * Incremented by each connect. A polling thread keeps the value it started with and stops once
     * the two differ, so a release followed by connect leaves only the newest thread running.
     */
    private volatile int connection;
    private volatile boolean connected;

    public ChatPresenter(Handler handler, long targetUin) {
        this.handler = handler;
        this.targetUin = targetUin;
        BlockListManager.getInstance().refresh();
    }

    public void setTarget(ChatUser target) {
        this.target = target;
    }

    public void connect() {
        // Already polling: a second call must not start a second thread.
        if (connected) {
            return;
        }
        connected = true;
        final int id = ++connection;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass asks for everything after the last stored seq, so a pass that stores
                // nothing simply asks again from the same point.
                while (connected && id == connection) {
                    ChatDbManager db = ChatDbManager.getInstance();
                    ChatProtos.PullChatReq req = ChatProtos.PullChatReq.newBuilder().setLoginKey(ForumApi.loginKey())
                            .setSinceSeq(db.getLastSeq()).build();
                    ChatProtos.PullChatRes res = ServerCall.post("chatPull", req, ChatProtos.PullChatRes.parser());
                    int code = ServerCall.resultOf(res);
                    // A newer connect took over while this request was in flight. The thread
                    // leaves without storing anything and without touching connected, which now
                    // belongs to the newer thread.
                    if (id != connection) {
                        return;
                    }
                    // Any failure stops polling. Only a lost network schedules 1008 five seconds
                    // later, so the view can call connect again; any other code leaves the chat
                    // disconnected until something calls connect.
                    if (code != 0) {
                        Logger.warn(TAG, "pull: " + code);
                        connected = false;
                        if (code == ServerCall.NO_NETWORK) {
                            handler.sendEmptyMessageDelayed(1008, 5000);
                        }
                        return;
                    }
                    for (ChatProtos.ChatMsg msg : res.getMsgList()) {
                        received(db, msg);
                    }
                    // After release, the loop ends at the next check following this sleep; a pull
                    // that was already answered is still stored.
                    try {
                        Thread.sleep(POLL_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, TAG).start();
    }

    /**
     * Stores one pulled message under the lock shared with loadLocalHistory. It posts 1000 only
     * when the message is new, comes from this chat's user and the local history has already been
     * shown; otherwise the stored copy appears when that history is loaded.
     */
    private void received(ChatDbManager db, ChatProtos.ChatMsg msg) {
        ChatMessage message = toMessage(msg, msg.getFromUin());
        synchronized (lock) {
            if (db.insertReceived(message)) {
                db.updateConversation(message);
                if (msg.getFromUin() == targetUin && localLoaded) {
                    handler.obtainMessage(1000, message).sendToTarget();
                }
            }
            // The seq only moves forward, so a message arriving out of order, say seq 40 after 42,
            // still leaves the next pull starting after 42.
            if (msg.getSeq() > db.getLastSeq()) {
                db.setLastSeq(msg.getSeq());
            }
        }
    }

    /**
     * Builds a ChatMessage with peer as its target and marks it outgoing (1) when it was sent to
     * peer. With peer set to the chat's user, as loadHistory passes it, a message to them gives 1
     * and one from them gives 0.
     */
    private static ChatMessage toMessage(ChatProtos.ChatMsg msg, long peer) {
        ChatMessage message = new ChatMessage();
        message.setSeq(msg.getSeq());
        message.setTargetUin(peer);
        message.setOutgoing(msg.getToUin() == peer ? 1 : 0);
        message.setType(msg.getType());
        message.setContent(msg.getContent());
        message.setStickerId(msg.getStickerId());
        message.setTime(msg.getTime());
        return message;
    }

    /** Shows the stored messages with the user (1005); those left sending earlier show failed. */
    public void loadLocalHistory() {
        // Holding the lock across the load and the flag means a message pulled meanwhile is either
        // in the database before the load or posted as 1000 after it.
        synchronized (lock) {
            ChatDbManager db = ChatDbManager.getInstance();
            db.failUnanswered(targetUin);
            handler.obtainMessage(1005, db.loadMessages(targetUin, PAGE_SIZE)).sendToTarget();
            localLoaded = true;
        }
    }

    /** The page of messages older than startTime from the server (1005; empty: no more). */
    public void loadHistory(final int startTime) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatProtos.ChatHistoryReq req = ChatProtos.ChatHistoryReq.newBuilder().setLoginKey(ForumApi.loginKey())
                        .setPeerUin(targetUin).setBeforeTime(startTime).setCount(PAGE_SIZE).build();
                ChatProtos.ChatHistoryRes res = ServerCall.post("chatHistory", req, ChatProtos.ChatHistoryRes.parser());
                // Stays empty when the call fails, so a failure reaches the view as the same empty
                // 1005 that means there is no more history.
                List<ChatMessage> page = new ArrayList<ChatMessage>();
                if (ServerCall.resultOf(res) == 0) {
                    ChatDbManager db = ChatDbManager.getInstance();
                    for (ChatProtos.ChatMsg msg : res.getMsgList()) {
                        ChatMessage message = toMessage(msg, targetUin);
                        // Each message is also stored locally, and the page gets it whether or not
                        // it was already stored.
                        db.insertReceived(message);
                        page.add(message);
                    }
                }
                handler.obtainMessage(1005, page).sendToTarget();
            }
        });
    }

    public void sendMessage(final ChatMessage msg) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send(msg);
            }
        });
    }

    /**
     * Each element must be a ChatMessage; each is queued separately, in list order, on the shared
     * executor.
     */
    public void sendMessages(List messages) {
        for (Object msg : messages) {
            sendMessage((ChatMessage) msg);
        }
    }

    private void send(ChatMessage msg) {
        ChatProtos.ChatMsg.Builder chatMsg = ChatProtos.ChatMsg.newBuilder().setToUin(targetUin).setType(msg.getType())
                .setStickerId(msg.getStickerId());
        ChatProtos.SendChatReq.Builder req = ChatProtos.SendChatReq.newBuilder().setLoginKey(ForumApi.loginKey());
        // Type 3 carries a local file path in content. The file's bytes go in the request's image
        // field, and no text content is sent.
        if (msg.getType() == 3) {
            try {
                req.setImage(ByteString.copyFrom(Files.readAllBytes(new File(msg.getContent()).toPath())));
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        } else if (msg.getContent() != null) {
            chatMsg.setContent(msg.getContent());
        }
        ChatProtos.SendChatRes res = ServerCall.post("chatSend", req.setMsg(chatMsg).build(), ChatProtos.SendChatRes.parser());
        int code = ServerCall.resultOf(res);
        ChatDbManager db = ChatDbManager.getInstance();
        SendResult result;
        if (code == 0) {
            // The local row takes the server's seq and the server's content, so the stored message
            // matches what the server kept rather than the typed text or the local file path.
            db.updateMessageSent(msg.getLocalId(), res.getMsg().getSeq(), res.getMsg().getContent());
            result = new SendResult(msg, toMessage(res.getMsg(), targetUin), null);
        } else {
            // On any failure the local row is set to state 2, and the view receives the SendResult
            // with the code inside its ItemUpdateMessage.
            db.updateMessageState(msg.getLocalId(), 2);
            result = new SendResult(msg, null, new ItemUpdateMessage(code));
        }
        handler.obtainMessage(1001, result).sendToTarget();
    }

    /** Reports the user, or one of their messages (1006, or 1007 with the code). */
    public void report(final long uin, final ChatMessage msg) {
        // A reported message sends only its seq, type and content, and a missing content is sent
        // as an empty string.
        ChatProtos.ReportChatReq.Builder req = ChatProtos.ReportChatReq.newBuilder().setLoginKey(ForumApi.loginKey()).setUin(uin);
        if (msg != null) {
            req.setMsg(ChatProtos.ChatMsg.newBuilder().setSeq(msg.getSeq()).setType(msg.getType())
                    .setContent(msg.getContent() == null ? "" : msg.getContent()));
        }
        call("chatReport", req.build(), ChatProtos.ReportChatRes.parser(), 1006, null);
    }

    public void block(long uin) {
        call("chatBlock", ChatProtos.BlockUserReq.newBuilder().setLoginKey(ForumApi.loginKey()).setUin(uin).setBlock(true).build(),
                ChatProtos.BlockUserRes.parser(), 1009, uin);
    }

    public void unblock(long uin) {
        call("chatBlock", ChatProtos.BlockUserReq.newBuilder().setLoginKey(ForumApi.loginKey()).setUin(uin).setBlock(false).build(),
                ChatProtos.BlockUserRes.parser(), 1011, uin);
    }

    /** Success: what with the uin; failure: what + 1 with a ItemUpdateMessage (reports: the code). */
    private void call(final String name, final Message req, final Parser<? extends Message> parser,
                      final int what, final Long uin) {
        // Success posts the uin back so the view knows which user changed. With a null uin, as
        // from report, failure carries the plain Integer code instead of an ItemUpdateMessage.
        // Example: block on uin 42 posts 1009 with 42, or 1010 with an ItemUpdateMessage holding
        // the code.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int code = ServerCall.resultOf(ServerCall.post(name, req, parser));
                if (code == 0) {
                    handler.obtainMessage(what, uin).sendToTarget();
                } else {
                    handler.obtainMessage(what + 1, uin == null ? code : new ItemUpdateMessage(code)).sendToTarget();
                }
            }
        });
    }

    public String getDraft(long uin) {
        return ChatDbManager.getInstance().getDraft(uin);
    }

    public void saveDraft(long uin, String content) {
        ChatDbManager.getInstance().saveDraft(uin, content);
    }

    public void clearUnread(long uin) {
        ChatDbManager.getInstance().clearUnread(uin);
    }

    /** Stops pulling; connect starts again. */
    public void release() {
        // The polling thread sees this at its next loop check and exits. With connected false, a
        // later connect can start a fresh thread.
        connected = false;
    }
}
