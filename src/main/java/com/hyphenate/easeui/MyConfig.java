/*
 * Keeps the chat-panel and call options in one eagerly created instance, as plain fields with
 * getters and setters and no synchronisation. Callers reach it through getInstance and see each
 * change at once. EaseChatFragment reads several of these values: the back-button size, the
 * extend-menu icon paths, the take-picture and picture hide flags, and the extra attributes added
 * to every message it sends.
 */
package com.hyphenate.easeui;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * The module's call and chat-panel settings, one shared instance.
 */
public class MyConfig {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same values.
     */
    private static final MyConfig instance = new MyConfig();

    /**
     * Size of the chat screen's back button. EaseChatFragment passes these values through
     * UZUtility.dipToPix, so they are in dp; the default is 40 x 40.
     */
    private int backWide = 40;
    private int backHigh = 40;
    private int hangupTime = 50;
    private boolean netDisConnectedAutoExit;
    private JSONObject callHint;
    private UZModuleContext callStateModule;
    private boolean handsfreeEnable = true;
    /**
     * Icon paths for the extend-menu items; each starts empty. EaseChatFragment uses the built-in
     * drawable for an item whenever no image loads from its path, so an empty or unreadable path
     * keeps the stock icon.
     */
    private String voice = "";
    private String video = "";
    private String filem = "";
    private String taking = "";
    private String image = "";
    private String location = "";
    private String videoRecord = "";
    /**
     * When true, hideImage drops the picture item and hideTaking drops the take-picture item from
     * the chat's extend menu.
     */
    private boolean hideImage;
    private boolean hideTaking;
    private boolean hideEmoticon;
    private boolean hideVoice;
    /**
     * EaseChatFragment copies each key of this object onto every message it sends, keeping
     * booleans, ints, longs, objects and arrays typed and storing anything else as a string. Null
     * adds nothing. The helper's attributes are applied afterwards, so they win on a shared key.
     */
    private JSONObject messageExtJSON;

    public static MyConfig getInstance() {
        return instance;
    }

    /**
     * Plain accessors: a setter takes effect on the next read, and screens already built keep what
     * they read.
     */
    public int getBackWide() { return backWide; }
    public void setBackWide(int backWide) { this.backWide = backWide; }
    public int getBackHigh() { return backHigh; }
    public void setBackHigh(int backHigh) { this.backHigh = backHigh; }
    public int getHangupTime() { return hangupTime; }
    public void setHangupTime(int hangupTime) { this.hangupTime = hangupTime; }
    public boolean getNetDisConnectedAutoExit() { return netDisConnectedAutoExit; }
    public void setNetDisConnectedAutoExit(boolean netDisConnectedAutoExit) { this.netDisConnectedAutoExit = netDisConnectedAutoExit; }
    public JSONObject getCallHint() { return callHint; }
    public void setCallHint(JSONObject callHint) { this.callHint = callHint; }
    public UZModuleContext getCallStateModule() { return callStateModule; }
    public void setCallStateModule(UZModuleContext callStateModule) { this.callStateModule = callStateModule; }
    public boolean getHandsfreeEnable() { return handsfreeEnable; }
    public void setHandsfreeEnable(boolean handsfreeEnable) { this.handsfreeEnable = handsfreeEnable; }
    public String getVoice() { return voice; }
    public void setVoice(String voice) { this.voice = voice; }
    public String getVideo() { return video; }
    public void setVideo(String video) { this.video = video; }
    public String getFilem() { return filem; }
    public void setFilem(String filem) { this.filem = filem; }
    public String getTaking() { return taking; }
    public void setTaking(String taking) { this.taking = taking; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getVideoRecord() { return videoRecord; }
    public void setVideoRecord(String videoRecord) { this.videoRecord = videoRecord; }
    public boolean isHideImage() { return hideImage; }
    public void setHideImage(boolean hideImage) { this.hideImage = hideImage; }
    public boolean isHideTaking() { return hideTaking; }
    public void setHideTaking(boolean hideTaking) { this.hideTaking = hideTaking; }
    public boolean isHideEmoticon() { return hideEmoticon; }
    public void setHideEmoticon(boolean hideEmoticon) { this.hideEmoticon = hideEmoticon; }
    public boolean isHideVoice() { return hideVoice; }
    public void setHideVoice(boolean hideVoice) { this.hideVoice = hideVoice; }
    public JSONObject getMessageExtJSON() { return messageExtJSON; }
    public void setMessageExtJSON(JSONObject messageExtJSON) { this.messageExtJSON = messageExtJSON; }
}
