/*
 * Reuses the paging and display of My posts but points them at the current game's board.
 * requestData fetches the board once if the session has none, stores it, then calls itself again
 * to hand over to the parent's loading. While shown, the view listens for the post events in
 * EVENTS and refreshes the list when one arrives.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.content.Context;

import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.View.profile.MyPostView;
import com.alnoVo.DanMuKu.model.ItemUpdateMessage;
import com.alnoVo.DanMuKu.net.ForumRequest;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.proto.forum.ForumProtos;
import com.xmodgamesmax.R;

/**
 * The current game's board (1201): every author's posts, newest first, paged and opened as My
 * posts are. It reloads when a post is liked, commented, deleted, edited or published.
 */
public class ForumPostListView extends MyPostView {
    private static final int[] EVENTS = {1012, 1013, 1015, 1016, 1017};

    public ForumPostListView(Context context, Object arg) {
        super(context, arg);
    }

    @Override
    public void onShow() {
        // Registered before the parent starts loading, so a change that arrives during the first
        // load still triggers a refresh.
        for (int event : EVENTS) {
            EventManager.getInstance().register(event, this);
        }
        super.onShow();
    }

    @Override
    public void onHide() {
        // Unregistered after the parent hides, so events stop reaching a hidden list.
        super.onHide();
        for (int event : EVENTS) {
            EventManager.getInstance().unregister(event, this);
        }
    }

    @Override
    protected String getTitle() {
        return getStringRes(R.string.float_forum_title);
    }

    @Override
    protected String getNoDataHint() {
        return getStringRes(R.string.no_board_post_hint);
    }

    /** The board is the game's forum, asked of the server by the game's package once, then kept in the session. */
    @Override
    protected void requestData() {
        board = DanMuKuService.session.currentForum;
        if (board != null) {
            super.requestData();
            return;
        }
        ForumRequest.requestForum(DanMuKuService.gamePackage, DanMuKuService.gameName, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                DanMuKuService.session.currentForum = (ForumProtos.Forum) data;
                // Runs again with the stored board now set, which takes the branch above into the
                // parent's loading.
                requestData();
            }

            @Override
            public void onFailure(int code, Object data) {
                showLoadError(new ItemUpdateMessage(code));
            }

            @Override
            public void onNoNetwork() {
                showLoadError(new ItemUpdateMessage(ServerCall.NO_NETWORK));
            }
        });
    }

    @Override
    public void onEvent(int eventId, Object... args) {
        super.onEvent(eventId, args);
        // Every event goes to the parent first; any event except 1010 also reloads the list.
        if (eventId != 1010) {
            onRefresh();
        }
    }
}
