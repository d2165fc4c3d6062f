/*
 * Tracks which plugin, if any, runs with the current game, and shares both fields with the reply
 * callback. load asks the server about the package. An XXPluginBase is made only when the answer
 * names a plugin whose uid PluginDao finds installed. getCurrentPlugin reads the result and
 * release forgets the game.
 */
package com.alnoVo.DanMuKu.plugin;

import android.content.Context;

import com.alnoVo.DanMuKu.plugin.apk.XXPluginBase;
import com.alnoVo.Model.InstalledPlugin;
import com.alnoVo.db.PluginDao;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.protocol.model.TaskProtocol;
import com.xxlib.utils.log.Logger;

/**
 * The plugin of the game the floating window is over: the server names the game's plugin (its
 * data, as on the detail screen), and it is current once PluginDao has it installed.
 */
public class XXPluginManager {
    private volatile String gamePackage;
    private volatile XXPluginBase currentPlugin;

    public void load(final Context context, final String pkg) {
        gamePackage = pkg;
        // Cleared first, so getCurrentPlugin returns null from now until the reply for this
        // package is handled.
        currentPlugin = null;
        ServerCall.call("loadApp", TaskProtocol.LoadAppReq.newBuilder().setPkgName(pkg).build(),
                TaskProtocol.LoadAppRes.parser(), new ResponseCallback() {
                    @Override
                    public void onSuccess(int code, Object data) {
                        TaskProtocol.GameSoftData game = ((TaskProtocol.LoadAppRes) data).getSoft();
                        // Drops a reply that is no longer current. After load("a") then load("b"),
                        // a late answer for "a" fails the equals test. After release, gamePackage
                        // is null, so every pending answer is dropped.
                        if (!pkg.equals(gamePackage) || !game.hasPlugin()) {
                            return;
                        }
                        InstalledPlugin installed = new PluginDao(context).findByUid(game.getPlugin().getUid());
                        if (installed != null) {
                            Logger.info("XXPluginManager", pkg + " runs with " + installed.getSoftware().getBase().getName());
                            currentPlugin = new XXPluginBase(context, pkg);
                        }
                    }
                });
    }

    /** The game's plugin, or null when the game has none installed (or it is not known yet). */
    public XXPluginBase getCurrentPlugin() {
        return currentPlugin;
    }

    public void release() {
        gamePackage = null;
        currentPlugin = null;
    }
}
