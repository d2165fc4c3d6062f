/*
 * Adds one request to the inherited category loader: loadReply fetches a single reply through
 * ServerCall and reports the result to the same handler the inherited loads use. A caller
 * therefore reads messages 9 to 11 alongside 1 to 6 from one target.
 */
package com.alnoVo.DanMuKu.View.Notification;

import android.os.Handler;

import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.proto.forum.ForumProtos;

/**
 * The comments others made on the user's posts and comments (category 4); see NotificationLoader.
 * loadReply answers 9 with the comment, 10 when there is none to show, 11 when it was deleted.
 */
public class CommentLoader extends NotificationLoader {

    public CommentLoader(Handler handler) {
        super(handler, 4);
    }

    public void loadReply(int sectionId, int postId, int replyId) {
        ForumProtos.LoadReplyReq req = ForumProtos.LoadReplyReq.newBuilder()
                .setPostId(postId).setReplyId(replyId).build();
        ServerCall.call("loadReply", req, ForumProtos.LoadReplyRes.PARSER, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                ForumProtos.LoadReplyRes res = (ForumProtos.LoadReplyRes) data;
                // A successful answer with no comment counts as nothing to show (10), not as a
                // deletion.
                if (res.hasComment()) {
                    handler.obtainMessage(9, res.getComment()).sendToTarget();
                } else {
                    handler.sendEmptyMessage(10);
                }
            }

            @Override
            public void onFailure(int code, Object data) {
                // Only failure code 1003 becomes 11. Every other code reads as 10, the same as no
                // network.
                handler.sendEmptyMessage(code == 1003 ? 11 : 10);
            }

            @Override
            public void onNoNetwork() {
                handler.sendEmptyMessage(10);
            }
        });
    }
}
