/*
 * refresh posts to the server, stores the returned AdInfo as Base64 bytes in preferences, and
 * keeps its image as a file in the app's files folder; getCurrent reads both back. refresh blocks,
 * since it makes a network call and a download in line. The record and the image are stored apart,
 * so an ad can come back with no image, and getCurrent returns null when there is no record or it
 * fails to parse.
 */
package com.alnoVo.ad;

import android.text.TextUtils;
import android.util.Base64;

import com.alnoVo.View.xxApplication;
import com.alnoVo.network.ServerCall;
import com.proto.message.AdProtocol;
import com.xxlib.utils.FileUtil;
import com.xxlib.utils.log.Logger;
import com.xxlib.utils.prefs.PrefsStore;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/** Keeps the splash ad the server gave, and its image, for the next start. */
public class AdManager {
    private static final String KEY_SPLASH_AD = "splash_ad";

    public static class AdItem {
        public String imageUrl;
        public AdProtocol.AdInfo detail;
    }

    /** The stored ad; its imageUrl is the kept image file, null when the image could not be fetched. */
    public static AdItem getCurrent() {
        // An empty string means no ad, which is what setCurrent(null) writes.
        String stored = PrefsStore.getString(KEY_SPLASH_AD, "");
        if (TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            AdItem item = new AdItem();
            // A Base64 or parse failure falls to the catch and returns null, so a damaged stored
            // value just means no ad.
            item.detail = AdProtocol.AdInfo.parseFrom(Base64.decode(stored, Base64.DEFAULT));
            File image = imageFile();
            item.imageUrl = image.isFile() ? image.getPath() : null;
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /** Asks the server for the current splash ad and fetches its image (on the calling thread); none clears it. */
    public static void refresh() {
        AdProtocol.SplashAdRes res = ServerCall.post("getSplashAd", AdProtocol.SplashAdReq.getDefaultInstance(),
                AdProtocol.SplashAdRes.parser());
        // A null response or a nonzero result leaves the stored ad and image untouched, so the
        // previous ad stays.
        if (res != null && res.getResult() == 0) {
            // When there is no ad, saveImage is skipped and the image is deleted. When the new
            // image cannot be fetched, the old file is deleted too, so an old image never pairs
            // with a new ad.
            if (!res.hasAd() || !saveImage(res.getAd().getImage())) {
                imageFile().delete();
            }
            setCurrent(res.hasAd() ? res.getAd() : null);
        }
    }

    public static void setCurrent(AdProtocol.AdInfo info) {
        // NO_WRAP keeps the value on one line, and the DEFAULT decoding in getCurrent accepts it.
        PrefsStore.putString(KEY_SPLASH_AD, info == null ? "" : Base64.encodeToString(info.toByteArray(), Base64.NO_WRAP));
    }

    private static File imageFile() {
        return new File(xxApplication.appContext.getFilesDir(), "splash_ad_image");
    }

    private static boolean saveImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        HttpURLConnection conn = null;
        // Writes to a .part file beside the target and renames it only after the full write
        // succeeds, so getCurrent never picks up a half-written image.
        File part = new File(imageFile().getPath() + ".part");
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != 200) {
                return false;
            }
            return FileUtil.write(part.getPath(), conn.getInputStream()) && part.renameTo(imageFile());
        } catch (Exception e) {
            Logger.warn("AdManager", "splash ad image: " + e);
            part.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
