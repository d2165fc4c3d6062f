/*
 * Feeds the list view with like notification rows. setItems replaces the rows for a first page,
 * appendItems adds a later page, and getLastItemId returns the last row's order key as the paging
 * cursor, or -1 when there are no rows. getView reuses row views through a holder kept in the tag
 * and fills in the avatar, name, article text, relative time and an unread background; unlike the
 * comment rows, there is no comment text.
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

public class LikeAdapter extends BaseAdapter {

    /**
     * Caches a row's child views so a recycled row is refilled without new lookups.
     */
    static class LikeViewHolder {
        ImageView avatar;
        TextView userName;
        View likeIcon;
        TextView articleText;
        TextView dateTimeText;
    }

    /**
     * Elements are cast to NotificationItem whenever they are read.
     */
    private List items;
    private ImageLoader imageLoader;

    public LikeAdapter() {
        super();
        items = new ArrayList<NotificationItem>();
        imageLoader = ImageLoader.getInstance();
    }

    public void setItems(List data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void appendItems(List data) {
        items.addAll(data);
        this.notifyDataSetChanged();
    }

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

    @Override
    public long getItemId(int i) {
        // Positions serve as ids, so ids are not stable across setItems or appendItems.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        LikeViewHolder likeViewHolder;

        // A new row stores its holder in the tag; the read below then serves both new and recycled
        // rows.
        if (convertView == null) {
            convertView = View.inflate(viewGroup.getContext(), R.layout.item_listview_notification_like, null);
            likeViewHolder = new LikeViewHolder();
            likeViewHolder.avatar = (ImageView) convertView.findViewById(R.id.user_icon);
            likeViewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
            likeViewHolder.likeIcon = convertView.findViewById(R.id.icon_zan);
            likeViewHolder.articleText = (TextView) convertView.findViewById(R.id.article_text);
            likeViewHolder.dateTimeText = (TextView) convertView.findViewById(R.id.date_time_text);
            convertView.setTag(likeViewHolder);
        }
        likeViewHolder = (LikeViewHolder) convertView.getTag();
        final NotificationItem notificationItem = (NotificationItem) items.get(i);

        if (notificationItem != null) {
            this.imageLoader.displayImage(notificationItem.getUser().getAvatarUrl(), likeViewHolder.avatar, R.drawable.chat_unset_head_icon);
            likeViewHolder.userName.setText(notificationItem.getUser().getNickname());
            final Context ctx = viewGroup.getContext();
            final SpannableString articleSpan = SpannableUtils.toSpannable(ctx, EmojiParser.getInstance(ctx).parse(notificationItem.getArticleText(ctx)));
            likeViewHolder.articleText.setText(articleSpan);
            likeViewHolder.dateTimeText.setText(FormatUtils.formatSecondsRelativeText(notificationItem.getTime()));
            // Both branches set a background because a recycled row keeps the background of its
            // previous item.
            if (notificationItem.isRead()) {
                convertView.setBackgroundResource(R.color.Transparent);
            } else {
                convertView.setBackgroundResource(R.color.Transparent_White_10);
            }
        }
        return convertView;
    }
}
