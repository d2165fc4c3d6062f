/*
 * Holds one recorded video's stored fields behind plain getters and setters that store and return
 * values unchanged, with no checks or conversions. The list and upload code fill an instance and
 * read it back. The Drawable thumbnail is held by reference next to the data, and toString prints
 * only the path, name, share state and URL for logging.
 */
package com.alnoVo.DanMuKu.Aidl;

import android.graphics.drawable.Drawable;

/**
 * A recorded video as the video list stores it. shareState: 0 uploading, 1 paused, 2 shared,
 * 3 waiting, 4 failed, 5 posting to the forum, 6 idle (what is stored once no task runs).
 * Times are in seconds since 1970, duration in seconds, size in bytes; quality 0 normal, 1 HD.
 */
public class UserVideo {
    /**
     * Path of the video file; DanMuKuService keys its upload tasks by this value, so two objects
     * with the same path reach the same task.
     */
    private String path;
    private String name;
    private String description;
    private String gameName;
    private String packageName;
    private String videoUrl;
    private int forumId;
    private int duration;
    /**
     * Size in bytes kept as an int, so it holds at most 2147483647 bytes.
     */
    private int size;
    private int createTime;
    private int shareTime;
    /**
     * One of the codes listed above; setShareState stores any int without checking that it is one
     * of them.
     */
    private int shareState;
    private int type;
    private int quality;
    private int videoId;
    private int flag;
    private double progress;
    private Drawable thumbnail;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getForumId() {
        return forumId;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public int getShareTime() {
        return shareTime;
    }

    public void setShareTime(int shareTime) {
        this.shareTime = shareTime;
    }

    public int getShareState() {
        return shareState;
    }

    public void setShareState(int shareState) {
        this.shareState = shareState;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    /** 0 for a video of this device's list; upload progress is shown only on those. */
    public int getFlag() {
        return flag;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public Drawable getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Drawable thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Leaves out the description, game, ids, times and thumbnail, so two different videos with the
     * same path, name, state and URL print alike.
     */
    @Override
    public String toString() {
        return "UserVideo{" + path + ", " + name + ", state " + shareState + ", " + videoUrl + "}";
    }
}
