/*
 * Sends the forum calls through ServerCall, each request carrying ForumApi's current login key.
 * requestForum takes the Forum out of the reply and feeds it to PermissionManager before the
 * caller gets it. followForums passes its reply on unchanged.
 */
package com.alnoVo.DanMuKu.net;

import com.alnoVo.DanMuKu.Main.PermissionManager;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.proto.forum.ForumProtos;

/** The running game's forum. */
public class ForumRequest {

    /** The forum (board) of the game of this package; data is the Forum. */
    public static void requestForum(String pkgName, String gameName, final ResponseCallback callback) {
        ForumProtos.GetForumReq.Builder req = ForumProtos.GetForumReq.newBuilder().setLoginKey(ForumApi.loginKey());
        // A null name leaves that field unset rather than sending it.
        if (pkgName != null) {
            req.setPkgName(pkgName);
        }
        if (gameName != null) {
            req.setGameName(gameName);
        }
        ServerCall.call("getForum", req.build(), ForumProtos.GetForumRes.PARSER, new ForumApi.Relay(callback) {
            @Override
            public void onSuccess(int code, Object data) {
                ForumProtos.Forum forum = ((ForumProtos.GetForumRes) data).getForum();
                // Permissions are updated before the caller's onSuccess runs, so code started from
                // there already sees PermissionManager holding this forum.
                PermissionManager.getInstance().update(forum);
                callback.onSuccess(code, forum);
            }
        });
    }

    /** The user follows these forums. */
    public static void followForums(ResponseCallback callback, int[] forumIds) {
        ForumProtos.FollowForumReq.Builder req = ForumProtos.FollowForumReq.newBuilder().setLoginKey(ForumApi.loginKey());
        // Ids are added in array order, duplicates included; an empty array sends a request with
        // no forum id.
        for (int id : forumIds) {
            req.addForumId(id);
        }
        ServerCall.call("followForum", req.build(), ForumProtos.FollowForumRes.PARSER, callback);
    }
}
