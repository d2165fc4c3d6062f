// Part of the server replacement (see ReplacementServer): the ads with their images (served from
// the files folder), and which one is the splash ad.
package xmodserver;

import com.proto.message.AdProtocol;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdCalls {
    private final ReplacementServer server;
    public final Map<Integer, AdProtocol.AdInfo> ads = new ConcurrentHashMap<Integer, AdProtocol.AdInfo>();
    public volatile Integer splashAdId;

    public AdCalls(ReplacementServer server) {
        this.server = server;
        server.register("getSplashAd", body -> {
            AdProtocol.SplashAdRes.Builder res = AdProtocol.SplashAdRes.newBuilder().setResult(0);
            Integer id = splashAdId;
            if (id != null && ads.containsKey(id)) {
                res.setAd(ads.get(id));
            }
            return res.build();
        });
        server.register("loadActivity", body -> {
            AdProtocol.AdInfo ad = ads.get(AdProtocol.LoadActivityReq.parseFrom(body).getActivityId());
            AdProtocol.LoadActivityRes.Builder res = AdProtocol.LoadActivityRes.newBuilder().setResult(ad == null ? 1 : 0);
            if (ad != null) {
                res.setAd(ad);
            }
            return res.build();
        });
    }

    /** Stores an ad; its image, if given, goes to the files folder and the ad points at it. */
    public AdProtocol.AdInfo add(AdProtocol.AdInfo ad, byte[] image, boolean splash) throws IOException {
        if (image != null) {
            String name = "ad" + ad.getId() + ".png";
            Files.write(new File(server.filesDir, name).toPath(), image);
            ad = ad.toBuilder().setImage(server.fileUrl(name)).build();
        }
        ads.put(ad.getId(), ad);
        if (splash) {
            splashAdId = ad.getId();
        }
        return ad;
    }
}
