/*
 * Works like FavoriteLoader but over postList, with an optional board filter. Each request runs a
 * blocking ServerCall.post on its own thread and posts one message through the handler. The
 * handler gets the list of posts itself rather than a page object, so the caller picks the next
 * cursor from what it received. cancel, once set, drops every result still to arrive.
 */
package com.alnoVo.DanMuKu.View.profile;

import android.os.Handler;

import com.alnoVo.DanMuKu.Main.PermissionManager;
import com.alnoVo.DanMuKu.model.ItemUpdateMessage;
import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.network.ServerCall;
import com.proto.forum.ForumProtos;

import java.util.ArrayList;

/**
 * Loads the user's own posts, or a board's posts when given one, newest first, in the background.
 * The handler gets what 1 (first page) or 3 (a later one) with the List of posts, 2 or 4 with an
 * ItemUpdateMessage on failure.
 */
public class PostLoader {
    private final Handler handler;
    /**
     * volatile so that the worker threads see a cancel made on the caller's thread.
     */
    private volatile boolean cancelled;

    public PostLoader(Handler handler) {
        this.handler = handler;
    }

    public void load(int userId, long uin, int count, ForumProtos.Forum board) {
        // Cursor 0 asks for the first page.
        request(count, 0, board, 1);
    }

    /** The page of posts after the post with this cursor. */
    public void load(int userId, long uin, int count, int cursor, ForumProtos.Forum board) {
        request(count, cursor, board, 3);
    }

    private void request(int count, int cursor, ForumProtos.Forum board, final int what) {
        ForumProtos.PostListReq.Builder builder = ForumProtos.PostListReq.newBuilder()
                .setCount(count).setCursor(cursor).setLoginKey(ForumApi.loginKey());
        // A null board leaves the board id unset, which lists the user's own posts instead of a
        // board's.
        if (board != null) {
            builder.setBoardId(board.getId());
        }
        final ForumProtos.PostListReq req = builder.build();
        new Thread() {
            @Override
            public void run() {
                ForumProtos.PostListRes res = ServerCall.post("postList", req, ForumProtos.PostListRes.PARSER);
                int code = ServerCall.resultOf(res);
                // Checked only after the response, so the request still runs but its result is
                // dropped once cancelled.
                if (cancelled) {
                    return;
                }
                if (code == 0) {
                    for (ForumProtos.ForumPost post : res.getPostList()) {
                        // Boards are passed to PermissionManager before delivery, so the handler
                        // sees updated permissions.
                        PermissionManager.getInstance().update(post.getBoard());
                    }
                    // The list is copied into an ArrayList before it crosses to the handler's
                    // thread.
                    handler.obtainMessage(what, new ArrayList<ForumProtos.ForumPost>(res.getPostList())).sendToTarget();
                } else {
                    // what + 1 maps 1 to 2 and 3 to 4, so each failure matches its request.
                    handler.obtainMessage(what + 1, new ItemUpdateMessage(code)).sendToTarget();
                }
            }
        }.start();
    }

    public void cancel() {
        cancelled = true;
    }
}
