/*
 * Sends loadApp or loadActivity through ServerCall with its own Handler as the reply target, then
 * turns each reply into a message for the caller's Handler. A reply with what 0 that carries the
 * expected object becomes 1000 or 1002; everything else is forwarded as a code. release detaches
 * the caller so that late replies are dropped.
 */
package com.alnoVo.View.loader;

import android.os.Handler;
import android.os.Message;

import com.alnoVo.network.ServerCall;
import com.proto.message.AdProtocol;
import com.protocol.model.TaskProtocol;

/**
 * Loads what a splash ad or a push points at: a game's data (posts 1000 with the GameSoftData)
 * or an ad page (posts 1002 with the AdInfo); any failure posts its result code instead.
 */
public class SplashAdLoader {
    private Handler target;
    private final Handler answers = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // After release the target is null, and any reply that still arrives is consumed
            // silently.
            if (target == null) {
                return true;
            }
            if (msg.what == 0 && msg.obj instanceof TaskProtocol.LoadAppRes && ((TaskProtocol.LoadAppRes) msg.obj).hasSoft()) {
                target.obtainMessage(1000, ((TaskProtocol.LoadAppRes) msg.obj).getSoft()).sendToTarget();
            } else if (msg.what == 0 && msg.obj instanceof AdProtocol.LoadActivityRes && ((AdProtocol.LoadActivityRes) msg.obj).hasAd()) {
                target.obtainMessage(1002, ((AdProtocol.LoadActivityRes) msg.obj).getAd()).sendToTarget();
            } else {
                // A success without the expected payload, e.g. a LoadAppRes with no soft, is
                // reported as 1; a nonzero code such as -1 passes through unchanged.
                target.sendEmptyMessage(msg.what == 0 ? 1 : msg.what);
            }
            return true;
        }
    });

    public SplashAdLoader(Handler target) {
        this.target = target;
    }

    public void loadApp(String name, String pkg) {
        TaskProtocol.LoadAppReq.Builder req = TaskProtocol.LoadAppReq.newBuilder();
        if (name != null) {
            req.setAppName(name);
        }
        if (pkg != null) {
            req.setPkgName(pkg);
        }
        ServerCall.call("loadApp", req.build(), TaskProtocol.LoadAppRes.parser(), answers);
    }

    public void loadActivity(int id) {
        ServerCall.call("loadActivity", AdProtocol.LoadActivityReq.newBuilder().setActivityId(id).build(),
                AdProtocol.LoadActivityRes.parser(), answers);
    }

    /** Nothing is posted to the target after this. */
    public void release() {
        target = null;
        // Removing queued messages also drops replies that were already posted but not yet
        // handled.
        answers.removeCallbacksAndMessages(null);
    }
}
