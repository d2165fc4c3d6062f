package com.alnoVo.DanMuKu.Main.model;

/** The video player (1706): the video's URL, and whether it starts at once. */
public class VideoParams {
    public String url;
    public boolean autoPlay;
}
