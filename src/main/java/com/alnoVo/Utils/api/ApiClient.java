/*
 * Builds a feedback request from the type, source, content and contact, and sends it with
 * ServerCall, which reports the outcome to the caller's Handler.
 */
package com.alnoVo.Utils.api;

import android.os.Handler;

import com.alnoVo.network.ServerCall;
import com.protocol.model.FeedbackApi;
import com.protocol.model.ProductApi;

public class ApiClient {
    /**
     * Sends a feedback; the handler gets what = the server's result code (0 sent, -1 no network).
     * The callers pass empty strings in the four reserved places, which are not sent.
     */
    public static void sendFeedback(FeedbackApi.FeedbackType type, ProductApi.FeedbackSource source, String content,
                                    String reserved1, String reserved2, String contact, String reserved3,
                                    String reserved4, Handler handler) {
        FeedbackApi.FeedbackReq req = FeedbackApi.FeedbackReq.newBuilder().setType(type).setSource(source)
                .setContent(content).setContact(contact).build();
        // The Handler form of ServerCall.call is used here, so the reply arrives as a Message on
        // that handler rather than through a ResponseCallback.
        ServerCall.call("sendFeedback", req, FeedbackApi.FeedbackRes.PARSER, handler);
    }
}
