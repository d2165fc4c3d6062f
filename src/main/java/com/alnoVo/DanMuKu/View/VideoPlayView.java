/*
 * Takes EventParams.PlayParams as its argument and loads its path into a VideoView with a standard
 * MediaController. Playback follows the floating page's lifecycle: it starts on show, pauses on
 * pause and stops on detach.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alnoVo.DanMuKu.Main.EventParams;
import com.xmodgamesmax.R;

/** The video player (1706): plays a local file or a URL from the start. */
public class VideoPlayView extends BaseMiddleView {
    private VideoView videoView;

    public VideoPlayView(Context context, Object data) {
        super(context, data);
        // The argument must be a PlayParams; any other object throws ClassCastException here.
        EventParams.PlayParams params = (EventParams.PlayParams) data;
        setActionBarTitle(getStringRes(R.string.float_video_play_title));
        showBackButton();
        hideRightButtons();
        View content = LayoutInflater.from(context).inflate(R.layout.view_float_video_play, null);
        videoView = (VideoView) content.findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(context));
        // isLocal picks a file path. Otherwise the path is parsed as a URI, so a local path sent
        // with isLocal false is read as a URI.
        if (params.isLocal) {
            videoView.setVideoPath(params.path);
        } else {
            videoView.setVideoURI(Uri.parse(params.path));
        }
        addContentView(content);
    }

    @Override
    public void onShow() {
        // Called on every show, so after onPause the video carries on from where it stopped.
        videoView.start();
    }

    @Override
    public void onPause() {
        videoView.pause();
    }

    @Override
    public void onDetach() {
        // stopPlayback releases the player when the page leaves the window.
        videoView.stopPlayback();
    }
}
