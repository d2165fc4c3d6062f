/*
 * Each call builds a protobuf request carrying the session's login key and sends it with
 * ServerCall.call under a method name and the response parser. Calls that reshape the answer wrap
 * the caller's callback in a Relay whose onSuccess unwraps the response, while failures and
 * no-network pass straight through. The other calls hand the callback to ServerCall.call directly,
 * so it gets the raw response.
 */
package com.alnoVo.DanMuKu.net;

import com.alnoVo.DanMuKu.Main.PermissionManager;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.proto.forum.ForumProtos;
import com.protocol.model.ProductApi;

import java.util.ArrayList;
import java.util.Arrays;

/** The forum calls of the floating window, for the session user; answers on the main thread. */
public class ForumApi {

    /** The session's login key, "" when logged out. */
    public static String loginKey() {
        String key = AccountStore.getLoginKey();
        // Protobuf builder setters reject null, so a missing key becomes the empty string.
        return key == null ? "" : key;
    }

    /** A page of a post's comments after the comment offset (0: from the first); data is an ArrayList of Comment. */
    public static void loadComments(int boardId, int postId, int offset, int count, int order, boolean authorOnly,
                                    final ResponseCallback callback) {
        ForumProtos.LoadCommentsReq req = ForumProtos.LoadCommentsReq.newBuilder().setPostId(postId)
                .setOffset(offset).setCount(count).setOrder(order).setAuthorOnly(authorOnly).setLoginKey(loginKey()).build();
        ServerCall.call("loadComments", req, ForumProtos.LoadCommentsRes.PARSER, new Relay(callback) {
            @Override
            public void onSuccess(int code, Object data) {
                ForumProtos.LoadCommentsRes res = (ForumProtos.LoadCommentsRes) data;
                // Board data in the reply updates PermissionManager before the callback runs, so
                // permission checks made inside it see the new board.
                if (res.hasBoard()) {
                    PermissionManager.getInstance().update(res.getBoard());
                }
                // Copied into an ArrayList because the message's list can't be changed, so callers
                // get a mutable one.
                callback.onSuccess(code, new ArrayList<ForumProtos.Comment>(res.getCommentList()));
            }
        });
    }

    /** Adds, removes or reports a comment; data is the comment as the server keeps it. */
    public static void editComment(ForumProtos.EditType type, int boardId, int postId, int commentId, int replyId,
                                   String content, final ResponseCallback callback, ForumProtos.Comment comment) {
        // The request comes from commentReq, with no image.
        ServerCall.call("editComment", commentReq(type, boardId, postId, commentId, replyId, content, null).build(),
                ForumProtos.EditCommentRes.PARSER, new Relay(callback) {
                    @Override
                    public void onSuccess(int code, Object data) {
                        // Only the comment reaches the caller; the rest of EditCommentRes is
                        // dropped.
                        callback.onSuccess(code, ((ForumProtos.EditCommentRes) data).getComment());
                    }
                });
    }

    /**
     * Returns the builder unbuilt, so a caller can add more before sending; null content or a null
     * image leaves that field unset.
     */
    public static ForumProtos.EditCommentReq.Builder commentReq(ForumProtos.EditType type, int boardId, int postId, int commentId,
                                                                int replyId, String content, ProductApi.AvatarUpload image) {
        ForumProtos.EditCommentReq.Builder req = ForumProtos.EditCommentReq.newBuilder().setType(type)
                .setPostId(postId).setCommentId(commentId).setReplyId(replyId).setLoginKey(loginKey());
        if (content != null) {
            req.setContent(content);
        }
        if (image != null) {
            req.addImage(image);
        }
        return req;
    }

    /** Likes (zan) or unlikes a post. */
    public static void setZan(int boardId, int postId, boolean zan, ResponseCallback callback) {
        ForumProtos.ZanReq req = ForumProtos.ZanReq.newBuilder().setPostId(postId).setZan(zan)
                .setLoginKey(loginKey()).build();
        // The callback is passed directly, so its success data is the ZanRes itself.
        ServerCall.call("zan", req, ForumProtos.ZanRes.PARSER, callback);
    }

    /**
     * Publishes (New), edits (Modify), removes or reports (BadReport, with the reason) a post; images carry
     * their bytes; data is the post as the server keeps it.
     */
    public static void editPost(ForumProtos.EditType type, int boardId, int postId, String title, String content,
                                ProductApi.AvatarUpload[] images, ForumProtos.Video video, String reason,
                                final ResponseCallback callback, ForumProtos.ForumPost original) {
        // Each null optional argument leaves its field unset; images are added in array order.
        ForumProtos.EditPostReq.Builder req = ForumProtos.EditPostReq.newBuilder().setType(type).setBoardId(boardId)
                .setPostId(postId).setLoginKey(loginKey());
        if (title != null) {
            req.setTitle(title);
        }
        if (content != null) {
            req.setContent(content);
        }
        if (images != null) {
            req.addAllImage(Arrays.asList(images));
        }
        if (video != null) {
            req.setVideo(video);
        }
        if (reason != null) {
            req.setReason(reason);
        }
        // The reply is unwrapped to its post before it reaches the caller.
        ServerCall.call("editPost", req.build(), ForumProtos.EditPostRes.PARSER, new Relay(callback) {
            @Override
            public void onSuccess(int code, Object data) {
                callback.onSuccess(code, ((ForumProtos.EditPostRes) data).getPost());
            }
        });
    }

    /** Marks a post as recommended (best) or not; moderators only. */
    public static void setBest(int boardId, int postId, boolean best, ResponseCallback callback) {
        ForumProtos.SetBestReq req = ForumProtos.SetBestReq.newBuilder().setPostId(postId).setBest(best)
                .setLoginKey(loginKey()).build();
        // As with setZan, the success data is the raw SetBestRes.
        ServerCall.call("setBest", req, ForumProtos.SetBestRes.PARSER, callback);
    }

    /** Sticks a post on top of its board or unsticks it; moderators only. */
    public static void setTop(int boardId, int postId, boolean top, ResponseCallback callback) {
        ForumProtos.SetTopReq req = ForumProtos.SetTopReq.newBuilder().setPostId(postId).setTop(top)
                .setLoginKey(loginKey()).build();
        // The success data is the raw SetTopRes.
        ServerCall.call("setTop", req, ForumProtos.SetTopRes.PARSER, callback);
    }

    /** Passes failures and no network on; the subclass reshapes the success. */
    public abstract static class Relay extends ResponseCallback {
        private final ResponseCallback callback;

        public Relay(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(int code, Object data) {
            callback.onFailure(code, data);
        }

        @Override
        public void onNoNetwork() {
            callback.onNoNetwork();
        }
    }
}
