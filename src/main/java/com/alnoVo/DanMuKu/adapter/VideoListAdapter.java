/*
 * Lists the user's recorded videos with the upload state of each, turning a numeric share state
 * into a row layout, status text, size text and a pair of action buttons. setVideos supplies the
 * list and removeVideo drops one entry. getView picks a show* method by state, and that method
 * sets each button's ActionTag along with its icon and label. The click handlers later read that
 * tag to choose which listener call to make. Start and pause both end in togglePause, and every
 * listener call is skipped when no listener was given.
 */
package com.alnoVo.DanMuKu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.Utils.FormatUtils;
import com.xxlib.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference from the caller; null until setVideos gets a non-null list.
     */
    private ArrayList videos;
    private OnVideoActionListener listener;

    public VideoListAdapter(Context context, OnVideoActionListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Publics
     */
    public void setVideos(List videos) {
        // A null argument keeps the current list and only refreshes; a non-null one must be an
        // ArrayList or the cast throws ClassCastException.
        if (videos != null) {
            this.videos = (ArrayList) videos;
        }
        notifyDataSetChanged();
    }

    /**
     * Removal matches by equals, so the result depends on how UserVideo compares. A null or absent
     * video leaves the list as it is but still triggers a refresh. The list must already have been
     * set through setVideos.
     */
    public void removeVideo(UserVideo video) {
        if (video != null) {
            if (videos.contains(video)) {
                videos.remove(video);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Override
     */
    @Override
    public int getCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public Object getItem(int i) {
        return videos == null ? null : videos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LocalVideoViewHolder viewHolder = null;
        if (view == null) {
            // Inflating against the parent with attachToRoot false keeps the layout root's
            // parameters without adding the row to the parent.
            view = inflater.inflate(R.layout.item_danmuku_screenrecord_localvideo, viewGroup, false);
            viewHolder = new LocalVideoViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (LocalVideoViewHolder) view.getTag();
        }

        final UserVideo video = (UserVideo) videos.get(i);
        // Chooses one of six cases below; any other value falls to the default branch.
        int state = video.getShareState();

        // Used as a fraction of the file size: a size of 2000000 with progress 0.25 gives a
        // downloaded size of 500000.
        final double percentage = video.getProgress();
        String recordTime = TimeUtils.formatTime(video.getCreateTime());
        String videoSize = FormatUtils.formatSize(video.getSize());
        String recordTimeAndVideoSize = recordTime + " " + videoSize;
        // The product is truncated to int before formatting, so any fractional part is dropped.
        String downloadedSize = FormatUtils.formatSize((int) (video.getSize() * percentage));
        String totalSize = FormatUtils.formatSize(video.getSize());
        // Each case calls its show* method for visibility and button tags, then sets the status
        // and size text, which that method leaves alone.
        switch (state) {
            case 1:
                // State 1 shows the paused layout and the partial size as downloaded over total.
                showPausedState(viewHolder);
                viewHolder.recordTimeText.setText(this.context.getString(R.string.float_video_pause));
                viewHolder.recordTimeText.setTextColor(this.context.getResources().getColor(R.color.float_text_grey));
                viewHolder.sizeText.setText(downloadedSize + "/" + totalSize);
                break;
            case 3:
                // State 3 shows a fixed zero-size string over the total instead of the computed
                // partial size.
                showWaitingState(viewHolder);
                viewHolder.recordTimeText.setText(this.context.getString(R.string.float_video_waiting));
                viewHolder.recordTimeText.setTextColor(this.context.getResources().getColor(R.color.float_text_grey));
                String strWaitingState = this.context.getString(R.string.float_video_0_size);
                viewHolder.sizeText.setText(strWaitingState + "/" + totalSize);
                break;
            case 0:
                // State 0 hides the status text, so that text is not updated in this branch.
                showProgressState(viewHolder);
                // Progress is scaled to a 0 to 10000 range, so 0.4567 becomes 4567. It is this
                // video's own: a recycled row's bar may show another video or an earlier upload.
                int newProgress = (int) (percentage * 10000);
                viewHolder.progressBar.setProgress(newProgress);
                viewHolder.progressBar.setMax(10000);
                viewHolder.sizeText.setText(downloadedSize + "/" + totalSize);
                break;
            case 4:
                // State 4 colours the status red and shows the record time with the full size.
                showFailedState(viewHolder);
                viewHolder.recordTimeText.setText(this.context.getString(R.string.float_video_share_failed));
                viewHolder.recordTimeText.setTextColor(this.context.getResources().getColor(R.color.red));
                viewHolder.sizeText.setText(recordTimeAndVideoSize);
                break;
            case 2:
                // State 2 sets the same buttons as the default branch and differs by its fixed
                // status text in blue.
                showSharedState(viewHolder);
                viewHolder.recordTimeText.setText(this.context.getString(R.string.float_video_share_sus));
                viewHolder.recordTimeText.setTextColor(this.context.getResources().getColor(R.color.Blue2));
                viewHolder.sizeText.setText(recordTimeAndVideoSize);
                break;
            case 5:
                // State 5 hides the whole button row, so the buttons keep whatever tags an earlier
                // bind gave them.
                showSharingState(viewHolder);
                viewHolder.recordTimeText.setText(this.context.getString(R.string.float_video_is_sharing));
                viewHolder.recordTimeText.setTextColor(this.context.getResources().getColor(R.color.float_text_grey));
                viewHolder.sizeText.setText(recordTimeAndVideoSize);
                break;
            default:
                // The default branch shows the share time where the other states show a status
                // message.
                showDefaultState(viewHolder);
                String shareTime = TimeUtils.formatTime(video.getShareTime(), TimeUtils.FORMAT_DATE_TIME);
                viewHolder.recordTimeText.setText(shareTime);
                viewHolder.recordTimeText.setTextColor(this.context.getResources().getColor(R.color.float_text_grey));
                viewHolder.sizeText.setText(recordTimeAndVideoSize);
                break;
        }

        // A missing thumbnail is replaced by grey, so a recycled row does not keep another video's
        // image.
        if (video.getThumbnail() != null) {
            viewHolder.thumbnail.setImageDrawable(video.getThumbnail());
        } else {
            viewHolder.thumbnail.setImageResource(R.color.Grey);
        }

        // 显示高清录制
        viewHolder.hdMarker.setVisibility(video.getQuality() == 0 ? View.GONE : View.VISIBLE);
        viewHolder.nameText.setText(video.getName());

        viewHolder.videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(video);
                }
            }
        });

        // The tag read here was set by the show* method during the last bind, so a click runs the
        // action that state offers.
        viewHolder.firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionTag tag = (ActionTag) v.getTag();
                // TAG_START and TAG_PAUSE both lead to togglePause.
                switch (tag) {
                    case TAG_START:
                        start(video);
                        break;
                    case TAG_PAUSE:
                        pause(video);
                        break;
                    case TAG_REUPLOAD:
                        reupload(video);
                        break;
                    case TAG_SHARE:
                        share(video);
                        break;
                }
            }
        });

        // The second button carries TAG_CANCEL in the progress, waiting and paused states and
        // TAG_DELETE in the shared, failed and default states.
        viewHolder.secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionTag tag = (ActionTag) v.getTag();
                switch (tag) {
                    case TAG_CANCEL:
                        cancel(video);
                        break;
                    case TAG_DELETE:
                        delete(video);
                        break;
                }
            }
        });

        return view;
    }

    /**
     * Privates
     */
    private void delete(UserVideo video) {
        if (listener != null) {
            listener.onDelete(video);
        }
    }

    /**
     * Same listener call as start; the two differ only in which tag led here.
     */
    private void pause(UserVideo video) {
        if (listener != null) {
            listener.togglePause(video);
        }
    }

    /**
     * Same listener call as pause, so the listener decides whether to resume or pause.
     */
    private void start(UserVideo video) {
        if (listener != null) {
            listener.togglePause(video);
        }
    }

    private void cancel(UserVideo video) {
        if (listener != null) {
            listener.onCancel(video);
        }
    }

    private void share(UserVideo video) {
        if (listener != null) {
            listener.share(video);
        }
    }

    private void reupload(UserVideo video) {
        if (listener != null) {
            listener.onReupload(video);
        }
    }

    /**
     * Progress layout: bar shown, status text hidden, buttons set to pause and cancel.
     */
    private void showProgressState(LocalVideoViewHolder viewHolder) {
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.buttonLayout.setVisibility(View.VISIBLE);
        viewHolder.recordTimeText.setVisibility(View.GONE);
        viewHolder.firstButton.setTag(ActionTag.TAG_PAUSE);
        viewHolder.secondButton.setTag(ActionTag.TAG_CANCEL);
        viewHolder.firstButton.setImageResource(R.drawable.float_video_pause);
        viewHolder.firstText.setText(R.string.stop_download);
        viewHolder.secondButton.setImageResource(R.drawable.float_video_close);
        viewHolder.secondText.setText(R.string.cancel);
    }

    /**
     * Same buttons as the progress layout, but the bar is hidden and the status text shown.
     */
    private void showWaitingState(LocalVideoViewHolder viewHolder) {
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.buttonLayout.setVisibility(View.VISIBLE);
        viewHolder.recordTimeText.setVisibility(View.VISIBLE);
        viewHolder.firstButton.setTag(ActionTag.TAG_PAUSE);
        viewHolder.secondButton.setTag(ActionTag.TAG_CANCEL);
        viewHolder.firstButton.setImageResource(R.drawable.float_video_pause);
        viewHolder.firstText.setText(R.string.stop_download);
        viewHolder.secondButton.setImageResource(R.drawable.float_video_close);
        viewHolder.secondText.setText(R.string.cancel);
    }

    /**
     * Like the waiting layout, except the first button starts instead of pausing.
     */
    private void showPausedState(LocalVideoViewHolder viewHolder) {
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.buttonLayout.setVisibility(View.VISIBLE);
        viewHolder.recordTimeText.setVisibility(View.VISIBLE);
        viewHolder.firstButton.setTag(ActionTag.TAG_START);
        viewHolder.secondButton.setTag(ActionTag.TAG_CANCEL);
        viewHolder.firstButton.setImageResource(R.drawable.float_video_play);
        viewHolder.firstText.setText(R.string.download_start);
        viewHolder.secondButton.setImageResource(R.drawable.float_video_close);
        viewHolder.secondText.setText(R.string.cancel);
    }

    /**
     * Sets exactly the same views and tags as showDefaultState.
     */
    private void showSharedState(LocalVideoViewHolder viewHolder) {
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.buttonLayout.setVisibility(View.VISIBLE);
        viewHolder.recordTimeText.setVisibility(View.VISIBLE);
        viewHolder.firstButton.setTag(ActionTag.TAG_SHARE);
        viewHolder.secondButton.setTag(ActionTag.TAG_DELETE);
        viewHolder.firstButton.setImageResource(R.drawable.float_video_share);
        viewHolder.firstText.setText(R.string.share);
        viewHolder.secondButton.setImageResource(R.drawable.float_video_delete);
        viewHolder.secondText.setText(R.string.delete);
    }

    private void showFailedState(LocalVideoViewHolder viewHolder) {
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.buttonLayout.setVisibility(View.VISIBLE);
        viewHolder.recordTimeText.setVisibility(View.VISIBLE);
        viewHolder.firstButton.setTag(ActionTag.TAG_REUPLOAD);
        viewHolder.secondButton.setTag(ActionTag.TAG_DELETE);
        viewHolder.firstButton.setImageResource(R.drawable.float_video_reshare);
        viewHolder.firstText.setText(R.string.retry);
        viewHolder.secondButton.setImageResource(R.drawable.float_video_delete);
        viewHolder.secondText.setText(R.string.delete);
    }

    /**
     * Only visibility changes here; icons, labels and tags stay from the previous bind.
     */
    private void showSharingState(LocalVideoViewHolder viewHolder) {
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.buttonLayout.setVisibility(View.GONE);
        viewHolder.recordTimeText.setVisibility(View.VISIBLE);
    }

    private void showDefaultState(LocalVideoViewHolder viewHolder) {
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.buttonLayout.setVisibility(View.VISIBLE);
        viewHolder.recordTimeText.setVisibility(View.VISIBLE);
        viewHolder.firstButton.setTag(ActionTag.TAG_SHARE);
        viewHolder.secondButton.setTag(ActionTag.TAG_DELETE);
        viewHolder.firstButton.setImageResource(R.drawable.float_video_share);
        viewHolder.firstText.setText(R.string.share);
        viewHolder.secondButton.setImageResource(R.drawable.float_video_delete);
        viewHolder.secondText.setText(R.string.delete);
    }

    /**
     * ViewHolder
     */
    static class LocalVideoViewHolder {
        ImageView thumbnail;
        View hdMarker;
        TextView nameText;
        /**
         * Shows a status message, or the share time in the default state; hidden in the progress
         * state.
         */
        TextView recordTimeText;
        ProgressBar progressBar;
        TextView sizeText;
        ImageButton firstButton;
        ImageButton secondButton;
        TextView firstText;
        TextView secondText;
        View videoLayout;
        View buttonLayout;

        /**
         * Each child is looked up once per inflated row, so later binds skip findViewById.
         */
        public LocalVideoViewHolder(View v) {
            thumbnail = (ImageView) v.findViewById(R.id.video_img);
            hdMarker = v.findViewById(R.id.video_HD_marker);
            nameText = (TextView) v.findViewById(R.id.video_name);
            recordTimeText = (TextView) v.findViewById(R.id.video_record_time);
            progressBar = (ProgressBar) v.findViewById(R.id.download_progressbar);
            sizeText = (TextView) v.findViewById(R.id.video_size);
            firstButton = (ImageButton) v.findViewById(R.id.first_button);
            secondButton = (ImageButton) v.findViewById(R.id.second_button);
            firstText = (TextView) v.findViewById(R.id.first_button_text);
            secondText = (TextView) v.findViewById(R.id.second_button_text);
            videoLayout = v.findViewById(R.id.video_layout);
            buttonLayout = v.findViewById(R.id.button_layout);
        }
    }

    /**
     * Stored as the view tag on the two action buttons, tying a click to the action of the row's
     * current state.
     */
    private enum ActionTag {
        TAG_START,
        TAG_PAUSE,
        TAG_CANCEL,
        TAG_SHARE,
        TAG_DELETE,
        TAG_REUPLOAD
    }

    /**
     * Interface
     */
    public interface OnVideoActionListener {
        void onItemClick(UserVideo video);

        /**
         * Called for both the start and pause buttons.
         */
        void togglePause(UserVideo video);

        void onCancel(UserVideo video);

        void onReupload(UserVideo video);

        void share(UserVideo video);

        void onDelete(UserVideo video);
    }
}
