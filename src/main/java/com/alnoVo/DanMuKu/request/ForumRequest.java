package com.alnoVo.DanMuKu.request;

import com.alnoVo.Utils.AccountStore;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.proto.forum.ForumProtos;

/** The game forum's calls. */
public class ForumRequest {

    /** The forum of the game with this package; onSuccess gets the ForumProtos.Forum. */
    public static void requestForum(String pkg, String gameName, final ResponseCallback callback) {
        ForumProtos.GetForumReq.Builder req = ForumProtos.GetForumReq.newBuilder().setPkgName(pkg);
        if (gameName != null) {
            req.setGameName(gameName);
        }
        if (AccountStore.getLoginKey() != null) {
            req.setLoginKey(AccountStore.getLoginKey());
        }
        ServerCall.call("requestForum", req.build(), ForumProtos.GetForumRes.PARSER, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                callback.onSuccess(code, ((ForumProtos.GetForumRes) data).getForum());
            }

            @Override
            public void onFailure(int code, Object data) {
                callback.onFailure(code, data);
            }

            @Override
            public void onNoNetwork() {
                callback.onNoNetwork();
            }
        });
    }

    /** The logged-in user follows these forums. */
    public static void followForums(ResponseCallback callback, int[] forumIds) {
        ForumProtos.FollowForumReq.Builder req = ForumProtos.FollowForumReq.newBuilder();
        for (int id : forumIds) {
            req.addForumId(id);
        }
        if (AccountStore.getLoginKey() != null) {
            req.setLoginKey(AccountStore.getLoginKey());
        }
        ServerCall.call("followForums", req.build(), ForumProtos.FollowForumRes.PARSER, callback);
    }
}
