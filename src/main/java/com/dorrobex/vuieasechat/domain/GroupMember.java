package com.dorrobex.vuieasechat.domain;

/**
 * One member shown in the group details grid: the shown name (nickname, else the id) and the
 * avatar URL or path ("" when there is none).
 */
public class GroupMember {

    private final String name;

    private final String avatar;

    public GroupMember(String name, String avatar) {
        this.name = name;
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
