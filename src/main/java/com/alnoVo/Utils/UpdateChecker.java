/*
 * Sends a checkUpdate request of the given type through ServerCall and compares the server's
 * version with this app's installed versionName. A newer version that comes with a download URL is
 * handed to the ClientUpdater singleton, which starts downloading it. Otherwise, and also on a
 * failure or a missing network, a toast tells the user.
 */
package com.alnoVo.Utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.alnoVo.update.ClientUpdater;
import com.protocol.model.ProductApi;
import com.xmodgamesmax.R;
import com.xxlib.utils.ToastUtils;
import com.xxlib.utils.VersionUtils;
import com.xxlib.utils.log.Logger;

/** Asks the server for the newest client version and, when it is newer than this one, downloads it. */
public class UpdateChecker {
    public static void requestUpdate(Context context, ProductApi.RequestType type) {
        // The callback outlives this call, so it holds the application context rather than an
        // activity that may have finished by the time the reply arrives.
        final Context appContext = context.getApplicationContext();
        ProductApi.UpdateReq request = ProductApi.UpdateReq.newBuilder().setType(type).build();
        ServerCall.call("checkUpdate", request, ProductApi.UpdateRes.PARSER, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                ProductApi.UpdateRes res = (ProductApi.UpdateRes) data;
                String installed = installedVersion(appContext);
                Logger.info("UpdateChecker", "installed " + installed + ", server " + res.getVersion());
                // Both version and URL must be present; a compare result below zero is taken to
                // mean the installed version is older, e.g. 1.2 against 1.3.
                if (res.hasVersion() && res.hasUrl() && VersionUtils.compare(installed, res.getVersion()) < 0) {
                    ClientUpdater updater = ClientUpdater.getInstance(appContext);
                    updater.setUpdate(res.getVersion(), res.getUrl(), res.getSize());
                    updater.startUpdate();
                } else {
                    ToastUtils.show(appContext, R.string.update_none);
                }
            }

            @Override
            public void onFailure(int code, Object data) {
                ToastUtils.show(appContext, R.string.update_check_fail);
            }

            @Override
            public void onNoNetwork() {
                ToastUtils.show(appContext, R.string.update_check_fail);
            }
        });
    }

    private static String installedVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always known to the package manager, so this branch only
            // satisfies the checked exception.
            return "";
        }
    }
}
