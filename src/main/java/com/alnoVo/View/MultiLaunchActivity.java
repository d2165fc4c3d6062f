/*
 * Shows the launchable items held by the LaunchManager singleton and launches one after a
 * confirmation dialog. The manager is reset on create and released on destroy, and it is handed
 * this list's adapter when a launch is running or starting. A receiver refreshes the list when a
 * download-change broadcast names the manager's current package. The manager calls back through
 * LaunchCallback: onLaunchPath installs an APK from a path, and onLaunchFailed shows a toast and
 * clears the manager's pending work and callbacks.
 */
package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.xmodgamesmax.R;
import com.alnoVo.DialogView.DialogHelper;
import com.alnoVo.Model.LaunchItem;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.adapter.MultiLaunchAdapter;
import com.alnoVo.core.LaunchManager;
import com.alnoVo.View.Base.BaseActivity;
import com.xxlib.utils.ApkInstaller;
import com.xxlib.utils.ToastUtils;
import com.xxlib.utils.common.RootUtils;
import com.xxlib.utils.PackageUtils;

import java.io.File;
import java.util.ArrayList;

public class MultiLaunchActivity extends BaseActivity implements
        View.OnClickListener, MultiLaunchAdapter.LaunchCallback {
    private ExListView listView;

    private MultiLaunchAdapter adapter;

    /**
     * Raw list from LaunchManager.getItems; clicked rows are looked up here by the position stored
     * in the view's tag.
     */
    private ArrayList launchItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_multi_launch);
        // Reset runs before initList reads the items and running state from the manager.
        LaunchManager.getInstance().reset();
        initList();
        registerReceiver(downloadReceiver, new IntentFilter("com.alnoVo.download_change"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        String filePath = LaunchManager.getInstance().getFilePath();
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            boolean isFileExist = file.exists();
            // Refreshes only when a recorded file has disappeared while a task is still running;
            // with no file path nothing happens.
            if (!isFileExist && LaunchManager.getInstance().getRunningTask() != null && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            // Nulled after unregistering, so the null check above skips any further unregister.
            downloadReceiver = null;
        }

        LaunchManager.getInstance().release();
    }

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String pkg = intent.getStringExtra("package");
                if (!TextUtils.isEmpty(pkg)) {
                    // Broadcasts for any other package are ignored.
                    if (pkg.equals(LaunchManager.getInstance()
                            .getCurrentPackage())) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };

    private void initList() {
        listView = (ExListView) findViewById(R.id.multi_launch_list);
        if (listView != null) {
            launchItems = (ArrayList) LaunchManager.getInstance().getItems();
            // The activity is passed three times; it is both the View.OnClickListener and the
            // MultiLaunchAdapter.LaunchCallback.
            adapter = new MultiLaunchAdapter(this, this, this, launchItems);
            listView.setAdapter(adapter);
            listView.setPullLoadEnable(false);
            listView.setPullRefreshEnable(false);

            //update launch adapter
            if (LaunchManager.getInstance().isRunning()) {
                // Only a launch already in progress gets the new adapter here; a new launch sets
                // it in onClick.
                LaunchManager.getInstance().setAdapter(adapter);
            }
        }
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onClick(final View view) {
        // The clicked view's tag must hold an Integer row position, used to index launchItems.
        int pos = (Integer) view.getTag();
        final LaunchItem item = (LaunchItem) launchItems.get(pos);
        DialogHelper.show(this, getString(R.string.view_more_multi_launch), getString(R.string.view_more_multi_launch_dialog_content), getString(R.string.ok), getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Pending work and callbacks from any earlier launch are cleared before the new
                // launch starts.
                LaunchManager.getInstance().clearPending();
                LaunchManager.getInstance().clearCallbacks();
                // The launch runs on a separate thread, off the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        String ip = null;
                        if (v != null && v.getTag() != null) {
                            // The confirm view's tag, when set, supplies the ip passed to launch;
                            // otherwise null is passed.
                            ip = (String) v.getTag();
                        }
                        LaunchManager.getInstance().setAdapter(adapter);
                        // Uses the application context rather than this activity.
                        LaunchManager.getInstance().launch(xxApplication.appContext, item.getInfo().getPackageName(), ip);
                    }
                }.start();
            }
        }, item.getInfo().getTitle(), 50);
    }

    @Override
    public void onLaunchPath(String path) {
        // A non-empty path is installed unless the device is rooted and ApkInstaller.checkStatus
        // returns 1 for it.
        if (!TextUtils.isEmpty(path) && (!RootUtils.isRooted() || ApkInstaller.checkStatus(this, path) != 1)) {
            // The manager installs when its current package is missing; otherwise
            // ApkInstaller.install is called directly with the file.
            if (!PackageUtils.isInstalled(this, LaunchManager.getInstance().getCurrentPackage())) {
                LaunchManager.getInstance().installFromPath(path);
            } else {
                ApkInstaller.install(this, new File(path));
            }
        }
    }

    @Override
    public void onLaunchFailed() {
        // Toast text is the manager's fail prefix followed by the localized failure message.
        ToastUtils.show(xxApplication.appContext, LaunchManager.getInstance().getFailPrefix() + getString(R.string.view_more_multi_launch_fail));
        LaunchManager.getInstance().clearPending();
        LaunchManager.getInstance().clearCallbacks();
    }
}
