package com.alnoVo.DanMuKu.Main;

import com.proto.forum.ForumProtos;

/** State of the floating window over the current game, shared by its pages. */
public class DanMuKuSession {
    /** The running game's forum (board), once the server named it; null before. */
    public ForumProtos.Forum currentForum;
}
