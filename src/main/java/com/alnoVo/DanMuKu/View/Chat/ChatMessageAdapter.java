/*
 * Backs a chat ListView by holding an ordered list of ChatMessage objects and binding each one to
 * a left or right row layout, depending on whether the sender's uin equals the current user id.
 * Alongside the list it keeps three derived structures: the positions that show a time header, a
 * map from uin to sender used for names and avatars, and a map from local id to messages still in
 * the sending state, which the send-result callbacks consume. Adding and removing messages
 * recompute or extend the header positions and refresh the list. The click listeners attached in
 * getView read the row position from view tags that bindMessage sets on every bind.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Widget.ExpressionUtils;
import com.alnoVo.DanMuKu.data.chat.ChatMessage;
import com.alnoVo.DanMuKu.data.chat.ChatUser;
import com.xxlib.utils.EmojiParser;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.SpannableUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageAdapter extends BaseAdapter {
    /**
     * Caches the row's child views once, at inflation, so rebinding a recycled row skips
     * findViewById; stateView and stateText are null in layouts that lack them.
     */
    static class MessageViewHolder {
        TextView timeText;
        ImageView avatarImage;
        TextView nameText;
        ImageView gradeIcon;
        TextView messageText;
        ImageView messageImage;
        ImageView expressionImage;
        MessageStateView stateView;
        View stateText;
    }

    public interface OnAvatarClickListener {
        void onAvatarClick(ChatMessage message);
    }

    public interface OnMessageDeleteListener {
        void onMessageDelete(ChatMessage message);
    }

    private OnMessageDeleteListener itemDeleteListener;
    private OnAvatarClickListener avatarClickCallback;
    private long currentUserId;
    private boolean managerMode = false;
    /**
     * Clicking a failed message's state view removes that message from the list by its tagged
     * position and hands it to the delete listener, then recomputes header positions because every
     * later index shifts down by one; nothing happens without a listener.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemDeleteListener != null) {
                itemDeleteListener.onMessageDelete((ChatMessage) messages.remove(((Integer) view.getTag()).intValue()));
                updateTimeMarkers();
            }
        }
    };
    /**
     * Reports the message whose position bindMessage stored on the avatar view as its tag.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (avatarClickCallback != null) {
                avatarClickCallback.onAvatarClick((ChatMessage) messages.get(((Integer) view.getTag()).intValue()));
            }
        }
    };
    private List messages = new ArrayList();
    /**
     * Keys are message positions, appended in ascending order so append stays cheap; a position is
     * present only if that row shows a time header.
     */
    private SparseBooleanArray timeMarkerFlags = new SparseBooleanArray();
    /**
     * Keyed by local id; holds only messages whose send state is 1, until updateSendState or
     * updateSendResult removes them.
     */
    private Map pendingMessages = new HashMap();
    private Map senderMap = new HashMap();
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Prepending shifts every existing index, so the header positions and the sender map are
     * rebuilt from scratch rather than extended.
     */
    public void addMessages(List list, boolean atFront) {
        if (atFront) {
            this.messages.addAll(0, list);
        } else {
            this.messages.addAll(list);
        }
        for (ChatMessage message : (List<ChatMessage>) list) {
            if (message.getSendState() == 1) {
                this.pendingMessages.put(message.getLocalId(), message);
            }
        }
        updateTimeMarkers();
        rebuildSenderMap();
        notifyDataSetChanged();
    }

    // a time header is shown when more than 300 has passed since the last shown one
    private void updateTimeMarkers() {
        this.timeMarkerFlags.clear();
        // Starting from 0 means the first message gets a header whenever its time exceeds 300. For
        // example, times 1000, 1200 and 1400 mark positions 0 and 2: 1200 is only 200 after 1000,
        // but 1400 is 400 after the last marked time, not after 1200.
        int timestamp = 0;
        for (int i = 0; i < this.messages.size(); i++) {
            ChatMessage message = (ChatMessage) this.messages.get(i);
            if (message.getTime() - timestamp > 300L) {
                this.timeMarkerFlags.append(i, true);
                timestamp = message.getTime();
            }
        }
    }

    public void setCurrentUserId(long userId) {
        // View types depend on this id, so the rows are redrawn.
        this.currentUserId = userId;
        notifyDataSetChanged();
    }

    /**
     * Later messages overwrite earlier ones with the same uin, so each uin maps to the user object
     * from its last message in the list.
     */
    private void rebuildSenderMap() {
        this.senderMap.clear();
        for (int i = 0; i < this.messages.size(); i++) {
            ChatUser sender = ((ChatMessage) this.messages.get(i)).getUser();
            if (sender != null) {
                this.senderMap.put(Long.valueOf(sender.getUin()), sender);
            }
        }
    }

    public void updateSendState(long messageSeq, int state) {
        // The argument is looked up among the local-id keys stored by addMessage and addMessages;
        // an unknown or already-resolved key does nothing and triggers no redraw.
        ChatMessage message = (ChatMessage) this.pendingMessages.remove(Long.valueOf(messageSeq));
        if (message != null) {
            message.setSendState(state);
            notifyDataSetChanged();
        }
    }

    /**
     * Same lookup as updateSendState, and additionally records the server-assigned message id
     * before redrawing.
     */
    public void updateSendResult(long messageSeq, int state, String messageId) {
        ChatMessage message = (ChatMessage) this.pendingMessages.remove(Long.valueOf(messageSeq));
        if (message != null) {
            message.setMessageId(messageId);
            message.setSendState(state);
            notifyDataSetChanged();
        }
    }

    public void addMessage(ChatMessage message) {
        this.messages.add(message);
        // Extends the headers incrementally by comparing only with the time of the last marked
        // message. With times 1000 marked and a new message at 1350, 350 > 300 adds a header at
        // the new last index. An empty marker set marks position 0 unconditionally.
        if (this.timeMarkerFlags.size() > 0) {
            int lastTimestamp = ((ChatMessage) this.messages.get(this.timeMarkerFlags.keyAt(this.timeMarkerFlags.size() - 1))).getTime();
            if (message.getTime() - lastTimestamp > 300L) {
                this.timeMarkerFlags.append(this.messages.size() - 1, true);
            }
        } else {
            this.timeMarkerFlags.append(0, true);
        }
        ChatUser sender = message.getUser();
        // A newly added sender replaces any earlier user object for the same uin, so older rows
        // then show this newer name and avatar.
        this.senderMap.put(Long.valueOf(sender.getUin()), sender);
        if (message.getSendState() == 1) {
            this.pendingMessages.put(message.getLocalId(), message);
        }
        notifyDataSetChanged();
    }

    public void removeMessage(long messageSeq) {
        for (int i = 0; i < this.messages.size(); i++) {
            // Only the first message with a matching seq is removed; the sender map and pending
            // map are left as they are.
            if (((ChatMessage) this.messages.get(i)).getSeq() == messageSeq) {
                this.messages.remove(i);
                updateTimeMarkers();
                notifyDataSetChanged();
                return;
            }
        }
    }

    public void updateMessageSeq(long msgId, long messageSeq) {
        for (int i = 0; i < this.messages.size(); i++) {
            // Sets seq on the first message with this local id, which removeMessage later matches
            // on; bindMessage never shows seq, so no redraw is needed.
            if (((ChatMessage) this.messages.get(i)).getLocalId() == msgId) {
                ((ChatMessage) this.messages.get(i)).setSeq(messageSeq);
                return;
            }
        }
    }

    public void setManagerMode(boolean flag) {
        // No redraw is requested; the grade icon follows the new mode on each row's next bind.
        this.managerMode = flag;
    }

    public void setOnAvatarClickListener(OnAvatarClickListener callback) {
        this.avatarClickCallback = callback;
    }

    public int getItemViewType(int i) {
        ChatUser sender = ((ChatMessage) this.messages.get(i)).getUser();
        // Type 1 (own message, right layout) only when a sender exists and its uin matches
        // currentUserId; otherwise type 0 (left layout).
        return (sender == null || sender.getUin() != this.currentUserId) ? 0 : 1;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public int getCount() {
        return this.messages.size();
    }

    public Object getItem(int i) {
        return this.messages.get(i);
    }

    public long getItemId(int i) {
        // The position itself serves as the id, so ids are not stable when messages are prepended
        // or removed.
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given; ListView recycles per view type,
        // so a recycled holder always matches the left or right layout that type requires.
        if (convertView == null) {
            if (getItemViewType(position) == 0) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.float_view_chat_base_chat_message_left, parent, false);
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.float_view_chat_base_chat_message_right, parent, false);
            }
            MessageViewHolder holder = new MessageViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.base_chat_message_time);
            holder.nameText = (TextView) convertView.findViewById(R.id.base_chat_message_name);
            holder.gradeIcon = (ImageView) convertView.findViewById(R.id.base_chat_message_grade_icon);
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.base_chat_message_icon);
            holder.messageText = (TextView) convertView.findViewById(R.id.base_chat_message_msg_text);
            holder.messageImage = (ImageView) convertView.findViewById(R.id.base_chat_message_msg_image);
            holder.expressionImage = (ImageView) convertView.findViewById(R.id.base_chat_message_msg_expression);
            holder.stateView = (MessageStateView) convertView.findViewById(R.id.base_chat_message_send_state);
            holder.stateText = convertView.findViewById(R.id.base_chat_message_send_state_text);
            holder.avatarImage.setOnClickListener(this.avatarClickListener);
            if (holder.stateView != null) {
                holder.stateView.setOnClickListener(this.deleteClickListener);
            }
            convertView.setTag(holder);
        }
        bindMessage((MessageViewHolder) convertView.getTag(), position, parent.getContext());
        return convertView;
    }

    private void bindMessage(MessageViewHolder holder, int position, Context context) {
        ChatMessage message = (ChatMessage) this.messages.get(position);
        // Tags are refreshed on every bind because recycled views carry the position of their
        // previous row.
        holder.avatarImage.setTag(Integer.valueOf(position));
        switch (message.getType()) {
            case 1: {
                // Emoji codes in the text are parsed into a spannable before display.
                SpannableString text = SpannableUtils.toSpannable(context, EmojiParser.getInstance(context).parse(message.getContent()));
                holder.messageText.setText(text);
                holder.messageText.setVisibility(View.VISIBLE);
                holder.messageImage.setVisibility(View.GONE);
                holder.expressionImage.setVisibility(View.GONE);
                break;
            }
            case 3: {
                this.imageLoader.displayImage(ChatUtils.buildImageUrl(message.getContent(), message.getImageWidth(), message.getImageHeight()), holder.messageImage, R.drawable.chat_image_default);
                holder.messageText.setVisibility(View.GONE);
                holder.expressionImage.setVisibility(View.GONE);
                holder.messageImage.setVisibility(View.VISIBLE);
                break;
            }
            case 4: {
                holder.expressionImage.setVisibility(View.VISIBLE);
                holder.messageText.setVisibility(View.GONE);
                holder.messageImage.setVisibility(View.GONE);
                // Unknown sticker ids (-1) fall back to the default chat image.
                int expressionRes = ExpressionUtils.getExpressionResId(message.getStickerId());
                if (expressionRes != -1) {
                    holder.expressionImage.setImageResource(expressionRes);
                    break;
                }
                holder.expressionImage.setImageResource(R.drawable.chat_image_default);
                break;
            }
            default:
                break;
        }
        ChatUser sender = message.getUser();
        if (sender != null) {
            // system notice sender
            if (sender.getUin() == 995925L) {
                holder.nameText.setText(R.string.app_name);
                holder.avatarImage.setImageResource(R.drawable.chat_notice_default_icon);
            } else {
                // The displayed name and avatar come from the sender map, not from the message's
                // own user object, so all rows for one uin show the same details.
                sender = (ChatUser) this.senderMap.get(Long.valueOf(sender.getUin()));
                if (sender != null) {
                    holder.nameText.setText(sender.getNickname());
                    String avatarUrl = sender.getHeadImg();
                    // An empty avatar URL shows the unset-head icon, while a URL shows the default
                    // head icon until the image loads.
                    if (TextUtils.isEmpty(avatarUrl)) {
                        holder.avatarImage.setImageResource(R.drawable.chat_unset_head_icon);
                    } else {
                        this.imageLoader.displayImage(avatarUrl, holder.avatarImage, R.drawable.chat_default_head_icon);
                    }
                }
            }
            // The grade icon is shown only in manager mode, and only for senders who are managers
            // of this message's group.
            if (this.managerMode && sender.isManager(message.getGroupId())) {
                holder.gradeIcon.setVisibility(View.VISIBLE);
            } else {
                holder.gradeIcon.setVisibility(View.GONE);
            }
        } else {
            holder.nameText.setText("");
            holder.avatarImage.setImageResource(R.drawable.chat_unset_head_icon);
            holder.gradeIcon.setVisibility(View.GONE);
        }
        // Positions absent from the marker array read as false, so those rows hide the time.
        if (this.timeMarkerFlags.get(position, false)) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(ChatUtils.formatTime(message.getTime()));
        } else {
            holder.timeText.setVisibility(View.GONE);
        }
        if (holder.stateView != null) {
            holder.stateView.setTag(Integer.valueOf(position));
            // State 2 is failed and the only clickable state, which is what lets
            // deleteClickListener act; state 1 is sending, and anything else is shown as sent.
            if (message.getSendState() == 2) {
                holder.stateView.setClickable(true);
                holder.stateView.showFailed();
            } else if (message.getSendState() == 1) {
                holder.stateView.setClickable(false);
                holder.stateView.showSending();
            } else {
                holder.stateView.setClickable(false);
                holder.stateView.showSent();
            }
            // The extra state text appears only for failed messages.
            holder.stateText.setVisibility(message.getSendState() == 2 ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnMessageDeleteListener(OnMessageDeleteListener deleteListener) {
        this.itemDeleteListener = deleteListener;
    }
}
