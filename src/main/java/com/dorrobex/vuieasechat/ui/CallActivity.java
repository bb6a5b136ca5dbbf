package com.dorrobex.vuieasechat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorrobex.vuieasechat.ui.dialog.BaseDialog;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMCallManager;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.Configs;
import com.hyphenate.exceptions.EMServiceNotReadyException;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activity counterpart of {@link BaseDialog}: the common base of the one-to-one call
 * screens started by intent. onCreate reads the call parameters from the intent extras and
 * starts the call worker thread, the push provider and the receiver for the module's call
 * actions; the subclass sets its content view after super.onCreate. Everything is released in
 * onDestroy.
 */
@SuppressLint("NewApi")
public abstract class CallActivity extends Activity {
	private static final String TAG = "CallActivity";

	/**
	 * BaseDialog's order. The ordinal of each value is sent as the "state" extra of the call-end
	 * broadcast, which addCallEndListener reports as "reason". Reordering or inserting values
	 * changes the numbers that receivers see.
	 */
	protected enum CallingState {
		ENDCALL, NO_RESPONSE, BEREFUSED, BUSY, CANCELLED, VERSION_NOT_SAME, OFFLINE, NORMAL, REFUSED, UNANSWERED
	}

	protected boolean isInComingCall;
	protected boolean isSaveRecord = false;
	protected String callDruationText;
	protected String msgid;
	protected EMCallStateChangeListener callStateListener;
	/**
	 * Stays CANCELLED unless a subclass changes it. In saveCallRecord, CANCELLED and ENDCALL both
	 * fall to the default "cancelled" text.
	 */
	protected CallingState callingState = CallingState.CANCELLED;
	protected boolean isCaller;

	protected String username, createrNickname, invitee, mAvatar, mBg;
	protected boolean mIsPic, isRefused;

	protected int callType = 0;
	protected boolean calling = false;
	protected boolean isVoice = false;

	protected int outgoing;
	protected SoundPool soundPool;
	protected Ringtone ringtone;
	protected AudioManager audioManager;
	protected int streamID = -1;

	private EMCallManager.EMCallPushProvider pushProvider;
	private CallReceiver mCallReceiver;

	/******************** handler ********************/
	protected static final int MSG_CALL_MAKE_VIDEO = 0;
	protected static final int MSG_CALL_MAKE_VOICE = 1;
	protected static final int MSG_CALL_ANSWER = 2;
	protected static final int MSG_CALL_REJECT = 3;
	protected static final int MSG_CALL_END = 4;
	protected static final int MSG_CALL_RELEASE_HANDLER = 5;
	protected static final int MSG_CALL_SWITCH_CAMERA = 6;
	private HandlerThread callHandlerThread;
	protected Handler handler;

	/**
	 * Reads the call parameters, then starts the worker thread, the push provider and the
	 * receiver. An empty "bg" extra falls back to the background set by setCallStyles, and an
	 * empty or non-JSON "avatar" extra to the map set by setCallAvatar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		username = getIntent().getStringExtra("username");
		mIsPic = getIntent().getBooleanExtra("isPic", false);
		mBg = getIntent().getStringExtra("bg");
		if (TextUtils.isEmpty(mBg) && !TextUtils.isEmpty(Configs.bg)) {
			// The same test as makeCall: a path is a picture, anything else a CSS colour.
			mBg = Configs.bg;
			mIsPic = mBg.startsWith("fs://") || mBg.startsWith("widget://") || mBg.startsWith("/");
			if (mIsPic) {
				mBg = Configs.mAlwaysContext.makeRealPath(mBg);
			}
		}
		mAvatar = BaseDialog.avatarOrNone(getIntent().getStringExtra("avatar"));
		if (TextUtils.isEmpty(mAvatar) && Configs.callAvatar != null) {
			try {
				JSONObject avatar = new JSONObject();
				for (Map.Entry<String, Object> entry : Configs.callAvatar.entrySet()) {
					Object value = entry.getValue();
					if (value instanceof String) {
						value = Configs.mAlwaysContext.makeRealPath((String) value);
					}
					avatar.put(entry.getKey(), value);
				}
				mAvatar = avatar.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		startHandler();
		initPushProvider();
		registerReceiver();
	}

	/**
	 * Starts the call worker thread. Every call-manager operation below runs on this single
	 * thread, in order.
	 */
	private void startHandler() {
		callHandlerThread = new HandlerThread("callHandlerThread");
		callHandlerThread.start();
		handler = new Handler(callHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				EMLog.d("EMCallManager CallActivity",
						"handleMessage ---enter block--- msg.what:" + msg.what);
				switch (msg.what) {
				case MSG_CALL_SWITCH_CAMERA:
					EMClient.getInstance().callManager().switchCamera();
					break;
				case MSG_CALL_MAKE_VIDEO:
				case MSG_CALL_MAKE_VOICE:
					try {
						JSONObject j = new JSONObject();
						if (!TextUtils.isEmpty(mAvatar)) {
							JSONObject a = new JSONObject(mAvatar);
							JSONObject avatarJson = new JSONObject();
							// As in BaseDialog: with both keys the values are written swapped (the
							// callee sees the caller's "local" as its "remote"); otherwise avatars are
							// looked up by user name.
							if (a.has("local") && a.has("remote")) {
								avatarJson.put("local", a.optString("remote"));
								avatarJson.put("remote", a.optString("local"));
							} else {
								avatarJson.put("local", a.optString(username));
								avatarJson.put("remote", a.optString(EMClient.getInstance().getCurrentUser()));
							}
							j.put("avatar", avatarJson.toString());
						} else {
							j.put("avatar", "");
						}
						j.put("bg", mBg);
						j.put("isPic", mIsPic);
						j.put("createrNickname", createrNickname);
						if (msg.what == MSG_CALL_MAKE_VIDEO) {
							EMClient.getInstance().callManager().makeVideoCall(username, j.toString());
						} else {
							EMClient.getInstance().callManager().makeVoiceCall(username, j.toString());
						}
					} catch (final EMServiceNotReadyException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								String st2 = e.getMessage();
								if (e.getErrorCode() == 802) {
									st2 = getResources().getString(
											UZResourcesIDFinder.getResStringID("The_other_is_not_online"));
								} else if (e.getErrorCode() == 201) {
									st2 = getResources().getString(UZResourcesIDFinder
											.getResStringID("Is_not_yet_connected_to_the_server"));
								} else if (e.getErrorCode() == 101) {
									st2 = getResources().getString(
											UZResourcesIDFinder.getResStringID("illegal_user_name"));
								} else if (e.getErrorCode() == 801) {
									st2 = getResources().getString(
											UZResourcesIDFinder.getResStringID("The_other_is_on_the_phone"));
								} else if (e.getErrorCode() == 2) {
									st2 = getResources().getString(
											UZResourcesIDFinder.getResStringID("can_not_connect_chat_server_connection"));
								}
								Toast.makeText(CallActivity.this, st2, Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case MSG_CALL_ANSWER:
					EMLog.d(TAG, "MSG_CALL_ANSWER");
					if (ringtone != null)
						ringtone.stop();
					// Answering applies only to incoming calls. If it fails, the record is saved
					// once and the screen closes.
					if (isInComingCall) {
						try {
							EMClient.getInstance().callManager().answerCall();
						} catch (Exception e1) {
							e1.printStackTrace();
							saveCallRecord();
							finishOnUiThread();
							return;
						}
					} else {
						EMLog.d(TAG, "answer call isInComingCall:false");
					}
					break;
				case MSG_CALL_REJECT:
					if (ringtone != null) {
						ringtone.stop();
					}
					try {
						EMClient.getInstance().callManager().rejectCall();
					} catch (Exception e1) {
						e1.printStackTrace();
						saveCallRecord();
						finishOnUiThread();
					}
					callingState = CallingState.REFUSED;
					break;
				case MSG_CALL_END:
					// Stops the looping outgoing tone started by playMakeCallSounds.
					if (soundPool != null)
						soundPool.stop(streamID);
					EMLog.d("EMCallManager", "soundPool stop MSG_CALL_END");
					try {
						EMClient.getInstance().callManager().endCall();
					} catch (Exception e) {
						saveCallRecord();
						finishOnUiThread();
					}
					break;
				// Last message this thread handles. It ends any live call, drops pending work and
				// the timeout hang-up, and quits the looper.
				case MSG_CALL_RELEASE_HANDLER: {
					try {
						EMClient.getInstance().callManager().endCall();
					} catch (Exception e) {
					}
					handler.removeCallbacks(timeoutHangup);
					handler.removeMessages(MSG_CALL_MAKE_VIDEO);
					handler.removeMessages(MSG_CALL_MAKE_VOICE);
					handler.removeMessages(MSG_CALL_ANSWER);
					handler.removeMessages(MSG_CALL_REJECT);
					handler.removeMessages(MSG_CALL_END);
					callHandlerThread.quit();
					break;
				}
				}
				EMLog.d("EMCallManager CallActivity",
						"handleMessage ---exit block--- msg.what:" + msg.what);
			}
		};
	}

	private void finishOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/**
	 * When the callee is offline, the SDK asks for a push: a text message that carries the call
	 * type, removed from the local conversation once its send has finished.
	 */
	private void initPushProvider() {
		pushProvider = new EMCallManager.EMCallPushProvider() {

			void removePushMessage(final EMMessage oldMsg, final String to) {
				// remove the local push message
				EMClient.getInstance().chatManager().getConversation(oldMsg.getTo()).removeMessage(oldMsg.getMsgId());
			}

			public void onRemoteOffline(final String to) {
				EMLog.d(TAG, "onRemoteOffline, to:" + to);
				final EMMessage message = EMMessage.createTxtSendMessage("You have an incoming call",
						to);
				// set push extension
				message.setAttribute("em_apns_ext", true);
				message.setAttribute("is_voice_call", callType == 0 ? true : false);
				message.setMessageStatusCallback(new EMCallBack() {

					@Override
					public void onSuccess() {
						EMLog.d(TAG, "onRemoteOffline success");
						removePushMessage(message, to);
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, String error) {
						EMLog.d(TAG, "onRemoteOffline Error");
						removePushMessage(message, to);
					}
				});
				EMClient.getInstance().chatManager().sendMessage(message);
			}
		};
		EMClient.getInstance().callManager().setPushProvider(pushProvider);
	}

	private void registerReceiver() {
		if (mCallReceiver == null) {
			mCallReceiver = new CallReceiver();
		}
		IntentFilter callFilter = new IntentFilter();
		callFilter.addAction(BaseDialog.CALL_ACTION);
		callFilter.addAction(BaseDialog.PAUSE_ACTION);
		callFilter.addAction(BaseDialog.RESUME_ACTION);
		callFilter.addAction(BaseDialog.CALL_ACTION_HANDSFREE);
		// RECEIVER_NOT_EXPORTED exists from API 33, as in BaseDialog.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mCallReceiver, callFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mCallReceiver, callFilter);
		}
	}

	/**
	 * Releases what onCreate started: sounds, audio routing, the state listener, the push
	 * provider, the worker thread (after any message already queued) and the receiver.
	 */
	@Override
	protected void onDestroy() {
		if (soundPool != null) {
			soundPool.release();
		}
		if (ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		}
		// Restores normal audio routing and unmutes the mic for the rest of the app.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMicrophoneMute(false);
		if (callStateListener != null) {
			EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener);
		}
		if (pushProvider != null) {
			EMClient.getInstance().callManager().setPushProvider(null);
			pushProvider = null;
		}
		handler.sendEmptyMessage(MSG_CALL_RELEASE_HANDLER);
		if (mCallReceiver != null) {
			unregisterReceiver(mCallReceiver);
			mCallReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * As BaseDialog: back ends the call and saves the record; the screen then finishes.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		handler.sendEmptyMessage(MSG_CALL_END);
		saveCallRecord();
	}

	protected int playMakeCallSounds() {
		try {
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			audioManager.setSpeakerphoneOn(true);
			// Volume 0.3, priority 1, loop forever. Returns the stream id, or -1 if anything
			// throws, for example when soundPool is null.
			return soundPool.play(outgoing, (float) 0.3, (float) 0.3, 1, -1, 1f);
		} catch (Exception e) {
			return -1;
		}
	}

	protected void openSpeakerOn() {
		try {
			if (!audioManager.isSpeakerphoneOn())
				audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void closeSpeakerOn() {
		try {
			if (audioManager != null) {
				if (audioManager.isSpeakerphoneOn())
					audioManager.setSpeakerphoneOn(false);
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends the call through the worker thread. The release message removes it if it is still
	 * pending.
	 */
	protected Runnable timeoutHangup = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(MSG_CALL_END);
		}
	};

	/**
	 * Saves at most once per screen; every later call returns at once. Outgoing calls are stored
	 * as sent to username, and incoming calls as received from username. The call-end broadcast
	 * goes out just before the record is stored.
	 */
	protected void saveCallRecord() {
		if (isSaveRecord)
			return;
		isSaveRecord = true;
		EMMessage message = null;
		EMTextMessageBody body;
		if (!isInComingCall) {
			message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.setTo(username);
		} else {
			message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
			message.setFrom(username);
		}

		String st1 = getResources().getString(UZResourcesIDFinder.getResStringID("call_duration"));
		String st2 = getResources().getString(UZResourcesIDFinder.getResStringID("Refused"));
		String st3 = getResources().getString(UZResourcesIDFinder.getResStringID("The_other_party_has_refused_to"));
		String st4 = getResources().getString(UZResourcesIDFinder.getResStringID("The_other_is_not_online"));
		String st5 = getResources().getString(UZResourcesIDFinder.getResStringID("The_other_is_on_the_phone"));
		String st6 = getResources().getString(UZResourcesIDFinder.getResStringID("The_other_party_did_not_answer"));
		String st7 = getResources().getString(UZResourcesIDFinder.getResStringID("did_not_answer"));
		String st8 = getResources().getString(UZResourcesIDFinder.getResStringID("Has_been_cancelled"));
		switch (callingState) {
		case NORMAL:
			body = new EMTextMessageBody(st1 + callDruationText);
			break;
		case REFUSED:
			body = new EMTextMessageBody(st2);
			break;
		case BEREFUSED:
			body = new EMTextMessageBody(st3);
			break;
		case OFFLINE:
			body = new EMTextMessageBody(st4);
			break;
		case BUSY:
			body = new EMTextMessageBody(st5);
			break;
		case NO_RESPONSE:
			body = new EMTextMessageBody(st6);
			break;
		case UNANSWERED:
			body = new EMTextMessageBody(st7);
			break;
		case VERSION_NOT_SAME:
			body = new EMTextMessageBody(
					getString(UZResourcesIDFinder.getResStringID("call_version_inconsistent")));
			break;
		default:
			body = new EMTextMessageBody(st8);
			break;
		}

		// callType 0 is tagged as a voice call, and any other value as a video call.
		if (callType == 0) {
			message.setAttribute("is_voice_call", true);
		} else {
			message.setAttribute("is_video_call", true);
		}
		message.addBody(body);
		message.setMsgId(msgid);
		message.setStatus(EMMessage.Status.SUCCESS);
		sendBroadcastToModule(callingState, getChronometerSeconds(callDruationText), callType);
		EMClient.getInstance().chatManager().saveMessage(message);
	}

	/**
	 * As BaseDialog: accepts only "H:MM:SS" (7 characters) or "MM:SS" (5 characters); null,
	 * empty or any other length gives 0.
	 */
	public int getChronometerSeconds(String time) {
		if (!TextUtils.isEmpty(time)) {
			int seconds = 0;
			int minutes = 0;
			int hours = 0;
			if (time.length() == 7) {
				String[] split = time.split(":");
				hours = Integer.parseInt(split[0]) * 3600;
				minutes = Integer.parseInt(split[1]) * 60;
				seconds = Integer.parseInt(split[2]);
			} else if (time.length() == 5) {
				String[] split = time.split(":");
				minutes = Integer.parseInt(split[0]) * 60;
				seconds = Integer.parseInt(split[1]);
			} else {
				return 0;
			}
			return hours + minutes + seconds;
		}
		return 0;
	}

	/**
	 * The module's call actions (closeCall, pauseCall, resumeCall, setHandsFreeEnable), handled
	 * as in BaseDialog.
	 */
	private class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A connected call is hung up; one not yet connected is rejected.
				if (TextUtils.equals(intent.getAction(), BaseDialog.CALL_ACTION)) {
					if (calling) {
						hangup();
					} else {
						reject();
					}
				} else if (TextUtils.equals(intent.getAction(), BaseDialog.PAUSE_ACTION)) {
					// Pause and resume only take effect while a call is connected. isVoice chooses
					// voice or video transfer.
					if (calling) {
						if (isVoice) {
							EMClient.getInstance().callManager().pauseVoiceTransfer();
						} else {
							EMClient.getInstance().callManager().pauseVideoTransfer();
						}
					}
				} else if (TextUtils.equals(intent.getAction(), BaseDialog.RESUME_ACTION)) {
					if (calling) {
						if (isVoice) {
							EMClient.getInstance().callManager().resumeVoiceTransfer();
						} else {
							EMClient.getInstance().callManager().resumeVideoTransfer();
						}
					}
				} else if (TextUtils.equals(intent.getAction(), BaseDialog.CALL_ACTION_HANDSFREE)) {
					// Hands-free defaults to on when the extra is absent.
					handsfreeEnable(intent.getBooleanExtra("enable", true));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendBroadcastToModule(CallingState callingState, int time, int callType) {
		Intent intent = new Intent();
		intent.setAction("com.dorrobex.uieasechat.callendlistener");
		// Restricted to this app's own package, as in BaseDialog.
		intent.setPackage(getPackageName());
		intent.putExtra("state", callingState.ordinal());
		intent.putExtra("time", time);
		intent.putExtra("callType", callType);
		intent.putExtra("localName", EMClient.getInstance().getCurrentUser());
		intent.putExtra("remoteName", username);
		intent.putExtra("isCaller", isCaller);
		intent.putExtra("conversationId", username);
		sendBroadcast(intent);
	}

	public abstract void hangup();

	public abstract void reject();

	public abstract void handsfreeEnable(boolean enable);
}
