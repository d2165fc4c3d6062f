/*
 * Shows a list of forum posts that carry videos, one row each with cover, HD mark, title, date,
 * like and comment counts and a share button. The caller hands over the list through setItems.
 * getView reads each post's video meta and info and fills a cached view holder. Share clicks pass
 * the whole post to the optional listener, and row clicks pass only the video URL.
 */
package com.alnoVo.DanMuKu.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.proto.forum.ForumProtos.ForumPost;
import com.proto.forum.ForumProtos.Video;
import com.proto.forum.ForumProtos.VideoInfo;
import com.xmodgamesmax.R;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SharedVideoAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until setItems gets a non-null list; until then getCount reports 0.
     */
    private ArrayList items;
    private OnSharedVideoListener listener;
    private ImageLoader imageLoader;

    public SharedVideoAdapter(Context context, OnSharedVideoListener listener) {
        this.context = context;
        this.listener = listener;
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Publics
     */
    public void setItems(List items) {
        // A null argument keeps the current list but still refreshes. The list is held by
        // reference, not copied, and must be an ArrayList or the cast throws ClassCastException.
        if (items != null) {
            this.items = (ArrayList) items;
        }
        notifyDataSetChanged();
    }

    /**
     * Override
     */
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items == null ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SharedVideoViewHolder viewHolder = null;
        if (view == null) {
            view = View.inflate(context, R.layout.item_danmuku_screenrecord_sharedvideo, null);
            viewHolder = new SharedVideoViewHolder(context, view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (SharedVideoViewHolder) view.getTag();
        }
        final ForumPost forumPost = (ForumPost) items.get(i);
        Video videoMeta = forumPost.getVideo();
        final VideoInfo video = videoMeta.getVideoInfo();
        // Resetting to grey first keeps a recycled row from showing the previous post's cover when
        // this post has no cover URL.
        viewHolder.thumbnail.setImageResource(R.color.Grey);

        // Thumbnail
        if (video.hasCoverUrl()) {
            // The grey placeholder stays until the image is loaded.
            imageLoader.displayImage(video.getCoverUrl(), viewHolder.thumbnail, R.color.Grey);
        }
        // Any non-zero HD flag shows the marker.
        viewHolder.hdMarker.setVisibility(videoMeta.getHdFlag() != 0 ? View.VISIBLE : View.GONE);
        // Name
        String name = forumPost.getTitle();
        viewHolder.nameText.setText(TextUtils.isEmpty(name) ? "" : name);
        // Time
        String recordTime = TimeUtils.formatTime(forumPost.getTime(), TimeUtils.FORMAT_DATE);
        viewHolder.recordTimeText.setText(TextUtils.isEmpty(recordTime) ? "" : recordTime);
        // Count
        viewHolder.likeCountText.setText(forumPost.getZanCount() + "");
        viewHolder.commentCountText.setText(forumPost.getCommentCount() + "");

        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, and the click is then ignored.
                if (listener != null) {
                    listener.share(forumPost);
                }
            }
        });
        viewHolder.videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Only the video's URL is passed on, not the whole post.
                    listener.onVideoClick(video.getUrl());
                }
            }
        });

        return view;
    }

    /**
     * ViewHolder
     */
    static class SharedVideoViewHolder {
        ImageView thumbnail;
        TextView nameText;
        View hdMarker;
        TextView recordTimeText;
        TextView likeCountText;
        TextView commentCountText;
        ImageView shareButton;
        View videoLayout;

        /**
         * Each child is looked up once per inflated row, so later binds skip findViewById.
         */
        public SharedVideoViewHolder(Context context, View v) {
            thumbnail = (ImageView) v.findViewById(R.id.video_img);
            nameText = (TextView) v.findViewById(R.id.video_name);
            recordTimeText = (TextView) v.findViewById(R.id.video_record_time);
            likeCountText = (TextView) v.findViewById(R.id.like_count);
            commentCountText = (TextView) v.findViewById(R.id.comment_count);
            shareButton = (ImageView) v.findViewById(R.id.video_share);
            videoLayout = v.findViewById(R.id.video_layout);
            hdMarker = v.findViewById(R.id.video_HD_marker);
        }
    }

    /**
     * Interface
     */
    public interface OnSharedVideoListener {
        void onVideoClick(String videoUrl);

        void share(ForumPost video);
    }
}
