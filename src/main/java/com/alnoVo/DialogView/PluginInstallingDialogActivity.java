/*
 * Runs one plugin download in a dialog-style activity. onCreate parses the plugin from the intent
 * and registers the receiver. It then stores a DownloadTask under the mark name in DownloadCache
 * and starts it. The receiver follows that name's broadcasts and finishes on an end state.
 */
package com.alnoVo.DialogView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.cache.DownloadCache;
import com.alnoVo.download.DownloadTask;
import com.protocol.model.TaskProtocol;
import com.xmodgamesmax.R;
import com.xxlib.utils.ToastUtils;
import com.xxlib.utils.log.Logger;

/**
 * Downloads and installs a plugin (extras: assistReceiverMarkName, SoftwareObject = the plugin's
 * bytes) with its progress in a dialog; the task broadcasts under the mark name, so the detail
 * screen follows it too. Closes when the plugin is installed or the download fails.
 */
public class PluginInstallingDialogActivity extends BaseActivity {
    private String markName;
    private ProgressBar progressBar;
    private TextView percentText;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts under other names are ignored, and so is every broadcast when the intent
            // gave no mark name.
            if (markName == null || !markName.equals(intent.getStringExtra("name"))) {
                return;
            }
            int state = intent.getIntExtra("state", -1);
            if (state == 0) {
                int len = intent.getIntExtra("len", 0);
                int total = intent.getIntExtra("total", 0);
                // len sets the maximum and total the progress; the maximum is kept at 1 or more,
                // so a len of 0 never sets it to 0.
                progressBar.setMax(Math.max(len, 1));
                progressBar.setProgress(total);
                // 100L makes the product a long: len 2000 and total 500 read "25%", while a total
                // of 30,000,000 times 100 would pass the int range. A len of 0 gives an empty
                // text.
                percentText.setText(len > 0 ? (int) (100L * total / len) + "%" : "");
            } else if (state == 1) {
                finish();
            } else if (state == 3) {
                // Only a broadcast with a message extra shows a toast, and state 3 finishes either
                // way. Any other state, including -1 for a missing extra, is ignored.
                if (intent.hasExtra("message")) {
                    ToastUtils.show(context, R.string.download_failed);
                }
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_plugin_installing);
        progressBar = (ProgressBar) findViewById(R.id.plugin_progress);
        percentText = (TextView) findViewById(R.id.plugin_percent);
        markName = getIntent().getStringExtra("assistReceiverMarkName");
        TaskProtocol.Software plugin;
        try {
            plugin = TaskProtocol.Software.parseFrom(getIntent().getByteArrayExtra("SoftwareObject"));
        } catch (Exception e) {
            Logger.error("PluginInstallingDialogActivity", e);
            ToastUtils.show(this, R.string.download_fail_fileerror);
            finish();
            return;
        }
        ((TextView) findViewById(R.id.plugin_name)).setText(plugin.getBase().getName() + " " + plugin.getBase().getVersion());
        // Registered before the task starts, so its first broadcasts are not missed.
        registerReceiver(receiver, new IntentFilter(DownloadTask.ACTION));
        DownloadCache.put(markName, new DownloadTask(this, plugin));
        DownloadCache.start(markName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The receiver is not registered when onCreate returned on a parse failure, and
            // unregistering it then throws, so the exception is ignored.
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }
}
