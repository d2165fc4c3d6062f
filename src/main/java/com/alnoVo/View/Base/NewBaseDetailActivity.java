/*
 * Shows one game and its plugin on a detail screen, using the record left in SoftwareCache when
 * the activity starts. The screen has a header (name, version, icon, rating), a screenshot
 * slideshow, a tab pager and a bottom bar with download controls. onCreate runs a fixed sequence:
 * views, listeners, data, tabs, button state, then the receiver. Later steps read fields set by
 * earlier ones, such as softwareInfo and the checksum mark names. Clicks on the download controls
 * post message codes to messageHandler, which drives DownloadCache tasks and the DAOs. Progress
 * returns through DownloadStateReceiver broadcasts keyed by those mark names.
 */
package com.alnoVo.View.Base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.protocol.model.ProductApi;
import com.protocol.model.TaskProtocol;
import com.xmodgamesmax.R;
import com.alnoVo.DialogView.DialogHelper;
import com.alnoVo.DialogView.PluginInstallingDialogActivity;
import com.alnoVo.Model.AppInfo;
import com.alnoVo.Model.InstalledPlugin;
import com.alnoVo.Utils.ActionLogger;
import com.alnoVo.Utils.AppLauncher;
import com.alnoVo.View.HistoryPluginActivity;
import com.alnoVo.View.xxApplication;
import com.alnoVo.Widget.ExDetailDownloadController;
import com.alnoVo.Widget.MyViewPager;
import com.alnoVo.Widget.TitleIndicator;
import com.alnoVo.Widget.XxTopbar;
import com.alnoVo.Widget.slide.CircleIndicatorHelper;
import com.alnoVo.adapter.ScreenshotPagerAdapter;
import com.alnoVo.adapter.TabPagerAdapter;
import com.alnoVo.cache.DownloadCache;
import com.alnoVo.cache.SoftwareCache;
import com.alnoVo.config.StrategyConfig;
import com.alnoVo.db.DownloadDao;
import com.alnoVo.db.PluginDao;
import com.alnoVo.download.DownloadTask;
import com.alnoVo.fragment.AssistFragment;
import com.alnoVo.fragment.StrategyFragment;
import com.alnoVo.fragment.ToolDetailFragment;
import com.alnoVo.global.ConfirmedPluginRegistry;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.PackageUtils;
import com.xxlib.utils.ToastUtils;
import com.xxlib.utils.VersionUtils;
import com.xxlib.utils.common.FileNameUtils;
import com.xxlib.utils.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base detail screen; it listens to the tab pager itself, so onPageSelected is called both by
 * swipes and directly by code that wants to force a tab's bottom-bar layout.
 */
public class NewBaseDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static list of package names, shared by all instances for the life of the process. initTabs
     * adds a package the first time its assist tab is set up, and clearShownAssistIds empties the
     * list.
     */
    private static ArrayList shownAssistIds = new ArrayList();
    public Class toolDetailTabClass;
    public String pluginTabTitle;
    public String toolDetailTabTitle;
    /**
     * Keys used to look up the plugin and game tasks in DownloadCache and to match the "name"
     * extra of download broadcasts. initData copies them from assistMarkName and gameMarkName, so
     * they stay null until initData has run.
     */
    protected String assistReceiverMarkName;
    protected String gameReceiverMarkName;
    public Bundle intentExtras;
    public Intent pluginSwitchIntent;
    public Context activityContext;
    public PluginDao pluginDao;
    public String assistMarkName;
    public String gameMarkName;
    public DownloadDao downloadDao;
    Animation showAnimation;
    Animation hideAnimation;
    private LinearLayout loadingLayout;
    private ArrayList screenshotUrls;
    protected RelativeLayout gameContentLayout;
    private ScreenshotPagerAdapter screenshotAdapter;
    private DownloadStateReceiver downloadReceiver;
    private View imageSlideLayout;
    private View barSoftwareView;
    private ExDetailDownloadController barSoftwareButton;
    protected TextView viewNameText;
    protected TextView gameVersionText;
    protected TextView gameNameText;
    protected ImageView gameIconView;
    protected RelativeLayout welcomeView;
    protected XxTopbar topBar;
    protected ImageView gameBgView;
    protected ViewPager viewPager;
    public TitleIndicator titleIndicator;
    /**
     * Read only into local variables in updateDownloadButton; nothing in this class assigns it.
     */
    protected ExDetailDownloadController.DownloadState downloadState;
    protected ExDetailDownloadController downloadButton;
    protected ImageView downloadGameButton;
    protected RelativeLayout bottomBar;
    protected TextView downloadAssistButton;
    protected ImageView downloadAssistSwitch;
    protected ImageView downloadAssistCancel;
    protected ProgressBar gameProgressBar;
    protected TextView downloadAssistText;
    protected ImageView downloadAssistDelete;
    protected View historyListButton;
    public TaskProtocol.GameSoftData softwareInfo;
    public Class pluginTabClass;
    /**
     * Slideshow state. slideViews and imageSlidePager stay null until initImageSlide runs, which
     * only happens when the game or plugin has screenshots. onResume and message 200 both check
     * for null before using them.
     */
    private ArrayList slideViews = null;
    private MyViewPager imageSlidePager = null;
    /**
     * Index of the slide currently shown. Message 200 advances it and
     * ImageSlidePageListener.onPageSelected resets it, so manual swipes and auto-advance share one
     * counter.
     */
    private int slideIndex = 0;
    private ViewGroup circleImagesLayout = null;
    private ImageView[] circleImages = null;
    private CircleIndicatorHelper circleIndicatorHelper = null;
    protected ArrayList tabList = new ArrayList();
    private TabPagerAdapter tabPagerAdapter = null;
    /**
     * Index of the selected tab in tabList. onPageSelected sets it, and setupTabs may replace it
     * with the intent's "tab" extra.
     */
    protected int currentTab = 0;
    private int lastTab = 0;
    public boolean isActive = false;
    protected boolean keepTabs = false;
    public boolean isFromWeb = false;
    public boolean needsPluginUpdate = false;
    public boolean isUpdateAvailable = false;
    public boolean isPluginInstalled = false;
    public boolean isGameInstalled = false;
    List tabs = new ArrayList();
    /**
     * Positions of the assist and tool-detail tabs in the pager, or -1 when setupTabs did not
     * create that tab. selectDefaultTab and the installed-plugin broadcast use them to switch
     * tabs.
     */
    private int assistTabIndex = -1;
    private int toolTabIndex = -1;
    // 101: pause/resume the plugin download, 102: install the plugin, 103: cancel the plugin
    // download, 106: game download button, 200: advance the screenshot slideshow
    Handler messageHandler = new Handler() {
        // Time of the last accepted or ignored press of a game download button, used by the
        // one-second click filter in case 106.
        private long lastClickTime;

        // Runs on the thread that created the handler, which is the activity's main thread. All
        // button clicks and the slideshow timer are therefore handled one at a time, in order.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.web_error), Toast.LENGTH_LONG).show();
                break;
            // Toggles the plugin task. State 0 is treated as running, the same value
            // updateDownloadButton maps to DOWNLOADING. A running task is paused and the icon
            // switches to the start image; any other state resumes with the stop image. Nothing
            // happens when no task is cached.
            case 101:
                if (DownloadCache.get(assistReceiverMarkName) != null)
                    if (DownloadCache.get(assistReceiverMarkName).state == 0) {
                        downloadAssistSwitch.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_download_start));
                        DownloadCache.get(assistReceiverMarkName).pause();
                    } else {
                        downloadAssistSwitch.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_download_stop));
                        DownloadCache.get(assistReceiverMarkName).proceed();
                    }
                break;
            case 103:
                // Stops the cached plugin task and drops it with its partial archive; its stop
                // broadcast (state 3) re-enables the button.
                if (DownloadCache.get(assistReceiverMarkName) != null) {
                    DownloadCache.get(assistReceiverMarkName).pause();
                    DownloadCache.get(assistReceiverMarkName).file.delete();
                    DownloadCache.removeTask(assistReceiverMarkName);
                }
                break;
            // Picks an action from the plugin button's current label. An "install" label resumes
            // the cached task. An "installed" label does nothing. Any other label, such as
            // download or update, starts a fresh install after checks on the file and the game.
            case 102:
                if (downloadAssistButton.getText().toString().equals(getResources().getString(R.string.install_click)))
                    DownloadCache.get(assistReceiverMarkName).proceed();
                else if (!downloadAssistButton.getText().toString().equals(getResources().getString(R.string.installed_assist))) {
                    // Walks getPlugin().getBase().getFile() inside a try. A null at any step of
                    // the chain, or a missing file, shows the same file-error toast and stops the
                    // click.
                    try {
                        if (softwareInfo.getPlugin().getBase().getFile() == null) {
                            Toast.makeText(activityContext, R.string.download_fail_fileerror, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (NullPointerException e) {
                        Toast.makeText(activityContext, R.string.download_fail_fileerror, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The plugin needs the game on the device. When the game is not installed, the
                    // dialog's button calls onPageSelected(0) to go back to the first tab, where
                    // the game download bar lives.
                    if (!PackageUtils.isInstalled(activityContext, softwareInfo.getPackageName()))
                        DialogHelper.showDownloadGameDialog(activityContext, getString(R.string.dialog_download_game_first), softwareInfo, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onPageSelected(0);
                            }
                        });
                    else if (softwareInfo.getPlugin().getBase().getFile().getUrl().length() == 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.download_fail_fileerror), Toast.LENGTH_LONG).show();
                    } else {
                        if (downloadAssistButton.getText().toString().equals(getResources().getString(R.string.update)))
                            ;
                        // Clears any earlier download record and the old archive for this plugin,
                        // so the installing dialog starts from nothing instead of resuming stale
                        // data.
                        if (downloadDao.find(assistMarkName) != null)
                            downloadDao.delete(assistMarkName);
                        ActionLogger.logPluginDownload(activityContext, softwareInfo.getPlugin().getBase().getName());
                        ActionLogger.logPluginVersionDownload(activityContext, softwareInfo.getPlugin().getBase().getName(), softwareInfo.getPlugin().getBase().getVersion());
                        // The archive path is the download directory plus the checksum mark name
                        // plus ".zip". The same mark name is also the key of the plugin's
                        // DownloadCache task.
                        File file = new File(xxApplication.downloadDir + assistMarkName + ".zip");
                        if (file.exists())
                            file.delete();
                        // Hands off to PluginInstallingDialogActivity. From here the plugin button
                        // stays disabled until a broadcast for assistReceiverMarkName reports
                        // state 3, 2 or 1.
                        startInstallingDialog();
                    }
                }
                break;
            case 106:
                long now = System.currentTimeMillis();
                // ignore clicks that come less than a second after the previous one
                if (now - this.lastClickTime < 1000L)
                    this.lastClickTime = now;
                else {
                    // Below the filter, the action depends on the main controller's state; the bar
                    // controller is always set to the same state. STOPING resumes, DOWNLOADFINISH
                    // proceeds (likely to install), DOWNLOADING pauses and INSTALLED launches the
                    // game. Any other state starts a new download or opens the web link.
                    this.lastClickTime = now;
                    // Resumes a paused game download through DownloadCache.start. The controllers
                    // switch to DOWNLOADING right away, before any progress broadcast comes in.
                    if (downloadButton.currentState == ExDetailDownloadController.DownloadState.STOPING) {
                        downloadButton.setDownloadState(ExDetailDownloadController.DownloadState.DOWNLOADING);
                        barSoftwareButton.setDownloadState(ExDetailDownloadController.DownloadState.DOWNLOADING);
                        if (DownloadCache.get(gameReceiverMarkName) != null)
                            DownloadCache.start(gameReceiverMarkName);
                    } else if (downloadButton.currentState == ExDetailDownloadController.DownloadState.DOWNLOADFINISH) {
                        if (DownloadCache.get(gameReceiverMarkName) != null)
                            DownloadCache.get(gameReceiverMarkName).proceed();
                    } else if (downloadButton.currentState == ExDetailDownloadController.DownloadState.DOWNLOADING) {
                        downloadButton.setDownloadState(ExDetailDownloadController.DownloadState.STOPING);
                        barSoftwareButton.setDownloadState(ExDetailDownloadController.DownloadState.STOPING);
                        if (DownloadCache.get(gameReceiverMarkName) != null)
                            DownloadCache.get(gameReceiverMarkName).pause();
                    } else if (downloadButton.currentState == ExDetailDownloadController.DownloadState.INSTALLED) {
                        if (softwareInfo.getGame() != null) {
                            AppLauncher.launch(softwareInfo.getPackageName(), activityContext, softwareInfo.getGame().getBase().getName());
                            ActionLogger.logGameLaunch(activityContext, softwareInfo.getGame().getBase().getName(), isPluginInstalled);
                        } else {
                            AppLauncher.launch(softwareInfo.getPackageName(), activityContext, "null");
                            ActionLogger.logGameLaunch(activityContext, softwareInfo.getPackageName(), isPluginInstalled);
                        }
                    } else if ((softwareInfo.getGame().getBase().getFile() != null) && (softwareInfo.getGame().getBase().getFile().getUrl().length() != 0)) {
                        if (isUpdateAvailable)
                            ActionLogger.logGameUpdate(activityContext, softwareInfo.getGame().getBase().getName(), softwareInfo.getPlugin().getBase().getVersion());
                        if (downloadDao.find(gameMarkName) == null) {
                            downloadButton.setDownloadState(ExDetailDownloadController.DownloadState.DOWNLOADING);
                            barSoftwareButton.setDownloadState(ExDetailDownloadController.DownloadState.DOWNLOADING);
                            // Order matters here. The DAO record is written first and the task is
                            // cached under gameReceiverMarkName before it starts, so the first
                            // broadcasts from the task already find it in DownloadCache.
                            downloadDao.add(gameMarkName, softwareInfo);
                            DownloadCache.put(gameReceiverMarkName, new DownloadTask(getApplicationContext(), softwareInfo.getGame()));
                            DownloadCache.start(gameReceiverMarkName);
                            ActionLogger.logGameDownload(activityContext, softwareInfo.getGame().getBase().getName());
                            ActionLogger.logDetailGameDownload(activityContext, softwareInfo.getGame().getBase().getName());
                        }
                    } else {
                        // With no file URL, the game's external download URL is opened with
                        // ACTION_VIEW. An empty or null URL, or the lack of an app to handle it,
                        // shows the file-error toast.
                        String downloadUrl = softwareInfo.getGame().getBase().getDownloadUrl();
                        if ((downloadUrl != null) && (downloadUrl.length() > 0)) {
                            Logger.info("NewBaseDetailActivity", "DownloadUrl " + downloadUrl);
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                                activityContext.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(activityContext, R.string.download_fail_fileerror, Toast.LENGTH_LONG).show();
                            }
                        } else
                            Toast.makeText(activityContext, R.string.download_fail_fileerror, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Advances the slideshow by one and wraps around. For example, with 3 slides and
            // slideIndex 2 the next index is (1+2)%3 = 0. The next 3-second tick is scheduled by
            // ImageSlidePageListener once the pager is idle again, not here.
            case 200:
                if ((slideViews != null) && (imageSlidePager != null) && (slideViews.size() > 0) && (imageSlidePager.autoScroll)) {
                    slideIndex = ((1 + slideIndex) % slideViews.size());
                    imageSlidePager.setCurrentItem(slideIndex, true);
                }
                break;
            }
        }
    };
    /**
     * Animates the bottom bar. Code 7 slides it in, but only when the plugin file URL contains
     * "http". Code 8 slides it out.
     */
    Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 7:
                // getPlugin().getBase().getFile().getUrl() is called with no null checks on the
                // chain; only softwareInfo itself is checked.
                if ((softwareInfo != null) && (softwareInfo.getPlugin().getBase().getFile().getUrl().contains("http"))) {
                    Animation showBarAnimation = AnimationUtils.loadAnimation(NewBaseDetailActivity.this, R.anim.detail_bottom_appera);
                    bottomBar.setVisibility(View.VISIBLE);
                    showBarAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    bottomBar.startAnimation(showBarAnimation);
                }
                break;
            case 8:
                Animation hideBarAnimation = AnimationUtils.loadAnimation(NewBaseDetailActivity.this, R.anim.detail_bottom_disappera);
                hideBarAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    // The bar is set GONE as soon as the hide animation starts, not when it ends.
                    @Override
                    public void onAnimationStart(Animation animation) {
                        bottomBar.setVisibility(View.GONE);
                    }
                });
                bottomBar.startAnimation(hideBarAnimation);
            }
        }
    };

    /**
     * Runs the steps in a fixed order. initListeners must come before initData because it reads
     * the intent extras and creates the DAOs. initData must come before initTabs and
     * refreshDownloadButtons because they read softwareInfo and the mark names.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_detail_new);
        initViews();
        // The bar height in pixels is the dimension resource multiplied by the app's density. The
        // show animation moves the bar up from that offset to 0, and the hide animation moves it
        // down by the same amount.
        int barHeight = (int) (getResources().getDimension(R.dimen.bottombar_height) * xxApplication.density);
        this.showAnimation = new TranslateAnimation(0.0F, 0.0F, barHeight, 0.0F);
        this.hideAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, barHeight);
        this.showAnimation.setDuration(300);
        this.hideAnimation.setDuration(300);
        initBackground();
        initListeners();
        initData();
        initTabs();
        initWindow();
        refreshDownloadButtons();
        // Registered last, so no download broadcast can arrive before softwareInfo, the mark names
        // and the controllers are ready. It is unregistered in onDestroy.
        registerDownloadReceiver();
    }

    /**
     * Looks up every view this class uses and must run before any other init step. Subclasses that
     * override it must still fill these fields, because later steps use them without null checks.
     */
    protected void initViews() {
        topBar = ((XxTopbar) findViewById(R.id.actionbar));
        tabList.clear();
        viewNameText = ((TextView) findViewById(R.id.viewName));
        gameNameText = ((TextView) findViewById(R.id.game_name));
        gameVersionText = ((TextView) findViewById(R.id.game_version));
        gameIconView = ((ImageView) findViewById(R.id.game_icon));
        bottomBar = ((RelativeLayout) findViewById(R.id.bottombar));
        historyListButton = findViewById(R.id.history_list_btn);
        loadingLayout = ((LinearLayout) findViewById(R.id.loading));
        welcomeView = ((RelativeLayout) findViewById(R.id.view_downloaddetail_welcome_view));
        activityContext = this;
        topBar = ((XxTopbar) findViewById(R.id.actionbar));
        titleIndicator = ((TitleIndicator) findViewById(R.id.id_stickynavlayout_indicator));
        viewPager = ((ViewPager) findViewById(R.id.id_stickynavlayout_viewpager));
        downloadAssistSwitch = ((ImageView) findViewById(R.id.downloadAssist_switch));
        downloadAssistText = ((TextView) findViewById(R.id.downloadAsssist_text));
        downloadAssistCancel = ((ImageView) findViewById(R.id.downloadAssist_cancel));
        gameProgressBar = ((ProgressBar) findViewById(R.id.downloaGame_progressbar));
        downloadAssistButton = ((TextView) findViewById(R.id.downloadAssist_button));
        downloadAssistDelete = ((ImageView) findViewById(R.id.downloadAssist_delete));
        downloadGameButton = ((ImageView) findViewById(R.id.downloadGame_button));
        downloadButton = ((ExDetailDownloadController) findViewById(R.id.download_button));
        gameContentLayout = ((RelativeLayout) findViewById(R.id.game_content));
        // resizeSlideView later replaces these params with its own margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = ((int) getResources().getDimension(R.dimen.downloaddetail_content_margin_height2));
        gameContentLayout.setLayoutParams(layoutParams);
        imageSlideLayout = findViewById(R.id.image_slide_layout);
        barSoftwareView = findViewById(R.id.bar_software);
        barSoftwareButton = ((ExDetailDownloadController) findViewById(R.id.bar_software_button));
        // The bottom-bar controller is set to simple mode; the header controller is left in its
        // default mode.
        barSoftwareButton.setIsSimpleMode(true);
    }

    private void initWindow() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Listens for the "com.alnoVo.download_change" action that download tasks broadcast. A failed
     * registration is swallowed, and downloadReceiver still holds the instance, which onDestroy
     * then tries to unregister.
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new DownloadStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alnoVo.download_change");
        try {
            registerReceiver(downloadReceiver, filter);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        // Restarts the 3-second slideshow timer whenever the screen comes back to the front. This
        // only happens when initImageSlide has built the slides.
        super.onResume();
        if ((imageSlidePager != null) && (slideViews != null))
            startAutoSlide();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Only the receiver is released here. Messages already queued on messageHandler, such as
        // slideshow ticks, are not removed.
        super.onDestroy();
        if (downloadReceiver != null)
            try {
                unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
            }
    }

    /**
     * Keeps the header controller and the bottom-bar controller in step by running the same state
     * logic on both.
     */
    protected void refreshDownloadButtons() {
        updateDownloadButton(downloadButton);
        updateDownloadButton(barSoftwareButton);
    }

    /**
     * Works in two passes. First a state is chosen from the record and the installed flags:
     * UNDOWNLOAD, INSTALLED, UPDATE or NONE (hidden). Then, if DownloadCache holds a game task,
     * the task's live state replaces it with matching progress figures.
     */
    void updateDownloadButton(ExDetailDownloadController controller) {
        if (softwareInfo != null) {
            isGameInstalled = PackageUtils.isInstalled(activityContext, softwareInfo.getPackageName());
            // The game counts as downloadable when either the file URL or the external download
            // URL is non-empty. For example, an empty file URL with a store link still gives 1.
            int downloadable = 0;
            if ((softwareInfo.getGame().getBase().getFile().getUrl().length() <= 0) && (softwareInfo.getGame().getBase().getDownloadUrl().length() <= 0))
                downloadable = 0;
            else
                downloadable = 1;
            // The branches are checked in order. A not-installed downloadable game gives
            // UNDOWNLOAD. Installed with no update gives INSTALLED, and installed with an update
            // gives UPDATE. When the game is not installed and not downloadable, it gives NONE and
            // the controller is hidden.
            if ((downloadable != 0) && (!isGameInstalled)) {
                Logger.info("NewBaseDetailActivity", "need download~~~~~~~~");
                ExDetailDownloadController.DownloadState previousState = downloadState;
                controller.setDownloadState(ExDetailDownloadController.DownloadState.UNDOWNLOAD);
                controller.setVisibility(View.VISIBLE);
            } else if ((!isUpdateAvailable) && (isGameInstalled)) {
                ExDetailDownloadController.DownloadState previousState = downloadState;
                controller.setDownloadState(ExDetailDownloadController.DownloadState.INSTALLED);
                controller.setVisibility(View.VISIBLE);
            } else if ((isUpdateAvailable) && (isGameInstalled)) {
                ExDetailDownloadController.DownloadState previousState = downloadState;
                controller.setDownloadState(ExDetailDownloadController.DownloadState.UPDATE);
                controller.setVisibility(View.VISIBLE);
            } else if ((!isGameInstalled) && (softwareInfo.getGame().getBase().getFile().getUrl().length() == 0)) {
                ExDetailDownloadController.DownloadState previousState = downloadState;
                controller.setDownloadState(ExDetailDownloadController.DownloadState.NONE);
                controller.setVisibility(View.GONE);
            }
        }
        // Task states map as follows: 0 to DOWNLOADING, 1 to INSTALLED, 2 to DOWNLOADFINISH, 3 to
        // STOPING and 7 to WAITNG. States 1 and 2 are shown as complete (1 of 1); the others use
        // the task's current and total lengths.
        if (DownloadCache.getTasks().containsKey(gameReceiverMarkName))
            if (DownloadCache.getTasks().get(gameReceiverMarkName).state == 2)
                controller.updateState(ExDetailDownloadController.DownloadState.DOWNLOADFINISH, 1, 1);
            else if (DownloadCache.getTasks().get(gameReceiverMarkName).state == 0)
                controller.updateState(ExDetailDownloadController.DownloadState.DOWNLOADING, DownloadCache.getTasks().get(gameReceiverMarkName).currentLength, DownloadCache.getTasks().get(gameReceiverMarkName).totalLength);
            else if (DownloadCache.getTasks().get(gameReceiverMarkName).state == 1)
                controller.updateState(ExDetailDownloadController.DownloadState.INSTALLED, 1, 1);
            else if (DownloadCache.getTasks().get(gameReceiverMarkName).state == 3)
                controller.updateState(ExDetailDownloadController.DownloadState.STOPING, DownloadCache.getTasks().get(gameReceiverMarkName).currentLength, DownloadCache.getTasks().get(gameReceiverMarkName).totalLength);
            else if (DownloadCache.getTasks().get(gameReceiverMarkName).state == 7)
                controller.updateState(ExDetailDownloadController.DownloadState.WAITNG, DownloadCache.getTasks().get(gameReceiverMarkName).currentLength, DownloadCache.getTasks().get(gameReceiverMarkName).totalLength);
    }

    /**
     * The static background image gets the same width-based height as the slideshow. That height
     * also moves the content layout below it.
     */
    protected void initBackground() {
        gameBgView = ((ImageView) findViewById(R.id.game_bg));
        resizeSlideView(gameBgView);
    }

    /**
     * Values above 5 are treated as a ten-point scale and divided by 10. For example, 45 becomes
     * 4.5, while 4.0 stays 4.0. initData already divides the raw rating by 10 before calling this.
     */
    protected void setRating(float rating) {
        ((RatingBar) findViewById(R.id.rating_bar)).setRating(rating > 5.0F ? rating / 10.0F : rating);
    }

    /**
     * Sets isActive, the plugin-switch broadcast intent and both DAOs, and reads the intent
     * extras. Every download control only posts a message code, so their work is done in
     * messageHandler in click order.
     */
    private void initListeners() {
        isActive = true;
        pluginSwitchIntent = new Intent();
        pluginSwitchIntent.setAction("com.alnoVo.plugin_switch");
        downloadDao = new DownloadDao(this);
        pluginDao = new PluginDao(this);
        topBar.setTitle("Details");
        topBar.setLeftButton(R.drawable.icon_back, R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
        topBar.setRightButton(R.drawable.icon_share, R.string.share, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        // intentExtras stays null when the intent has no extras, and initData then finishes the
        // activity.
        try {
            intentExtras = getIntent().getExtras();
        } catch (Exception e) {
        }
        downloadAssistSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageHandler.sendEmptyMessage(101);
            }
        });
        downloadAssistCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageHandler.sendEmptyMessage(103);
            }
        });
        downloadAssistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageHandler.sendEmptyMessage(102);
            }
        });
        // The header controller and the bottom-bar controller both post 106, so they share one
        // click filter and one state switch.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageHandler.sendEmptyMessage(106);
            }
        });
        barSoftwareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageHandler.sendEmptyMessage(106);
            }
        });
    }

    /**
     * Consumes the record stored in SoftwareCache and fills the header, the update flags, the
     * plugin flags and the mark names. When there are screenshots it builds the slideshow. With no
     * extras or no cached record, the activity finishes.
     */
    protected void initData() {
        if (intentExtras != null) {
            // The cached record is cleared as soon as it is read, so each record serves only one
            // detail screen. A recreated activity would find null and finish.
            softwareInfo = SoftwareCache.SoftwareCacheHolder.getInstance().getSoftware();
            SoftwareCache.SoftwareCacheHolder.getInstance().setSoftware(null);
            if (softwareInfo == null) {
                finish();
                return;
            }

            // The confirmed-updates registry can mark an update first, but when the app scanner
            // knows the package, the result of the version comparison below replaces this flag.
            if ((ConfirmedPluginRegistry.gameUpdates != null) && (ConfirmedPluginRegistry.gameUpdates.containsKey(softwareInfo.getPackageName()))) {
                isUpdateAvailable = true;
            }

            AppInfo indexPackage = xxApplication.appScanner.getResult().getPackageMap().get(softwareInfo.getPackageName());
            if (indexPackage != null) {
                // An update counts only when PackageUtils reports a newer version and the game has
                // some download link. A missing link chain is caught and treated as no download.
                boolean versionMatch = PackageUtils.hasNewVersion(activityContext, softwareInfo.getPackageName(), indexPackage.getVersion(), softwareInfo.getGame().getBase().getVersion());
                boolean hasDownload = false;
                try {
                    if ((softwareInfo.getGame().getBase().getFile().getUrl().length() <= 0) && (softwareInfo.getGame().getBase().getDownloadUrl().length() <= 0))
                        hasDownload = false;
                    else
                        hasDownload = true;
                } catch (Exception e) {
                    Logger.error("NewBaseDetailActivity", e.getMessage());
                    hasDownload = false;
                }
                isUpdateAvailable = versionMatch && hasDownload;
            }
            isFromWeb = intentExtras.getBoolean("isFromWeb", false);
            isGameInstalled = PackageUtils.isInstalled(activityContext, softwareInfo.getPackageName());
            // needsPluginUpdate is changed only when the plugin-updates registry exists.
            // checkPluginState may then overwrite it again from the installed-plugin database.
            if (ConfirmedPluginRegistry.pluginUpdates != null)
                if (ConfirmedPluginRegistry.pluginUpdates.containsKey(softwareInfo.getPlugin().getUid()))
                    needsPluginUpdate = true;
                else
                    needsPluginUpdate = false;

            // The bottom bar is hidden when there is no assist at all, or when the game has its
            // own file and the first tab is current.
            if (softwareInfo.hasAssist()) {
                if ((softwareInfo.getGame().getBase().getFile().getUrl().length() != 0) && (currentTab == 0))
                    bottomBar.setVisibility(View.GONE);
            } else
                bottomBar.setVisibility(View.GONE);
            if (softwareInfo.getPlugin() != null)
                checkPluginState();
            // The mark names are checksums of the plugin and game file URLs. The same strings name
            // the DownloadCache tasks, the DownloadDao records, the plugin archive and the "name"
            // extra in broadcasts. A checksum failure leaves the name null.
            try {
                assistMarkName = String.valueOf(FileNameUtils.checksum(softwareInfo.getPlugin().getBase().getFile().getUrl()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                gameMarkName = String.valueOf(FileNameUtils.checksum(softwareInfo.getGame().getBase().getFile().getUrl()));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            gameReceiverMarkName = gameMarkName;
            assistReceiverMarkName = assistMarkName;

            String title, version;
            if (indexPackage != null) {
                title = indexPackage.getAppName();
                version = indexPackage.getVersion();
                // Versions of 9 or more characters are cut to 9 and ".." is added. For example,
                // "1.2.3.4567" becomes "1.2.3.456..".
                if (version.length() >= 9) version = version.substring(0, 9) + "..";
                try {
                    // When the game is installed locally, its real launcher icon is loaded from
                    // PackageManager; any failure is only logged. Otherwise the remote icon URL is
                    // used, with the app logo as fallback.
                    if (getApplication().getPackageManager() != null) {
                        ApplicationInfo appInfo1 = getApplication().getPackageManager().getApplicationInfo(indexPackage.getPackageName(), 0);
                        gameIconView.setImageDrawable(appInfo1.loadIcon(getApplication().getPackageManager()));
                    } else
                        gameIconView.setImageResource(R.drawable.icon_logo);
                } catch (Exception e2) { e2.printStackTrace(); }
            } else {
                title = softwareInfo.getGame().getBase().getName();
                version = softwareInfo.getGame().getBase().getVersion();
                if (softwareInfo.getGame().getIcon().getUrl().length() == 0)
                    gameIconView.setBackgroundResource(R.drawable.icon_logo);
                else
                    ImageLoader.getInstance().displayImage(softwareInfo.getGame().getIcon().getUrl(), gameIconView, R.drawable.icon_logo);
            }
            // With an update and a direct file, the version line shows installed -> offered, for
            // example "1.0 ->1.1". The header controller also starts in the UPDATE state.
            if (isUpdateAvailable && (softwareInfo.getGame().getBase().getFile().getUrl().length() != 0))
            {
                gameVersionText.setText(version + " ->" + softwareInfo.getGame().getBase().getVersion());
                downloadButton.setDownloadState(ExDetailDownloadController.DownloadState.UPDATE);
            } else
                gameVersionText.setText(version);
            gameNameText.setText(title);

            topBar.setTitle(title);

            // Screens opened from the web always show the record's own name, version and icon,
            // replacing the values from the local scan. An empty version shows the "unknown"
            // string.
            if (isFromWeb) {
                gameNameText.setText(softwareInfo.getGame().getBase().getName());
                if (softwareInfo.getGame().getBase().getVersion().length() == 0)
                    gameVersionText.setText(getString(R.string.unknown));
                else
                    gameVersionText.setText(softwareInfo.getGame().getBase().getVersion());
                if (softwareInfo.getGame().getIcon().getUrl().length() == 0)
                    gameIconView.setImageResource(R.drawable.icon_logo);
                else {
                    ImageLoader.getInstance().displayImage(softwareInfo.getGame().getIcon().getUrl(), gameIconView, R.drawable.icon_logo);
                }
            }
            setRating(softwareInfo.getGame().getRating() / 10.0F);
            updateAssistButton();
        } else if (intentExtras == null)
            finish();
        // Gathers screenshot URLs, game first and then plugin, skipping duplicates and stopping at
        // five. For example, 4 game and 3 plugin shots, one of them shared, give the 4 game URLs
        // plus the first new plugin URL.
        if (softwareInfo != null) {
            screenshotUrls = new ArrayList();
            if ((softwareInfo.getGame().getScreenshotCount() != 0) || (softwareInfo.getPlugin().getScreenshotCount() != 0)) {
                List<ProductApi.AvatarUpload> gameUploads = softwareInfo.getGame().getScreenshotList();
                List<ProductApi.AvatarUpload> pluginUploads = softwareInfo.getPlugin().getScreenshotList();
                List<ProductApi.AvatarUpload> allUploads = new ArrayList<ProductApi.AvatarUpload>();
                allUploads.addAll(gameUploads);
                allUploads.addAll(pluginUploads);
                // at most five distinct screenshots
                for (ProductApi.AvatarUpload screenshot : allUploads) {
                    if ((screenshotUrls.size() < 5) && (!screenshotUrls.contains(screenshot.getUrl())))
                        screenshotUrls.add(screenshot.getUrl());
                }
                // Called only when at least one list is non-empty. With no screenshots, the static
                // background from initBackground stays visible.
                initImageSlide();
            }
        }
    }

    /**
     * Every branch calls setupTabs with the same assist arguments. The branches differ only in
     * whether the package is added to shownAssistIds. That happens when the plugin button shows
     * download, or an update is needed, the game has an assist and the package is not yet listed.
     */
    private void initTabs() {
        if (softwareInfo != null) {
            if (softwareInfo.getGame().getBase().getFile().getUrl().length() == 0) {
                if ((downloadAssistButton.getText().toString().equals(getResources().getString(R.string.download_assist))) || (needsPluginUpdate))
                    if ((softwareInfo.hasAssist()) && (!shownAssistIds.contains(softwareInfo.getPackageName()))) {
                        setupTabs(null, null, false, AssistFragment.class, getResources().getString(R.string.assist), false);
                        shownAssistIds.add(softwareInfo.getPackageName());
                    } else
                        setupTabs(null, null, false, AssistFragment.class, getResources().getString(R.string.assist), false);
                else
                    setupTabs(null, null, false, AssistFragment.class, getResources().getString(R.string.assist), false);
            } else if ((!downloadAssistButton.getText().toString().equals(getResources().getString(R.string.download_assist))) && (!needsPluginUpdate))
                setupTabs(null, null, false, AssistFragment.class, getResources().getString(R.string.assist), false);
            else if ((softwareInfo.hasAssist()) && (!shownAssistIds.contains(softwareInfo.getPackageName()))) {
                setupTabs(null, null, false, AssistFragment.class, getResources().getString(R.string.assist), false);
                shownAssistIds.add(softwareInfo.getPackageName());
            } else {
                setupTabs(null, null, false, AssistFragment.class, getResources().getString(R.string.assist), false);
            }
            // A plugin without an http file URL has no downloadable plugin, so the bottom bar is
            // hidden regardless of the tab.
            if ((!softwareInfo.getPlugin().getBase().getFile().getUrl().contains("http")) && (bottomBar != null))
                bottomBar.setVisibility(View.GONE);
            // Opening with the "isFromMod" extra goes straight to the assist tab, but only when it
            // is not the first tab. Otherwise tab 0 is selected, and onPageSelected sets the
            // matching bottom bar.
            if ((getIntent().getBooleanExtra("isFromMod", false)) && (assistTabIndex > 0))
                onPageSelected(assistTabIndex);
            else
                onPageSelected(0);
            // Runs after the initial selection, so it can still move to the tool tab (game
            // installed with an update) or to the assist tab (plugin missing or outdated). When
            // both apply, the assist tab is checked second and wins.
            selectDefaultTab();
        }
    }

    private void selectDefaultTab() {
        if ((toolTabIndex >= 0) && (isGameInstalled) && (isUpdateAvailable) && (viewPager.getCurrentItem() != toolTabIndex))
            titleIndicator.selectTab(toolTabIndex, true);
        if ((assistTabIndex >= 0) && ((!isPluginInstalled) || (needsPluginUpdate)) && (viewPager.getCurrentItem() != assistTabIndex))
            titleIndicator.selectTab(assistTabIndex, true);
    }

    /**
     * Moves the indicator without animation; -1, the value for a missing tab, is ignored.
     */
    private void scrollToTab(int position) {
        if (position >= 0)
            titleIndicator.selectTab(position, false);
    }

    /**
     * Hides the static background and builds one image view and one indicator dot per screenshot
     * URL. It then attaches the pager adapter and the slide listener and sizes the slide area.
     * With zero URLs only a placeholder image is shown.
     */
    private void initImageSlide() {
        gameBgView.setVisibility(View.GONE);
        slideViews = new ArrayList();
        imageSlidePager = ((MyViewPager) findViewById(R.id.image_slide_page));
        int count = screenshotUrls.size();
        if (count == 0)
            ((ImageView) findViewById(R.id.image_tmp)).setVisibility(View.VISIBLE);
        circleImages = new ImageView[count];
        circleImagesLayout = ((ViewGroup) findViewById(R.id.layout_circle_images));
        try {
            circleImagesLayout.removeAllViews();
        } catch (Exception e) {
        }
        // A single screenshot needs no dots, so the dot row is hidden for one or zero slides.
        if (count <= 1)
            circleImagesLayout.setVisibility(View.GONE);
        // The dot row gets 15 dp of height if it has no layout params. It is then positioned
        // through FrameLayout params, so its parent must be a FrameLayout or the cast fails.
        if (circleImagesLayout.getLayoutParams() == null)
            circleImagesLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (15.0F * xxApplication.density)));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) circleImagesLayout.getLayoutParams();
        // The dots sit centred 10 dp below the top.
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = ((int) (10.0F * xxApplication.density));
        circleIndicatorHelper = new CircleIndicatorHelper(this);
        circleIndicatorHelper.setCount(count);
        // slideViews, circleImages and the dots all use index i, and ImageSlidePageListener relies
        // on this to highlight the dot that matches the page.
        for (int i = 0; i < count; i++) {
            slideViews.add(circleIndicatorHelper.createImageView((String) screenshotUrls.get(i)));
            circleImages[i] = circleIndicatorHelper.createDot(i);
            circleImagesLayout.addView(circleIndicatorHelper.wrapDot(circleImages[i], 10, 10));
        }
        screenshotAdapter = new ScreenshotPagerAdapter(slideViews);
        imageSlidePager.setAdapter(screenshotAdapter);
        imageSlidePager.setOnPageChangeListener(new ImageSlidePageListener());
        // Auto-advance is turned off for a single slide; message 200 checks this flag before
        // moving.
        if (screenshotUrls.size() == 1)
            imageSlidePager.autoScroll = false;
        resizeSlideView(imageSlideLayout);
        resizeSlideView(imageSlidePager);
    }

    /**
     * Sets the view's height to screen width / 2.2 and pulls the content layout up under it by the
     * name-bar height. For example, a 1080 px wide screen gives a height of 490 px, and with a 120
     * px name bar the top margin is 370 px.
     */
    private void resizeSlideView(View view) {
        if (view != null) {
            ViewGroup.LayoutParams slideParams = view.getLayoutParams();
            slideParams.height = ((int) (getWindowManager().getDefaultDisplay().getWidth() / 2.2D));
            view.requestLayout();
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int nameLayoutHeight = getResources().getDimensionPixelOffset(R.dimen.downloaddetail_game_name_layout_height);
            contentParams.topMargin = slideParams.height - nameLayoutHeight;
            gameContentLayout.setLayoutParams(contentParams);
        }
    }

    /**
     * Removes any pending tick before posting a new one, so repeated idle events or resumes keep a
     * single 3-second timer instead of stacking several.
     */
    private void startAutoSlide() {
        messageHandler.removeMessages(200);
        messageHandler.sendEmptyMessageDelayed(200, 3000L);
    }

    /**
     * Chooses which tabs exist and builds the pager. A downloadable game adds the tool tab at 0. A
     * game with an assist adds the plugin tab, at 1 when the tool tab exists and at 0 otherwise.
     * The keep flag is stored in keepTabs.
     */
    protected final void setupTabs(Class toolClass, String toolTitle, boolean toolFlag, Class pluginClass, String pluginTitle, boolean keep) {
        bottomBar = (RelativeLayout) findViewById(R.id.bottombar);
        int downloadable = 0;
        if ((softwareInfo.getGame().getBase().getFile().getUrl().length() <= 0) && (softwareInfo.getGame().getBase().getDownloadUrl().length() <= 0))
            downloadable = 0;
        else
            downloadable = 1;
        int showToolTab = 0;
        if ((softwareInfo.getGame() != null) && (downloadable != 0))
            showToolTab = 1;
        keepTabs = keep;
        int showPluginTab = 0;
        if ((softwareInfo.hasAssist()) && (pluginClass != null) && (pluginTitle != null))
            showPluginTab = 1;
        // When neither tab qualifies, the plugin class is still registered and assistTabIndex is
        // 0, so the assist fragment is the only page before strategy. The indicator is hidden
        // further down.
        if ( (showPluginTab == 0) && (showToolTab == 0) ) {
            pluginTabClass = pluginClass;
            pluginTabTitle = pluginTitle;
            assistTabIndex = 0;
        } else {
            if (showToolTab != 0) {
                toolDetailTabClass = ToolDetailFragment.class;
                toolDetailTabTitle = getResources().getString(R.string.tool_detail);
                toolTabIndex = 0;
            }
            if (showPluginTab != 0) {
                pluginTabClass = pluginClass;
                pluginTabTitle = pluginTitle;
                assistTabIndex = showToolTab == 0 ? 0 : 1;
            }
        }
        // addTabInfos fills tabList in order: tool, plugin, then strategy. It returns 0, so the
        // indicator starts on the first tab unless the intent's "tab" extra changes currentTab
        // afterwards.
        currentTab = addTabInfos(tabList);
        titleIndicator.init(currentTab, tabList, viewPager);
        Intent intent = getIntent();
        if (intent != null)
            currentTab = intent.getIntExtra("tab", currentTab);
        tabPagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager(), tabList, softwareInfo);
        tabPagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(tabPagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // The offscreen limit equals the tab count, so every tab fragment is kept alive while
        // swiping between them.
        viewPager.setOffscreenPageLimit(tabList.size());
        if ( (showPluginTab == 0) && (showToolTab == 0) )
            titleIndicator.setVisibility(View.GONE);
        else
            titleIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Turns the pager position into a pixel offset for the indicator. For example, page width
        // 1080 px, margin 0, position 1 and an offset of 200 px give 1280.
        titleIndicator.onScrolled((viewPager.getWidth() + viewPager.getPageMargin()) * position + positionOffsetPixels);
    }

    /**
     * Also called directly from code, not only by the pager. It updates the indicator and
     * currentTab, refreshes the strategy fragment when its tab is shown, and chooses the bottom
     * bar for the tab.
     */
    @Override
    public void onPageSelected(int position) {
        boolean visible = true;
        titleIndicator.onSwitched(position);
        currentTab = position;
        if ((tabList != null) && (tabList.get(position) != null) && (((TitleIndicator.TabInfo) tabList.get(position)).getName() != null)) {
            if ((tabList.get(position) != null) && (((TitleIndicator.TabInfo) tabList.get(position)).getName() != null) && (((TitleIndicator.TabInfo) tabList.get(position)).getName().equals(getResources().getString(R.string.strategy))))
                StrategyFragment.refresh();
            if (tabList.get(position) != null) {
                // A tab counts as the assist tab only when the game has an assist and the tab's
                // title equals the assist string. This matches by title, not by index.
                Boolean isAssistTab = Boolean.valueOf((softwareInfo.hasAssist()) && (((TitleIndicator.TabInfo) tabList.get(position)).getName().equals(getResources().getString(R.string.assist))));
                setBottomBarVisible(isAssistTab);
                if (!isAssistTab.booleanValue()) {
                    int downloadable = 0;
                    if ((softwareInfo.getGame().getBase().getFile().getUrl().length() <= 0) && (softwareInfo.getGame().getBase().getDownloadUrl().length() <= 0))
                        downloadable = 0;
                    else
                        downloadable = 1;
                    // On other tabs, the bar with the software strip is shown only for the
                    // tool-detail tab of a downloadable game; any other tab hides the bar.
                    setToolBottomBarVisible(Boolean.valueOf(softwareInfo.getGame() == null || downloadable == 0 || !((TitleIndicator.TabInfo) tabList.get(position)).getName().equals(getResources().getString(R.string.tool_detail)) ? false : visible));
                }
            }
            scrollToTab(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // lastTab records the tab the pager came to rest on.
        if (state == ViewPager.SCROLL_STATE_IDLE)
            lastTab = currentTab;
    }

    /**
     * Appends the tool tab, the plugin tab and, when the record has a strategy text, a strategy
     * tab. Each gets the next position, for example 0, 1, 2 when all three exist. The strategy
     * text is also stored in StrategyConfig for StrategyFragment.
     */
    protected int addTabInfos(List tabInfos) {
        int i = 0;
        if (toolDetailTabClass != null) {
            tabInfos.add(new TitleIndicator.TabInfo(0, toolDetailTabTitle, false, toolDetailTabClass));
            i = 1;
        }
        if (pluginTabClass != null) {
            tabInfos.add(new TitleIndicator.TabInfo(i, pluginTabTitle, false, pluginTabClass));
            i++;
        }
        Bundle bundle = new Bundle();
        if (softwareInfo.hasAssist())
            bundle.putBoolean("hasAssist", true);
        else
            bundle.putBoolean("hasAssist", false);
        if (softwareInfo.getStrategy().length() != 0) {
            StrategyConfig.strategy = softwareInfo.getStrategy();
            int nextIndex = i + 1;
            tabInfos.add(new TitleIndicator.TabInfo(i, activityContext.getResources().getString(R.string.strategy), StrategyFragment.class));
        }
        return 0;
    }

    /**
     * Opens the system share chooser with a fixed subject and text from resources; nothing about
     * the current game is added.
     */
    protected void share() {
        ActionLogger.logShare(activityContext);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activityContext.getResources().getString(R.string.share));
        intent.putExtra(Intent.EXTRA_TEXT, activityContext.getResources().getString(R.string.share_content));
        Intent chooser = Intent.createChooser(intent, activityContext.getResources().getString(R.string.share));
        activityContext.startActivity(chooser);
    }

    /**
     * Clears the per-screen flags and the record before finishing. The back key also comes here
     * through onKeyDown.
     */
    protected void back() {
        needsPluginUpdate = false;
        isActive = false;
        softwareInfo = null;
        currentTab = 0;
        finish();
    }

    /**
     * Disables the plugin button and labels it "installing" before starting the dialog. The dialog
     * receives the cache key and the plugin record serialized with toByteArray. The button becomes
     * clickable again only through the broadcast paths.
     */
    private void startInstallingDialog() {
        downloadAssistButton.setClickable(false);
        loadingLayout.setVisibility(View.GONE);
        downloadAssistButton.setText(R.string.installing);
        Intent intent = new Intent(this, PluginInstallingDialogActivity.class);
        intent.putExtra("assistReceiverMarkName", assistReceiverMarkName);
        intent.putExtra("SoftwareObject", softwareInfo.getPlugin().toByteArray());
        startActivity(intent);
    }

    /**
     * Re-enables the button, removes this plugin's uid from the update registry and broadcasts
     * "com.alnoVo.plugin_switch" with plugin_switch=true. pluginDao is recreated first.
     */
    private void onPluginInstalled() {
        downloadAssistButton.setClickable(true);
        loadingLayout.setVisibility(View.GONE);
        ConfirmedPluginRegistry.pluginUpdates.remove(Integer.valueOf(softwareInfo.getPlugin().getUid()));
        pluginSwitchIntent.putExtra("plugin_switch", true);
        pluginDao = new PluginDao(this);
        sendBroadcast(pluginSwitchIntent);
    }

    /**
     * Lets other screens reset the list, so the packages will count as unseen again.
     */
    public static void clearShownAssistIds() {
        shownAssistIds.clear();
    }

    /**
     * The assist tab shows the bottom bar without the software strip, so only the plugin controls
     * are visible.
     */
    private void setBottomBarVisible(Boolean visible) {
        if (visible.booleanValue()) {
            bottomBar.setVisibility(View.VISIBLE);
            barSoftwareView.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * The tool tab shows the bottom bar together with the software strip, which holds the bar's
     * game download controller.
     */
    private void setToolBottomBarVisible(Boolean visible) {
        if (visible.booleanValue()) {
            bottomBar.setVisibility(View.VISIBLE);
            barSoftwareView.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Its View parameter is not read. The plugin history opens only when the game is installed,
     * the plugin button is clickable (no install in progress) and a plugin record exists.
     * Otherwise it offers to download the game first.
     */
    public void historyList(View view) {
        if (!PackageUtils.isInstalled(activityContext, softwareInfo.getPackageName()))
            DialogHelper.showDownloadGameDialog(activityContext, getString(R.string.dialog_download_game_first), softwareInfo, new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    onPageSelected(0);
                }
            });
        else if ((downloadAssistButton.isClickable()) && (softwareInfo != null) && (softwareInfo.getPlugin() != null)) {
            ActionLogger.logHistoryOpen(activityContext, softwareInfo.getGame().getBase().getName());
            Intent intent = new Intent(activityContext, HistoryPluginActivity.class);
            intent.putExtra("uid", softwareInfo.getPlugin().getUid());
            // Request code 1 is matched in onActivityResult, which re-reads the installed plugin
            // after a version may have been picked from the history.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            checkPluginState();
            updateAssistButton();
        }
    }

    /**
     * Sets the plugin button from the flags: "installed" in grey, or "download" in white. When an
     * update is needed it then switches to "update" and sets result 111 for the calling screen.
     */
    private void updateAssistButton() {
        if (isPluginInstalled) {
            downloadAssistButton.setText(getResources().getString(R.string.installed_assist));
            downloadAssistButton.setTextColor(getResources().getColor(R.color.gray_text));
            downloadAssistButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_install_pressed));
        } else {
            downloadAssistButton.setText(getResources().getString(R.string.download_assist));
            downloadAssistButton.setTextColor(getResources().getColor(R.color.White));
            downloadAssistButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_install_selector));
        }
        if (needsPluginUpdate) {
            setResult(111);
            if ((downloadAssistButton.getText().toString().equals(getResources().getString(R.string.download_assist))) || (needsPluginUpdate)) {
                downloadAssistButton.setTextColor(getResources().getColor(R.color.White));
                downloadAssistButton.setText(getResources().getString(R.string.update));
                downloadAssistButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_install_selector));
            }
        }
    }

    /**
     * Compares the installed plugin with the offered one. Equal versions mean installed with no
     * update; an older installed version means installed and outdated. A newer installed version
     * leaves both flags as they were, and no installed record clears both.
     */
    private void checkPluginState() {
        if (softwareInfo != null) {
            InstalledPlugin installedPlugin = pluginDao.findByUid(softwareInfo.getPlugin().getUid());
            if (installedPlugin != null) {
                if (installedPlugin.getSoftware().getBase().getVersion().equals(softwareInfo.getPlugin().getBase().getVersion())) {
                    isPluginInstalled = true;
                    needsPluginUpdate = false;
                } else if (VersionUtils.compare(installedPlugin.getSoftware().getBase().getVersion(), softwareInfo.getPlugin().getBase().getVersion()) < 0) {
                    isPluginInstalled = true;
                    needsPluginUpdate = true;
                }
            } else {
                isPluginInstalled = false;
                needsPluginUpdate = false;
            }
        }
    }

    /**
     * Sends the back key through back(), so the flags are cleared before finishing; other keys
     * keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode==KeyEvent.KEYCODE_BACK){
          back();
          return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles "download_change" broadcasts. The "name" extra picks the target: the plugin key, the
     * game key, the install and uninstall names, or anything else, which causes a fresh plugin
     * check. The "state" extra then picks the update.
     */
    class DownloadStateReceiver extends BroadcastReceiver {
        DownloadStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras() is used directly, so a broadcast on this action must carry extras.
            String name = intent.getExtras().getString("name");
            Logger.info("NewBaseDetailActivity", "onReceive name " + name);
            Logger.info("NewBaseDetailActivity", "onReceive assistReceiverMarkName " + assistReceiverMarkName);
            Logger.info("NewBaseDetailActivity", "onReceive gameReceiverMarkName " + gameReceiverMarkName);
            if (intent.hasExtra("state"))
                Logger.info("NewBaseDetailActivity", "onReceive state " + intent.getExtras().getInt("state"));
            if (name != null) {
                if (name.equals(assistReceiverMarkName)) {
                    // Plugin states: 0 shows installing. 3 (stopped) re-enables the button and
                    // re-reads the plugin. 2 (finished) fills the progress bar and runs the
                    // installed steps. 1 (installed) also sets the button to its installed look
                    // and moves the indicator to the assist tab.
                    if (intent.getExtras().getInt("state") == 0)
                        downloadAssistButton.setText(R.string.installing);
                    else if (intent.getExtras().getInt("state") == 3) {
                        loadingLayout.setVisibility(View.GONE);
                        downloadAssistButton.setClickable(true);
                        checkPluginState();
                        updateAssistButton();
                    } else if (intent.getExtras().getInt("state") == 2) {
                        gameProgressBar.setMax(1);
                        gameProgressBar.setProgress(1);
                        onPluginInstalled();
                    } else if (intent.getExtras().getInt("state") == 1) {
                        if ((needsPluginUpdate) && (ConfirmedPluginRegistry.pluginUpdates.containsKey(Integer.valueOf(softwareInfo.getPlugin().getUid()))))
                            ConfirmedPluginRegistry.pluginUpdates.remove(Integer.valueOf(softwareInfo.getPlugin().getUid()));
                        downloadAssistButton.setTextColor(context.getResources().getColor(R.color.gray_text));
                        downloadAssistButton.setText(R.string.installed_assist);
                        downloadAssistButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_download_install_pressed));
                        onPluginInstalled();
                        scrollToTab(assistTabIndex);
                    }
                } else if (name.equals(gameReceiverMarkName)) {
                    // Game states: 0 updates both controllers' progress from the "len" and "total"
                    // extras. 3 shows the stopped state with the cached task's lengths and a
                    // failure toast if there is a "message" extra. 2 shows finished, 1 installed
                    // and 7 waiting.
                    if (intent.getExtras().getInt("state") == 0) {
                        barSoftwareButton.updateProgress(intent.getExtras().getInt("len"), intent.getExtras().getInt("total"));
                        downloadButton.updateProgress(intent.getExtras().getInt("len"), intent.getExtras().getInt("total"));
                    } else if (intent.getExtras().getInt("state") == 3) {
                        // The lengths are read from the DownloadCache task under this name, so the
                        // task must still be cached when its stop broadcast arrives.
                        barSoftwareButton.updateState(ExDetailDownloadController.DownloadState.STOPING, DownloadCache.getTasks().get(name).currentLength, DownloadCache.getTasks().get(name).totalLength);
                        downloadButton.updateState(ExDetailDownloadController.DownloadState.STOPING, DownloadCache.getTasks().get(name).currentLength, DownloadCache.getTasks().get(name).totalLength);
                        if (intent.hasExtra("message")) {
                            ToastUtils.show(activityContext, R.string.download_failed);
                        }
                    } else if (intent.getExtras().getInt("state") == 2) {
                        barSoftwareButton.updateState(ExDetailDownloadController.DownloadState.DOWNLOADFINISH, 1, 1);
                        downloadButton.updateState(ExDetailDownloadController.DownloadState.DOWNLOADFINISH, 1, 1);
                        ToastUtils.show(activityContext, R.string.download_success);
                    } else if (intent.getExtras().getInt("state") == 1) {
                        barSoftwareButton.updateState(ExDetailDownloadController.DownloadState.INSTALLED, 1, 1);
                        downloadButton.updateState(ExDetailDownloadController.DownloadState.INSTALLED, 1, 1);
                    } else if (intent.getExtras().getInt("state") == 7) {
                        barSoftwareButton.setDownloadState(ExDetailDownloadController.DownloadState.WAITNG);
                        downloadButton.setDownloadState(ExDetailDownloadController.DownloadState.WAITNG);
                    }
                } else if (name.equals("installrecerver")) {
                    String packageName = intent.getExtras().getString("package");
                    if ((softwareInfo != null) && (packageName.equals(softwareInfo.getPackageName()))) {
                        barSoftwareButton.setDownloadState(ExDetailDownloadController.DownloadState.INSTALLED);
                        downloadButton.setDownloadState(ExDetailDownloadController.DownloadState.INSTALLED);
                        refreshDownloadButtons();
                    }
                } else if (name.equals("uninstallReceriver")) {
                    refreshDownloadButtons();
                } else {
                    checkPluginState();
                    updateAssistButton();
                }
            }
        }
    }

    /**
     * Pauses auto-advance while the user drags or the pager settles and restarts the timer when it
     * is idle. It also keeps slideIndex and the dots in step with the page shown.
     */
    private class ImageSlidePageListener
            implements ViewPager.OnPageChangeListener {
        private ImageSlidePageListener() {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    startAutoSlide();
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    messageHandler.removeMessages(200);
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    messageHandler.removeMessages(200);
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Positions above 0 are taken modulo the slide count, for example position 7 with 5 slides
         * gives 2. The dot at that index is marked selected and all others cleared; any exception,
         * such as an empty slide list, is ignored.
         */
        @Override
        public void onPageSelected(int position) {
            try {
                if (position > 0)
                    position %= slideViews.size();
                slideIndex = position;
                circleIndicatorHelper.select(position);
                for (int i = 0; i < circleImages.length; i++) {
                    circleImages[position].setBackgroundResource(R.drawable.dot_selected);
                    if (position != i)
                        circleImages[i].setBackgroundResource(R.drawable.dot_none);
                }
            } catch (Exception e) {
            }
        }
    }
}
