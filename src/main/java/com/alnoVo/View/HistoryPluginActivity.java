/*
 * Requests a plugin's version history from the server, using the uid from the intent, and lists
 * each version as its name and version label. A tap starts PluginInstallingDialogActivity with
 * that version. The versions list and the ListView rows share positions, so a tapped position
 * indexes the Software directly. One TextView serves as loading text, empty-list text and error
 * text, and is switched as the request progresses.
 */
package com.alnoVo.View;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DialogView.PluginInstallingDialogActivity;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.protocol.model.TaskProtocol;
import com.xmodgamesmax.R;
import com.xxlib.utils.common.FileNameUtils;
import com.xxlib.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A plugin's earlier versions (extra uid) from the server; picking one installs that version and
 * returns result 1.
 */
public class HistoryPluginActivity extends BaseActivity {
    /**
     * Filled in the same order as the adapter rows; it stays empty until the reply arrives, and no
     * row exists to tap before then.
     */
    private final List<TaskProtocol.Software> versions = new ArrayList<TaskProtocol.Software>();
    private ListView list;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_plugin);
        list = (ListView) findViewById(R.id.history_list);
        emptyText = (TextView) findViewById(R.id.history_empty);
        // With no adapter yet, the ListView shows this empty view, so the loading text is visible
        // until the server answers.
        emptyText.setText(R.string.loading);
        list.setEmptyView(emptyText);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                install(versions.get(position));
            }
        });
        TaskProtocol.PluginHistoryReq req = TaskProtocol.PluginHistoryReq.newBuilder()
                .setUid(getIntent().getIntExtra("uid", 0)).build();
        ServerCall.call("pluginHistory", req, TaskProtocol.PluginHistoryRes.parser(), new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                show(((TaskProtocol.PluginHistoryRes) data).getPluginList());
            }

            @Override
            public void onFailure(int code, Object data) {
                emptyText.setText(R.string.no_history);
            }

            @Override
            public void onNoNetwork() {
                emptyText.setText(R.string.web_error);
            }
        });
    }

    private void show(List<TaskProtocol.Software> plugins) {
        versions.clear();
        versions.addAll(plugins);
        List<String> rows = new ArrayList<String>();
        for (TaskProtocol.Software plugin : plugins) {
            rows.add(plugin.getBase().getName() + "  " + getString(R.string.version_label, plugin.getBase().getVersion()));
        }
        // Set before the adapter is attached, so an empty history shows no_history instead of the
        // loading text.
        emptyText.setText(R.string.no_history);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void install(TaskProtocol.Software plugin) {
        String mark = "";
        try {
            // The mark is a checksum of the file URL; if computing it throws, the mark stays empty
            // and the install still starts.
            mark = String.valueOf(FileNameUtils.checksum(plugin.getBase().getFile().getUrl()));
        } catch (Exception e) {
            Logger.error("HistoryPluginActivity", e);
        }
        Intent intent = new Intent(this, PluginInstallingDialogActivity.class);
        intent.putExtra("assistReceiverMarkName", mark);
        // The Software is passed as its serialized bytes, so the installing screen has to parse it
        // back.
        intent.putExtra("SoftwareObject", plugin.toByteArray());
        startActivity(intent);
        setResult(1);
        finish();
    }
}
