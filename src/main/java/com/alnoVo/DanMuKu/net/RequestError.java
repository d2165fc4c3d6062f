package com.alnoVo.DanMuKu.net;

/** A failed server call: its result code (-1 no network). */
public class RequestError {
    private final int code;

    public RequestError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
