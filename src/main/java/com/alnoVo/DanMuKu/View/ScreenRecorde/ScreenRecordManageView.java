/*
 * Shows a two-page screen of recorded videos: a local tab built from the video store and a shared
 * tab filled page by page from the forum request. Work that may block (the store query,
 * thumbnails, store writes) runs on background threads, and results come back to Handlers as
 * numbered messages, which then update the list adapters. Upload progress and share-state changes
 * from DanMuKuService come through UploadListener, are moved onto the main looper, and are applied
 * to the UserVideo that videoMap holds for each path. videoList and videoMap are shared by these
 * paths; onDetach sets them to null, and the handlers check for that. onAttach registers for event
 * 1018 and onDetach unregisters it; onEvent reloads the shared list now or marks it for reload.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.proto.forum.ForumProtos;
import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.EventListener;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.Main.EventParams;
import com.alnoVo.DanMuKu.Main.model.ShareViewParams;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.View.ShareFacebookActivity;
import com.alnoVo.DanMuKu.adapter.SharedVideoAdapter;
import com.alnoVo.DanMuKu.adapter.VideoListAdapter;
import com.alnoVo.DanMuKu.request.SharedVideoRequest;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.ActionLogger;
import com.alnoVo.Utils.AppLauncher;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.db.UserVideoDao;
import com.alnoVo.network.callback.ResponseCallback;
import com.xxlib.utils.HashUtils;
import com.xxlib.utils.NetworkUtils;
import com.xxlib.utils.input.KeyboardUtils;
import com.xxlib.utils.log.Logger;
import com.xxlib.utils.media.VideoUtils;
import com.xxlib.utils.prefs.PrefsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *<pre>
 *     desc   : 录屏视频管理页
 *</pre>
 */
@SuppressLint({"InflateParams", "HandlerLeak"})
public class ScreenRecordManageView extends BaseMiddleView implements EventListener, ExListView.XListViewListener {
    // Pool that runs one thumbnail job per local video, queued by loadLocalVideos.
    private ExecutorService executor;
    private UserVideoDao videoManager;
    // Path to UserVideo for every loaded local video. Upload callbacks find their row through it,
    // so these are the same objects the adapter draws. It is null after onDetach.
    private Map videoMap;

    // The two page views in a fixed order: index 0 is local and index 1 is shared. That order
    // matches setCurrentItem in switchTab and the position test in onPageSelected.
    private List pageViews;

    private View localVideoTab, sharedVideoTab;
    private View localVideoIndicator, sharedVideoIndicator;

    private View localVideoLayout, sharedVideoLayout;
    private View localVideoView, sharedVideoView;

    // 本地视频
    private ListView localListView;
    private View localMenuLayout;
    private View localMenuShareForum, localMenuCancel;
    private VideoListAdapter localAdapter;
    // Local videos as last delivered to localHandler. It is null before the first load and after
    // onDetach. switchTab starts a new load whenever it is null or empty.
    private List videoList;
    // Path chosen by localCallback.share just before the forum menu opens; shareToForum reads it.
    private String selectedVideoPath;

    // 分享视频
    private ExListView sharedListView;
    private View sharedMenuLayout, sharedMenuFacebook, sharedMenuCancel;
    private SharedVideoAdapter sharedAdapter;
    private View notLoginView;
    private TextView loginLinkText;
    private View sharedNoNetView;
    // Shared posts on screen. INIT and REFRESH results replace it, and LOADING results are
    // appended to it.
    private List sharedVideoList;
    // Post whose share button was last tapped; shareToFacebook reads it and shows an error toast
    // while it is null.
    private ForumProtos.ForumPost shareVideoItem;
    private ViewPager viewPager;

    private VideoPagerAdapter pagerAdapter;

    /**
     * 加载类型
     */
    private enum LoadMode {
        /**
         * INIT is the only mode that shows the full loading spinner; INIT and REFRESH both replace
         * the list, and LOADING appends.
         */
        INIT,
        LOADING,
        REFRESH
    }

    // Mode of the latest requestVideos call. sharedHandler reads it when an empty page comes back,
    // to decide between ending pull-to-load and showing a toast.
    private LoadMode loadMode = LoadMode.INIT;

    /**
     * 标签类型
     */
    private enum TabType {
        LOCAL_VIDEO,
        SHARED_FORUM
    }

    // The tab on screen. sharedHandler drops results that arrive while this is LOCAL_VIDEO.
    private TabType currentTab = TabType.LOCAL_VIDEO;
    // Set by onEvent while the local tab shows. When the shared tab next opens with a non-empty
    // list, it forces a fresh first page and is cleared.
    private boolean needReload = false;

    // Order matters: initViews creates pagerAdapter and the list views, which initTabs needs, and
    // initTabs ends by calling switchTab, which starts the first local load.
    public ScreenRecordManageView(Context context) {
        super(context, null);
        this.setActionBarTitle(this.getStringRes(R.string.video_management));
        this.showBackButton();
        this.hideLoading();
        View view = LayoutInflater.from(context).inflate(R.layout.view_danmuku_screenrecord_manager, null);
        initViews();
        this.initTabs(view);
        this.initTabClicks();

        this.addContentView(view);
    }


    private void initViews() {

        this.localVideoView = View.inflate(context, R.layout.view_danmuku_screenrecord_localvideo, null);
        this.sharedVideoView = View.inflate(context, R.layout.view_danmuku_screenrecord_sharedvideo, null);
        this.pageViews = new ArrayList();
        pageViews.add(this.localVideoView);
        pageViews.add(this.sharedVideoView);
        pagerAdapter = new VideoPagerAdapter();

        // Both the local load and every share-state write go through this store.
        this.videoManager = UserVideoDao.getInstance(context);
        // Thumbnails are extracted at most 3 at a time. Nothing shuts the pool down, so its threads
        // end when idle.
        this.executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        ((ThreadPoolExecutor) this.executor).allowCoreThreadTimeOut(true);
        this.videoMap = new HashMap();
        // Builds the service's float view only when it has none yet and AppLauncher.canStart
        // allows it.
        if (DanMuKuService.instance.floatView == null) {
            if (AppLauncher.canStart(context))
                DanMuKuService.instance.initFloatView(null);
        }
        // 本地视频
        this.localAdapter = new VideoListAdapter(context, localCallback);
        // 分享视频
        this.sharedAdapter = new SharedVideoAdapter(context, sharedCallback);


        this.localListView = (ListView) this.localVideoView.findViewById(R.id.list_message);
        this.localMenuLayout = this.localVideoView.findViewById(R.id.menu_layout);
        this.localMenuShareForum = this.localVideoView.findViewById(R.id.menu_share_forum);
        this.localMenuCancel = this.localVideoView.findViewById(R.id.menu_cancel);

        // The menu's backdrop also carries the listener, so a tap outside the buttons hides the
        // menu through the menu_layout case.
        this.localMenuLayout.setOnClickListener(this.localMenuListener);
        this.localMenuShareForum.setOnClickListener(this.localMenuListener);
        this.localMenuCancel.setOnClickListener(this.localMenuListener);

        this.sharedListView = (ExListView) this.sharedVideoView.findViewById(R.id.list_message);
        this.sharedMenuLayout = this.sharedVideoView.findViewById(R.id.menu_layout);
        this.sharedMenuFacebook = this.sharedVideoView.findViewById(R.id.menu_share_facebook);
        this.sharedMenuCancel = this.sharedVideoView.findViewById(R.id.menu_cancel);

        // This view's onRefresh and onLoadMore drive the shared list's pull gestures.
        this.sharedListView.setXListViewListener(this);
        this.sharedListView.setPullLoadEnable(true);
        this.sharedListView.setPullRefreshEnable(true);

        this.sharedMenuLayout.setOnClickListener(this.sharedMenuListener);
        this.sharedMenuFacebook.setOnClickListener(this.sharedMenuListener);
        this.sharedMenuCancel.setOnClickListener(this.sharedMenuListener);

        // 未登录
        this.notLoginView = this.sharedVideoView.findViewById(R.id.not_login);
        this.notLoginView.setVisibility(View.GONE);
        this.loginLinkText = (TextView) this.sharedVideoView.findViewById(R.id.to_login);
        String pre = getStringRes(R.string.float_not_login_pre_part);
        String post = getStringRes(R.string.float_not_login_post_part);
        // Only the first part of the text, characters 0 up to pre.length(), is underlined and
        // blue; the post part stays plain. For example, a 5-character pre styles characters 0 to
        // 4.
        SpannableString spannableString = new SpannableString(pre + post);
        spannableString.setSpan(new UnderlineSpan(), 0, pre.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.Blue2)), 0, pre.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.loginLinkText.setText(spannableString);
        // 无网络
        this.sharedNoNetView = this.sharedVideoView.findViewById(R.id.no_net);
        // 列表初始化
        this.localListView.setAdapter(this.localAdapter);
        this.sharedListView.setAdapter(this.sharedAdapter);

        loginLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 1801 gets whether a user name was stored before.
                DanMuKuManager.showView(1801, !TextUtils.isEmpty(AccountStore.getLastUserName()));
            }
        });
        // Tapping the no-network view retries the shared list from offset 0 with a full page of
        // 15.
        this.sharedNoNetView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNoNet();
                requestVideos(LoadMode.INIT, 0, 15);
            }
        });

    }

    private void initTabs(View view) {
        this.localVideoTab = view.findViewById(R.id.local_video);
        this.localVideoIndicator = view.findViewById(R.id.local_video_tab);
        this.localVideoLayout = view.findViewById(R.id.local_video_layout);
        this.sharedVideoLayout = view.findViewById(R.id.shared_video_layout);
        this.sharedVideoTab = view.findViewById(R.id.shared_video);
        this.sharedVideoIndicator = view.findViewById(R.id.shared_video_tab);

        // Sets the same starting selection that switchTab(LOCAL_VIDEO) applies again below.
        this.localVideoTab.setSelected(true);
        this.localVideoIndicator.setVisibility(View.VISIBLE);
        this.sharedVideoTab.setSelected(false);
        this.sharedVideoIndicator.setVisibility(View.GONE);
        // An empty listener makes the view clickable, so taps on it are consumed instead of
        // reaching the views behind it.
        view.findViewById(R.id.menuParent).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        viewPager = (ViewPager) view.findViewById(R.id.awesomepager);
        viewPager.setAdapter(pagerAdapter);
        // viewPager滑动的监听事件
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                switchTab(position == 0 ? TabType.LOCAL_VIDEO : TabType.SHARED_FORUM);
            }
        });
        // 默认显示数据
        switchTab(TabType.LOCAL_VIDEO);
    }

    private void initTabClicks() {
        // Tapping the tab that is already current does nothing; only a tap on the other tab
        // switches.
        OnClickListener tabClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.local_video_layout:
                        if (currentTab == TabType.SHARED_FORUM) {
                            switchTab(TabType.LOCAL_VIDEO);
                        }
                        break;
                    case R.id.shared_video_layout:
                        if (currentTab == TabType.LOCAL_VIDEO) {
                            switchTab(TabType.SHARED_FORUM);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        this.localVideoLayout.setOnClickListener(tabClickListener);
        this.sharedVideoLayout.setOnClickListener(tabClickListener);
    }

    // Queries the store on a new thread. An empty or null result sends message 2. Otherwise it
    // indexes the videos by path, sends message 0 with the list, queues one thumbnail job per
    // video (each sends message 3 when done), and then sends message 1. Message 0 is sent before
    // any job is queued, so the adapter holds the list before any thumbnail message arrives.
    private void loadLocalVideos() {
        // Taken here: onDetach may null the field while the load runs.
        final Map map = videoMap;
        new Thread(new Runnable() {
            @Override
            public void run() {


                final List list = videoManager.getLocalVideos(context);
                if (list == null || list.isEmpty()) {
                    localHandler.sendEmptyMessage(2);
                } else {
                    Logger.d("ScreenRecordManageView", "localVideos:" + list);
                    for (Iterator i = list.iterator(); i.hasNext(); ) {
                        UserVideo video = (UserVideo) i.next();
                        // Keyed by path: if two entries share a path, the map keeps the later one
                        // while the list keeps both.
                        map.put(video.getPath(), video);
                    }
                    Logger.d("ScreenRecordManageView", "mShareMap:" + String.valueOf(map));
                    Message msg = Message.obtain();
                    msg.obj = list;
                    msg.what = 0;
                    localHandler.sendMessage(msg);
                    for (Iterator i = list.iterator(); i.hasNext(); ) {
                        final UserVideo video = (UserVideo) i.next();
                        // Each job sets the thumbnail on the same UserVideo the adapter shows,
                        // then asks for a redraw.
                        executor.execute(new Runnable() {
                            public void run() {
                                Drawable drawable = VideoUtils.getThumbnail(video.getPath());
                                video.setThumbnail(drawable);
                                localHandler.sendEmptyMessage(3);
                            }
                        });
                    }

                    // Queued after the thumbnail jobs are handed out, not after they finish, so
                    // later redraws come from message 3.
                    Message msg1 = Message.obtain();
                    msg1.obj = list;
                    msg1.what = 1;
                    localHandler.sendMessage(msg1);
                }
            }
        }).start();
    }


    // A no-argument Handler uses the looper of the thread that builds this view; every message it
    // gets comes from loadLocalVideos.
    private Handler localHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The page was closed (onDetach) before its list came: the list is dropped.
            if (videoMap == null) {
                return;
            }
            switch (msg.what) {
                // Also registers the upload listener. Then, in the background, any video whose
                // stored state is 4 or 2 is written to the store as 6. The in-memory objects keep
                // their old state, so a video loaded with state 2 still shows 2 in this session.
                case 0:
                    // init
                    videoList = (List) msg.obj;
                    localAdapter.setVideos(videoList);
                    DanMuKuService.instance.setUploadListener(uploadListener);
                    // A copy: a delete or onDetach changes videoList while this runs.
                    final List videos = new ArrayList(videoList);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (Iterator i = videos.iterator(); i.hasNext(); ) {
                                UserVideo video = (UserVideo) i.next();
                                int status = video.getShareState();
                                if (status == 4 || status == 2) {
                                    videoManager.updateShareState(context, video.getPath(), 6);
                                }
                            }
                        }
                    }).start();
                    break;
                case 1:
                    // 刷新列表
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                    break;
                // The upload listener is registered here as well, so upload events reach this view
                // even when there are no local videos yet.
                case 2: // 无数据
                    DanMuKuService.instance.setUploadListener(uploadListener);
                    videoList = new ArrayList();
                    showNoData();
                    setNoDataText(context.getString(R.string.float_no_video));
                    localAdapter.setVideos(videoList);
                    break;
                case 3:
                    if (localAdapter != null) localAdapter.notifyDataSetChanged();
                    break;
            }
        }

    };


    /**
     * 分享视频的handler回调
     */
    private Handler sharedHandler = new Handler() {
        // Every result first stops the spinner and the list's refresh and load-more indicators,
        // even when it is then dropped because the local tab is showing.
        @Override
        public void handleMessage(Message msg) {
            hideLoading();
            sharedListView.stopRefresh();
            sharedListView.stopLoadMore();
            if (currentTab == TabType.LOCAL_VIDEO) {
                // 防止不显示回调
                return;
            }
            switch (msg.what) {
                // Replaces the list. Pull-to-load stays on only when a full page came: 15 items
                // leaves it on, and 9 turns it off.
                case 0: {
                    //init
                    hideNoData();
                    if (sharedVideoList != null) {
                        sharedVideoList.clear();
                    }
                    sharedVideoList = (List) msg.obj;
                    sharedListView.setPullLoadEnable(sharedVideoList.size() >= 15);
                    if (sharedAdapter != null) {
                        sharedAdapter.setItems(sharedVideoList);
                    }
                }
                break;
                // Appends a further page, but only onto a list that already exists. The same
                // 15-item rule decides whether more pages can be pulled.
                case 1: {
                    //loading
                    List list = (List) msg.obj;
                    sharedListView.setPullLoadEnable(list.size() >= 15);
                    if (sharedVideoList != null) {
                        sharedVideoList.addAll(list);
                    }
                    if (sharedAdapter != null) {
                        sharedAdapter.setItems(sharedVideoList);
                    }
                }
                break;
                // An empty page with nothing shown displays the no-shared-video text. With posts
                // already shown, an empty LOADING page ends pull-to-load, while an empty INIT or
                // REFRESH only shows a toast and keeps the old posts.
                case 2: {
                    //no data
                    if (sharedVideoList == null || sharedVideoList.isEmpty()) {
                        showNoData();
                        setNoDataText(context.getString(R.string.float_no_shared_video));
                    } else {
                        if (loadMode == LoadMode.LOADING) {
                            sharedListView.setPullLoadEnable(false);
                        } else {
                            enqueueErrorToast(context.getString(R.string.video_sharing_no_net_toast));
                        }
                    }
                }
                break;
                // With nothing shown, the full no-network view appears; otherwise the posts stay
                // and a toast is shown.
                case 3: {
                    // no net
                    if (sharedVideoList == null || sharedVideoList.isEmpty()) {
                        showNoNet();
                    } else {
                        enqueueErrorToast(context.getString(R.string.float_no_net));
                    }
                }
                break;
                // Code 1002 opens the re-login dialog. Any other code is appended to the error
                // toast, so a code of 500 gives the load-error text followed by "code:500".
                case 4: {
                    if (msg.arg1 == 1002) {
                        DanMuKuManager.showReLoginDialog(null);
                    } else {
                        enqueueErrorToast(context.getString(R.string.float_load_error) + "code:" + msg.arg1);
                    }
                }
            }
        }
    };


    // 分享视频请求
    private void requestVideos(final LoadMode mode, int begin, int count) {
        // begin is 0 for the first page and the last post's id when loading more; count is always
        // 15 here. The fourth argument is 1 only for LOADING.
        Logger.d("ScreenRecordManageView", "request begin:" + begin + " count:" + count);
        if (mode == LoadMode.INIT) {
            showLoading();
        }
        // Recorded before the request is sent, so the handler judges an empty page by the latest
        // request's mode.
        loadMode = mode;
        hideNoData();
        hideNoNet();
        sharedListView.setPullRefreshEnable(true);
        SharedVideoRequest.request(0, begin, count, mode == LoadMode.LOADING ? 1 : 0
                , new ResponseCallback() {
                    @Override
                    public void onSuccess(int code, Object ext) {
                        ArrayList list = (ArrayList) ext;
                        // An empty page always sends message 2, whatever the mode.
                        if (list.isEmpty()) {
                            // no data
                            sharedHandler.sendEmptyMessage(2);
                        } else {
                            Logger.d("ScreenRecordManageView", "list:" + list + " count:" + list.size());
                            Message msg = Message.obtain();
                            // INIT and REFRESH both become message 0 (replace), and LOADING
                            // becomes 1 (append).
                            switch (mode) {
                                case INIT:
                                    msg.what = 0;
                                    break;
                                case LOADING:
                                    msg.what = 1;
                                    break;
                                case REFRESH:
                                    msg.what = 0;
                                    break;
                            }
                            msg.arg1 = code;
                            msg.obj = list;
                            sharedHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure(int code, Object ext) {
                        // Code 408 is handled like onNoNetwork (message 3); any other failure
                        // sends message 4 with its code in arg1.
                        if (code == 408) {
                            sharedHandler.sendEmptyMessage(3);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = 4;
                            msg.arg1 = code;
                            sharedHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onNoNetwork() {
                        sharedHandler.sendEmptyMessage(3);
                    }
                });
    }

    // Both the backdrop and the cancel button hide the local menu; only cancel is logged.
    private OnClickListener localMenuListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menu_layout:
                    // 取消分享
                    localMenuLayout.setVisibility(View.GONE);
                    break;
                case R.id.menu_cancel:
                    ActionLogger.logLocalMenuCancel(context);
                    localMenuLayout.setVisibility(View.GONE);
                    break;
                case R.id.menu_share_forum:
                    shareToForum();
                    break;
            }
        }
    };

    // 分享到论坛
    private void shareToForum() {
        // Opens view 1705 with the path chosen in share and the VIDEO_MANAGER state.
        ActionLogger.logShareToForum(context);
        ShareViewParams params = new ShareViewParams();
        params.path = selectedVideoPath;
        params.state = ShareViewParams.State.VIDEO_MANAGER;
        DanMuKuManager.showView(1705, params);
    }

    // Same pattern as the local menu: the backdrop and cancel hide it, and the Facebook button
    // shares shareVideoItem.
    private OnClickListener sharedMenuListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menu_layout:
                    sharedMenuLayout.setVisibility(View.GONE);
                    break;
                case R.id.menu_cancel:
                    ActionLogger.logSharedMenuCancel(context);
                    sharedMenuLayout.setVisibility(View.GONE);
                    break;
                case R.id.menu_share_facebook:
                    shareToFacebook();
                    break;
            }
        }
    };

    // Takes the link, title and cover URL from the selected post's video info.
    private void shareToFacebook() {
        ActionLogger.logShareToFacebook(context);
        if (shareVideoItem != null) {
            startFacebookShare(shareVideoItem.getVideo().getVideoInfo().getUrl(), shareVideoItem.getTitle(), shareVideoItem.getVideo().getVideoInfo().getCoverUrl());
        } else {
            Logger.d("ScreenRecordManageView", "mShareVideo == null, not share to facebook");
            enqueueErrorToast("video data error, cant share to facebook");
        }
    }

    // Sends the link share to ShareFacebookActivity as type 2, with the fixed content string as
    // the body. The IS_SHARE_FACEBOOK flag is stored before the activity starts.
    private void startFacebookShare(String videoLink, String title, String thumbUrl) {
        Logger.d("ScreenRecordManageView", "shareFacebook");
        String content = getStringRes(R.string.share_to_facebook_content);
        Intent intent = new Intent(context, ShareFacebookActivity.class);
        intent.putExtra("SHARE_TO_FACEBOOK_TYPE", 2);
        intent.putExtra("SHARE_TO_FACEBOOK_LINK_TITLE", title);
        intent.putExtra("SHARE_TO_FACEBOOK_LINK_CONTENT", content);
        intent.putExtra("SHARE_TO_FACEBOOK_LINK_URL", videoLink);
        intent.putExtra("SHARE_TO_FACEBOOK_LINK_THUMB_URL", thumbUrl);
        // NEW_TASK is required by Android when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        PrefsStore.putBoolean("IS_SHARE_FACEBOOK", true);
        context.startActivity(intent);
    }

    /**
     * 本地视频点击事件回调
     */
    public VideoListAdapter.OnVideoActionListener localCallback = new VideoListAdapter.OnVideoActionListener() {

        // Opens the forum menu only when both checks pass. Either check can show its own login
        // view or missing-file dialog instead.
        @Override
        public void share(UserVideo userVideo) {
            // 分享视频
            ActionLogger.logLocalShare(context);
            if (checkLoginState()) {
                if (checkVideoExists(userVideo)) {
                    selectedVideoPath = userVideo.getPath();
                    localMenuLayout.setVisibility(View.VISIBLE);
                }
            }
        }


        // Logs by current state (0 or 3; other states are not logged), cancels the service task
        // with that state, then marks the video 6 both in memory and in the store before
        // redrawing.
        @Override
        public void onCancel(UserVideo userVideo) {
            // 取消任务
            Logger.d("ScreenRecordManageView", "取消任务 :" + userVideo);
            if (userVideo != null && checkVideoExists(userVideo)) {
                int status = userVideo.getShareState();
                if (status == 0) {
                    ActionLogger.logCancelTask(context);
                } else if (status == 3) {
                    // 取消上传
                    ActionLogger.logCancelUpload(context);
                }
                status = userVideo.getShareState();
                DanMuKuService.instance.cancelTask(userVideo, status);
                userVideo.setShareState(6);
                videoManager.updateShareState(context, userVideo.getPath(), 6);
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            }
        }

        // State 0 is paused and becomes 1. State 1 restarts the upload and becomes 3. State 3
        // becomes 1 before pauseTask, so pauseTask gets 1 here but 0 in the state-0 case. Any
        // other state only causes a redraw.
        @Override
        public void togglePause(UserVideo userVideo) {
            // 开始暂停上传任务
            Logger.d("ScreenRecordManageView", "swithUpload");
            Logger.d("ScreenRecordManageView", "userVideo:" + userVideo.toString());
            if (userVideo != null && checkVideoExists(userVideo)) {
                int status = userVideo.getShareState();
                switch (status) {
                    case 0:
                        // 暂停
                        ActionLogger.logPauseUpload(context);
                        status = userVideo.getShareState();
                        DanMuKuService.instance.pauseTask(userVideo, status);
                        userVideo.setShareState(1);
                        break;
                    case 1:
                        // 恢复
                        ActionLogger.logResumeUpload(context);
                        DanMuKuService.instance.startUpload(userVideo);
                        userVideo.setShareState(3);
                        break;
                    case 3:
                        // 暂停上传
                        userVideo.setShareState(1);
                        status = userVideo.getShareState();
                        DanMuKuService.instance.pauseTask(userVideo, status);
                        userVideo.setShareState(1);
                        break;
                }
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            }
        }


        // Plays the file through view 1706, with isLocal set; nothing opens if the file is
        // missing.
        @Override
        public void onItemClick(UserVideo userVideo) {
            // 点击视频
            ActionLogger.logPlayLocalVideo(context);
            if (userVideo != null && checkVideoExists(userVideo)) {
                EventParams.PlayParams params = new EventParams.PlayParams();
                params.path = userVideo.getPath();
                params.isLocal = true;
                DanMuKuManager.showView(1706, params);
            }
        }

        // Nothing is removed until the user confirms; only the listener of the delete button calls
        // deleteVideo.
        @Override
        public void onDelete(final UserVideo userVideo) {
            // 删除视频
            ActionLogger.logDeleteVideo(context);
            DanMuKuManager.showDialog("", context.getString(R.string.float_delete_video),
                    context.getString(R.string.cancel),
                    context.getString(R.string.delete), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (userVideo != null) {
                                deleteVideo(userVideo);
                            }
                        }
                    }, false);
        }

        // Needs a login, an existing file and a network, in that order. Only then does the upload
        // restart with the row shown as state 3; without a network, only a toast is shown.
        @Override
        public void onReupload(UserVideo userVideo) {
            // 重新上传
            if (checkLoginState()) {
                if (userVideo != null && checkVideoExists(userVideo)) {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        DanMuKuService.instance.startUpload(userVideo);
                        userVideo.setShareState(3);
                        if (localAdapter != null) {
                            localAdapter.notifyDataSetChanged();
                        }
                    } else {
                        enqueueErrorToast(context.getString(R.string.float_no_net));
                    }
                }
            }
        }

    };

    private SharedVideoAdapter.OnSharedVideoListener sharedCallback = new SharedVideoAdapter.OnSharedVideoListener() {
        // Stores the post for shareToFacebook before showing the menu.
        @Override
        public void share(ForumProtos.ForumPost item) {
            ActionLogger.logShareSharedVideo(context);
            shareVideoItem = item;
            sharedMenuLayout.setVisibility(View.VISIBLE);
        }

        // Online, the URL is played. Offline, a stored local copy found by that URL is played if
        // its file exists; otherwise the URL is still tried. An empty URL opens nothing.
        @Override
        public void onVideoClick(String videoUrl) {
            ActionLogger.logPlaySharedVideo(context);
            if (NetworkUtils.isNetworkAvailable(context)) {
                if (!TextUtils.isEmpty(videoUrl)) {
                    EventParams.PlayParams params = new EventParams.PlayParams();
                    params.path = videoUrl;
                    DanMuKuManager.showView(1706, params);
                }
            } else {
                UserVideo uv = videoManager.getVideoByUrl(context, videoUrl);
                if (uv != null && new File(uv.getPath()).exists()) {
                    EventParams.PlayParams params = new EventParams.PlayParams();
                    params.path = uv.getPath();
                    params.isLocal = true;
                    DanMuKuManager.showView(1706, params);
                    return;
                }
                if (!TextUtils.isEmpty(videoUrl)) {
                    EventParams.PlayParams params = new EventParams.PlayParams();
                    params.path = videoUrl;
                    DanMuKuManager.showView(1706, params);
                }
            }
        }
    };

    // A missing file also opens the dialog that removes the entry, so callers only need to stop
    // when this returns false.
    private boolean checkVideoExists(UserVideo video) {
        if (new File(video.getPath()).exists()) {
            return true;
        }
        showVideoMissing(video);
        return false;
    }

    // On OK, the store row and any service task are dropped, then the list and map. An exception
    // there, such as from a list already set to null by onDetach, is swallowed so the adapter
    // removal still runs.
    private void showVideoMissing(final UserVideo video) {
        DanMuKuManager.showDialog("", context.getString(R.string.float_video_had_delete), "", context.getString(R.string.ok), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoManager.delete(context, video.getPath());
                int status = video.getShareState();
                DanMuKuService.instance.cancelTask(video, status);

                try {
                    videoList.remove(video);
                    videoMap.remove(video.getPath());
                    if (videoList.isEmpty()) {
                        showNoData();
                        setNoDataText(context.getString(R.string.float_no_video));
                    }
                } catch (Exception e) {
                }
                if (localAdapter != null) {
                    localAdapter.removeVideo(video);
                }
            }
        }, true);
    }

    // When logged out, opens the login view and returns false.
    private boolean checkLoginState() {
        if (!AccountStore.isLoggedIn(context)) {
            DanMuKuManager.showLoginView();
            return false;
        }
        return true;
    }


    /**
     * 删除视频
     */
    private void deleteVideo(UserVideo video) {
        // Removes the entry from the store, list, map and adapter, and shows the empty text if it
        // was the last one. Only an existing file is deleted, together with its orientation
        // preference.
        videoManager.delete(context, video.getPath());
        videoList.remove(video);
        videoMap.remove(video.getPath());
        if (localAdapter != null) {
            localAdapter.removeVideo(video);
        }
        if (videoList.isEmpty()) {
            showNoData();
            setNoDataText(context.getString(R.string.float_no_video));
        }
        File file = new File(video.getPath());
        if (file.exists()) {
            file.delete();
            // The key is IS_VIDEO_VERTICAL_ followed by the hash of the path, so it can only be
            // removed while the path is known.
            PrefsStore.remove("IS_VIDEO_VERTICAL_" + HashUtils.hash(video.getPath()), PrefsStore.DEFAULT_FILE);
        }
    }

    // Uses the shared page's no-network view for this view's no-network state.
    @Override
    protected void showNoNet() {
        sharedNoNetView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideNoNet() {
        sharedNoNetView.setVisibility(View.GONE);
    }

    // Paired with the unregister in onDetach, so onEvent only fires while the view is attached.
    @Override
    public void onAttach() {
        KeyboardUtils.hideKeyboard(context, this);
        EventManager.getInstance().register(1018, this);
    }

    // Stops upload callbacks, then clears the list and map and sets both to null. Pending handler
    // messages then see a null videoMap and are dropped.
    @Override
    public void onDetach() {
        DanMuKuService.instance.setUploadListener(null);
        EventManager.getInstance().unregister(1018, this);
        if (this.videoList != null) this.videoList.clear();
        this.videoList = null;
        this.videoMap.clear();
        this.videoMap = null;
    }


    // A tap outside the content returns to view 1000.
    @Override
    protected void onClickBlank() {
        DanMuKuManager.backTo(1000);
    }

    // Back first closes an open local or shared menu; only when neither is open does it leave the
    // view.
    @Override
    protected void onBackKey() {
        if (this.localMenuLayout.getVisibility() == View.VISIBLE
                || this.sharedMenuLayout.getVisibility() == View.VISIBLE) {
            this.localMenuLayout.setVisibility(View.GONE);
            this.sharedMenuLayout.setVisibility(View.GONE);
        } else {
            super.onBackKey();
        }
    }

    // eventId is not read; only event 1018 is registered. On the shared tab, the list is shown and
    // its first page is requested at once. On the local tab, needReload defers that to the next
    // switch to the shared tab.
    @Override
    public void onEvent(int eventId, Object... args) {
        switch (currentTab) {
            case LOCAL_VIDEO:
                needReload = true;
                break;
            case SHARED_FORUM:
                sharedListView.setVisibility(View.VISIBLE);
                notLoginView.setVisibility(View.GONE);
                requestVideos(LoadMode.INIT, 0, 15);
                break;
        }
    }

    /**
     * 切换标签
     */
    private void switchTab(TabType type) {
        // Clears the overlays of the previous tab before showing the new one.
        hideNoData();
        hideNoNet();
        hideLoading();
        this.currentTab = type;
        switch (type) {
            case LOCAL_VIDEO:
                // Local shows its cached list, or reloads when it is null or empty.
                this.viewPager.setCurrentItem(0);
                this.localVideoTab.setSelected(true);
                this.localVideoIndicator.setVisibility(View.VISIBLE);
                this.sharedVideoTab.setSelected(false);
                this.sharedVideoIndicator.setVisibility(View.GONE);
                if (this.videoList == null || this.videoList.isEmpty()) {
                    loadLocalVideos();
                } else {
                    hideNoData();
                }
                break;
            case SHARED_FORUM:
                this.viewPager.setCurrentItem(1);
                this.sharedVideoTab.setSelected(true);
                this.sharedVideoIndicator.setVisibility(View.VISIBLE);
                this.localVideoTab.setSelected(false);
                this.localVideoIndicator.setVisibility(View.GONE);
                this.sharedListView.setVisibility(View.VISIBLE);
                // Logged in: a first page is requested when nothing is shown or when needReload is
                // set. With 20 posts shown and needReload false, nothing is requested. Logged out:
                // the login prompt replaces the list and pull-to-refresh is turned off.
                if (AccountStore.isLoggedIn(context)) {
                    if (this.sharedVideoList != null && !this.sharedVideoList.isEmpty()) {
                        if (needReload) {
                            needReload = false;
                            requestVideos(LoadMode.INIT, 0, 15);
                        }
                    } else {
                        needReload = false;
                        requestVideos(LoadMode.INIT, 0, 15);
                    }
                } else {
                    notLoginView.setVisibility(View.VISIBLE);
                    this.sharedListView.setVisibility(View.GONE);
                    this.sharedListView.setPullRefreshEnable(false);
                }
                break;
        }
    }

    // The service may call this from any thread, so each callback only packs its data into a
    // Message for the main-looper handler, which changes the UserVideo objects and the adapter.
    private UploadListener uploadListener = new UploadListener() {
        // Bound to the main looper by name, so adapter updates run on the UI thread whoever sends.
        Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 上传进度
                    case 0: {
                        // A progress update applies only to a path in the current list. A video
                        // with flag 0 is set to state 0 with the new progress; other flags keep
                        // their values, but the list is still redrawn.
                        Bundle data = (Bundle) msg.obj;
                        String videoPath = data.getString("videoPath");
                        double process = data.getDouble("process", 0);
                        Logger.d("ScreenRecordManageView", "videoPath " + videoPath);
                        Logger.d("ScreenRecordManageView", "process " + process);
                        if (videoList != null && !videoList.isEmpty() && videoMap.containsKey(videoPath)) {
                            UserVideo video = (UserVideo) videoMap.get(videoPath);
                            if (video != null && video.getFlag() == 0) {
                                video.setShareState(0);
                                video.setProgress(process);
                            }
                            if (localAdapter != null) {
                                localAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                    // 完成
                    case 1: {
                        // When an upload finishes, a flag-0 video takes the URL and state 2. The
                        // store is written with 6 whatever the flag.
                        Bundle bundle = (Bundle) msg.obj;
                        String videoPath = bundle.getString("videoPath");
                        String videoUrl = bundle.getString("videoUrl");
                        if (videoList != null && !videoList.isEmpty() && videoMap.containsKey(videoPath)) {
                            UserVideo video = (UserVideo) videoMap.get(videoPath);
                            if (video != null) {
                                if (video.getFlag() == 0) {
                                    video.setVideoUrl(videoUrl);
                                    video.setShareState(2);
                                }
                                videoManager.updateShareState(context, videoPath, 6);
                            }
                            if (localAdapter != null) {
                                localAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                    // 状态更新
                    case 2: {
                        // State 4 is applied in memory only for flag 0 and is written to the store
                        // as 6. Any other state is applied in memory for every flag and is not
                        // written.
                        Bundle bundle = (Bundle) msg.obj;
                        String videoPath = bundle.getString("videoPath");
                        int shareState = bundle.getInt("shareState");
                        Logger.d("ScreenRecordManageView", "videoPath " + videoPath);
                        Logger.d("ScreenRecordManageView", "shareState " + shareState);
                        if (videoMap != null && videoMap.containsKey(videoPath)) {
                            UserVideo video = (UserVideo) videoMap.get(videoPath);
                            if (video != null) {
                                if (shareState == 4) {
                                    if (video.getFlag() == 0) {
                                        video.setShareState(shareState);
                                    }
                                    videoManager.updateShareState(context, videoPath, 6);
                                } else {
                                    video.setShareState(shareState);
                                }
                            }
                            if (localAdapter != null) {
                                localAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                    // 未登录
                    case 3: {
                        // A flag-0 video is set to state 4 and the re-login dialog is shown. The
                        // store gets 6 for any flag.
                        String videoPath = (String) msg.obj;
                        if (videoMap != null && videoMap.containsKey(videoPath)) {
                            UserVideo video = (UserVideo) videoMap.get(videoPath);
                            if (video != null) {
                                if (video.getFlag() == 0) {
                                    video.setShareState(4);
                                    DanMuKuManager.showReLoginDialog(null);
                                }
                                videoManager.updateShareState(context, videoPath, 6);
                            }
                            if (localAdapter != null) {
                                localAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
            }
        };

        // Packs the path and progress into a Bundle as message 0.
        @Override
        public void onProcessUpdate(String videoPath, double process) {
            //process
            Message msg = Message.obtain();
            msg.what = 0;
            Bundle data = new Bundle();
            data.putDouble("process", process);
            data.putString("videoPath", videoPath);
            msg.obj = data;
            handler.sendMessage(msg);
        }

        // State 2 goes out as message 1 with the URL. Every other state goes out as message 2 with
        // the state, and its URL is not passed on.
        @Override
        public void onShareStateChanged(String videoPath, int shareState, String videoUrl) {
            Logger.d("ScreenRecordManageView", "updateShareState");
            Logger.d("ScreenRecordManageView", "videoPath:" + videoPath);
            Logger.d("ScreenRecordManageView", "shareState:" + shareState);

            Message msg = Message.obtain();
            Bundle data = new Bundle();
            if (shareState == 2) {
                data.putString("videoUrl", videoUrl);
                data.putString("videoPath", videoPath);
                msg.what = 1;
                msg.obj = data;
                //update  video url

                handler.sendMessage(msg);
            } else {
                //状态更新
                data.putString("videoPath", videoPath);
                data.putInt("shareState", shareState);
                msg.what = 2;
                msg.obj = data;
                handler.sendMessage(msg);
            }

        }

        // Sends the path itself as the message object, with no Bundle.
        @Override
        public void onLoginInvalid(String videoPath) {
            Logger.d("ScreenRecordManageView", "loginInvailed loginInvailed, msg what 3,videoPath=" + videoPath);
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = videoPath;
            handler.sendMessage(msg);
        }
    };

    // A pull-down always asks for the first page again, and its result replaces the list.
    @Override
    public void onRefresh() {
        requestVideos(LoadMode.REFRESH, 0, 15);
    }

    // Uses the id of the last post in the adapter as the begin of the next page. For example, 15
    // posts whose last id is 7321 request 15 posts starting from 7321.
    @Override
    public void onLoadMore() {
        int count = sharedAdapter.getCount();
        ForumProtos.ForumPost post = (ForumProtos.ForumPost) sharedAdapter.getItem(count - 1);
        int topId = post.getPostId();
        requestVideos(LoadMode.LOADING, topId, 15);
    }


    // Implemented by uploadListener and registered with DanMuKuService when the local list
    // arrives; onDetach removes it again.
    public interface UploadListener {
        void onProcessUpdate(String videoPath, double process);

        void onShareStateChanged(String videoPath, int shareState, String videoUrl);

        void onLoginInvalid(String videoPath);
    }


    /**
     * 视频管理适配器
     */
    private class VideoPagerAdapter extends PagerAdapter {

        /**
         * Serves the two fixed page views; the count is always the size of pageViews.
         */
        @Override
        public int getCount() {
            return pageViews.size();
        }

        /**
         * Reuses the view stored at that position, inserted as the pager's first child, and
         * returns it as its own key for isViewFromObject.
         */
        @Override
        public Object instantiateItem(ViewGroup viewPager, int position) {
            viewPager.addView((View) pageViews.get(position), 0);

            return pageViews.get(position);
        }

        /**
         * Only detaches the view, so the same instance can be added again later.
         */
        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object object) {
            viewGroup.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns null, so the pager saves no state of its own.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
