/*
 * Fetches a page of the user's shared video posts through ServerCall and hands the caller a plain
 * list in place of the reply message.
 */
package com.alnoVo.DanMuKu.request;

import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.proto.forum.ForumProtos;

import java.util.ArrayList;

/** The logged-in user's video posts, newest first. */
public class SharedVideoRequest {

    /** Up to count posts older than post begin (0: from the newest); onSuccess gets an ArrayList of ForumPost. */
    public static void request(int type, int begin, int count, int loadMore, final ResponseCallback callback) {
        ForumProtos.SharedVideoReq req = ForumProtos.SharedVideoReq.newBuilder()
                .setBegin(begin).setCount(count).setLoginKey(ForumApi.loginKey()).build();
        ServerCall.call("sharedVideos", req, ForumProtos.SharedVideoRes.PARSER, new ForumApi.Relay(callback) {
            @Override
            public void onSuccess(int code, Object data) {
                // The posts are copied into a new ArrayList, so the receiver can change the list
                // without touching the parsed reply; an empty reply gives an empty list.
                callback.onSuccess(code, new ArrayList<ForumProtos.ForumPost>(((ForumProtos.SharedVideoRes) data).getPostList()));
            }
        });
    }
}
