/*
 * Per-game state shared by the floating pages: the current forum, and a shortcut that hands a
 * video to the running service's uploads.
 */
package com.alnoVo.DanMuKu.Main;

import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.proto.forum.ForumProtos;

/** State of the floating window over the current game, shared by its pages. */
public class DanMuKuSession {
    /** The running game's forum (board), once the server named it; null before. */
    public ForumProtos.Forum currentForum;

    /** Uploads the stored video, then posts it to its forum (DanMuKuService's upload task). */
    public void postVideo(UserVideo video) {
        // Requires the service to be running; DanMuKuService.instance is null otherwise.
        DanMuKuService.instance.startUpload(video);
    }
}
