/*
 * Mutable holder with no logic: each field has a getter and setter that read and write it
 * directly, and unset fields keep the Java defaults of null strings and false flags.
 */
package com.dorrobex.vuieasechat.domain;

/**
 * The parameters of a one-to-one call screen, named as the call activities' intent extras.
 * Outgoing calls use username, invitee, createrNickname, avatar, bg and isPic; incoming calls
 * use username, createrNickname, avatar_in, bg_in and isPic_in.
 */
public class IntentData {
	private String username;
	private boolean isComingCall;
	/**
	 * As in CallActivity, true means bg is a picture path to show, and false means bg is a colour.
	 */
	private boolean isPic;
	private String bg;
	private String avatar;
	private String invitee;
	private String createrNickname;
	/**
	 * The incoming-call counterpart of isPic, describing bg_in rather than bg.
	 */
	private boolean isPic_in;
	private String bg_in;
	/**
	 * The call screen reads avatar strings as JSON, either with local and remote keys or keyed by
	 * user name.
	 */
	private String avatar_in;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isComingCall() {
		return isComingCall;
	}

	public void setComingCall(boolean comingCall) {
		isComingCall = comingCall;
	}

	public boolean isPic() {
		return isPic;
	}

	/**
	 * The boolean setters drop the is prefix, so setPic writes isPic and setComingCall writes
	 * isComingCall.
	 */
	public void setPic(boolean pic) {
		isPic = pic;
	}

	public String getBg() {
		return bg;
	}

	public void setBg(String bg) {
		this.bg = bg;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getInvitee() {
		return invitee;
	}

	public void setInvitee(String invitee) {
		this.invitee = invitee;
	}

	public String getCreaterNickname() {
		return createrNickname;
	}

	public void setCreaterNickname(String createrNickname) {
		this.createrNickname = createrNickname;
	}

	public boolean isPic_in() {
		return isPic_in;
	}

	public void setPic_in(boolean pic_in) {
		isPic_in = pic_in;
	}

	public String getBg_in() {
		return bg_in;
	}

	public void setBg_in(String bg_in) {
		this.bg_in = bg_in;
	}

	public String getAvatar_in() {
		return avatar_in;
	}

	public void setAvatar_in(String avatar_in) {
		this.avatar_in = avatar_in;
	}
}
