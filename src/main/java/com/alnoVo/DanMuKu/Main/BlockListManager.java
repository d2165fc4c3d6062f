/*
 * Keeps the blocked users' ids in an in-memory set behind a lazily created singleton. refresh
 * empties the set, then asks the server for the list using the current login key, and the success
 * callback replaces the set with the returned ids. addBlocked and removeBlocked change only the
 * local set, so their changes last until the next refresh overwrites them.
 */
package com.alnoVo.DanMuKu.Main;

import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.protocol.chat.ChatProtos;

import java.util.HashSet;
import java.util.Set;

/** The users the logged-in account blocked from private chat, as the server keeps them. */
public class BlockListManager {
    private static BlockListManager instance;
    private final Set<Long> blocked = new HashSet<Long>();

    public static synchronized BlockListManager getInstance() {
        if (instance == null) {
            instance = new BlockListManager();
        }
        return instance;
    }

    /** Reloads the list of the account now logged in. */
    public void refresh() {
        // Until a successful reply arrives, isBlocked answers false for every id; without one, the
        // set stays empty.
        blocked.clear();
        ChatProtos.BlockListReq req = ChatProtos.BlockListReq.newBuilder().setLoginKey(ForumApi.loginKey()).build();
        ServerCall.call("chatBlockList", req, ChatProtos.BlockListRes.parser(), new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                blocked.clear();
                blocked.addAll(((ChatProtos.BlockListRes) data).getUinList());
            }
        });
    }

    public boolean isBlocked(long uin) {
        return blocked.contains(uin);
    }

    public void addBlocked(long uin) {
        blocked.add(uin);
    }

    public void removeBlocked(long uin) {
        blocked.remove(uin);
    }
}
