// Part of the server replacement (see ReplacementServer): the floating main panel's
// recommendations, made from the published games (GameCalls) other than the one being played.
package xmodserver;

import com.protocol.model.RecommendProtos;
import com.protocol.model.TaskProtocol;

public class RecommendCalls {
    public RecommendCalls(final ReplacementServer server) {
        server.register("recommendList", body -> {
            String playing = RecommendProtos.RecommendListReq.parseFrom(body).getPackageName();
            RecommendProtos.RecommendListRes.Builder res = RecommendProtos.RecommendListRes.newBuilder().setResult(0);
            for (TaskProtocol.GameSoftData game : server.games.all()) {
                if (!game.getPackageName().equals(playing)) {
                    res.addInfo(RecommendProtos.RecommendInfo.newBuilder().setId(game.getPackageName())
                            .setTitle(game.getGame().getBase().getName()).setIconUrl(game.getGame().getIcon().getUrl()));
                }
            }
            return res.build();
        });
    }
}
