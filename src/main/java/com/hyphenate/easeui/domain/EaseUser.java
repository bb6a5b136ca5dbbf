package com.hyphenate.easeui.domain;

/**
 * A contact: the user name, and the name shown for it (the nickname given to the contact list,
 * else the user name).
 */
public class EaseUser {

    private final String username;

    private String nickname;

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The shown name; the user name when no nickname is set.
     */
    public String getNickname() {
        return nickname == null || nickname.length() == 0 ? username : nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
