// Part of the server replacement (see ReplacementServer): the ads, and which one is the splash ad.
package xmodserver;

import com.proto.message.AdProtocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdCalls {
    public final Map<Integer, AdProtocol.AdInfo> ads = new ConcurrentHashMap<Integer, AdProtocol.AdInfo>();
    public volatile Integer splashAdId;

    public AdCalls(ReplacementServer server) {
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

    public void add(AdProtocol.AdInfo ad, boolean splash) {
        ads.put(ad.getId(), ad);
        if (splash) {
            splashAdId = ad.getId();
        }
    }
}
