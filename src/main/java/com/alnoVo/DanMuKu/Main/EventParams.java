/*
 * Plain holders for the arguments of pages opened by an event; PlayParams gives the video player
 * its source and its kind.
 */
package com.alnoVo.DanMuKu.Main;

/** Arguments of the pages opened with an event. */
public class EventParams {

    /** The video player (1706): a file path (isLocal) or a URL. */
    public static class PlayParams {
        public String path;
        public boolean isLocal;
    }
}
