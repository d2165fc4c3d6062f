/*
 * Serializable bean of the user's profile fields, each read and written through its own getter and
 * setter.
 */
package com.alnoVo.Model;

import java.io.Serializable;

/** The logged-in user's profile; sex 1 male, 2 female, 3 not specified. */
public class UserInfo implements Serializable {
    /**
     * Fixed, so a stored profile still reads back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String username;
    private String email;
    private String nickname;
    private String bHeadImg;
    /**
     * Starts at 0 until setSex is called, a value outside 1 to 3; setSex takes any int without
     * checking.
     */
    private int sex;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getbHeadImg() {
        return bHeadImg;
    }

    public void setbHeadImg(String bHeadImg) {
        this.bHeadImg = bHeadImg;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }
}
