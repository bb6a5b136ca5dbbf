package com.dorrobex.vuieasechat.ui;

import android.app.Activity;

/**
 * Plain base Activity of the group call screens (ConferenceActivity2, GroupVoiceActivity).
 * It adds no members: the subclasses declare their own private helpers, their own protected
 * saveCallRecord() and public openSpeaker()/closeSpeaker(), and override the lifecycle methods,
 * so anything declared here could clash with them.
 */
public class BaseActivity extends Activity {
}
