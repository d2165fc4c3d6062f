/*
 * Drives the About screen: it shows the version, opens web pages and the contact screen, and shows
 * the client update state. On create it binds the views, shows the version, copies ClientUpdater's
 * current state into the update row, and registers a receiver for "com.xmodgamesmax.client_update"
 * broadcasts. States 1 and 3 switch the row to a retry button and state 2 to a progress bar fed by
 * the broadcast's progress and total. Tapping the retry text calls ClientUpdater.startUpdate, and
 * the receiver is removed in onDestroy.
 */
package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.protocol.model.ProductApi;
import com.xmodgamesmax.R;
import com.alnoVo.Utils.ActionLogger;
import com.alnoVo.Utils.LocaleUtils;
import com.alnoVo.Utils.StatLogger;
import com.alnoVo.Utils.UpdateChecker;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.update.ClientUpdater;
import com.xxlib.utils.log.Logger;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView versionText;
    private View updateArrowView;
    /**
     * Also acts as a flag: once it is visible, clientupdate ignores taps.
     */
    private View updateButton;
    private ProgressBar updateProgressBar;
    private TextView updateTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_about);
        initViews();
        setupVersion();
        // Registered in onCreate and removed only in onDestroy, so broadcasts still update the
        // views while the activity is stopped.
        registerUpdateReceiver();
    }

    private void initViews() {
        versionText = (TextView) findViewById(R.id.version);
        updateArrowView = findViewById(R.id.view_update_arrow);
        updateButton = findViewById(R.id.btn_update);
        updateProgressBar = (ProgressBar) findViewById(R.id.pb_update);
        updateTextView = (TextView) findViewById(R.id.tv_update);
        updateTextView.setOnClickListener(this);
        // Needs the views from setContentView, so it must run after the layout is set.
        setupDebugView();
    }

    private void setupVersion() {
        try {
            // Looks up a fixed package name. If that is not found, the exception is printed and
            // the version text keeps its layout value.
            PackageInfo mPackageInfo = this.getPackageManager().getPackageInfo("com.xmodgamesmax", 0);
            String versionLabel=getResources().getString(R.string.version_beta)+mPackageInfo.versionName;
            versionText.setText(versionLabel);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ClientUpdater updater = ClientUpdater.getInstance(this);
        int state = updater.getState();
        // 1 和 3 显示重试，2 显示下载进度
        switch (state) {
            case 2:
                // A max of 0 leaves the bar empty until the first progress broadcast arrives.
                showUpdating(0, 0);
                break;

            case 1:
            case 3:
                showUpdateRetry();
                break;
        }
    }

    /**
     * 打开用户协议
     */
    public void open_useragreement(View view) {
        Intent intent = new Intent(this, WebviewActivity.class);
        // The common params follow an '&', so they must be bare key=value pairs.
        String url = "http://www.vendor.example/more/syxy.html?platform=android&" + LocaleUtils.getCommonParams();
        Logger.info("AboutActivity", "url " + url);
        intent.putExtra("url", url);
        intent.putExtra("title", "License Agreement");
        startActivity(intent);
    }

    public void back(View view) {
        finish();
    }

    /**
     * 打开介绍
     */
    public void introduction(View view) {
        ActionLogger.logIntroClick(this);
        Intent intent = new Intent(this, WebviewActivity.class);
        String url = "http://www.vendor.example/introduction/index.html?platform=android&" + LocaleUtils.getCommonParams();
        Logger.info("AboutActivity", "url " + url);
        intent.putExtra("url", url);
        intent.putExtra("title", "Introduction");
        startActivity(intent);
    }

    /**
     * 客户端检查更新
     */
    public void clientupdate(View view) {
        // While the retry or progress row shows, restarting goes through tv_update instead of this
        // row.
        if (updateButton.getVisibility()==View.VISIBLE) {
            return ;
        }
        ActionLogger.logUpdateClick(this);
        StatLogger.logEvent(this, 1021);
        // The update request is only made while external storage is mounted; otherwise a toast
        // explains why.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            UpdateChecker.requestUpdate(this, ProductApi.RequestType.RT_User);
        } else {
            Toast.makeText(this, getResources().getString(R.string.update_nosdcard), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 联系我们
     */
    public void contact(View view) {
        Intent intent = new Intent(this, ContactActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.xmodgamesmax.client_update")) {
                // The default of -1 matches no case, so a broadcast without a state changes
                // nothing.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 3:
                    case 1:
                        showUpdateRetry();
                        break;

                    case 2:
                        showUpdating(intent.getIntExtra("progress", 0), intent.getIntExtra("total", 0));
                        break;
                }
            }
        }
    };

    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter("com.xmodgamesmax.client_update");
        try {
            // If registration throws, the same receiver is unregistered and registered again; a
            // second failure escapes onCreate.
            registerReceiver(updateReceiver, filter);
        } catch (Exception e) {
            unregisterReceiver(updateReceiver);
            registerReceiver(updateReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver is not registered, which is ignored
            // here.
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void showUpdateRetry() {
        updateArrowView.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);
        // Clickable only in the retry state; showUpdating turns clicking off while a download
        // runs.
        updateTextView.setClickable(true);
        updateTextView.setText(R.string.retry);
        updateTextView.setBackgroundResource(R.drawable.btn_update_retry_selector);
    }

    private void showUpdating(int progress, int total) {
        updateArrowView.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);
        // The max is set first because ProgressBar clamps progress to the current max. Progress 50
        // of 200 set against an old max of 0 would show 0.
        updateProgressBar.setMax(total);
        updateProgressBar.setProgress(progress);
        updateTextView.setClickable(false);
        updateTextView.setText(R.string.updating);
        updateTextView.setBackgroundResource(R.drawable.btn_update_retry_pressed);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_update:
                ClientUpdater.getInstance(this).startUpdate();
                break;
        }
    }

    /**
     * 打开隐私政策
     */
    public void openPrivacy(View view) {
        Intent intent = new Intent(this, WebviewActivity.class);
        // Unlike the other web pages, no platform or common params are added.
        String url = "http://www.vendor.example/more/privacy.html";
        Logger.info("AboutActivity", "url " + url);
        intent.putExtra("url", url);
        intent.putExtra("title", "Privacy Policy");
        startActivity(intent);
    }

    private void setupDebugView() {
        TextView debugView = (TextView) findViewById(R.id.debug_view);
        // The debug line appears only when Logger is enabled, and append adds to any text the view
        // already holds.
        if (Logger.enabled) {
            debugView.setVisibility(View.VISIBLE);
            debugView.append("Log Open!");
        }
    }
}
