package com.dorrobex.vuieasechat.ui.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrobex.vuieasechat.domain.IntentData;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.media.EMCallSurfaceView;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The video counterpart of {@link VoiceCallDialog}, on the video call layout: outgoing and
 * incoming calls, answer, refuse, hang up, mute and hands-free.
 */
public class VideoCallDialog extends BaseDialog implements View.OnClickListener {

	private RelativeLayout rootContainer;
	private LinearLayout comingBtnContainer;
	private LinearLayout mLLHangup;
	private RelativeLayout mLLCalling;
	private RelativeLayout mRlUser;
	private RelativeLayout mSurfaceContainer;
	private EMCallSurfaceView localSurface;
	private ImageView answerBtn;
	private ImageView hangupBtn;
	private ImageView mMoIvMute;
	private Chronometer chronometer;

	private boolean isMuteState;
	/**
	 * This is true once this side hangs up. It turns an end into CANCELLED instead of ENDCALL.
	 */
	private boolean endCallTriggerByMe = false;

	public VideoCallDialog(Activity context, IntentData intent) {
		super(context, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// As VoiceCallDialog: a recreated dialog closes instead of starting a call flow.
		if (savedInstanceState != null) {
			dismiss();
			return;
		}
		setContentView(UZResourcesIDFinder.getResLayoutID("em_activity_video_call"));
		isVoice = false;
		calling = false;
		initAndLoadData();
	}

	private void initAndLoadData() {
		try {
			callType = 1;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			rootContainer = (RelativeLayout) findViewById(UZResourcesIDFinder.getResIdID("root_layout"));
			comingBtnContainer = (LinearLayout) findViewById(UZResourcesIDFinder.getResIdID("ll_coming_call"));
			mLLHangup = (LinearLayout) findViewById(UZResourcesIDFinder.getResIdID("ll_hangup_call"));
			mLLCalling = (RelativeLayout) findViewById(UZResourcesIDFinder.getResIdID("ll_calling"));
			mRlUser = (RelativeLayout) findViewById(UZResourcesIDFinder.getResIdID("rl_user"));
			mSurfaceContainer = (RelativeLayout) findViewById(UZResourcesIDFinder.getResIdID("layout_surface_container"));
			ImageView refuseBtn = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("btn_refuse_call"));
			answerBtn = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("btn_answer_call"));
			hangupBtn = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("btn_hangup_call"));
			ImageView mIvHangupCall = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("iv_hangup_call"));
			mMoIvMute = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("mo_iv_mute"));
			chronometer = (Chronometer) findViewById(UZResourcesIDFinder.getResIdID("chronometer"));
			ImageView mIvAvater = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("iv_avater"));
			TextView mUserName = (TextView) findViewById(UZResourcesIDFinder.getResIdID("tv_user_name"));
			TextView mConnectStatus = (TextView) findViewById(UZResourcesIDFinder.getResIdID("tv_connect_status"));
			localSurface = (EMCallSurfaceView) findViewById(UZResourcesIDFinder.getResIdID("local_surface"));
			EMCallSurfaceView oppositeSurface = (EMCallSurfaceView) findViewById(UZResourcesIDFinder.getResIdID("opposite_surface"));
			refuseBtn.setOnClickListener(this);
			answerBtn.setOnClickListener(this);
			hangupBtn.setOnClickListener(this);
			mIvHangupCall.setOnClickListener(this);
			mMoIvMute.setOnClickListener(this);

			msgid = UUID.randomUUID().toString();
			isInComingCall = mIntent.isComingCall();
			createrNickname = mIntent.getCreaterNickname();
			// The listener is registered before the call is placed or answered, so the earliest
			// state changes reach it.
			addCallStateListener();
			mSurfaceContainer.setVisibility(View.INVISIBLE);
			localSurface.setVisibility(View.INVISIBLE);
			EMClient.getInstance().callManager().setSurfaceView(localSurface, oppositeSurface);
			if (mIsPic) {
				rootContainer.setBackgroundDrawable(new BitmapDrawable(UZUtility.getLocalImage(mBg)));
			} else if (TextUtils.isEmpty(mBg)) {
				rootContainer.setBackgroundColor(Color.parseColor("#cc000000"));
			} else {
				rootContainer.setBackgroundColor(UZUtility.parseCssColor(mBg));
			}
			if (!isInComingCall) { // outgoing call
				isCaller = true;
				invitee = mIntent.getInvitee();
				mUserName.setText(TextUtils.isEmpty(invitee) ? username : invitee);
				mConnectStatus.setText(UZResourcesIDFinder.getString("waiting_call"));
				showAvatar(mAvatar, mIvAvater);
				comingBtnContainer.setVisibility(View.INVISIBLE);
				mLLHangup.setVisibility(View.VISIBLE);
				soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
				outgoing = soundPool.load(mContext, UZResourcesIDFinder.getResRawID("em_outgoing"), 1);
				// make video call
				handler.sendEmptyMessage(MSG_CALL_MAKE_VIDEO);
				// The tone starts 300 ms later, once SoundPool has loaded it.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						streamID = playMakeCallSounds();
					}
				}, 300);
			} else { // incoming call
				isCaller = false;
				mUserName.setText(TextUtils.isEmpty(createrNickname) ? username : createrNickname);
				mConnectStatus.setText(UZResourcesIDFinder.getString("invites_video_call"));
				showAvatar(mIntent.getAvatar_in(), mIvAvater);
				// Ring mode plus speakerphone makes the ringtone audible.
				Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				audioManager.setMode(AudioManager.MODE_RINGTONE);
				audioManager.setSpeakerphoneOn(true);
				ringtone = RingtoneManager.getRingtone(mContext, ringUri);
				// null when the device has no default ringtone; the call still rings on screen
				if (ringtone != null)
					ringtone.play();
			}
			// Unanswered calls are hung up after the configured time (seconds).
			handler.removeCallbacks(timeoutHangup);
			handler.postDelayed(timeoutHangup, MyConfig.getInstance().getHangupTime() * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the other party's avatar from an avatar JSON string: its "remote" entry, else the
	 * entry keyed by the user name. A local path is decoded, a URL goes through Glide, and
	 * anything missing shows the default avatar.
	 */
	private void showAvatar(String avatarJson, ImageView imageView) {
		String path = "";
		try {
			if (!TextUtils.isEmpty(avatarJson)) {
				JSONObject avatar = new JSONObject(avatarJson);
				path = avatar.has("remote") ? avatar.optString("remote") : avatar.optString(username);
			}
		} catch (Exception e) {
			path = "";
		}
		int defaultAvatar = UZResourcesIDFinder.getResDrawableID("ease_default_avatar");
		if (TextUtils.isEmpty(path)) {
			Glide.with(mContext).load(defaultAvatar).into(imageView);
		} else if (!path.startsWith("http://") && !path.startsWith("https://")) {
			Bitmap bitmap = UZUtility.getLocalImage(path);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				Glide.with(mContext).load(defaultAvatar).into(imageView);
			}
		} else {
			Glide.with(mContext).load(path).error(defaultAvatar).into(imageView);
		}
	}

	void addCallStateListener() {
		// Callbacks may arrive off the UI thread, so every view change is posted to it.
		callStateListener = new EMCallStateChangeListener() {

			@Override
			public void onCallStateChanged(CallState callState, final CallError error) {
				EMLog.d("EMCallManager", "onCallStateChanged:" + callState);
				switch (callState) {
				case ACCEPTED:
					handler.removeCallbacks(timeoutHangup);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (soundPool != null)
									soundPool.stop(streamID);
							} catch (Exception e) {
							}
							if (MyConfig.getInstance().getHandsfreeEnable()) {
								openSpeakerOn();
							} else {
								closeSpeakerOn();
							}
							calling = true;
							chronometer.setVisibility(View.VISIBLE);
							chronometer.setBase(SystemClock.elapsedRealtime());
							chronometer.start();
							mSurfaceContainer.setVisibility(View.VISIBLE);
							localSurface.setVisibility(View.VISIBLE);
							mLLHangup.setVisibility(View.INVISIBLE);
							mLLCalling.setVisibility(View.VISIBLE);
							mRlUser.setVisibility(View.INVISIBLE);
							callingState = CallingState.NORMAL;
						}
					});
					break;
				case DISCONNECTED:
					handler.removeCallbacks(timeoutHangup);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							chronometer.stop();
							callDruationText = chronometer.getText().toString();
							// SDK errors map to a state; otherwise a local refusal is REFUSED, an
							// incoming call never answered UNANSWERED, an end started here CANCELLED
							// and one from the peer ENDCALL.
							if (error == CallError.REJECTED) {
								callingState = CallingState.BEREFUSED;
							} else if (error == CallError.ERROR_TRANSPORT) {
								// transport errors keep the current state
							} else if (error == CallError.ERROR_UNAVAILABLE) {
								callingState = CallingState.OFFLINE;
							} else if (error == CallError.ERROR_BUSY) {
								callingState = CallingState.BUSY;
							} else if (error == CallError.ERROR_NORESPONSE) {
								callingState = CallingState.NO_RESPONSE;
							} else if (error == CallError.ERROR_LOCAL_SDK_VERSION_OUTDATED
									|| error == CallError.ERROR_REMOTE_SDK_VERSION_OUTDATED) {
								callingState = CallingState.VERSION_NOT_SAME;
							} else if (isRefused) {
								callingState = CallingState.REFUSED;
							} else if (isInComingCall && !isAnswered) {
								callingState = CallingState.UNANSWERED;
							} else if (endCallTriggerByMe) {
								callingState = CallingState.CANCELLED;
							} else {
								callingState = CallingState.ENDCALL;
							}
							// Closing waits 200 ms; dismiss removes the listener and saves the record.
							rootContainer.postDelayed(new Runnable() {
								@Override
								public void run() {
									dismiss();
								}
							}, 200);
						}
					});
					break;
				default:
					break;
				}
			}
		};
		EMClient.getInstance().callManager().addCallStateChangeListener(callStateListener);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == UZResourcesIDFinder.getResIdID("btn_refuse_call")) {
			reject();
		} else if (v.getId() == UZResourcesIDFinder.getResIdID("btn_answer_call")) {
			// Disabled so a second tap cannot send a second answer. Answering stops the ringtone.
			answerBtn.setEnabled(false);
			comingBtnContainer.setVisibility(View.INVISIBLE);
			mLLHangup.setVisibility(View.VISIBLE);
			// answer call
			handler.sendEmptyMessage(MSG_CALL_ANSWER);
		} else if (v.getId() == UZResourcesIDFinder.getResIdID("btn_hangup_call")
				|| v.getId() == UZResourcesIDFinder.getResIdID("iv_hangup_call")) {
			hangup();
		} else if (v.getId() == UZResourcesIDFinder.getResIdID("mo_iv_mute")) {
			try {
				if (isMuteState) {
					EMClient.getInstance().callManager().resumeVoiceTransfer();
					mMoIvMute.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_mute_off"));
				} else {
					EMClient.getInstance().callManager().pauseVoiceTransfer();
					mMoIvMute.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_mute_on"));
				}
				isMuteState = !isMuteState;
			} catch (HyphenateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void hangup() {
		hangupBtn.setEnabled(false);
		chronometer.stop();
		// Set before MSG_CALL_END, so DISCONNECTED maps to CANCELLED.
		endCallTriggerByMe = true;
		handler.sendEmptyMessage(MSG_CALL_END);
	}

	@Override
	public void reject() {
		// Set before MSG_CALL_REJECT, so DISCONNECTED maps to REFUSED.
		isRefused = true;
		handler.sendEmptyMessage(MSG_CALL_REJECT);
	}

	@Override
	public void handsfreeEnable(boolean enable) {
		if (enable) {
			openSpeakerOn();
		} else {
			closeSpeakerOn();
		}
	}

	@Override
	public void dismiss() {
		// Saves the record on every close, as VoiceCallDialog does.
		super.dismiss();
		saveCallRecord();
	}

	@Override
	public void onBackPressed() {
		// The duration so far is kept for the record; BaseDialog then ends the call and closes.
		callDruationText = chronometer.getText().toString();
		super.onBackPressed();
	}
}
