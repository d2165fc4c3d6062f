package com.alnoVo.network.callback;

/**
 * The answer to a server call, on the main thread: result 0 reaches onSuccess, any other result
 * code onFailure, and no network, an unreachable server or a bad answer onNoNetwork.
 */
public abstract class ResponseCallback {
    public abstract void onSuccess(int code, Object data);

    public void onFailure(int code, Object data) {
    }

    public void onNoNetwork() {
    }
}
