/*
 * Ties an installed plugin to its game through one speed controller, made once for the game's
 * package and kept for the object's life.
 */
package com.alnoVo.DanMuKu.plugin.apk;

import android.content.Context;

import com.alnoVo.GameSpeed.XXIpcGameSpeedController;

/** An installed plugin running with its game: its controllers reach the plugin's hook in the game's process. */
public class XXPluginBase {
    private final XXIpcGameSpeedController ipcController;

    public XXPluginBase(Context context, String gamePackage) {
        ipcController = new XXIpcGameSpeedController(context, gamePackage);
    }

    public XXIpcGameSpeedController getIpcController() {
        return ipcController;
    }
}
