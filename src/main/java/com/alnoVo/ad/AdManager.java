package com.alnoVo.ad;

import android.text.TextUtils;
import android.util.Base64;

import com.alnoVo.network.ServerCall;
import com.proto.message.AdProtocol;
import com.xxlib.utils.prefs.PrefsStore;

/** Keeps the splash ad the server gave for the next start. */
public class AdManager {
    private static final String KEY_SPLASH_AD = "splash_ad";

    public static class AdItem {
        public String imageUrl;
        public AdProtocol.AdInfo detail;
    }

    public static AdItem getCurrent() {
        String stored = PrefsStore.getString(KEY_SPLASH_AD, "");
        if (TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            AdItem item = new AdItem();
            item.detail = AdProtocol.AdInfo.parseFrom(Base64.decode(stored, Base64.DEFAULT));
            item.imageUrl = item.detail.getImage();
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /** Asks the server for the current splash ad (on the calling thread) and keeps it; none clears it. */
    public static void refresh() {
        AdProtocol.SplashAdRes res = ServerCall.post("getSplashAd", AdProtocol.SplashAdReq.getDefaultInstance(),
                AdProtocol.SplashAdRes.parser());
        if (res != null && res.getResult() == 0) {
            setCurrent(res.hasAd() ? res.getAd() : null);
        }
    }

    public static void setCurrent(AdProtocol.AdInfo info) {
        PrefsStore.putString(KEY_SPLASH_AD, info == null ? "" : Base64.encodeToString(info.toByteArray(), Base64.NO_WRAP));
    }
}
