/*
 * Wraps a server notification and forwards each getter to it, but keeps its own read flag, seeded
 * from the server's, so the flag can change locally.
 */
package com.alnoVo.DanMuKu.model.notification;

import android.content.Context;

import com.protocol.model.ProductApi;
import com.xmodgamesmax.R;

/**
 * A row of the notification centre (comments, likes and notices alike), as the server sent it,
 * with its read flag, which a tap sets here before the server hears of it.
 */
public class NotificationItem {
    private final ProductApi.Notification data;
    private boolean read;

    public NotificationItem(ProductApi.Notification data) {
        this.data = data;
        // Copied once; later setRead calls change only this field, never data.
        this.read = data.getRead();
    }

    public long getId() {
        return data.getId();
    }

    public long getOrderKey() {
        return data.getOrderKey();
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /** Seconds. */
    public int getTime() {
        return data.getTime();
    }

    public String getContent() {
        return data.getContent();
    }

    /** The post's text, its picture tags shown as "[Photo]". */
    public String getArticleText(Context context) {
        // The pattern matches "<image" followed by digits and ">". Example: "a<image12>b" becomes
        // "a", then the notification_photo string, then "b"; a tag without digits stays as it is.
        return data.getArticle().replaceAll("<image\\d+>", context.getString(R.string.notification_photo));
    }

    /**
     * Returns the server's board id under the name section.
     */
    public int getSectionId() {
        return data.getBoardId();
    }

    public int getPostId() {
        return data.getPostId();
    }

    public int getReplyId() {
        return data.getReplyId();
    }

    public ProductApi.NotificationUser getUser() {
        return data.getUser();
    }

    public ProductApi.CommentInfo getCommentInfo() {
        return data.getCommentInfo();
    }

    public int getType() {
        return data.getType();
    }

    public int getRefId() {
        return data.getRefId();
    }

    public int getRefType() {
        return data.getRefType();
    }
}
