/*
 * Each request runs a blocking ServerCall.post on a new thread and posts one message back through
 * the handler. The class keeps no page state: the caller keeps the cursor from each FavoritePage
 * and passes it to ask for the next page. cancel is one-way; once it is set, every request in
 * flight or started later drops its result.
 */
package com.alnoVo.DanMuKu.View.profile;

import android.os.Handler;

import com.alnoVo.DanMuKu.Main.PermissionManager;
import com.alnoVo.DanMuKu.model.ItemUpdateMessage;
import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.DanMuKu.net.request.FavoriteListRequest.FavoritePage;
import com.alnoVo.network.ServerCall;
import com.proto.forum.ForumProtos;

import java.util.ArrayList;

/**
 * Loads the user's favourite posts, last favoured first, in the background. The handler gets what
 * 1 (first page) or 3 (a later one) with a FavoritePage, 2 or 4 with an ItemUpdateMessage on failure.
 */
public class FavoriteLoader {
    private final Handler handler;
    /**
     * volatile so that worker threads see a cancel made on the caller's thread.
     */
    private volatile boolean cancelled;

    public FavoriteLoader(Handler handler) {
        this.handler = handler;
    }

    public void load(int userId, long uin, int count) {
        // Cursor 0 asks for the first page.
        request(count, 0, 1);
    }

    /** The page that starts at this cursor (the previous page's). */
    public void load(int userId, long uin, int count, int cursor) {
        request(count, cursor, 3);
    }

    private void request(int count, int cursor, final int what) {
        final ForumProtos.FavoriteListReq req = ForumProtos.FavoriteListReq.newBuilder()
                .setCount(count).setCursor(cursor).setLoginKey(ForumApi.loginKey()).build();
        new Thread() {
            @Override
            public void run() {
                ForumProtos.FavoriteListRes res = ServerCall.post("favoriteList", req, ForumProtos.FavoriteListRes.PARSER);
                int code = ServerCall.resultOf(res);
                // Checked after the call returns. A cancelled loader still sends its request but
                // never posts the answer.
                if (cancelled) {
                    return;
                }
                if (code == 0) {
                    for (ForumProtos.ForumPost post : res.getPostList()) {
                        // Each post's board goes to PermissionManager before delivery, so
                        // permissions are updated by the time the handler reads the page.
                        PermissionManager.getInstance().update(post.getBoard());
                    }
                    // The post list is copied into an ArrayList before it is handed to the
                    // handler's thread.
                    FavoritePage page = new FavoritePage(new ArrayList<ForumProtos.ForumPost>(res.getPostList()), res.getCursor());
                    handler.obtainMessage(what, page).sendToTarget();
                } else {
                    // what + 1 pairs each success code with its failure code: 1 becomes 2 and 3
                    // becomes 4.
                    handler.obtainMessage(what + 1, new ItemUpdateMessage(code)).sendToTarget();
                }
            }
        }.start();
    }

    public void cancel() {
        cancelled = true;
    }
}
