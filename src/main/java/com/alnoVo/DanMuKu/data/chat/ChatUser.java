/*
 * A plain holder of a chat user's uin, nickname and avatar; the no-argument constructor leaves
 * them zero and null for the setters to fill.
 */
package com.alnoVo.DanMuKu.data.chat;

/** A user of a private chat: the account itself or the peer. */
public class ChatUser {
    private long uin;
    private String nickname;
    private String headImg;

    public ChatUser() {
    }

    /**
     * Fields are stored as given, with no checks.
     */
    public ChatUser(long uin, String nickname, String headImg) {
        this.uin = uin;
        this.nickname = nickname;
        this.headImg = headImg;
    }

    public long getUin() {
        return uin;
    }

    public void setUin(long uin) {
        this.uin = uin;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    /** Private chats have no groups, so nobody manages one. */
    public boolean isManager(long groupId) {
        return false;
    }
}
