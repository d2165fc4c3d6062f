/*
 * Backs the comment list of a post's detail page with an in-memory list of Comment messages.
 * setItems replaces the list, addItems appends loaded pages, and addComment appends the user's own
 * new comment while counting it in localCount. getView fills each row and rebinds every field and
 * both listeners, so recycled rows never keep another comment's data.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoVo.Utils.FormatUtils;
import com.proto.forum.ForumProtos;
import com.xmodgamesmax.R;
import com.xxlib.utils.EmojiParser;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.SpannableUtils;

import java.util.ArrayList;
import java.util.List;

/** The comments of the post detail: author, floor, time, text (a reply names whom it answers), picture. */
public class CommentAdapter extends BaseAdapter {
    public interface OnCommentActionListener {
        void onCommentLongClick(int position, ForumProtos.Comment comment);

        void onCommentClick(int position, ForumProtos.Comment comment);
    }

    private final Context context;
    private final OnCommentActionListener listener;
    private final List<ForumProtos.Comment> comments = new ArrayList<ForumProtos.Comment>();
    /**
     * How many entries were added through addComment since the last setItems or clear, so a caller
     * can tell them apart from the entries of loaded pages.
     */
    private int localCount;

    public CommentAdapter(Context context, OnCommentActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Resets localCount along with the list, because the new list replaces everything added
     * before.
     */
    public void setItems(List list) {
        comments.clear();
        localCount = 0;
        addItems(list);
    }

    /**
     * The list's elements must be Comment messages; they are appended after any existing ones.
     */
    public void addItems(List list) {
        comments.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        comments.clear();
        localCount = 0;
        notifyDataSetChanged();
    }

    /** A comment the user just posted from this page (not from a loaded page). */
    public void addComment(ForumProtos.Comment comment) {
        comments.add(comment);
        localCount++;
        notifyDataSetChanged();
    }

    public int getLocalCount() {
        return localCount;
    }

    public void removeItem(ForumProtos.Comment comment) {
        comments.remove(comment);
        notifyDataSetChanged();
    }

    public ForumProtos.Comment getComment(int position) {
        return comments.get(position);
    }

    public ForumProtos.Comment getLastComment() {
        return comments.isEmpty() ? null : comments.get(comments.size() - 1);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The server's comment id serves as the row id.
        return comments.get(position).getCommentId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so everything below is set on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_forum_comment, parent, false);
        }
        final ForumProtos.Comment comment = comments.get(position);
        ((TextView) convertView.findViewById(R.id.tv_comment_author)).setText(comment.getAuthor().getName());
        ((TextView) convertView.findViewById(R.id.tv_comment_floor)).setText(context.getString(R.string.comment_floor, comment.getFloor()));
        ((TextView) convertView.findViewById(R.id.tv_comment_time)).setText(FormatUtils.formatSecondsRelativeText(comment.getTime()));
        String text = EmojiParser.getInstance(context).parse(comment.getContent());
        // A reply, one with a positive replyId, reads as the reply label, the name of the user it
        // answers, a colon and then the text.
        if (comment.getReplyId() > 0) {
            text = context.getString(R.string.reply) + comment.getReplyUser().getName() + ": " + text;
        }
        ((TextView) convertView.findViewById(R.id.tv_comment_content)).setText(SpannableUtils.toSpannable(context, text));
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_comment_image);
        if (comment.getImageCount() > 0) {
            image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(comment.getImage(0).getUrl(), image, R.drawable.chat_image_default);
        } else {
            // Hidden explicitly so a recycled row does not keep the previous comment's picture.
            image.setVisibility(View.GONE);
        }
        // Listeners are bound anew each time so they carry this row's position and comment, not
        // those of the row's previous use.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentClick(position, comment);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onCommentLongClick(position, comment);
                // Returning true consumes the long press, so a click is not also delivered.
                return true;
            }
        });
        return convertView;
    }
}
