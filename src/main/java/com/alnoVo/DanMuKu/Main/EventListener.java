/*
 * Callback that EventManager invokes with an event id and its arguments.
 */
package com.alnoVo.DanMuKu.Main;

public interface EventListener {
    void onEvent(int id, Object... args);
}
