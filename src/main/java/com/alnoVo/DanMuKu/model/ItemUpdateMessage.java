package com.alnoVo.DanMuKu.model;

/** Why a load or an action failed: the server's result code, or -1 for no network. */
public class ItemUpdateMessage {
    private final int code;

    public ItemUpdateMessage(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
