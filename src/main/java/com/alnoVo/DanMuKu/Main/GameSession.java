package com.alnoVo.DanMuKu.Main;

import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.proto.forum.ForumProtos;

/** What the floating window knows of the game it runs over: its forum. */
public class GameSession {
    /** The game's forum once asked for (ForumRequest.requestForum); null before. */
    public ForumProtos.Forum currentForum;

    /** Uploads the stored video, then posts it to its forum (DanMuKuService's upload task). */
    public void postVideo(UserVideo video) {
        DanMuKuService.instance.startUpload(video);
    }
}
