/*
 * Builds the floating main panel: one row per ENTRIES item, which opens its view through
 * DanMuKuManager or takes a screenshot, and a list of recommended games filled from the server.
 * Picking a recommendation opens the app's game page and hides the floating views. Tapping outside
 * the panel hides them too.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.View.ScreenRecorde.NewScreenRecorderActivity;
import com.alnoVo.DanMuKu.adapter.RecommendAdapter;
import com.alnoVo.View.LoadingSplashADActivity;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.protocol.model.RecommendProtos;
import com.xmodgamesmax.R;
import com.xxlib.utils.ToastUtils;
import com.xxlib.utils.prefs.PrefsStore;

/** The main panel (view 1000): an entry per page that only the panel opens, and the server's recommendations. */
public class MainPanelView extends BaseMiddleView implements RecommendAdapter.OnRecommendClickListener {

    /**
     * Marks the entry that takes a screenshot instead of opening a view; 0 is not among the view
     * ids in ENTRIES.
     */
    private static final int SCREENSHOT = 0;

    /** One row per entry: the view id it opens (SCREENSHOT takes one instead) and its label. */
    private static final int[][] ENTRIES = {
            {1800, R.string.float_user_settings_title},
            {1700, R.string.float_screen_record_title},
            {1201, R.string.float_forum_title},
            {SCREENSHOT, R.string.float_screenshot_title},
            {1203, R.string.float_main_new_post},
            {1900, R.string.float_game_speed_title},
    };

    private RecommendAdapter adapter;

    public MainPanelView(Context context, Object data) {
        super(context, data);
        setActionBarTitle(getStringRes(R.string.app_name));
        showBackButton();

        View content = LayoutInflater.from(context).inflate(R.layout.float_view_main_panel, null);
        ViewGroup entries = (ViewGroup) content.findViewById(R.id.main_panel_entries);
        // Rows are added in ENTRIES order, and each listener keeps its own entry.
        for (final int[] entry : ENTRIES) {
            TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.item_float_main_entry, entries, false);
            row.setText(entry[1]);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entry[0] == SCREENSHOT) {
                        takeScreenshot();
                    } else {
                        DanMuKuManager.showView(entry[0], null);
                    }
                }
            });
            entries.addView(row);
        }
        adapter = new RecommendAdapter(context, this);
        ((ListView) content.findViewById(R.id.main_panel_recommend)).setAdapter(adapter);
        addContentView(content);
        loadRecommends();
    }

    private void loadRecommends() {
        RecommendProtos.RecommendListReq.Builder req = RecommendProtos.RecommendListReq.newBuilder();
        // The package is sent only when a game is known; otherwise the request goes without one.
        if (DanMuKuService.gamePackage != null) {
            req.setPackageName(DanMuKuService.gamePackage);
        }
        ServerCall.call("recommendList", req.build(), RecommendProtos.RecommendListRes.PARSER, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                // All items are added first and the adapter is notified once, so the list redraws
                // a single time.
                for (RecommendProtos.RecommendInfo info : ((RecommendProtos.RecommendListRes) data).getInfoList()) {
                    adapter.addItem(info);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** Hides the pages and asks for the screen-capture consent; NewScreenRecorderActivity then takes the screenshot. */
    private void takeScreenshot() {
        DanMuKuManager.hideFloatView();
        // Screen capture through MediaProjection needs API 21, so older systems get a failure
        // toast while the pages stay hidden.
        if (Build.VERSION.SDK_INT < 21) {
            ToastUtils.show(context, R.string.float_record_failed);
            return;
        }
        PrefsStore.putBoolean("IS_SCREEN_RECORD_5_0", true, PrefsStore.DEFAULT_FILE);
        Intent intent = new Intent(context, NewScreenRecorderActivity.class);
        // The SCREENSHOT extra tells the recorder activity to take a screenshot.
        intent.putExtra("SCREENSHOT", true);
        // NEW_TASK is required to start an activity from a context that is not an activity;
        // together with MULTIPLE_TASK it always starts a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    /** Opens the game's detail in the app; the item's id is the game's package. */
    @Override
    public void onDownloadClick(RecommendProtos.RecommendInfo item, int position) {
        // The splash activity receives type 1, the game's title and its package.
        Intent intent = new Intent(context, LoadingSplashADActivity.class);
        intent.putExtra("KEY_SPLASH_AD_TYPE", 1);
        intent.putExtra("KEY_APP_NAME", item.getTitle());
        intent.putExtra("KEY_PKG_NAME", item.getId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Hidden after the activity is started, leaving the game page in view.
        DanMuKuManager.hideFloatView();
    }

    @Override
    protected void onClickBlank() {
        // The base handling runs first, then every floating view is hidden.
        super.onClickBlank();
        DanMuKuManager.hideFloatView();
    }
}
