/*
 * Holds the outcome of one chat send, with all three values set once in the constructor; nothing
 * here checks which of response or error is set, so callers must look at both.
 */
package com.alnoVo.DanMuKu.protocol.chat;

import com.alnoVo.DanMuKu.model.ItemUpdateMessage;

/** The answer to one sent message: the request, and the server's message or the error. */
public class SendResult {
    private final Object request;
    private final Object response;
    private final ItemUpdateMessage error;

    public SendResult(Object request, Object response, ItemUpdateMessage error) {
        this.request = request;
        this.response = response;
        this.error = error;
    }

    public Object getRequest() {
        return request;
    }

    public Object getResponse() {
        return response;
    }

    public ItemUpdateMessage getError() {
        return error;
    }
}
