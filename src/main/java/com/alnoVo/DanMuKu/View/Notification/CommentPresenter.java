/*
 * Runs the comment notification page: it builds the list and state views, asks a CommentLoader for
 * pages and reacts on the Handler to the loader's messages by their what code. A refresh or first
 * show ends in code 1 or 2 and replaces the rows; a load-more ends in 3 or 4 and appends to them.
 * Tapping a row marks it read and starts a two-step lookup: first the post (5 or 6), then the
 * reply the notification refers to (9, 10, 11 or 6). The post detail view opens after that.
 * selectedItem and currentPost carry the row and the post across those two asynchronous steps.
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

import java.util.ArrayList;
import java.util.List;

public class CommentPresenter implements NotificationPage, ExListView.XListViewListener {


    private View rootView;

    private LoadingStateView stateView;

    private ExListView listView;

    private CommentAdapter adapter;

    private UserNotificationView host;

    private CommentLoader dataLoader;

    private Handler handler;

    /**
     * Set by the first onShow, so later shows keep the loaded list instead of fetching again.
     */
    private boolean initialized = false;

    /**
     * The row tapped last; requestDetail reads its section, post and reply ids once the post
     * arrives.
     */
    private NotificationItem selectedItem;

    /**
     * The post from the last code 5 message whose status is not 0; openDetail puts it into the
     * detail arguments.
     */
    private ForumProtos.ForumPost currentPost;

    /**
     * Runs on the looper of the thread that built the Handler in initViews, so the view calls here
     * happen on that thread.
     */
    class MessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // First page: the rows replace the old ones. A page of 20 or more rows keeps
                // pull-to-load on and a shorter one turns it off; a page of 7, for example,
                // disables it.
                case 1:
                    finishLoading();
                    final List<NotificationItem> notificationItems = (List<NotificationItem>) message.obj;
                    if (notificationItems.size() > 0) {
                        stateView.hideState();
                        adapter.setItems(notificationItems);
                        if (notificationItems.size() < 20) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }
                    } else {
                        stateView.showMessageRes(R.string.no_message);
                    }
                    // Unread flag 4 is cleared after every first-page response, empty or not.
                    UnreadFlags.clearUnread(4);
                    break;
                // Next page: an empty list only shows a toast, and a list shorter than 20 turns
                // pull-to-load off.
                case 3:
                    listView.stopLoadMore();
                    final List<NotificationItem> list = (List<NotificationItem>) message.obj;
                    if (!list.isEmpty()) {
                        adapter.appendItems(list);
                    } else {
                        host.enqueueErrorToastRes(R.string.no_more);
                    }
                    if (list.size() < 20) {
                        stateView.hideState();
                        listView.setPullLoadEnable(false);
                    }
                    break;
                // First-page failure with an Integer code. 1001 leads to the login state. Without
                // a network there is a toast, plus the retry view if the list is empty. Otherwise
                // an empty list shows the no-message state and a filled one is left as it is.
                case 2:
                    finishLoading();
                    if ((Integer) message.obj == 1001) {
                        showLoginState();
                    } else {
                        if (!NetworkUtils.isNetworkAvailable(rootView.getContext())) {
                            host.enqueueErrorToastRes(R.string.chat_connect_error_notice);
                            if (adapter.getCount() == 0) {
                                stateView.showNoNetwork(R.string.chat_connect_error_hint);
                            }
                            // Returning here skips the no-message check, so the no-network view
                            // set above stays.
                            return true;
                        }
                        if (adapter.getCount() == 0) {
                            stateView.showMessageRes(R.string.no_message);
                        }
                    }
                    break;
                // Load-more failure: the footer stops loading and the rows stay; only code 1001 or
                // a missing network gets a further reaction.
                case 4:
                    stateView.hideState();
                    listView.stopLoadMore();
                    if ((Integer) message.obj == 1001) {
                        showLoginState();
                    } else if (!NetworkUtils.isNetworkAvailable(rootView.getContext())) {
                        host.enqueueErrorToastRes(R.string.chat_connect_error_notice);
                        stateView.hideState();
                    }
                    break;
                // The post for a tapped row has loaded. A status of 0 ends the lookup with a
                // toast. Otherwise the loading state stays on while requestDetail asks for the
                // reply, and the next message hides it.
                case 5:
                    ForumProtos.ForumPost post = (ForumProtos.ForumPost) message.obj;
                    if (post.getStatus() == 0) {
                        stateView.hideState();
                        host.enqueueErrorToastRes(R.string.publish_error_post_deleted);
                        return true;
                    }
                    currentPost = post;
                    requestDetail();
                    break;
                // One of the lookup steps failed; loading ends with a connection toast.
                case 6:
                    stateView.hideState();
                    host.enqueueErrorToastRes(R.string.chat_connect_error_notice);
                    break;
                // The reply was found, so the detail opens with it as the only comment.
                case 9:
                    stateView.hideState();
                    openDetail((ForumProtos.Comment)message.obj);
                    break;
                // The detail opens with the post alone.
                case 10:
                    stateView.hideState();
                    openDetail(null);
                    break;
                // The lookup ends with the comment-deleted toast and no detail view.
                case 11:
                    stateView.hideState();
                    host.enqueueErrorToastRes(R.string.comment_deleted);
                default:
                    break;
            }
            return true;
        }
    }

    public CommentPresenter(UserNotificationView host) {
        this.host = host;
    }

    @Override
    public View createView(ViewGroup parent) {
        // Inflates only once; later calls return the same view.
        if(rootView == null){
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_notification_layout,parent,false);
            initViews();
        }
        return rootView;
    }

    /**
     * Order matters: initListeners finds listView, which setAdapter needs, and the Handler must
     * exist before the loader that posts to it.
     */
    private void initViews(){
        initListeners();
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        handler = new Handler(new MessageHandler());
        dataLoader = new CommentLoader(handler);
    }

    @Override
    public void onShow(){
        // Only the first call loads. The view is built with the host as parent if createView has
        // not run yet.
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
        // Unlike loadFirstPage, this shows the loading state even when rows exist, after clearing
        // the login hint that showLoading leaves in place.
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
                // The item comes from the AdapterView's own adapter, the one whose positions the
                // click reports.
                final NotificationItem notificationItem = (NotificationItem) adView.getAdapter().getItem(i);

                // The row flips to read locally and redraws at once; markRead is sent only for
                // unread rows, so a second tap sends nothing.
                if (!notificationItem.isRead()) {
                    notificationItem.setRead(true);
                    adapter.notifyDataSetChanged();
                    dataLoader.markRead(notificationItem.getId());
                }

                // Must be stored before loadPost, because the code 5 handler reads it through
                // requestDetail.
                selectedItem = notificationItem;
                loadPost(selectedItem.getSectionId(), selectedItem.getPostId());

                ActionLogger.logCommentItemClick(xxApplication.appContext);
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
        // The last row's order key is the cursor for the next page; it is -1 when the list is
        // empty.
        long lastId = adapter.getLastItemId();
        dataLoader.loadMore(lastId);
    }

    private void loadFirstPage() {
        // The loading state shows only over an empty list; when rows exist, the list stays visible
        // during a refresh.
        if (adapter.isEmpty()) {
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
        // Loading shows even over a filled list and stays on until the two-step lookup ends.
        stateView.showLoading();
        dataLoader.loadPost(sectionId, postId);
    }

    private void showLoginState(){
        // With no rows, shows the hint and login link in the state view. With rows, keeps them and
        // hands over to DanMuKuManager.showLoginView().
        if (adapter.isEmpty()) {
            final String info = host.getResources().getString(R.string.notification_login_hint);
            stateView.showMessageText(info);
            stateView.showLoginHint();
        } else {
            stateView.hideState();
            listView.stopLoadMore();
            DanMuKuManager.showLoginView();
        }
    }

    /**
     * Reads selectedItem, so a row must have been tapped before the code 5 message arrives.
     */
    private void requestDetail() {
        dataLoader.loadReply(selectedItem.getSectionId(), selectedItem.getPostId(), selectedItem.getReplyId());
    }

    /**
     * A null reply leaves comments unset, so the detail gets only the post. args.post must already
     * hold currentPost, whose id becomes postId.
     */
    private void openDetail(ForumProtos.Comment firstReply) {
        FloatDialogParams.DetailArgs args = new FloatDialogParams.DetailArgs();
        args.post = currentPost;
        if (firstReply != null) {
            List<ForumProtos.Comment> replies = new ArrayList<ForumProtos.Comment>();
            replies.add(firstReply);
            args.comments = replies;
        }
        args.postId = args.post.getPostId();
        args.fromNotification = true;
        DanMuKuManager.showView(1202, args);
    }
}
