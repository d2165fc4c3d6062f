/*
 * Drives a paged notification list inside a parent page. createView inflates the layout once, and
 * initView wires the adapter and a NotificationLoader that is handed a Handler, whose
 * MessageHandler reacts to result codes. Code 1 replaces the list with a first page, 3 appends a
 * later page, 2 and 4 handle error codes, 5 opens a fetched post and 6 reports a failed fetch.
 * First loads start from onShow (once), onReload, the overlay's reload button or a pull down.
 * Further pages come from pulling up, with the last row's order key as cursor. LoadingStateView
 * draws loading, empty, no-network and login states over the list.
 */
package com.alnoVo.DanMuKu.View.Notification;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.proto.forum.ForumProtos;
import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.FloatDialogParams;
import com.alnoVo.DanMuKu.Tool.UnreadFlags;
import com.alnoVo.DanMuKu.View.profile.UserNotificationView;
import com.alnoVo.DanMuKu.model.notification.NotificationItem;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.ActionLogger;
import com.alnoVo.View.xxApplication;
import com.alnoVo.Widget.ExListView.ExListView;
import com.xxlib.utils.NetworkUtils;

import java.util.List;

public class NotificationView implements NotificationPage, ExListView.XListViewListener {

    private View rootView;
    /**
     * Makes onShow start the first load only once. After that, refreshes come from
     * onReload or a pull.
     */
    private boolean loaded = false;

    private LoadingStateView loadingStateView;
    private ExListView listView;
    private NotificationAdapter adapter;
    private NotificationLoader loader;
    private Handler handler;

    private UserNotificationView parentPage;


    public NotificationView(UserNotificationView parentPage) {
        this.parentPage = parentPage;
    }


    @Override
    public View createView(ViewGroup container) {
        // Inflates and binds only on the first call. Later calls return the same root, so the
        // adapter and its rows survive repeated attaches.
        if (rootView == null) {
            rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_notification_layout, container, false);
            initView();
        }

        return rootView;
    }

    private void initView() {
        bindViews();
        adapter = new NotificationAdapter();
        listView.setAdapter(adapter);
        // A Handler built without a Looper uses the looper of the calling thread, so loader
        // messages are handled on the thread that created the view.
        handler = new Handler(new MessageHandler());
        loader = new NotificationLoader(handler);
    }

    @Override
    public void onShow() {
        if (!loaded) {
            loaded = true;

            // If the page is shown before createView has run, the parent page itself serves as the
            // container for inflation.
            if (rootView == null) {
                createView(parentPage);
            }

            loadFirstPage();
        }
    }

    @Override
    public void onReload() {
        // Ignored before the view exists. The login hint is hidden and loading is shown even when
        // rows are present, unlike loadFirstPage on its own.
        if (rootView != null) {
            loadingStateView.hideLoginHint();
            loadingStateView.showLoading();
            loadFirstPage();
        }
    }


    private void bindViews() {
        loadingStateView = (LoadingStateView) rootView.findViewById(R.id.notification_loading_state_view);
        listView = (ExListView) rootView.findViewById(R.id.notification_list);
        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NotificationItem noticeItem = (NotificationItem) parent.getAdapter().getItem(position);
                // The item is marked read locally and redrawn at once, then on the server.
                if (!noticeItem.isRead()) {
                    noticeItem.setRead(true);
                    adapter.notifyDataSetChanged();
                    loader.markRead(noticeItem.getId());
                }
                // Types 4 and 5 open the post ref id of board ref type, with the loading overlay
                // shown.
                if (noticeItem.getType() == 4
                        || noticeItem.getType() == 5) {
                    requestPost(noticeItem.getRefId(), noticeItem.getRefType());
                }
                ActionLogger.logNoticeClick(xxApplication.appContext);
            }
        });
        loadingStateView.setReloadListener(new LoadingStateView.ReloadListener() {
            @Override
            public void onReload() {
                loadFirstPage();
            }

            @Override
            public void onLogin() {
                // Opens view 1801, passing true when a last user name is stored.
                DanMuKuManager.showView(1801, !TextUtils.isEmpty(AccountStore.getLastUserName()));
            }
        });
    }

    private void requestPost(int postId, int sectionId) {
        loadingStateView.showLoading();
        // Arguments are passed to the loader as (section, post). The outcome is handled by codes 5
        // and 6 of MessageHandler.
        loader.loadPost(sectionId, postId);
    }

    @Override
    public void onRefresh() {
        loadFirstPage();
    }

    @Override
    public void onLoadMore() {
        // Uses the order key of the last row as cursor. With no rows this is -1.
        long lastId = adapter.getLastItemId();
        loader.loadMore(lastId);
    }

    private void loadFirstPage() {
        // The overlay spinner is shown only for an empty list. With rows present, the pull-down
        // header is the only indicator.
        if (adapter.isEmpty()) {
            loadingStateView.showLoading();
        }
        loader.refresh();
    }

    private void finishLoading() {
        // Runs for both the success and the error of a first-page load, so the pull header always
        // stops spinning.
        if (loadingStateView.isStateShown()) {
            loadingStateView.hideState();
        }
        listView.stopRefresh();
        listView.updateRefreshTime();
    }

    private void openPost(ForumProtos.ForumPost post) {
        loadingStateView.hideState();
        // Status 0 shows the post-deleted toast instead of opening the post. Any other status
        // opens view 1202 with the post already filled in and flagged as coming from a
        // notification.
        if (post.getStatus() == 0) {
            parentPage.enqueueErrorToastRes(R.string.publish_error_post_deleted);
        } else {
            FloatDialogParams.DetailArgs args = new FloatDialogParams.DetailArgs();
            args.post = post;
            args.postId = post.getPostId();
            args.fromNotification = true;
            DanMuKuManager.showView(1202, args);
        }
    }

    private void showConnectError() {
        loadingStateView.hideState();
        parentPage.enqueueErrorToastRes(R.string.chat_connect_error_notice);
    }

    private void showLoginHint() {
        // With nothing to show, the hint and a login button appear in the overlay. With rows
        // present, the overlay is cleared, the footer stopped and the login view opened directly.
        if (adapter.isEmpty()) {
            String message = parentPage.getResources().getString(R.string.notification_login_hint);
            loadingStateView.showMessageText(message);
            loadingStateView.showLoginHint();
        } else {
            loadingStateView.hideState();
            listView.stopLoadMore();
            DanMuKuManager.showLoginView();
        }
    }



    class MessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    finishLoading();
                    List items = (List) msg.obj;
                    // Fewer than 20 rows means there is no further page, so pull-up is turned off.
                    // For example, 13 rows disables it and exactly 20 keeps it on. An empty result
                    // shows the no-message text and leaves the old rows in place.
                    if (items.size() > 0) {
                        loadingStateView.hideState();
                        adapter.setItems(items);
                        if (items.size() < 20) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }
                    } else {
                        loadingStateView.showMessageRes(R.string.no_message);
                    }

                    // Unread flag 26 is cleared after every successful first load, even an empty
                    // one.
                    UnreadFlags.clearUnread(26);
                    break;

                case 2:
                    finishLoading();
                    int errorCode = (Integer) msg.obj;
                    // 1001: the account is not logged in
                    if (errorCode == 1001) {
                        showLoginHint();
                    } else if (!NetworkUtils.isNetworkAvailable(rootView.getContext())) {
                        parentPage.enqueueErrorToastRes(R.string.chat_connect_error_notice);
                        if (adapter.getCount() == 0) {
                            loadingStateView.showNoNetwork(R.string.chat_connect_error_hint);
                        }
                    } else {
                        parentPage.enqueueErrorToastRes(R.string.chat_connect_error_notice);
                        if (adapter.getCount() == 0) {
                            loadingStateView.showMessageRes(R.string.no_message);
                        }
                    }
                    break;

                case 3:
                    listView.stopLoadMore();
                    List more = (List) msg.obj;
                    // An empty page toasts no_more. Any page under 20 rows, an empty one included,
                    // also turns pull-up off below.
                    if (!more.isEmpty()) {
                        adapter.appendItems(more);
                    } else {
                        parentPage.enqueueErrorToastRes(R.string.no_more);
                    }
                    if (more.size() < 20) {
                        loadingStateView.hideState();
                        listView.setPullLoadEnable(false);
                    }
                    break;

                case 4:
                    loadingStateView.hideState();
                    listView.stopLoadMore();
                    int errorCodeMore = (Integer) msg.obj;
                    // On a later-page error, only code 1001 and a missing network are acted on.
                    // Any other code just stops the footer and keeps pull-up enabled.
                    if (errorCodeMore == 1001) {
                        showLoginHint();
                    } else if (!NetworkUtils.isNetworkAvailable(rootView.getContext())){
                        parentPage.enqueueErrorToastRes(R.string.chat_connect_error_notice);
                        loadingStateView.hideState();
                        listView.setPullLoadEnable(false);
                    }
                    break;

                case 5:
                    openPost((ForumProtos.ForumPost) msg.obj);
                    break;

                case 6:
                    showConnectError();
                    break;

                default:
                    break;
            }
            return true;
        }
    }
}
