package com.alnoVo.DanMuKu.request;

import com.alnoVo.Utils.AccountStore;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.proto.forum.ForumProtos;

import java.util.ArrayList;

/** The logged-in user's video posts, newest first. */
public class SharedVideoRequest {

    /** Up to count posts older than post begin (0: from the newest); onSuccess gets an ArrayList of ForumPost. */
    public static void request(int type, int begin, int count, int loadMore, final ResponseCallback callback) {
        ForumProtos.SharedVideoReq.Builder req = ForumProtos.SharedVideoReq.newBuilder()
                .setType(type).setBegin(begin).setCount(count);
        if (AccountStore.getLoginKey() != null) {
            req.setLoginKey(AccountStore.getLoginKey());
        }
        ServerCall.call("sharedVideos", req.build(), ForumProtos.SharedVideoRes.PARSER, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                callback.onSuccess(code, new ArrayList<ForumProtos.ForumPost>(((ForumProtos.SharedVideoRes) data).getPostList()));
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
}
