/*
 * Runs the floating layer's windows through the WindowManager using static state only, so init, or
 * ensureInit (which falls back to the service or application context), must run before any window
 * is added. Pages form a stack held in two parallel lists: opening a page removes the old top's
 * window but keeps its object, and closing the top adds the one below back. At most one dialog
 * shows at a time, and the entry icon is visible only while the stack is empty. The same state
 * also tracks a running recording with its watermark and camera preview, and saves screenshots.
 */
package com.alnoVo.DanMuKu.Main;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

import com.alnoVo.DanMuKu.View.CommonDialogView;
import com.alnoVo.DanMuKu.View.FeedbackView;
import com.alnoVo.DanMuKu.View.GameSpeedView;
import com.alnoVo.DanMuKu.View.MainPanelView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.CameraPreviewView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordControlView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordFinishView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordManageView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordSettingView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordShareView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.WaterMarkView;
import com.alnoVo.DanMuKu.View.VideoPlayView;
import com.alnoVo.DanMuKu.View.WebPageView;
import com.alnoVo.DanMuKu.View.Chat.PrivateChatView;
import com.alnoVo.DanMuKu.View.Forum.ForumChooseImgView;
import com.alnoVo.DanMuKu.View.Forum.ForumPostDetailView;
import com.alnoVo.DanMuKu.View.Forum.ForumPostListView;
import com.alnoVo.DanMuKu.View.Forum.ImageBrowseView;
import com.alnoVo.DanMuKu.View.Forum.PhotoChooseView;
import com.alnoVo.DanMuKu.View.Forum.PublishPostView;
import com.alnoVo.DanMuKu.View.profile.MyFavoriteView;
import com.alnoVo.DanMuKu.View.profile.MyPostView;
import com.alnoVo.DanMuKu.View.profile.UserForgotPwdView;
import com.alnoVo.DanMuKu.View.profile.UserIconChooseView;
import com.alnoVo.DanMuKu.View.profile.UserLoginView;
import com.alnoVo.DanMuKu.View.profile.UserNotificationView;
import com.alnoVo.DanMuKu.View.profile.UserProfileView;
import com.alnoVo.DanMuKu.View.profile.UserResetPasswordView;
import com.alnoVo.DanMuKu.View.profile.UserSettingsView;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.View.xxApplication;
import com.xmodgamesmax.R;
import com.xxlib.utils.ToastUtils;
import com.xxlib.utils.log.Logger;
import com.xxlib.utils.prefs.PrefsStore;
import com.xxlib.utils.record.RecordCallback;
import com.xxlib.utils.record.RootScreenRecorder;
import com.xxlib.utils.record.ScreenRecorder;
import com.xxlib.utils.record.VideoPathProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The floating layer's windows: a stack of pages opened by view id (each id has its factory
 * below), dialogs over the top page, and the entry icon of DanMuKuService under them.
 */
public class DanMuKuManager {
    private static final String TAG = "DanMuKuManager";

    /**
     * Set by init from the display metrics and refreshed by onScreenChanged, so they follow
     * rotation.
     */
    public static float density;
    public static int screenWidth;
    public static boolean isDialogShowing;

    /**
     * Builds a page for showView; arg is whatever the opener passed, and it is null when backTo
     * reopens a page.
     */
    public interface ViewFactory {
        FloatBaseView create(Context context, Object arg);
    }

    /** One line per view id: the page it opens, built from the context and the opener's argument. */
    private static final SparseArray<ViewFactory> factories = new SparseArray<ViewFactory>();

    static {
        factories.put(1000, MainPanelView::new);
        factories.put(1013, FeedbackView::new);
        factories.put(1800, UserSettingsView::new);
        factories.put(1801, UserLoginView::new);
        factories.put(1802, UserIconChooseView::new);
        factories.put(1803, UserResetPasswordView::new);
        factories.put(1804, UserProfileView::new);
        factories.put(1805, WebPageView::new);
        factories.put(1806, UserForgotPwdView::new);
        // These lambdas drop the argument, for pages whose constructor takes the context alone.
        factories.put(1700, (c, arg) -> new ScreenRecordControlView(c));
        factories.put(1701, ScreenRecordFinishView::new);
        factories.put(1704, (c, arg) -> new ScreenRecordSettingView(c));
        factories.put(1705, ScreenRecordShareView::new);
        factories.put(1706, VideoPlayView::new);
        factories.put(1707, (c, arg) -> new ScreenRecordManageView(c));
        factories.put(1201, ForumPostListView::new);
        factories.put(1202, ForumPostDetailView::new);
        factories.put(1203, PublishPostView::new);
        factories.put(1204, ImageBrowseView::new);
        factories.put(1205, ForumChooseImgView::new);
        factories.put(1207, PhotoChooseView::new);
        factories.put(1808, MyPostView::new);
        factories.put(1809, MyFavoriteView::new);
        factories.put(1807, UserNotificationView::new);
        factories.put(1900, (c, arg) -> new GameSpeedView(c));
        factories.put(1300, PrivateChatView::new);
    }

    private static Context context;
    private static WindowManager windowManager;
    /**
     * Parallel to pageIds: index i of both lists is the same page, the last entry is the top, and
     * the two are always added to and removed from together.
     */
    private static final ArrayList<FloatBaseView> pages = new ArrayList<FloatBaseView>();
    /**
     * Ids may repeat when the same page is opened twice; getTopViewId and the loop in backTo look
     * from the top down, so they stop at the topmost copy.
     */
    private static final ArrayList<Integer> pageIds = new ArrayList<Integer>();
    /**
     * The single dialog over the top page, or null; showDialog hides the previous one before
     * setting this.
     */
    private static FloatBaseView dialog;
    /**
     * The entry icon's window; it stays added while pages show and is only switched to GONE.
     */
    private static FloatBaseView entry;

    /**
     * Also called from onScreenChanged to re-read density and width after a rotation.
     */
    public static void init(Context c) {
        context = c;
        windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        density = metrics.density;
        screenWidth = metrics.widthPixels;
    }

    /** The screen turned or changed size: the pages fit themselves again. */
    public static void onScreenChanged() {
        // ensureInit runs first because release sets context to null, and init(null) would fail on
        // getSystemService.
        ensureInit();
        init(context);
        for (FloatBaseView page : pages) {
            page.updateLayout();
        }
    }

    private static void ensureInit() {
        if (context == null) {
            // The running service is preferred; the application context is used when no service
            // instance exists.
            init(DanMuKuService.instance != null ? DanMuKuService.instance : xxApplication.appContext);
        }
    }

    /** The id of the top page, or -1 when only the entry shows. */
    public static int getTopViewId() {
        // Example: after showView(1000) and then showView(1201) this returns 1201; after
        // hideFloatView it returns -1.
        return pageIds.isEmpty() ? -1 : pageIds.get(pageIds.size() - 1);
    }

    /** Opens the page of this id over the current one. */
    public static void showView(int id, Object arg) {
        ensureInit();
        ViewFactory factory = factories.get(id);
        // An unknown id returns before anything changes, so an open dialog and the current page
        // stay as they were.
        if (factory == null) {
            Logger.warn(TAG, "no floating page for id " + id);
            return;
        }
        hideDialog();
        FloatBaseView view = factory.create(context, arg);
        // The old top is paused and its window removed, but the object stays in pages so resumeTop
        // can add it back when the new page closes.
        if (!pages.isEmpty()) {
            FloatBaseView top = pages.get(pages.size() - 1);
            top.onPause();
            removeWindow(top);
        }
        pages.add(view);
        pageIds.add(id);
        // Window params are prepared before addWindow, which reads view.windowParams and adjusts
        // them.
        view.initWindowParams();
        addWindow(view);
        view.onAttach();
        view.onShow();
        setEntryVisible(false);
    }

    /** Closes the dialog if one shows, else the top page, and shows the page below it. */
    public static void goBack() {
        if (dialog != null) {
            hideDialog();
            return;
        }
        // With no page open there is nothing to close, and the entry stays as it is.
        if (pages.isEmpty()) {
            return;
        }
        closeTop();
        // When closeTop emptied the stack, resumeTop shows the entry instead of a page.
        resumeTop();
    }

    /** Closes the pages above the page of this id; opens that page if it is not open. */
    public static void backTo(int id) {
        hideDialog();
        // A page not on the stack is opened fresh with a null argument, after every page is
        // closed.
        if (!pageIds.contains(id)) {
            hideFloatView();
            showView(id, null);
            return;
        }
        // Pops pages until the top id matches; the loop ends because the id is known to be on the
        // stack. Example: with the stack 1000, 1201, 1202, backTo(1201) closes 1202 and adds
        // 1201's window back.
        while (getTopViewId() != id) {
            closeTop();
        }
        resumeTop();
    }

    /** Closes every page and dialog; only the entry stays. */
    public static void hideFloatView() {
        hideDialog();
        // Pages close from the top down, each getting onHide and then onDetach.
        while (!pages.isEmpty()) {
            closeTop();
        }
        setEntryVisible(true);
    }

    public static void updateLayoutParams(FloatBaseView view, WindowManager.LayoutParams params) {
        // A view without a parent has no window, such as a page under the top, and
        // updateViewLayout would throw for a view the WindowManager does not hold.
        if (view.getParent() != null) {
            windowManager.updateViewLayout(view, params);
        }
    }

    public static void showDialog(String title, CharSequence content, String negativeText, String positiveText,
                                  View.OnClickListener negativeListener, View.OnClickListener positiveListener,
                                  boolean singleButton) {
        // The short form keeps closing by back key and by blank click on, and shows the title only
        // when it is non-empty.
        showDialog(title, content, negativeText, positiveText, negativeListener, positiveListener,
                singleButton, true, !TextUtils.isEmpty(title), true);
    }

    /** Shows a CommonDialogView over the current page; a button closes it, then calls its listener. */
    public static void showDialog(String title, CharSequence content, String negativeText, String positiveText,
                                  View.OnClickListener negativeListener, View.OnClickListener positiveListener,
                                  boolean singleButton, boolean backKeyEnabled, boolean showTitle,
                                  boolean blankClickEnabled) {
        ensureInit();
        // The previous dialog is removed first, so at most one dialog window exists.
        hideDialog();
        FloatDialogParams.Params params = new FloatDialogParams.Params();
        params.title = title;
        params.content = content;
        params.negativeText = negativeText;
        params.positiveText = positiveText;
        params.negativeListener = negativeListener;
        params.positiveListener = positiveListener;
        params.singleButton = singleButton;
        params.backKeyEnabled = backKeyEnabled;
        params.showTitle = showTitle;
        params.blankClickEnabled = blankClickEnabled;
        dialog = new CommonDialogView(context, params);
        addWindow(dialog);
        isDialogShowing = true;
        dialog.onShow();
    }

    /** Opens the login page (1801), prefilled when an account logged in before. */
    public static void showLoginView() {
        // The argument is a Boolean: true when a previous user name is stored.
        showView(1801, !TextUtils.isEmpty(AccountStore.getLastUserName()));
    }

    /** The server refused the login ticket: says so, logs out, runs the listener, then opens the login page. */
    public static void showReLoginDialog(final View.OnClickListener listener) {
        ensureInit();
        showDialog("", context.getString(R.string.float_login_expired), "", context.getString(R.string.ok), null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout runs before the caller's listener and before the login page
                        // opens, so both see the account logged out.
                        AccountStore.logout(context);
                        if (listener != null) {
                            listener.onClick(v);
                        }
                        showLoginView();
                    }
                }, true);
    }

    /** Adds the entry icon over the game (kept under the pages, hidden while a page shows). */
    static void showEntry(FloatBaseView view) {
        ensureInit();
        // A second call replaces the old entry window rather than stacking a new icon over it.
        if (entry != null) {
            removeWindow(entry);
        }
        entry = view;
        entry.initWindowParams();
        addWindow(entry);
        // The entry is added hidden when pages are already open, so the icon appears only after
        // they close.
        setEntryVisible(pages.isEmpty());
    }

    /** Closes everything, the entry too (the service stops). */
    static void release() {
        // Pages and the dialog close first; a running recording is then stopped with a callback
        // that only logs, so no finish page opens while the service is going away.
        hideFloatView();
        FloatDialogParams.RecordInfo info = recordInfo;
        if (info != null) {
            // Cleared before stopping, so isRecording turns false at once.
            recordInfo = null;
            removeWindow(waterMark);
            waterMark = null;
            closeCameraPreview();
            RecordCallback none = () -> Logger.info(TAG, "recording closed: " + info.video.path);
            if (info.useProjection) {
                info.projectionRecorder.stopRecord(none);
            } else {
                info.rootRecorder.stopRecord(none);
            }
        }
        if (entry != null) {
            removeWindow(entry);
            entry = null;
        }
        // A null context makes the next call that goes through ensureInit initialise again.
        context = null;
    }

    private static void setEntryVisible(boolean visible) {
        if (entry != null) {
            // Does nothing until showEntry has set an entry.
            entry.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Callers check that the stack is not empty; onHide runs while the window is still added, and
     * onDetach runs after it is removed.
     */
    private static void closeTop() {
        FloatBaseView top = pages.remove(pages.size() - 1);
        // The argument is an int, so ArrayList.remove(int index) drops the last element rather
        // than a value equal to it.
        pageIds.remove(pageIds.size() - 1);
        top.onHide();
        removeWindow(top);
        top.onDetach();
    }

    private static void resumeTop() {
        if (pages.isEmpty()) {
            setEntryVisible(true);
            return;
        }
        FloatBaseView top = pages.get(pages.size() - 1);
        // showView removed this page's window, so it is added again before onResumeBase and
        // onShow.
        addWindow(top);
        top.onResumeBase();
        top.onShow();
    }

    private static void hideDialog() {
        if (dialog != null) {
            FloatBaseView shown = dialog;
            // The field is cleared before removal, so a call back into hideDialog or goBack made
            // during onHide finds no dialog.
            dialog = null;
            removeWindow(shown);
            shown.onHide();
        }
    }

    private static void addWindow(FloatBaseView view) {
        WindowManager.LayoutParams params = view.windowParams;
        // From API 26 an app's overlay must use TYPE_APPLICATION_OVERLAY; earlier levels keep the
        // type set by initWindowParams.
        if (Build.VERSION.SDK_INT >= 26) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        // A view that is not focusable lets key input pass to the game under it.
        if (!view.focusable) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (view.fullScreen) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        // With windowFlag set, the window resizes when the soft keyboard opens.
        if (view.windowFlag) {
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        }
        // The flags are ORed into the view's own params, so adding a page again sets nothing
        // twice.
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        try {
            windowManager.addView(view, params);
        } catch (RuntimeException e) {
            Logger.error(TAG, e);
        }
    }

    private static void removeWindow(FloatBaseView view) {
        // A view without a parent is not added, so there is nothing to remove.
        if (view.getParent() == null) {
            return;
        }
        try {
            // Removes the window at once rather than later, so the same view can be added again
            // right after.
            windowManager.removeViewImmediate(view);
        } catch (RuntimeException e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * recordInfo is non-null exactly while a recording runs, and the watermark and camera preview
     * exist only for that time.
     */
    private static FloatDialogParams.RecordInfo recordInfo;
    private static FloatBaseView waterMark;
    private static CameraPreviewView cameraPreview;

    /**
     * Takes over a started recording (a ScreenRecorder), or starts the root recorder on a new file
     * of the VideoPathProvider; the watermark (and, with the front camera switch on, the camera's
     * preview) shows until stopScreenRecord.
     */
    public static void startScreenRecord(Context c, Object data) {
        ensureInit();
        FloatDialogParams.RecordInfo info = new FloatDialogParams.RecordInfo();
        // A ScreenRecorder has already started and is only adopted; any other data must be a
        // VideoPathProvider, or the cast throws.
        if (data instanceof ScreenRecorder) {
            info.useProjection = true;
            info.projectionRecorder = (ScreenRecorder) data;
            info.video.path = info.projectionRecorder.getPath();
        } else {
            info.video.path = ((VideoPathProvider) data).getPath();
            info.rootRecorder = new RootScreenRecorder(info.video.path);
            // When the root recorder fails to start, a toast says so and nothing is stored, so
            // isRecording stays false.
            if (!info.rootRecorder.start()) {
                ToastUtils.show(context, R.string.float_record_failed);
                return;
            }
        }
        recordInfo = info;
        waterMark = new WaterMarkView(context, null);
        waterMark.initWindowParams();
        addWindow(waterMark);
        // The front-camera switch defaults to off; open may return null, and then no preview
        // window is added.
        if (PrefsStore.getBoolean("IS_SCREENRECORDER_FRONT_CAMERA_OPEN", false, PrefsStore.DEFAULT_FILE)) {
            cameraPreview = CameraPreviewView.open(context);
            if (cameraPreview != null) {
                cameraPreview.initWindowParams();
                addWindow(cameraPreview);
            }
        }
    }

    private static void closeCameraPreview() {
        if (cameraPreview != null) {
            // The window is removed before onHide, the same order used when dialogs close.
            removeWindow(cameraPreview);
            cameraPreview.onHide();
            cameraPreview = null;
        }
    }

    public static boolean isRecording() {
        return recordInfo != null;
    }

    /** Stops the recording: the processing overlay (1701) waits for the file, then opens the share page. */
    public static void stopScreenRecord() {
        FloatDialogParams.RecordInfo info = recordInfo;
        if (info == null) {
            return;
        }
        // Cleared first, so a second call returns at once.
        recordInfo = null;
        if (waterMark != null) {
            removeWindow(waterMark);
            waterMark = null;
        }
        closeCameraPreview();
        if (DanMuKuService.instance != null) {
            // Drops the foreground state and the notification that startRecordForeground set up
            // for capture.
            DanMuKuService.instance.stopForeground(true);
        }
        // This method does not stop the recorder itself; the RecordInfo, holding the recorder and
        // the file path, goes to page 1701 as its argument.
        showView(1701, info);
    }

    /** The post (or comment) is gone from the server: says so, then closes the page that showed it. */
    public static void showNotExist() {
        ensureInit();
        // The dialog button closes the dialog before its listener runs, so goBack here pops the
        // page that showed the post.
        showDialog("", context.getString(R.string.float_post_not_exist), "", context.getString(R.string.ok), null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                }, true);
    }

    /** The user may not post now (banned by the board). */
    public static void showBanDialog() {
        ensureInit();
        // Single button with no listener: pressing it only closes the dialog.
        showDialog("", context.getString(R.string.forum_ban_notice), "", context.getString(R.string.ok), null, null, true);
    }

    /**
     * A screenshot (null: the screen gave none) is saved as a PNG under com.xmodgamesmax/screenshot;
     * with "share after capturing" on, the publish page (1203) shares it, else a toast says where it is.
     */
    public static void onScreenshot(Bitmap bitmap) {
        ensureInit();
        if (DanMuKuService.instance != null) {
            // Leaves the foreground state as well, as stopScreenRecord does.
            DanMuKuService.instance.stopForeground(true);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/screenshot");
        // The file name carries the time to the millisecond, formatted with Locale.US so the
        // digits stay ASCII.
        File file = new File(dir, "screenshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".png");
        boolean saved = false;
        if (bitmap != null) {
            // If the folder cannot be made, opening the stream throws an IOException, which is
            // caught and leaves saved false.
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // compress returns false when encoding fails, which also leads to the failure
                // toast below.
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Logger.warn(TAG, "screenshot: " + e);
            }
        }
        if (!saved) {
            ToastUtils.show(context, R.string.float_record_failed);
            return;
        }
        // The sharing switch defaults to on when it was never set, so the publish page opens with
        // the image.
        if (PrefsStore.getBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", true, PrefsStore.DEFAULT_FILE)) {
            FloatDialogParams.EditArgs args = new FloatDialogParams.EditArgs();
            args.mode = 3;
            args.imagePath = file.getPath();
            showView(1203, args);
        } else {
            ToastUtils.show(context, context.getString(R.string.float_screenshot_saved, file.getPath()));
        }
    }
}
