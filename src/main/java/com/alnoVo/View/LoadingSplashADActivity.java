/*
 * Acts as a short-lived loading screen that resolves a splash or push target and then forwards to
 * it. The intent's KEY_SPLASH_AD_TYPE picks the request: types 1, 2 and 4 load an app by name and
 * package, type 3 loads an activity by id, and anything else finishes at once. SplashAdLoader
 * answers through handler; message 1000 carries GameSoftData and opens the detail screen, 1002
 * carries AdInfo and shows an ad, and the activity finishes after whichever message arrives.
 */
package com.alnoVo.View;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.proto.message.AdProtocol;
import com.protocol.model.TaskProtocol;
import com.xmodgamesmax.R;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.View.loader.SplashAdLoader;
import com.alnoVo.cache.SoftwareCache;

public class LoadingSplashADActivity extends BaseActivity {
    private SplashAdLoader adLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_loading);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        adLoader = new SplashAdLoader(handler);
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adLoader.release();
        // A null token removes every pending callback and message, so no queued loader result is
        // handled after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    private void handleIntent() {
        Intent in = getIntent();
        // -1 when the extra is absent, which falls to the default branch and finishes.
        int type = in.getIntExtra("KEY_SPLASH_AD_TYPE", -1);
        switch (type) {
            case 1:
            case 2:
            case 4: {
                String name = in.getStringExtra("KEY_APP_NAME");
                String pkg = in.getStringExtra("KEY_PKG_NAME");
                adLoader.loadApp(name, pkg);
            }
            break;
            case 3: {
                int id = in.getIntExtra("KEY_ACTIVITY_ID", 0);
                adLoader.loadActivity(id);
            }
            break;
            default:
                finish();
                break;
        }
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    TaskProtocol.GameSoftData data = (TaskProtocol.GameSoftData) msg.obj;
                    openDetail(data);
                    break;
                case 1002:
                    AdProtocol.AdInfo info = (AdProtocol.AdInfo) msg.obj;
                    openAd(info);
                    break;
                default:
                    break;
            }
            // Runs for every message, unrecognised codes included, so any reply from the loader
            // closes this screen.
            finish();
            return true;
        }

    });

    private void openDetail(TaskProtocol.GameSoftData data) {
        // The detail screen gets its software data through this shared holder, not the intent; the
        // bundle added below is empty.
        SoftwareCache.SoftwareCacheHolder.getInstance().setSoftware(data);
        Bundle bundle = new Bundle();
        Intent mainPageIntent = new Intent(this, NewBaseDetailActivity.class);
        mainPageIntent.putExtras(bundle);
        int type = getIntent().getIntExtra("KEY_SPLASH_AD_TYPE", -1);
        // Type 2 comes from SplashActivity.openDetail with mod set, which it uses for assist
        // detail pushes.
        if (type == 2)
            mainPageIntent.putExtra("isFromMod", true);
        startActivity(mainPageIntent);
    }

    private void openAd(AdProtocol.AdInfo info) {
        SoftwareCache.show(this, info);
    }
}
