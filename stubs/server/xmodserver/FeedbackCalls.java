// Part of the server replacement (see ReplacementServer): the feedbacks it received.
package xmodserver;

import com.protocol.model.FeedbackApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedbackCalls {
    public final List<FeedbackApi.FeedbackReq> received = new CopyOnWriteArrayList<FeedbackApi.FeedbackReq>();

    public FeedbackCalls(ReplacementServer server) {
        server.register("sendFeedback", body -> {
            FeedbackApi.FeedbackReq req = FeedbackApi.FeedbackReq.parseFrom(body);
            if (!req.hasContent() || req.getContent().trim().isEmpty()) {
                return FeedbackApi.FeedbackRes.newBuilder().setResult(1).build();
            }
            received.add(req);
            System.out.println("feedback from " + req.getSource() + " <" + req.getContact() + ">: " + req.getContent());
            return FeedbackApi.FeedbackRes.newBuilder().setResult(0).build();
        });
    }
}
