/*
 * Runs the like notification page: it builds the list and state views, asks a LikeLoader for pages
 * and handles the loader's messages on a Handler by their what code. Codes 1 and 2 end a refresh
 * or first show, and codes 3 and 4 end a load-more. A tapped row is marked read and its post is
 * fetched. Code 5 opens the post detail directly, with no reply lookup, and code 6 reports a
 * failed fetch.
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

public class LikePresenter implements NotificationPage, ExListView.XListViewListener {


    private View rootView;

    private LoadingStateView stateView;

    private ExListView listView;

    private LikeAdapter likeAdapter;

    public UserNotificationView host;

    private LikeLoader dataLoader;

    private Handler handler;

    /**
     * Set on the first onShow; later shows keep the loaded list.
     */
    private boolean initialized = false;

    /**
     * The Handler is built in initViews, so messages are handled on that thread's looper.
     */
    class MessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // The first page replaces the rows; 20 or more rows keep pull-to-load on, and
                // fewer, such as a page of 12, turn it off.
                case 1:
                    finishLoading();
                    final List<NotificationItem> notificationItems = (List<NotificationItem>) message.obj;
                    if (notificationItems.size() > 0) {
                        stateView.hideState();
                        likeAdapter.setItems(notificationItems);
                        if (notificationItems.size() < 20) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }
                    } else {
                        stateView.showMessageRes(R.string.no_message);
                    }
                    // Clears unread flag 1 after every first-page response, empty or not.
                    UnreadFlags.clearUnread(1);
                    break;
                // An empty next page only shows a toast; fewer than 20 rows end pull-to-load.
                case 3:
                    listView.stopLoadMore();
                    final List<NotificationItem> list = (List<NotificationItem>) message.obj;
                    if (!list.isEmpty()) {
                        likeAdapter.appendItems(list);
                    } else {
                        host.enqueueErrorToastRes(R.string.no_more);
                    }
                    if (list.size() < 20) {
                        stateView.hideState();
                        listView.setPullLoadEnable(false);
                    }
                    break;
                // Code 1001 brings up the login state. Otherwise, without a network there is a
                // toast, plus the retry view over an empty list; with a network, an empty list
                // gets the no-message state.
                case 2:
                    finishLoading();
                    if ((Integer) message.obj == 1001) {
                        showLoginState();
                    } else {
                        if (!NetworkUtils.isNetworkAvailable(rootView.getContext())) {
                            host.enqueueErrorToastRes(R.string.chat_connect_error_notice);
                            if (likeAdapter.getCount() == 0) {
                                stateView.showNoNetwork(R.string.chat_connect_error_hint);
                            }
                            // Skips the no-message state so the retry view stays.
                            return true;
                        }
                        if (likeAdapter.getCount() == 0) {
                            stateView.showMessageRes(R.string.no_message);
                        }
                    }
                    break;
                // Code 1001 goes straight to showLoginState, which stops the footer only when rows
                // exist. Other codes end the footer and show a toast only when offline.
                case 4:
                    if ((Integer) message.obj == 1001) {
                        showLoginState();
                    } else {
                        stateView.hideState();
                        listView.stopLoadMore();
                        if (!NetworkUtils.isNetworkAvailable(rootView.getContext())) {
                            host.enqueueErrorToastRes(R.string.chat_connect_error_notice);
                        }
                    }
                    break;
                // A status of 0 ends with the post-deleted toast; any other status opens the
                // detail with this post and no comments.
                case 5:
                    stateView.hideState();
                    ForumProtos.ForumPost post = (ForumProtos.ForumPost) message.obj;
                    if (post.getStatus() == 0) {
                        host.enqueueErrorToastRes(R.string.publish_error_post_deleted);
                        return true;
                    }
                    final FloatDialogParams.DetailArgs args = new FloatDialogParams.DetailArgs();
                    args.post = post;
                    args.postId = args.post.getPostId();
                    args.fromNotification = true;
                    DanMuKuManager.showView(1202, args);
                    break;
                // The post fetch failed; loading ends with a connection toast.
                case 6:
                    stateView.hideState();
                    host.enqueueErrorToastRes(R.string.chat_connect_error_notice);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    public LikePresenter(UserNotificationView host) {
        this.host = host;
    }

    @Override
    public View createView(ViewGroup parent) {
        // Inflates only once and then reuses the view.
        if(rootView == null){
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_notification_layout,parent,false);
            initViews();
        }
        return rootView;
    }

    /**
     * initListeners runs first because it finds listView for setAdapter, and the Handler is
     * created before the loader that posts to it.
     */
    private void initViews(){
        initListeners();
        likeAdapter = new LikeAdapter();
        listView.setAdapter(likeAdapter);
        handler = new Handler(new MessageHandler());
        dataLoader = new LikeLoader(handler);
    }

    @Override
    public void onShow(){
        if (!initialized) {
            initialized = true;
            if(rootView == null){
                createView(host);
            }
            loadFirstPage();
        }
    }

    @Override
    public void onReload(){
        // Shows loading even over rows, after hiding the login hint that showLoading would leave
        // visible.
        if(rootView != null){
            stateView.hideLoginHint();
            stateView.showLoading();
            loadFirstPage();
        }
    }

    private void initListeners() {
        stateView = (LoadingStateView) rootView.findViewById(R.id.notification_loading_state_view);
        listView = (ExListView) rootView.findViewById(R.id.notification_list);
        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adView, View view, int i, long l) {
                // Reads through the AdapterView's adapter, which the click position refers to.
                final NotificationItem notificationItem = (NotificationItem) adView.getAdapter().getItem(i);

                // Marks the row read locally and redraws before the request; a row that is already
                // read sends no second markRead.
                if (!notificationItem.isRead()) {
                    notificationItem.setRead(true);
                    likeAdapter.notifyDataSetChanged();
                    dataLoader.markRead(notificationItem.getId());
                }

                loadPost(notificationItem.getSectionId(), notificationItem.getPostId());
                ActionLogger.logLikeItemClick(xxApplication.appContext);
            }
        });
        stateView.setReloadListener(
                new LoadingStateView.ReloadListener() {
                    @Override
                    public void onReload() {
                        loadFirstPage();
                    }

                    @Override
                    public void onLogin() {
                        // Opens 1801 with whether a user name was stored before.
                        DanMuKuManager.showView(1801, !TextUtils.isEmpty(AccountStore.getLastUserName()));
                    }
                }
        );
    }

    @Override
    public void onRefresh() {
        loadFirstPage();
    }

    @Override
    public void onLoadMore() {
        // The last row's order key, or -1 for an empty list, is the next-page cursor.
        long lastId = likeAdapter.getLastItemId();
        dataLoader.loadMore(lastId);
    }

    private void loadFirstPage() {
        // Loading covers the list only while it is empty.
        if (likeAdapter.isEmpty()) {
            stateView.showLoading();
        }
        dataLoader.refresh();
    }

    private void finishLoading(){
        // Ends the refresh header and resets the footer, whichever way the first page was
        // requested.
        if (stateView.isStateShown()) {
            stateView.hideState();
        }
        listView.stopRefresh();
        listView.resetFooter();
    }

    private void loadPost(int sectionId, int postId) {
        // Loading shows even over rows and stays until a code 5 or 6 message arrives.
        stateView.showLoading();
        dataLoader.loadPost(sectionId, postId);
    }

    private void showLoginState(){
        // With no rows, shows the hint and login link in the state view. With rows, keeps them and
        // hands over to DanMuKuManager.showLoginView().
        if (likeAdapter.isEmpty()) {
            String info = host.getResources().getString(R.string.notification_login_hint);
            stateView.showMessageText(info);
            stateView.showLoginHint();
        } else {
            stateView.hideState();
            listView.stopLoadMore();
            DanMuKuManager.showLoginView();
        }
    }
}
