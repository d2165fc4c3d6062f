/*
 * Runs the launch splash, either a timed splash with an optional ad image or, when MainActivity is
 * already alive, direct handling of a push notification. showSplash applies the locale, lays out
 * the views, reads the ad config, starts the fade-in and schedules message 0 on splashHandler,
 * while a background thread loads plugins and uploads periodic statistics. Message 0 picks the
 * next screen from the version stored under FIRST_START_KEY: the guide on first start or after a
 * version change, the main page otherwise. Notification payloads are parsed into a push type and
 * routed to LoadingSplashADActivity, the history screen or a URL viewer. The ad fields are filled
 * by loadAdConfig and then read by layoutSplash and playEntryAnimation.
 */
package com.alnoVo.View;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.proto.message.PushProtocol;
import com.tendcloud.tenddata.TCAgent;
import com.xmodgamesmax.R;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.Receiver.PushReceiver;
import com.alnoVo.Utils.ActionLogger;
import com.alnoVo.Utils.FacebookUtils;
import com.alnoVo.Utils.LocaleUtils;
import com.alnoVo.Utils.PluginCleaner;
import com.alnoVo.Utils.Utility;
import com.alnoVo.core.ConfigManager;
import com.alnoVo.core.PluginLoader;
import com.alnoVo.ad.AdManager;
import com.xxlib.utils.BitmapUtils;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.PackageUtils;
import com.xxlib.utils.prefs.PrefsStore;
import com.xxlib.utils.log.Logger;
import com.xxlib.utils.common.RootUtils;

public class SplashActivity extends BaseActivity {
    private TextView skipButton;
    private View bottomView;

    /**
     * Holds "0" until the guide has been shown, then the version name it was shown for;
     * loadAdConfig and message 0 both compare it with getVersionName.
     */
    public static String FIRST_START_KEY = "first_start_new_Key";

    private ImageView splashImage;
    private Bitmap splashBitmap;
    private AdManager.AdItem adInfo;
    /**
     * True only when an ad item exists, the stored version matches the current one and its bitmap
     * loaded.
     */
    private boolean hasAd = false;
    private boolean showSkipButton = false;
    /**
     * Extra seconds added to the splash delay when an ad is shown; stays 0 otherwise.
     */
    private int skipDelaySeconds = 0;
    /**
     * Milliseconds for both the fade-in and the base navigation delay: 500 with an ad, 2000
     * without.
     */
    private int splashDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the main screen running no layout is set; the activity only routes the
        // notification.
        if (MainActivity.isAlive) {
            handleNotification();
        } else {
            showSplash();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("Splash", "onNewIntent");
        // Only intents carrying a notification payload replace the current one, because
        // handleNotification reads the payload through getIntent.
        if (!TextUtils.isEmpty(intent.getStringExtra("NOTIFICATION_EXTRA"))) {
            setIntent(intent);
            handleNotification();
        }
    }

    private void showSplash() {
        // The locale is applied before setContentView so the inflated layout uses the chosen
        // language.
        LocaleUtils.applyLocale(getResources());
        setContentView(R.layout.view_splash);
        // Order matters: initViews finds the views, loadAdConfig fills the ad fields, then
        // layoutSplash and playEntryAnimation read them.
        initViews();
        loadAdConfig();
        layoutSplash();
        playEntryAnimation(findViewById(R.id.main_view));
        xxApplication.appContext.getAppManager().init();
        Utility.doMkdir("/data/data/com.xmodgamesmax/xx-filter");

        ConfigManager.getInstance().init();
        startBackgroundTasks();
    }

    private void startBackgroundTasks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Plugin loading, plugin cleanup and both uploads run one after another on this
                // low-priority thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                PluginLoader.getInstance(xxApplication.appContext).load();
                PluginCleaner.cleanInvalidPlugins(xxApplication.appContext);
                uploadLanguage();
                uploadStatistics();
            }
        }).start();
    }

    private void handleNotification() {
        Intent intent = getIntent();
        String info = intent.getStringExtra("NOTIFICATION_EXTRA");
        long id = intent.getLongExtra("NOTIFICATION_ID", 0);
        // With no readable payload, message 0 is sent at once so the flow continues to the guide
        // or main page.
        if (!TextUtils.isEmpty(info)) {
            PushProtocol.PushInfo pushInfo = PushReceiver.parse(info);
            if (pushInfo != null) {
                // Each recognised type starts its screen instead of sending message 0; onRestart
                // sends message 0 when the user returns.
                switch (pushInfo.getType()) {
                    case CXMGPushInfo_Type_GAMEDETAIL:
                        openDetail(pushInfo.getName(), pushInfo.getPkg(), false);
                        break;
                    case CXMGPushInfo_Type_ASSISTDETAIL:
                        openDetail(pushInfo.getName(), pushInfo.getPkg(), true);
                        break;
                    case CXMGPushInfo_Type_ACTIVITYDETAIL:
                        openAdActivity(pushInfo.getActivityId());
                        break;
                    case CXMGPushInfo_Type_ASSISTHISTORYLIST:
                        openHistory(pushInfo.getUid());
                        break;
                    case CXMGPushInfo_Type_TOOLDETAIL:
                        openToolDetail(pushInfo.getName(), pushInfo.getPkg());
                        break;
                    case CXMGPushInfo_Type_URL:
                        openUrl(pushInfo.getUrl());
                        break;
                    default:
                        break;
                }
            } else {
                splashHandler.sendEmptyMessage(0);
            }

            // The click is logged with the notification id whenever a payload was present, whether
            // or not it parsed.
            ActionLogger.logPushClick(xxApplication.appContext, String.valueOf(id));
        } else {
            splashHandler.sendEmptyMessage(0);
        }
    }

    private void loadAdConfig() {
        String firstStart = PrefsStore.getString(FIRST_START_KEY, "0");
        boolean versionChange = true;
        // Example: stored "0", or "1.2" against a current "1.3", counts as a version change, so no
        // ad is loaded and the 2000 ms splash is used; only "1.3" against "1.3" allows an ad.
        if (firstStart.equals("0")) {
            versionChange = true;
        } else {
            if (firstStart.equals(getVersionName())) {
                versionChange = false;
            } else {
                versionChange = true;
            }
        }

        adInfo = AdManager.getCurrent();
        Logger.info("SplashActivity", "versionChange:" + versionChange);
        if (adInfo == null || versionChange) {
            hasAd = false;
            splashDuration = 2000;
        } else {
            splashBitmap = ImageLoader.loadBitmap(adInfo.imageUrl);
            // A null bitmap falls back to the no-ad timing.
            if (splashBitmap != null) {
                skipDelaySeconds = adInfo.detail.getShowSeconds();
                // Any non-zero showSkip value enables the skip button.
                showSkipButton = adInfo.detail.getShowSkip() != 0;
                hasAd = true;
                splashDuration = 500;
                Logger.info("SplashActivity", adInfo.detail.getTitle());
            } else {
                hasAd = false;
                splashDuration = 2000;
            }
        }
    }

    private void initViews() {
        bottomView = findViewById(R.id.splash_ad_bottom_view);
        splashImage = (ImageView) findViewById(R.id.splash_ad_iv_splash_img);
        skipButton = (TextView) findViewById(R.id.splash_ad_btn_skip);
        skipButton.setText(R.string.splash_ad_text_skip);
    }

    private void layoutSplash() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        //bottom view
        ViewGroup.LayoutParams llp = bottomView.getLayoutParams();
        // The bottom bar takes a fifth of the screen height; the image area gets the remaining
        // four fifths.
        llp.height = h / 5;
        bottomView.setLayoutParams(llp);
        bottomView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_splash_bottom));

        int splashImgH;
        int visibleH = h - h / 5;
        if (hasAd) {
            int splashImgW = splashBitmap.getWidth();
            splashImgH = splashBitmap.getHeight();
            // Compares height-to-width ratios. Example on a 1080x1920 screen: visibleH is 1536,
            // ratio about 1.42; a 720x900 image (1.25) takes this branch and is scaled to
            // 900*1080/720 = 1350 tall, under 1536.
            if ((visibleH * 1.0 / w * 1.0) > (splashImgH * 1.0 / splashImgW * 1.0)) {
                splashImgH = splashImgH * w / splashImgW;
                ViewGroup.LayoutParams lp = splashImage.getLayoutParams();
                // Height is capped at the visible area.
                lp.height = visibleH < splashImgH ? visibleH : splashImgH;
                splashImage.setLayoutParams(lp);
                splashImage.setBackgroundDrawable(new BitmapDrawable(splashBitmap));
                Logger.info("SplashActivity", "visibleH:" + visibleH + ", imgH:" + splashImgH + ", bottomH:" + llp.height);
            } else {
                // Example: a 720x1280 image (ratio 1.78) is taller than the area, so cropH =
                // 1536*720/1080 = 1024 and the crop starts at (1280-1024)/2 = 128, keeping the
                // vertical middle.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) splashImage.getLayoutParams();
                lp.height = visibleH;
                // Pins the image directly above the bottom bar; only this branch casts to
                // RelativeLayout params.
                lp.addRule(RelativeLayout.ABOVE, R.id.splash_ad_bottom_view);
                splashImage.setLayoutParams(lp);
                int cropH = visibleH * splashImgW / w;
                // splashBitmap now refers to the cropped bitmap, which is the one onDestroy
                // recycles.
                splashBitmap = Bitmap.createBitmap(splashBitmap, 0, Math.abs(splashImgH - cropH) / 2, splashImgW, cropH);
                splashImage.setBackgroundDrawable(new BitmapDrawable(splashBitmap));
                Logger.info("SplashActivity", "visibleH:" + visibleH + ", bottomH:" + llp.height);
            }
        } else {
            // Without an ad the main view shows the plain splash drawable in place of the image
            // and bottom bar.
            splashImage.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            findViewById(R.id.main_view).setBackgroundDrawable(getResources().getDrawable(R.drawable.splash));
        }

        // Also hides the button for an ad whose showSkip is 0.
        if (!showSkipButton) {
            skipButton.setVisibility(View.GONE);
        }

        splashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing without an ad item.
                if (adInfo != null) {
                    onAdClicked();
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionLogger.logSkip(SplashActivity.this, adInfo.detail.getId());
                // Drops the timed message and sends message 0 now, so skipping moves on
                // immediately.
                splashHandler.removeMessages(0);
                splashHandler.sendEmptyMessage(0);
            }
        });
    }

    public String getVersionName() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Log.e("version", version);
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to the version string resource if the package lookup throws.
            version = getString(R.string.version);
        }

        return version;
    }

    @SuppressLint("HandlerLeak")
    Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    String firstStart = PrefsStore.getString(FIRST_START_KEY, "0");
                    // First start: store the version, open the guide and set the tips flag,
                    // leaving this activity alive for onRestart.
                    if (firstStart.equals("0")) {
                        Intent guideIntent = new Intent(SplashActivity.this, GuideActivity.class);
                        PrefsStore.putString(FIRST_START_KEY, getVersionName());
                        SplashActivity.this.startActivity(guideIntent);
                        PrefsStore.putBoolean("LUCK_GAME_SHOW_TIPS", true);
                    } else {
                        // Same version: open the main page and finish the splash.
                        if (firstStart.equals(getVersionName())) {
                            Intent mainPageIntent = new Intent(SplashActivity.this, MainActivity.class);
                            SplashActivity.this.startActivity(mainPageIntent);
                            SplashActivity.this.finish();
                        } else {
                            // Version changed: same path as first start, storing the new version.
                            Intent guideIntent = new Intent(SplashActivity.this, GuideActivity.class);
                            PrefsStore.putString(FIRST_START_KEY, getVersionName());
                            SplashActivity.this.startActivity(guideIntent);
                            PrefsStore.putBoolean("LUCK_GAME_SHOW_TIPS", true);
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }
    };

    private void playEntryAnimation(View view) {
        AlphaAnimation alpha = new AlphaAnimation(0.5f, 1.0f);
        // Fill-after keeps the view at full opacity once the fade from half to full ends.
        alpha.setDuration(splashDuration);
        alpha.setFillAfter(true);
        view.startAnimation(alpha);

        if (hasAd) {
            showAdImage();
        }

        String info = getIntent().getStringExtra("NOTIFICATION_EXTRA");
        if (TextUtils.isEmpty(info)) {
            // Example: an ad with 3 show seconds waits 500 + 3000 = 3500 ms; without an ad the
            // wait is 2000 ms.
            splashHandler.sendEmptyMessageDelayed(0, splashDuration + skipDelaySeconds * 1000);
        } else {
            // With a payload the notification is routed now and no timed message 0 is scheduled.
            handleNotification();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning here re-runs message 0 in place of a still pending one; after the guide branch
        // has stored the version, this opens MainActivity and finishes.
        splashHandler.removeMessages(0);
        splashHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with TCAgent.onPause below.
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        splashHandler.removeMessages(0);
        // Recycles whichever bitmap splashBitmap last held, the cropped one if cropping ran.
        BitmapUtils.recycle(splashBitmap);
    }

    //upload language at most once a day
    private void uploadLanguage() {
        // Days are whole 86,400,000 ms periods since the epoch, so the boundary is midnight UTC;
        // uploads at 23:59 and 00:01 UTC both go out.
        long lastTime = PrefsStore.getLong("language_upload_time", 0);
        long now = System.currentTimeMillis();
        long today = now / (1000 * 60 * 60 * 24);
        long lastDay = lastTime / (1000 * 60 * 60 * 24);
        if (lastDay != today) {
            ActionLogger.logLanguageUpload(this, LocaleUtils.getLocale(PrefsStore.getString("app_language", "")));
            PrefsStore.putLong("language_upload_time", now);
        }
    }

    private void uploadStatistics() {
        long now = System.currentTimeMillis();
        long googlePlayUploadTime = PrefsStore.getLong("STATISTICS_INSTALL_GOOGLE_PLAY_UPLOAD_TIME", 0);
        long facebookUploadTime = PrefsStore.getLong("STATISTICS_INSTALL_FACEBOOK_UPLOAD_TIME", 0);
        long rootUploadTime = PrefsStore.getLong("STATISTICS_ROOT_UPLOAD_TIME", 0);

        // Unlike uploadLanguage, each check uses a rolling 24-hour window from its own last
        // upload, and each timestamp updates only when its own event is logged.
        if ((now - googlePlayUploadTime) >= (1000 * 60 * 60 * 24)) {
            // Reports "1" or "0" for whether the named package is installed.
            ActionLogger.logGooglePlay(SplashActivity.this, PackageUtils.isInstalled(SplashActivity.this, "com.android.vending") ? "1" : "0");
            PrefsStore.putLong("STATISTICS_INSTALL_GOOGLE_PLAY_UPLOAD_TIME", now);
        }

        if ((now - facebookUploadTime) >= (1000 * 60 * 60 * 24)) {
            ActionLogger.logFacebook(SplashActivity.this, FacebookUtils.isInstalled() ? "1" : "0");
            PrefsStore.putLong("STATISTICS_INSTALL_FACEBOOK_UPLOAD_TIME", now);
        }

        if ((now - rootUploadTime) >= (1000 * 60 * 60 * 24)) {
            ActionLogger.logRoot(SplashActivity.this, RootUtils.isRooted() ? "1" : "0");
            PrefsStore.putLong("STATISTICS_ROOT_UPLOAD_TIME", now);
        }
    }

    private void showAdImage() {
        // An impression is logged each time the ad image is made visible.
        ActionLogger.logAdShow(this, adInfo.detail.getId());
        splashImage.setVisibility(View.VISIBLE);
    }

    private void openDetail(String name, String pkg, boolean mod) {
        Intent intent = new Intent(this, LoadingSplashADActivity.class);
        if (mod) {
            // Type 2 makes LoadingSplashADActivity flag the detail screen with isFromMod.
            intent.putExtra("KEY_SPLASH_AD_TYPE", 2);
        } else {
            intent.putExtra("KEY_SPLASH_AD_TYPE", 1);
        }
        intent.putExtra("KEY_APP_NAME", name);
        intent.putExtra("KEY_PKG_NAME", pkg);
        startActivity(intent);
    }

    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            // If starting the viewer throws, for example when no app handles the URL, the splash
            // goes on to the next screen.
            splashHandler.sendEmptyMessage(0);
        }
    }

    private void openAdActivity(int id) {
        Intent intent = new Intent(this, LoadingSplashADActivity.class);
        // Type 3 carries an activity id instead of an app name and package.
        intent.putExtra("KEY_SPLASH_AD_TYPE", 3);
        intent.putExtra("KEY_ACTIVITY_ID", id);
        startActivity(intent);
    }

    private void openHistory(int uid) {
        Intent intent = new Intent(this, HistoryPluginActivity.class);
        intent.putExtra("uid", uid);
        startActivity(intent);
    }

    private void openToolDetail(String name, String pkg) {
        Intent intent = new Intent(this, LoadingSplashADActivity.class);
        // Type 4 is the tool detail request, loaded like types 1 and 2 by name and package.
        intent.putExtra("KEY_SPLASH_AD_TYPE", 4);
        intent.putExtra("KEY_APP_NAME", name);
        intent.putExtra("KEY_PKG_NAME", pkg);
        startActivity(intent);
    }

    private void onAdClicked() {
        ActionLogger.logAdClick(this, adInfo.detail.getId());
        // Jump type 1 with both package and app name opens the detail loader; otherwise a
        // non-empty URL is opened; with neither, the click is only logged and the timer keeps
        // running.
        if (adInfo.detail.getJumpType() == 1 && !TextUtils.isEmpty(adInfo.detail.getPkgName()) && !TextUtils.isEmpty(adInfo.detail.getAppName())) {
            // Stops the timed navigation so it cannot open another screen over the one being
            // started; onRestart resumes it on return.
            splashHandler.removeMessages(0);
            openDetail(adInfo.detail.getAppName(), adInfo.detail.getPkgName(), false);
        } else if (!TextUtils.isEmpty(adInfo.detail.getUrl())) {
            splashHandler.removeMessages(0);
            openUrl(adInfo.detail.getUrl());
        }
    }
}
