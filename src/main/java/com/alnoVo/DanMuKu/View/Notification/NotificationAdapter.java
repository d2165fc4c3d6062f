/*
 * Backs the notification list with an ArrayList of NotificationItem entries. setItems replaces the
 * contents and appendItems adds a page at the end, and each is followed by notifyDataSetChanged so
 * the list redraws. getView inflates a row only when no recycled view is given, caches its four
 * child views in a ViewHolder tag, then binds avatar, nickname, text, relative time and a
 * read-state background. getLastItemId supplies the cursor for the next page.
 */
package com.alnoVo.DanMuKu.View.Notification;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.Utils.FormatUtils;
import com.alnoVo.DanMuKu.model.notification.NotificationItem;
import com.xxlib.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    /**
     * Raw list, cast to NotificationItem on each read. setItems and appendItems copy the passed
     * elements in, so later changes to the caller's list are not seen here.
     */
    private List items = new ArrayList();
    private ImageLoader imageLoader = ImageLoader.getInstance();


    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void appendItems(List items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public long getLastItemId() {
        // The order key of the last row serves as the cursor for loading the next page, and -1
        // stands for an empty list.
        return items.size() > 0 ? ((NotificationItem) items.get(items.size() - 1)).getOrderKey() : -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setItems calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_listview_notification_notice,null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
            viewHolder.noticeText = (TextView) convertView.findViewById(R.id.notice_text);
            viewHolder.dateTimeText = (TextView) convertView.findViewById(R.id.date_time_text);
            convertView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        NotificationItem notice = (NotificationItem) items.get(position);
        if (notice != null) {
            this.imageLoader.displayImage(notice.getUser().getAvatarUrl(), holder.userIcon, R.drawable.chat_unset_head_icon);
            holder.userName.setText(notice.getUser().getNickname());
            holder.noticeText.setText(notice.getContent());
            holder.dateTimeText.setText(FormatUtils.formatSecondsRelativeText(notice.getTime()));

            // Both branches set a background because rows are recycled: an unread row reused for a
            // read item would otherwise keep the 10% white tint.
            if (notice.isRead()) {
                convertView.setBackgroundResource(R.color.Transparent);
            } else {
                convertView.setBackgroundResource(R.color.Transparent_White_10);
            }
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView userIcon;
        TextView userName;
        TextView noticeText;
        TextView dateTimeText;
    }
}
