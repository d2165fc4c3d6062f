/*
 * Lets the user save or share a screen recording, either one that has just stopped (STOP_RECORD)
 * or one opened from the video list (VIDEO_MANAGER). The constructor fills a UserVideo from the
 * database, or from the file and the current session. It shows the video's size, length and HD
 * marker, and loads a thumbnail on a worker thread. Save and share both write the database row on
 * a worker thread and report back through the handler's numbered messages. A share then makes sure
 * the video has a forum id, fetching one if needed, before posting it through the session. While
 * work runs, the busy flag blocks the action-bar buttons and the back key.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.proto.forum.ForumProtos;
import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.EventParams;
import com.alnoVo.DanMuKu.Main.model.ShareViewParams;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.net.ForumRequest;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.ActionLogger;
import com.alnoVo.Utils.FormatUtils;
import com.alnoVo.db.UserVideoDao;
import com.alnoVo.network.callback.ResponseCallback;
import com.xxlib.utils.BitmapUtils;
import com.xxlib.utils.HashUtils;
import com.xxlib.utils.MediaScanUtils;
import com.xxlib.utils.NetworkUtils;
import com.xxlib.utils.StorageUtils;
import com.xxlib.utils.StringUtils;
import com.xxlib.utils.TimeUtils;
import com.xxlib.utils.input.KeyboardUtils;
import com.xxlib.utils.log.Logger;
import com.xxlib.utils.media.VideoUtils;
import com.xxlib.utils.prefs.PrefsStore;

import java.io.File;

@SuppressLint({"InflateParams", "HandlerLeak"})
public class ScreenRecordShareView extends BaseMiddleView {

    // recordState decides three things: the action-bar layout, which loading branch fills
    // userVideo, and what the back key does.
    private ShareViewParams.State recordState = ShareViewParams.State.STOP_RECORD;
    private ShareViewParams.StopReason stopReason = ShareViewParams.StopReason.NORMAL;

    // Tracks whether the cancel/delete menu is visible, so the back key can toggle it.
    private boolean menuShowing = false;
    private boolean busy = false;

    // Cuts the name back to the text before the edit once it grows past 50
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The watcher is removed around setText so that the truncation does not trigger it
            // again recursively. It is added back afterwards.
            videoNameEdit.removeTextChangedListener(nameWatcher);
            // Example: the text measures 48 by getCharLength and a 5-character paste lands at
            // start 48, so the limit is passed. The box is reset to its first 48 characters, which
            // drops the paste and anything after the insertion point. The caret is then placed at
            // the end.
            if (StringUtils.getCharLength(s.toString()) > 50) {
                videoNameEdit.setText(s.subSequence(0, start).toString());
                videoNameEdit.setSelection(videoNameEdit.getText().length());
            }
            videoNameEdit.addTextChangedListener(nameWatcher);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Built without a Looper argument, so it runs on the thread that constructs the view. Worker
    // threads and network callbacks post their results here. The codes are: 0 share posted, 1 no
    // network, 2 share failed, 3 row saved, 4 save failed, 5 thumbnail ready.
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Logger.debug("ScreenRecordShareView", "msg:" + msg);
            switch (msg.what) {
                case 0: {
                    // A fresh recording toasts and returns to view 1000. A listed video only goes
                    // back one step.
                    if (recordState == ShareViewParams.State.STOP_RECORD) {
                        postToast(context.getString(R.string.float_video_sharing));
                        DanMuKuManager.backTo(1000);
                    } else {
                        DanMuKuManager.goBack();
                    }
                    break;
                }
                case 1: {
                    hideLoading();
                    enqueueErrorToast(context.getString(R.string.video_sharing_no_net_toast));
                    break;
                }
                case 2: {
                    hideLoading();
                    enqueueErrorToast(context.getString(R.string.float_share_failed));
                    break;
                }
                case 3: {
                    // arg1 is the value passed to saveVideoToDb: 0 from the Save button, 1 from
                    // shareVideo.
                    if (msg.arg1 == 0) {
                        postToast(context.getString(R.string.video_save_toast));
                        DanMuKuManager.backTo(1000);
                    } else {
                        // A forum id below 1 means a forum must be fetched before posting.
                        // buildRecordedVideo sets 0 when no forum was current.
                        if (userVideo.getForumId() < 1) {
                            fetchForum(userVideo.getPackageName(), userVideo.getGameName());
                        } else {
                            finishShare();
                        }
                    }
                    break;
                }
                case 4: {
                    hideLoading();
                    enqueueErrorToast(context.getString(R.string.float_save_failed));
                    // A failed database write also deletes the recording file and leaves the view.
                    deleteLocalVideo();
                    break;
                }
                case 5: {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null)
                        videoThumbView.setImageBitmap(bitmap);

                    // The stop-reason toast is shown 500 ms after the thumbnail result arrives,
                    // not at construction. This happens even when the bitmap is null.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showStopReason();
                        }
                    }, 500);
                    break;
                }
            }
        }

    };

    // Id of the last text box that gained focus, or -1. updateLayout uses it to reopen the
    // keyboard on that box.
    private int focusedViewId = -1;
    private boolean waitingFocus = false;

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                focusedViewId = v.getId();
            }
        }
    };
    private BitmapDrawable thumbDrawable;
    private File videoFile;
    private String videoPath;
    private UserVideo userVideo;
    private UserVideoDao videoDb;
    private View videoInfoView;
    private TextView videoTimeView;
    private TextView videoSizeView;
    private EditText videoNameEdit;
    private EditText videoDescEdit;
    private ImageView videoThumbView;
    private TextView nameCountView;
    private View playLayout;
    private View hdMarkerView;
    private TextView shareButton;
    private TextView showMessageView;
    private View menuLayout;
    private View menuCancelView;
    private View deleteButton;
    private View shareLoadingView;
    private View closeMenuView;

    // params must be a ShareViewParams. Any state other than VIDEO_MANAGER gets Cancel and Save
    // text buttons; VIDEO_MANAGER gets only a back button.
    public ScreenRecordShareView(Context context, Object params) {
        super(context, null);

        ShareViewParams desc = (ShareViewParams) params;
        videoPath = desc.path;
        recordState = desc.state;
        stopReason = desc.reason;

        switch (recordState) {
            default: {
                setActionBarLeftText(getStringRes(R.string.cancel));
                setActionBarRightText(getStringRes(R.string.save));
                setActionBarTitle(getStringRes(R.string.share));
                break;
            }
            case VIDEO_MANAGER: {
                showBackButton();
                hideRightButtons();
                setActionBarTitle(getStringRes(R.string.share));
                break;
            }
        }

        View view = LayoutInflater.from(context).inflate(R.layout.view_danmuku_screenrecord_share, null);
        // bindViews must run before loadVideoInfo, which writes into the bound views.
        bindViews(view);
        setClickListeners();
        loadVideoInfo();
        addContentView(view);
    }

    // userVideo must be set by one of the two branches, because the lines after the switch read it
    // without a check. The HD marker is hidden for quality 0. The forum tip prefers the session's
    // current forum name and falls back to the video's game name when no forum is current or it
    // has no name.
    private void loadVideoInfo() {
        videoDb = UserVideoDao.getInstance(context);

        switch (recordState) {
            case VIDEO_MANAGER: {
                videoFile = new File(videoPath);
                userVideo = videoDb.queryVideo(context, videoPath);
                break;
            }
            case STOP_RECORD: {
                buildRecordedVideo();
                break;
            }
        }
        hdMarkerView.setVisibility(userVideo.getQuality() == 0 ? View.GONE : View.VISIBLE);

        String forumName = null;
        if (DanMuKuService.session.currentForum != null)
            forumName = DanMuKuService.session.currentForum.getName();
        if (forumName == null) {
            forumName = userVideo.getGameName();
        }
        showMessageView.setText(context.getString(R.string.video_share_to_forum_tip, forumName));
        videoSizeView.setText(FormatUtils.formatSize(userVideo.getSize()));
        videoTimeView.setText(TimeUtils.formatDuration(userVideo.getDuration()));
        videoNameEdit.addTextChangedListener(nameWatcher);

        // The thumbnail is decoded off the UI thread and handed back as message 5. The drawable is
        // also kept in thumbDrawable until onDetach clears it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                thumbDrawable = (BitmapDrawable) VideoUtils.getThumbnail(videoPath);
                Bitmap bitmap = thumbDrawable == null ? null : thumbDrawable.getBitmap();
                Message msg = new Message();
                msg.what = 5;
                msg.obj = bitmap;
                handler.sendMessage(msg);
            }
        }).start();
    }

    // Builds a new row for a recording that has just stopped, using the file and the session. It
    // is written to the database only on save or share.
    private void buildRecordedVideo() {
        videoFile = new File(videoPath);
        Logger.debug("ScreenRecordShareView", "mVideoFile:" + videoFile);
        userVideo = new UserVideo();
        userVideo.setPath(videoPath);
        if (DanMuKuService.session.currentForum != null) {
            userVideo.setForumId(DanMuKuService.session.currentForum.getId());
        } else {
            userVideo.setForumId(0);
        }
        Logger.debug("ScreenRecordShareView", "video lenth:" + VideoUtils.getDuration(context, videoPath));
        // Duration comes back in milliseconds and is stored in whole seconds; for example, 65,400
        // ms becomes 65.
        int duration = VideoUtils.getDuration(context, videoPath) / 1000;
        userVideo.setDuration(duration);
        Logger.debug("ScreenRecordShareView", "video size:" + videoFile.length());
        // Size and create time are narrowed to int. Create time is in seconds since the epoch.
        userVideo.setSize((int) videoFile.length());
        userVideo.setCreateTime((int) (System.currentTimeMillis() / 1000));
        userVideo.setShareState(6);
        userVideo.setType(6);
        userVideo.setGameName(DanMuKuService.gameName);
        userVideo.setPackageName(DanMuKuService.gamePackage);
        // Quality is 0 when the normal-quality preference is true and 1 otherwise. Quality 0 hides
        // the HD marker in loadVideoInfo.
        userVideo.setQuality(PrefsStore.getBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", true, PrefsStore.DEFAULT_FILE) ? 0 : 1);
    }

    // Only the memory and time limits produce a toast. Every other reason, NORMAL included, shows
    // nothing.
    private void showStopReason() {
        switch (stopReason) {
            case MEMY_OUT: {
                enqueueErrorToastRes(R.string.float_record_memory_out);
                break;
            }
            case TIME_OUT: {
                enqueueErrorToastRes(R.string.float_record_timeout);
                break;
            }
        }
    }

    private void bindViews(View view) {
        shareLoadingView = view.findViewById(R.id.loading_view);
        videoInfoView = view.findViewById(R.id.video_info);
        videoTimeView = (TextView) view.findViewById(R.id.video_time);
        videoSizeView = (TextView) view.findViewById(R.id.video_size);
        videoNameEdit = (EditText) view.findViewById(R.id.video_name);
        videoDescEdit = (EditText) view.findViewById(R.id.video_description);
        videoNameEdit.setOnFocusChangeListener(focusListener);
        videoDescEdit.setOnFocusChangeListener(focusListener);
        videoThumbView = (ImageView) view.findViewById(R.id.show_video);
        nameCountView = (TextView) view.findViewById(R.id.name_count);
        playLayout = view.findViewById(R.id.video_play_layout);
        hdMarkerView = view.findViewById(R.id.video_HD_marker);
        shareButton = (TextView) view.findViewById(R.id.btn_share);
        showMessageView = (TextView) view.findViewById(R.id.show_message);
        menuLayout = view.findViewById(R.id.menu_layout);
        menuCancelView = view.findViewById(R.id.menu_cancel);
        deleteButton = view.findViewById(R.id.menu_delete_video);
        closeMenuView = view.findViewById(R.id.close_menu_view);
    }

    // One listener handles every clickable view, told apart by id.
    private void setClickListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.menu_delete_video: {
                        deleteVideo();
                        break;
                    }
                    case R.id.menu_cancel: {
                        menuLayout.setVisibility(View.GONE);
                        menuShowing = false;
                        break;
                    }
                    case R.id.btn_share: {
                        shareVideo();
                        break;
                    }
                    case R.id.video_play_layout:
                    case R.id.video_info: {
                        ActionLogger.logVideoPlay(context, DanMuKuService.gameName);
                        // Opens view 1706 with the video's local path so it can be played.
                        if (userVideo != null) {
                            EventParams.PlayParams preview = new EventParams.PlayParams();
                            preview.path = userVideo.getPath();
                            preview.isLocal = true;
                            DanMuKuManager.showView(1706, preview);
                        }
                    }
                    // falls through: opening the video also closes the menu
                    case R.id.close_menu_view: {
                        menuLayout.setVisibility(View.GONE);
                        menuShowing = false;
                        break;
                    }
                }
            }
        };

        closeMenuView.setOnClickListener(onClickListener);
        menuCancelView.setOnClickListener(onClickListener);
        deleteButton.setOnClickListener(onClickListener);
        videoInfoView.setOnClickListener(onClickListener);
        shareButton.setOnClickListener(onClickListener);
        playLayout.setOnClickListener(onClickListener);
        // the loading view only swallows clicks while it is shown
        shareLoadingView.setOnClickListener(onClickListener);
    }

    // Cancel in the action bar opens the menu, which offers delete or cancel, instead of leaving.
    // It is ignored while busy.
    @Override
    protected void onClickLeftText() {
        if (!busy) {
            ActionLogger.logShareCancel(context, DanMuKuService.gameName);
            menuLayout.setVisibility(View.VISIBLE);
            menuShowing = true;
        }
    }

    @Override
    protected void onBackKey() {
        // For a fresh recording, back toggles the menu. For a listed video, it does the default
        // back. Both are ignored while busy.
        if (!busy) {
            if (recordState == ShareViewParams.State.STOP_RECORD) {
                menuLayout.setVisibility(menuShowing ? View.GONE : View.VISIBLE);
                menuShowing = !menuShowing;
            } else {
                super.onBackKey();
            }
        }
    }

    // Shows loading first; checkStorageSpace hides it again if space is short. Otherwise the row
    // is written with arg 0, and message 3 then toasts and returns to view 1000.
    @Override
    protected void onClickRight() {
        if (!busy) {
            showLoading();
            ActionLogger.logVideoSave(context, DanMuKuService.gameName);
            if (checkStorageSpace()) {
                saveVideoToDb(userVideo, 0);
            }
        }
    }

    // Checks run in this order: the file still exists, the trimmed name is non-empty, storage,
    // login, then network. Each early exit hides the loading view, directly or through the handler
    // or dialog.
    private void shareVideo() {
        showLoading();
        ActionLogger.logVideoShare(context, DanMuKuService.gameName);
        // If the file was removed after the view opened, sharing is abandoned and the view returns
        // to view 1000.
        if (!videoFile.exists()) {
            hideLoading();
            enqueueErrorToast(context.getString(R.string.video_hasbeen_deleted));
            DanMuKuManager.backTo(1000);
        } else {
            String videoName = videoNameEdit.getText().toString().trim();
            String videoDescription = videoDescEdit.getText().toString().trim();
            if (TextUtils.isEmpty(videoName)) {
                hideLoading();
                enqueueErrorToast(context.getString(R.string.video_name_is_empty));
            } else if (recordState != ShareViewParams.State.STOP_RECORD || checkStorageSpace()) {
                if (recordState == ShareViewParams.State.VIDEO_MANAGER) {
                    videoDb.updateVideoName(context, videoPath, videoName);
                }
                // When not logged in, a dialog offers Cancel or Go, and both hide the loading
                // view. Go also opens view 1801, passing whether a last user name is stored.
                if (!AccountStore.isLoggedIn(context)) {
                    DanMuKuManager.showDialog("", context.getString(R.string.float_share_not_login), context.getString(R.string.cancel), "Go", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideLoading();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideLoading();
                            DanMuKuManager.showView(1801, Boolean.valueOf(!TextUtils.isEmpty(AccountStore.getLastUserName())));
                        }
                    }, false);
                } else if (!NetworkUtils.isNetworkAvailable(context)) {
                    handler.sendEmptyMessage(1);
                } else {
                    // Logged in and online: the row is written with arg 1, which makes the handler
                    // carry on with the share.
                    KeyboardUtils.hideKeyboard(context, this);
                    saveVideoToDb(userVideo, 1);
                }
            }
        }
    }

    private void deleteVideo() {
        deleteLocalVideo();
    }

    private boolean checkStorageSpace() {
        boolean space = true;
        // Needs 100 * 1024 * 1024 = 104,857,600 bytes free. On a shortage it hides the loading
        // view itself and shows a dialog, so callers only act on the result.
        if (!StorageUtils.hasEnoughSpace(100 * 1024 * 1024)) {
            hideLoading();
            DanMuKuManager.showDialog(context.getString(R.string.device_storage_not_enough_title), context.getString(R.string.device_storage_not_enough), "", context.getString(R.string.ok), null, null, true, false, true, false);
            space = false;
        }
        return space;
    }

    // Looks up the forum for the video's package and game. On success, the forum id is stored on
    // the video and the share finishes. No network and failure both send message 1, which hides
    // loading and shows the no-network toast.
    private void fetchForum(final String packageName, final String gameName) {
        ForumRequest.requestForum(packageName, gameName, new ResponseCallback() {
            @Override
            public void onSuccess(int action, Object dataModel) {
                ForumProtos.Forum forumUser = (ForumProtos.Forum) dataModel;
                // The session forum is replaced only if the user is still in the game the video
                // came from.
                if (DanMuKuService.gamePackage.equals(packageName)) {
                    DanMuKuService.session.currentForum = forumUser;
                }
                userVideo.setForumId(forumUser.getId());
                finishShare();
            }

            @Override
            public void onNoNetwork() {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(int errorCode, Object dataModel) {
                handler.sendEmptyMessage(1);
            }
        });
    }

    // Saves the trimmed description in prefs, under a key built from a hash of the video path. If
    // the current forum's follow state is anything other than 1, it follows the forum. It then
    // posts the video through the session and sends message 0.
    private void finishShare() {
        Logger.debug("ScreenRecordShareView", "mVideoData" + userVideo.toString());
        if (userVideo != null) {
            String videoDescription = videoDescEdit.getText().toString().trim();
            Logger.debug("ScreenRecordShareView", "videoDescription " + videoDescription);
            PrefsStore.putString("VIDEO_DESCRIPTION_PRE" + HashUtils.hash(userVideo.getPath()), videoDescription, PrefsStore.DEFAULT_FILE);
            ForumProtos.Forum forumUser = DanMuKuService.session.currentForum;
            if (forumUser != null && forumUser.getFollowState() != 1) {
                followForum(forumUser.getId());
            }
            DanMuKuService.session.postVideo(userVideo);
            handler.sendEmptyMessage(0);
        }
    }

    // Only success matters here. The session forum is rebuilt with follow state 1, so later shares
    // skip the follow; no-network and failure are ignored.
    private void followForum(int forumId) {
        ForumRequest.followForums(new ResponseCallback() {

            @Override
            public void onNoNetwork() {

            }

            @Override
            public void onFailure(int errorCode, Object dataModel) {

            }

            @Override
            public void onSuccess(int action, Object dataModel) {
                ForumProtos.Forum forumUser = ForumProtos.Forum.newBuilder(DanMuKuService.session.currentForum).setFollowState(1).build();
                DanMuKuService.session.currentForum = forumUser;
            }
        }, new int[]{forumId});
    }

    // An empty name becomes the default title, and an empty description becomes "". Note that the
    // name is not trimmed here, although shareVideo checked a trimmed copy. The arg value passes
    // through unchanged into message 3 as arg1.
    private void saveVideoToDb(final UserVideo video, final int arg) {
        String videoName = videoNameEdit.getText().toString();
        String videoDescription = videoDescEdit.getText().toString().trim();
        video.setName(TextUtils.isEmpty(videoName) ? "My fantastic game video" : videoName);
        video.setDescription(TextUtils.isEmpty(videoDescription) ? "" : videoDescription);
        File file = new File(userVideo.getPath());
        // The media scanner is told about the file before the database write starts.
        MediaScanUtils.scanFile(context, file);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    videoDb.add(context, video.getName(), video.getDescription(), video.getPath(), video.getSize(), video.getDuration(),
                            video.getCreateTime(), video.getShareState(), video.getGameName(), video.getPackageName(), video.getQuality(),
                            video.getType(), video.getVideoId());
                    Message msg = Message.obtain();
                    msg.what = 3;
                    msg.arg1 = arg;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    handler.sendEmptyMessage(4);
                }

            }
        }).start();
    }

    // Removes the per-video orientation flag keyed by the hashed path, deletes the file and
    // returns to view 1000. The database row is not changed here.
    private void deleteLocalVideo() {
        PrefsStore.remove("IS_VIDEO_VERTICAL_" + HashUtils.hash(videoPath), PrefsStore.DEFAULT_FILE);
        videoFile.delete();
        DanMuKuManager.backTo(1000);
    }

    @Override
    protected void showLoading() {
        // busy and the loading view's visibility always change together, here and in hideLoading.
        busy = true;
        shareLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        busy = false;
        shareLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void onAttach() {
        KeyboardUtils.hideKeyboard(context, this);
    }

    @Override
    public void onDetach() {
        // Frees the thumbnail bitmap and closes the database. It then drops the file and drawable
        // references before requesting a garbage collection.
        BitmapUtils.recycleImage(videoThumbView);
        videoDb.close();
        videoFile = null;
        thumbDrawable = null;
        System.gc();
    }

    @Override
    protected void onKeyboardHide() {
        super.onKeyboardHide();
        // Focus is forgotten when the keyboard closes, unless a delayed reopen from updateLayout
        // is still pending and needs the id.
        if (!waitingFocus) {
            focusedViewId = -1;
        }
    }

    @Override
    public void updateLayout() {
        super.updateLayout();
        // waitingFocus is set only when one of the two boxes had focus, and cleared when the
        // delayed keyboard reopen runs, 1 s later.
        if ((focusedViewId == R.id.video_name) || (focusedViewId == R.id.video_description)) {
            waitingFocus = true;
            handler.postDelayed(new Runnable() {
                public void run() {
                    // focusedViewId is read again when the runnable runs, so the keyboard opens on
                    // whichever of the two boxes holds the id by then.
                    KeyboardUtils.showKeyboard(context, focusedViewId == R.id.video_name ? videoNameEdit : videoDescEdit);
                    waitingFocus = false;
                }
            }, 1000);
        }
    }
}
