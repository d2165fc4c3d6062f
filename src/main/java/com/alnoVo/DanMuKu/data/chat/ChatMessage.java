/*
 * Holds one private chat message as ChatDbManager stores and reads it, with its sender as a
 * ChatUser; fields are set one by one through setters, with no checks.
 */
package com.alnoVo.DanMuKu.data.chat;

/**
 * A private chat message. type 1 text, 3 image (content: a local path until sent, then the
 * server's URL), 4 sticker (stickerId). outgoing 1: sent by this account. sendState 0 sent,
 * 1 sending, 2 failed. time in seconds. localId is the row of ChatDbManager, seq the server's.
 */
public class ChatMessage {
    /**
     * Stays 0 until insertMessage sets the row id.
     */
    private long localId;
    /**
     * ChatDbManager.insertReceived deduplicates by this value, and updateMessageSent sets it once
     * the server takes an outgoing message.
     */
    private long seq;
    private long targetUin;
    private int type;
    private String content;
    private int stickerId;
    /**
     * An int of seconds; loadMessages reads it with getInt.
     */
    private int time;
    /**
     * ChatDbManager.updateConversation counts any value other than 1 as unread.
     */
    private int outgoing;
    private int sendState;
    /**
     * Set by callers but not part of the stored row.
     */
    private String messageId;
    /**
     * Not stored; loadMessages leaves it null.
     */
    private ChatUser user;

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public long getTargetUin() {
        return targetUin;
    }

    public void setTargetUin(long targetUin) {
        this.targetUin = targetUin;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStickerId() {
        return stickerId;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getOutgoing() {
        return outgoing;
    }

    public void setOutgoing(int outgoing) {
        this.outgoing = outgoing;
    }

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /** The server sends no picture sizes: a picture shows at its own size. */
    public int getImageWidth() {
        return 0;
    }

    public int getImageHeight() {
        return 0;
    }

    /** Private chats have no group. */
    public long getGroupId() {
        return 0;
    }

    public ChatUser getUser() {
        return user;
    }

    public void setUser(ChatUser user) {
        this.user = user;
    }
}
