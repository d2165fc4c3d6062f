/*
 * Feeds a list view with comment notification rows. The presenter replaces the rows with setItems
 * for a first page and adds to them with appendItems for later pages. getLastItemId gives the last
 * row's order key, which the presenter passes on as the cursor for the next page. getView reuses
 * row views through a holder kept in the view tag, then fills in the avatar, name, a shortened
 * comment, the article text, a relative time and a background that marks unread rows.
 */
package com.alnoVo.DanMuKu.View.Notification;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.Utils.FormatUtils;
import com.alnoVo.DanMuKu.model.notification.NotificationItem;
import com.xxlib.utils.EmojiParser;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.SpannableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class CommentAdapter extends BaseAdapter {

    /**
     * Raw List typed only by its initial ArrayList; the casts in getLastItemId and getView assume
     * each element is a NotificationItem.
     */
    private List items;
    private ImageLoader imageLoader;

    public CommentAdapter() {
        super();
        items = new ArrayList<NotificationItem>();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Clears before adding so a refresh replaces rows instead of stacking them;
     * notifyDataSetChanged makes the list redraw from the new contents.
     */
    public void setItems(List data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void appendItems(List data) {
        items.addAll(data);
        this.notifyDataSetChanged();
    }

    /**
     * Returns -1 when there are no rows, otherwise the last row's order key, not its position.
     */
    public long getLastItemId() {
        if (items.size() > 0) {
            return ((NotificationItem) items.get(items.size() - 1)).getOrderKey();
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The position serves as the id, so ids are not stable across setItems or appendItems.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        CommentViewHolder commentViewHolder;

        // Child views are inflated and looked up only for a new row; a recycled row brings its
        // holder back from the tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            commentViewHolder = new CommentViewHolder();
            convertView = View.inflate(viewGroup.getContext(), R.layout.item_listview_notification_comment, null);
            commentViewHolder.avatar = (ImageView) convertView.findViewById(R.id.user_icon);
            commentViewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
            commentViewHolder.commentText = (TextView) convertView.findViewById(R.id.comment_text);
            commentViewHolder.articleText = (TextView) convertView.findViewById(R.id.article_text);
            commentViewHolder.dateTimeText = (TextView) convertView.findViewById(R.id.date_time_text);
            convertView.setTag(commentViewHolder);
        } else {
            commentViewHolder = (CommentViewHolder) convertView.getTag();
        }
        final NotificationItem notificationItem = (NotificationItem) items.get(i);
        if (notificationItem != null) {
            this.imageLoader.displayImage(notificationItem.getUser().getAvatarUrl(), commentViewHolder.avatar, R.drawable.chat_unset_head_icon);
            commentViewHolder.userName.setText(notificationItem.getUser().getNickname());
            final Context ctx = viewGroup.getContext();
            final int truncateCount = 50;
            // Emoji parsing runs before truncation, so both the length limit and the
            // special-content pattern see the parsed text.
            String finalCommentString = EmojiParser.getInstance(ctx).parse(notificationItem.getContent());
            finalCommentString = truncateText(finalCommentString, truncateCount);
            final SpannableString specialContentSpan = SpannableUtils.toSpannable(ctx, finalCommentString);

            // The [Photo] prefix is added after truncation, so it does not count toward the
            // 50-character limit.
            if (notificationItem.getCommentInfo().getImageCount() > 0) {
                final SpannableString imageSpan = SpannableUtils.toSpannable(ctx, "[Photo]" + finalCommentString);
                commentViewHolder.commentText.setText(imageSpan);
            } else {
                commentViewHolder.commentText.setText(specialContentSpan);
            }

            final SpannableString articleSpan = SpannableUtils.toSpannable(ctx, EmojiParser.getInstance(ctx).parse(notificationItem.getArticleText(ctx)));
            commentViewHolder.articleText.setText(articleSpan);
            commentViewHolder.dateTimeText.setText(FormatUtils.formatSecondsRelativeText(notificationItem.getTime()));
            // Both branches set a background because a recycled row may still carry the colour of
            // the item it showed last.
            if (notificationItem.isRead()) {
                convertView.setBackgroundResource(R.color.Transparent);
            } else {
                convertView.setBackgroundResource(R.color.Transparent_White_10);
            }
        }
        return convertView;
    }

    // 截断文本，每个匹配到的特殊内容按4个字符计算
    private String truncateText(String rawString, final int truncateLength){
        // Strings of 50 characters or fewer come back unchanged. A longer one may also come back
        // whole, since a match weighs 4 however long it is: ten 8-character matches make 80
        // characters but weigh only 40.
        if (rawString.length() > truncateLength) {
            int specialMatchCount = 0, currentIndex = 0;
            final Matcher matched = SpannableUtils.SPECIAL_PATTERN.matcher(rawString);
            while (matched.find()) {
                // Adds the plain chars since the previous match, plus this match's weight.
                // The match that reaches the limit is left out: the cut falls at its start, or
                // where the plain chars before it reach the limit.
                specialMatchCount += matched.start() - currentIndex + 4;
                if (specialMatchCount >= truncateLength) {
                    // Example with a limit of 50: a weight of 48, then 10 plain characters and a
                    // match, gives 62, so the cut moves back 62 - 54 = 8 characters from the match
                    // start, to the point where the weight reaches 50. A total of 54 or less puts
                    // the cut at the match start.
                    currentIndex = matched.start() + Math.min(0, truncateLength + 4 - specialMatchCount);
                    break;
                }
                currentIndex = matched.end();
            }
            // A cut here lies after the previous match's end and at or before the start of the
            // match that crossed the limit, so no matched span is split.
            if (specialMatchCount >= truncateLength) {
                rawString = rawString.substring(0, currentIndex) + "...";
            } else if (rawString.length() + specialMatchCount - currentIndex >= truncateLength) {
                // No match crossed the limit, so the weight is the weight up to the last match end
                // plus the plain characters after it. Example: a 60-character string with one
                // 6-character match at index 10 weighs 14 up to index 16 and 58 in total, and it
                // is cut at 16 + 50 - 14 = 52.
                rawString = rawString.substring(0, currentIndex + truncateLength - specialMatchCount) + "...";
            }
        }
        return rawString;
    }

    /**
     * Holds a row's child views so getView can refill a recycled row without searching for them
     * again.
     */
    static class CommentViewHolder {
        ImageView avatar;
        TextView userName;
        TextView commentText;
        TextView articleText;
        TextView dateTimeText;
    }
}
