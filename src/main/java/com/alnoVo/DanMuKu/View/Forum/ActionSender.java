/*
 * Each action runs on a thread of its own, posts one request and reports the outcome through
 * deliver, which drops it once cancel has been called. A comment first reads the picture file and
 * its size, then posts the comment; a favourite change posts a single request. Calls are
 * independent, so two actions in flight may answer in either order.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.graphics.BitmapFactory;
import android.os.Handler;

import com.alnoVo.DanMuKu.model.ItemUpdateMessage;
import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.network.ServerCall;
import com.google.protobuf.ByteString;
import com.proto.forum.ForumProtos;
import com.protocol.model.ProductApi;
import com.xxlib.utils.FileUtil;

/**
 * Sends the detail page's actions off the main thread and answers its handler: 1000/1001 favourite
 * added/failed, 1002/1003 favourite removed/failed, 1004 comment posted (obj: the Comment), 1005
 * comment failed. Failures carry an ItemUpdateMessage. Nothing arrives after cancel().
 */
public class ActionSender {
    private final Handler handler;
    /**
     * Written on the calling thread and read by worker threads, hence volatile. Cancelling stops
     * deliveries only, not requests already in flight.
     */
    private volatile boolean cancelled;

    public ActionSender(Handler handler) {
        this.handler = handler;
    }

    /** A comment (replyId 0) or a reply to the comment replyId, with at most one picture file. */
    public void send(final ForumProtos.EditType type, final int boardId, final int postId, final int commentId, final int replyId,
                     final String text, final String[] pics, ForumProtos.Comment replyTo) {
        new Thread() {
            @Override
            public void run() {
                ProductApi.AvatarUpload image = null;
                // Only the first path is used; any further entries are ignored.
                if (pics != null && pics.length > 0) {
                    byte[] data = FileUtil.read(pics[0]);
                    // An unreadable file fails the comment with -1 before anything is sent.
                    if (data == null) {
                        deliver(1005, new ItemUpdateMessage(-1));
                        return;
                    }
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // Reads only the picture's width and height, without decoding its pixels, so
                    // they can be sent alongside the bytes.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(pics[0], bounds);
                    image = ProductApi.AvatarUpload.newBuilder().setId(1).setData(ByteString.copyFrom(data))
                            .setWidth(bounds.outWidth).setHeight(bounds.outHeight).build();
                }
                ForumProtos.EditCommentRes res = ServerCall.post("editComment",
                        ForumApi.commentReq(type, boardId, postId, commentId, replyId, text, image).build(),
                        ForumProtos.EditCommentRes.PARSER);
                int code = ServerCall.resultOf(res);
                if (code == 0) {
                    deliver(1004, res.getComment());
                } else {
                    deliver(1005, new ItemUpdateMessage(code));
                }
            }
        }.start();
    }

    public void addFavorite(int boardId, int postId) {
        favorite(boardId, postId, true, 1000);
    }

    public void removeFavorite(int boardId, int postId) {
        favorite(boardId, postId, false, 1002);
    }

    private void favorite(int boardId, int postId, boolean add, final int okWhat) {
        final ForumProtos.FavoriteReq req = ForumProtos.FavoriteReq.newBuilder().setPostId(postId)
                .setFavorite(add).setLoginKey(ForumApi.loginKey()).build();
        new Thread() {
            @Override
            public void run() {
                int code = ServerCall.resultOf(ServerCall.post("favorite", req, ForumProtos.FavoriteRes.PARSER));
                // Success posts okWhat with no object, and failure posts okWhat + 1; for example,
                // a failed 1002 arrives as 1003.
                deliver(code == 0 ? okWhat : okWhat + 1, code == 0 ? null : new ItemUpdateMessage(code));
            }
        }.start();
    }

    private void deliver(int what, Object obj) {
        // Checked at delivery time, so a request finishing after cancel is silently dropped.
        if (!cancelled) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
