/*
 * Runs one video's upload on its own thread. start launches it; run reads the file in parts of at
 * most 64 KiB, posts each with a key hashed from the path, and takes the next offset from the
 * server's count until the server returns a URL. It then posts a new forum thread carrying that
 * URL. pause and cancel only set volatile flags that the thread checks before each part; succeeded
 * and failed report errors and take the upload off the service's list.
 */
package com.alnoVo.DanMuKu.Main;

import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.db.UserVideoDao;
import com.alnoVo.network.ServerCall;
import com.google.protobuf.ByteString;
import com.proto.forum.ForumProtos;
import com.xxlib.utils.HashUtils;
import com.xxlib.utils.log.Logger;
import com.xxlib.utils.prefs.PrefsStore;

import java.io.RandomAccessFile;

/**
 * One video's upload: the file goes to the server in parts (a pause stops between parts, a
 * resume goes on from what the server holds), then a post with the video goes to the game's forum.
 * Progress and states go to DanMuKuService's upload listener.
 */
class VideoUpload implements Runnable {
    private static final String TAG = "VideoUpload";
    private static final int PART = 64 * 1024;

    private final DanMuKuService service;
    final UserVideo video;
    private volatile boolean paused;
    private volatile boolean cancelled;
    private Thread thread;

    VideoUpload(DanMuKuService service, UserVideo video) {
        this.service = service;
        this.video = video;
    }

    /**
     * Clears a pending pause first: if the old thread is still alive it simply carries on;
     * otherwise state 3 is reported and a new thread begins from offset 0.
     */
    synchronized void start() {
        paused = false;
        if (thread == null || !thread.isAlive()) {
            service.reportState(video.getPath(), 3, null);
            thread = new Thread(this, TAG);
            thread.start();
        }
    }

    void pause() {
        paused = true;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        String path = video.getPath();
        String url = null;
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            try {
                long size = file.length();
                long offset = 0;
                // The same path gives the same key, so a new thread's first part lets the server
                // answer with how much it already holds.
                String key = HashUtils.hash(path);
                while (url == null) {
                    // Checked between parts only, so the part in flight is always sent first; a
                    // cancel reports nothing.
                    if (paused || cancelled) {
                        if (!cancelled) {
                            // after any progress this thread reported
                            service.reportState(path, 1, null);
                        }
                        return;
                    }
                    // Example: a 150 KiB file, with the server confirming each part, reads 64, 64
                    // and 22 KiB at offsets 0, 65536 and 131072; an empty file sends one empty
                    // part flagged last.
                    byte[] part = new byte[(int) Math.min(PART, size - offset)];
                    file.seek(offset);
                    file.readFully(part);
                    ForumProtos.UploadVideoRes res = ServerCall.post("uploadVideo", ForumProtos.UploadVideoReq.newBuilder()
                            .setLoginKey(ForumApi.loginKey()).setUploadKey(key).setOffset(offset)
                            .setData(ByteString.copyFrom(part)).setLast(offset + part.length >= size).build(),
                            ForumProtos.UploadVideoRes.PARSER);
                    if (!succeeded(ServerCall.resultOf(res))) {
                        return;
                    }
                    // The server's count, not a local sum, sets the next offset, so after a resume
                    // the upload skips what the server already has.
                    offset = res.getReceived();
                    if (res.hasUrl()) {
                        url = res.getUrl();
                    } else if (!paused && size > 0) {
                        // Not reported while paused, and skipped for an empty file to avoid
                        // dividing by zero; 131072 of 153600 bytes gives about 0.853.
                        service.reportProgress(path, (double) offset / size);
                    }
                }
            } finally {
                file.close();
            }
        } catch (Exception e) {
            // Any read or call error ends in the failed state.
            Logger.error(TAG, e);
            failed();
            return;
        }
        // A cancel that came during the last part stops before the post is made.
        if (cancelled) {
            return;
        }
        service.reportState(path, 5, null);
        // The post's text is a description saved under the path's hash, falling back to the
        // video's own; null names and descriptions become empty strings.
        ForumProtos.EditPostRes res = ServerCall.post("editPost", ForumProtos.EditPostReq.newBuilder()
                .setType(ForumProtos.EditType.XXBBSEditType_New).setLoginKey(ForumApi.loginKey()).setBoardId(forumId())
                .setTitle(video.getName() == null ? "" : video.getName())
                .setContent(PrefsStore.getString("VIDEO_DESCRIPTION_PRE" + HashUtils.hash(path),
                        video.getDescription() == null ? "" : video.getDescription(), PrefsStore.DEFAULT_FILE))
                .setVideo(ForumProtos.Video.newBuilder().setHdFlag(video.getQuality())
                        .setVideoInfo(ForumProtos.VideoInfo.newBuilder().setUrl(url))).build(),
                ForumProtos.EditPostRes.PARSER);
        // Only after the post succeeds is the URL stored and state 2 reported with it.
        if (succeeded(ServerCall.resultOf(res))) {
            UserVideoDao.getInstance(service).updateVideoUrl(service, path, url);
            UserVideoDao.getInstance(service).updateShareState(service, path, 6);
            service.finishUpload(this);
            service.reportState(path, 2, url);
        }
    }

    /** Reports a failed call: a refused login, or else the failed state. */
    private boolean succeeded(int result) {
        if (result == 0) {
            return true;
        }
        Logger.warn(TAG, video.getPath() + ": result " + result);
        // 1001 and 1002 lead to reportLoginInvalid instead of the failed state 4.
        if (result == 1001 || result == 1002) {
            service.finishUpload(this);
            UserVideoDao.getInstance(service).updateShareState(service, video.getPath(), 6);
            service.reportLoginInvalid(video.getPath());
        } else {
            failed();
        }
        return false;
    }

    private void failed() {
        service.finishUpload(this);
        UserVideoDao.getInstance(service).updateShareState(service, video.getPath(), 6);
        service.reportState(video.getPath(), 4, null);
    }

    /** The video's forum, else the game's, asked of the server when not known yet. */
    private int forumId() {
        if (video.getForumId() > 0) {
            return video.getForumId();
        }
        if (DanMuKuService.session.currentForum != null) {
            return DanMuKuService.session.currentForum.getId();
        }
        // Asks the server only when neither the video nor the session knows a forum; a null reply
        // gives 0.
        ForumProtos.GetForumRes res = ServerCall.post("getForum", ForumProtos.GetForumReq.newBuilder()
                .setPkgName(video.getPackageName() == null ? "" : video.getPackageName())
                .setLoginKey(ForumApi.loginKey()).build(), ForumProtos.GetForumRes.PARSER);
        return res == null ? 0 : res.getForum().getId();
    }
}
