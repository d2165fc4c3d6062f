/*
 * Wraps one result code, fixed at construction and only read afterwards.
 */
package com.alnoVo.DanMuKu.model;

/** A failed list load or item update: the server's result code (-1 no network, 1001 not logged in, 1002 login expired). */
public class ItemUpdateMessage {
    private final int code;

    public ItemUpdateMessage(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
