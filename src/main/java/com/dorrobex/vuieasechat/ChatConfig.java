/*
 * Static send settings: sendEnable starts true, and sendListener stays null until something
 * assigns it.
 */
package com.dorrobex.vuieasechat;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * 聊天页面发送设置 (setSendEnable, addSendListener)
 */
public class ChatConfig {
    public static boolean sendEnable = true;
    public static UZModuleContext sendListener;
}
