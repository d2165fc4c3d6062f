/*
 * Sends speed changes as broadcasts addressed to one game's package.
 */
package com.alnoVo.GameSpeed;

import android.content.Context;
import android.content.Intent;

import com.xxlib.utils.log.Logger;

/**
 * Hands the game's speed to the plugin's speed hook inside the game's process, a host piece that
 * is not part of this app: a broadcast ACTION_SET_SPEED to the game's package carrying the tick
 * (EXTRA_TICK, the game's time per second in thousandths: 1000 normal, 2000 twice as fast).
 */
public class XXIpcGameSpeedController {
    public static final String ACTION_SET_SPEED = "com.alnoVo.GameSpeed.SET_SPEED";
    public static final String EXTRA_TICK = "tick";

    private final Context context;
    private final String gamePackage;

    public XXIpcGameSpeedController(Context context, String gamePackage) {
        // The application context is kept, so the controller never holds an Activity alive.
        this.context = context.getApplicationContext();
        this.gamePackage = gamePackage;
    }

    public void setSpeed(int tick) {
        Logger.info("XXIpcGameSpeedController", gamePackage + " tick " + tick);
        // setPackage limits delivery to receivers in the game's package. Every call sends a new
        // broadcast and logs the tick, with no check of its range.
        context.sendBroadcast(new Intent(ACTION_SET_SPEED).setPackage(gamePackage).putExtra(EXTRA_TICK, tick));
    }
}
