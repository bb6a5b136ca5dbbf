/*
 * Holds the module's settings as public static fields, with no accessors and no locking. The
 * JavaScript methods write them and the screens read them directly, so each value lasts as long as
 * the process and a screen sees whatever was set last. Pairs such as chat_title and
 * chat_title_config keep two sources apart: EaseChatFragment reads the chat value first and falls
 * back to the configureChat value.
 */
package com.hyphenate.easeui;

import com.dorrobex.vuieasechat.ui.ChatListActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * The module's settings, set by the UIEaseChat JavaScript methods and read by the screens.
 */
public class Configs {
    /**
     * These listener contexts stay null until their JavaScript method registers them.
     * EaseChatFragment answers AvatarListener, RecordButtonListener and mChatListenerModule only
     * when they are set.
     */
    public static UZModuleContext mAlwaysContext;
    public static UZModuleContext mChatListenerModule;
    public static UZModuleContext mGroupListenerContext;
    public static UZModuleContext rightButtonListener;
    public static UZModuleContext AvatarListener;
    public static UZModuleContext RecordButtonListener;

    public static ChatListActivity ChatListActivity;
    public static android.app.Activity ContactsActivity;

    //聊天页面导航栏 (configureChat)
    public static String chat_title_config;
    public static String chat_titleColor_config;
    public static String chat_bgColor_config;
    public static boolean statusBarAppearance_config;
    public static String navigationBarBg_config;
    public static String backImg_config;
    //聊天页面导航栏 (chat)
    public static String chat_title;
    public static String chat_titleColor;
    public static String chat_bgColor;
    public static boolean statusBarAppearance;
    public static String navigationBarBg;
    public static String backImg;

    public static String chat_bg;
    public static boolean chat_isPic;
    public static String chat_avatar;
    public static String chat_groupAvatar;
    public static String chat_nickname;

    /**
     * JSON settings handed in from JavaScript; each stays null until it is set.
     */
    public static JSONObject avatarJson;
    public static JSONObject revealAvatarJson;
    public static JSONObject groupAvatarJson;
    public static JSONObject nicknameJson;
    public static JSONObject chatJson;
    public static JSONObject chatListNicknameJson;
    public static JSONObject contactJson;
    public static JSONObject contactsListNicknameJson;
    public static JSONObject rightButtonInfoJson;
    public static JSONObject historyButtonInfo;

    /**
     * These are the defaults until the module sets other values. The colours are ARGB ints:
     * 0xFF000000 is opaque black and 0xFFFFFFFF is opaque white.
     */
    public static int avatarSize = 40;
    public static int avaterCorner = 20;
    public static int txtFontSize = 15;
    public static int txtFontColor = 0xFF000000;
    public static int locFontSize = 12;
    public static int locFontColor = 0xFFFFFFFF;

    /**
     * When on, EaseChatFragment saves each conversation's unsent text on pause and puts it back
     * when the screen opens, keyed by the conversation id.
     */
    public static boolean inputSave;
    public static boolean msgNotify = true;
    /**
     * EaseNotifier.vibrateAndPlayTone reads these two: msgVoice gates the tone and msgVibrate
     * gates the vibration. Both start on.
     */
    public static boolean msgVoice = true;
    public static boolean msgVibrate = true;
    public static boolean conversationTop;
    public static boolean callishidden;
    public static boolean hideVideo;
    /**
     * When set, these drop the location item and the video-record item from the chat's extend
     * menu.
     */
    public static boolean hideLocation;
    public static boolean hideSendFileButton;
    public static boolean hideVideoRecordButton;

    //通话背景 (setCallStyles)
    public static String bg;
    public static boolean isVideoCalling;
    public static boolean isVoiceCalling;
    //通话头像 (setCallAvatar): user name -> avatar path or URL, read by CallActivity
    public static java.util.Map<String, Object> callAvatar;
}
