/*
 * Plain holder of the share page's argument; the enums say where the video came from and why
 * recording stopped.
 */
package com.alnoVo.DanMuKu.Main.model;

/** The share page's (1705) argument: the video's file, where it comes from, and why recording stopped. */
public class ShareViewParams {
    public String path;
    /**
     * By default, a just-stopped recording that ended normally.
     */
    public State state = State.STOP_RECORD;
    public StopReason reason = StopReason.NORMAL;

    public enum State {
        /** A recording just made, not stored yet. */
        STOP_RECORD,
        /** A video of the manager's list. */
        VIDEO_MANAGER
    }

    public enum StopReason {
        NORMAL,
        MEMY_OUT,
        TIME_OUT
    }
}
