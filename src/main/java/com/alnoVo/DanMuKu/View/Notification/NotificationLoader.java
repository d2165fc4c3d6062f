/*
 * Every request goes through ServerCall with a callback, and every outcome is posted to the one
 * handler as a message whose what tells which request it answers. Apart from the handler and the
 * category, nothing is kept between calls. refresh and loadMore share load and differ only in
 * cursor and what codes, so a first page and a later page can be told apart on arrival. markRead
 * sends no reply. checkUnread is static and syncs UnreadFlags from one server answer, whatever
 * instance exists.
 */
package com.alnoVo.DanMuKu.View.Notification;

import android.os.Handler;

import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.Tool.UnreadFlags;
import com.alnoVo.DanMuKu.model.notification.NotificationItem;
import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.proto.forum.ForumProtos;
import com.protocol.model.ProductApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one category of the notification centre (26 notices here; 4 comments and 1 likes in the
 * subclasses) for the logged-in user, 20 rows a page, newest first, and the post a row points at.
 * The handler gets: 1 first page and 3 next page (List of NotificationItem), 2 and 4 their failure
 * (Integer code, -1 no network), 5 the post (ForumPost, status 0 when deleted), 6 no post.
 */
public class NotificationLoader {

    /**
     * Protected so that subclasses post their own messages, such as CommentLoader's 9 to 11, to
     * the same target.
     */
    protected final Handler handler;
    private final int category;

    public NotificationLoader(Handler handler) {
        this(handler, 26);
    }

    protected NotificationLoader(Handler handler, int category) {
        this.handler = handler;
        this.category = category;
    }

    public void refresh() {
        // Cursor 0 asks for the newest page.
        load(0, 1, 2);
    }

    /** The page after the row of this order key. */
    public void loadMore(long orderKey) {
        load(orderKey, 3, 4);
    }

    private void load(long lastId, final int okWhat, final int failWhat) {
        ProductApi.NotificationListReq.Builder req = ProductApi.NotificationListReq.newBuilder()
                .setCategory(category).setLastId(Math.max(lastId, 0)).setLoginKey(ForumApi.loginKey());
        ServerCall.call("notifications", req.build(), ProductApi.NotificationListRes.PARSER, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                // Rows keep the server's order. An empty answer still arrives as a success
                // carrying an empty list.
                List<NotificationItem> items = new ArrayList<NotificationItem>();
                for (ProductApi.Notification row : ((ProductApi.NotificationListRes) data).getNotificationList()) {
                    items.add(new NotificationItem(row));
                }
                handler.obtainMessage(okWhat, items).sendToTarget();
            }

            @Override
            public void onFailure(int code, Object data) {
                handler.obtainMessage(failWhat, code).sendToTarget();
            }

            @Override
            public void onNoNetwork() {
                // No network reuses the failure what, so the receiver tells it from a server code
                // only by the value -1.
                handler.obtainMessage(failWhat, ServerCall.NO_NETWORK).sendToTarget();
            }
        });
    }

    public void markRead(long id) {
        ProductApi.MarkReadReq.Builder req = ProductApi.MarkReadReq.newBuilder().setId(id).setLoginKey(ForumApi.loginKey());
        // With a null callback, neither success nor failure reaches the handler.
        ServerCall.call("markNotificationRead", req.build(), ProductApi.MarkReadRes.PARSER, (ResponseCallback) null);
    }

    public void loadPost(int sectionId, final int postId) {
        ForumProtos.LoadPostReq req = ForumProtos.LoadPostReq.newBuilder().setPostId(postId).build();
        ServerCall.call("loadPost", req, ForumProtos.LoadPostRes.PARSER, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                handler.obtainMessage(5, ((ForumProtos.LoadPostRes) data).getPost()).sendToTarget();
            }

            @Override
            public void onFailure(int code, Object data) {
                // A 1003 failure is still answered with what 5: a post built locally from the id
                // with status 0, so the caller shows it as deleted rather than missing (6).
                if (code == 1003) {
                    handler.obtainMessage(5, ForumProtos.ForumPost.newBuilder().setPostId(postId).setStatus(0).build()).sendToTarget();
                } else {
                    handler.sendEmptyMessage(6);
                }
            }

            @Override
            public void onNoNetwork() {
                handler.sendEmptyMessage(6);
            }
        });
    }

    /** Asks which categories have unread rows, keeps that in UnreadFlags and sends 1019 if any. */
    public static void checkUnread() {
        // Without a login key nothing is asked, and the flags stay as they were.
        if (AccountStore.getLoginKey() == null) {
            return;
        }
        ProductApi.UnreadReq req = ProductApi.UnreadReq.newBuilder().setLoginKey(AccountStore.getLoginKey()).build();
        ServerCall.call("unreadNotifications", req, ProductApi.UnreadRes.PARSER, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                List<Integer> unread = ((ProductApi.UnreadRes) data).getCategoryList();
                // Each known type is set or cleared, so a category missing from the answer loses
                // its flag. Categories outside NOTIFICATION_TYPES are ignored here.
                for (int category : UnreadFlags.NOTIFICATION_TYPES) {
                    if (unread.contains(category)) {
                        UnreadFlags.markUnread(category);
                    } else {
                        UnreadFlags.clearUnread(category);
                    }
                }
                // The event goes out whenever the answer lists any category, even one outside
                // NOTIFICATION_TYPES. An all-read answer clears the flags silently.
                if (!unread.isEmpty()) {
                    EventManager.getInstance().sendEvent(1019);
                }
            }
        });
    }
}
