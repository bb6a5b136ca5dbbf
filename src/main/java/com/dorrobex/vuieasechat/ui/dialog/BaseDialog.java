/*
 * Base class for a full-screen, transparent Hyphenate voice or video call dialog. Subclasses
 * supply the hang-up, reject and hands-free actions. The constructor starts a worker thread, and
 * its handler runs the blocking call-manager operations in the order messages are queued; failures
 * hop back to the activity's UI thread to show a toast or dismiss. onCreate styles the window and
 * then runs init, which reads the call parameters, installs a push provider for offline callees
 * and registers a receiver that maps app broadcasts to call actions. dismiss undoes all of that.
 * saveCallRecord writes one local text message for the outcome and broadcasts the state, duration
 * and call type.
 */
package com.dorrobex.vuieasechat.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorrobex.vuieasechat.domain.IntentData;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMCallManager;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.exceptions.EMServiceNotReadyException;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") 
public abstract class BaseDialog extends Dialog {
	private static final String TAG = "Tim";
	protected Activity mContext;
	protected IntentData mIntent;

	/**
	 * The ordinal of each constant is sent as the "state" extra in sendBroadcastToModule, so
	 * ENDCALL is 0, NORMAL is 7 and UNANSWERED is 9; reordering or inserting constants changes the
	 * numbers receivers see.
	 */
	enum CallingState {
		ENDCALL, NO_RESPONSE, BEREFUSED, BUSY, CANCELLED, VERSION_NOT_SAME, OFFLINE, NORMAL, REFUSED, UNANSWERED
	}

	/**
	 * Decides whether MSG_CALL_ANSWER really answers, and whether the saved record is a sent
	 * message to username or a received one from username.
	 */
	protected boolean isInComingCall;
	/**
	 * Set by the first saveCallRecord call so later calls return at once and only one record is
	 * saved per dialog.
	 */
	protected boolean isSaveRecord = false;
	/**
	 * Expected as "mm:ss" or "h:mm:ss"; it goes after the duration label in a NORMAL record and is
	 * turned into seconds for the broadcast.
	 */
	protected String callDruationText;
	protected String msgid;
	protected EMCallStateChangeListener callStateListener;
	/**
	 * Starts as CANCELLED, so a dialog closed before any state change is recorded with the
	 * "Has_been_cancelled" text.
	 */
	protected CallingState callingState = CallingState.CANCELLED;
	protected boolean isCaller;

	protected String username, createrNickname, invitee, mAvatar, mBg;
	protected boolean mIsPic,isRefused;

	/**
	 * 0 marks a voice call (is_voice_call in the push and the record); any other value marks the
	 * record as video.
	 */
	protected int callType = 0;
	/**
	 * When true, CALL_ACTION hangs up rather than rejects, and pause or resume broadcasts are
	 * acted on; when false they are ignored.
	 */
	protected boolean calling = false;
	protected boolean isVoice = false;
	protected boolean isAnswered = false;

	protected int outgoing;
	protected SoundPool soundPool;
	protected Ringtone ringtone;
	protected AudioManager audioManager;
	/**
	 * Stream stopped on MSG_CALL_END; -1 is the value before any sound has played.
	 */
	protected int streamID = -1;

	private EMCallManager.EMCallPushProvider pushProvider;
	public static final String CALL_ACTION = "com.dorrobex.easeChat.chatCall";
	public static final String PAUSE_ACTION = "com.dorrobex.easeChat.chatPause";
	public static final String RESUME_ACTION = "com.dorrobex.easeChat.chatResume";
	public static final String CALL_ACTION_HANDSFREE = "com.dorrobex.easeChat.handsfree";
	private CallReceiver mCallReceiver;


	/******************** handler ********************/
	protected final int MSG_CALL_MAKE_VIDEO = 0;
	/**
	 * Codes for the worker handler. MAKE_VIDEO (0) and MAKE_VOICE (1) share one branch that only
	 * differs in the call-manager method used.
	 */
	protected final int MSG_CALL_MAKE_VOICE = 1;
	protected final int MSG_CALL_ANSWER = 2;
	protected final int MSG_CALL_REJECT = 3;
	protected final int MSG_CALL_END = 4;
	protected final int MSG_CALL_RELEASE_HANDLER = 5;
	protected final int MSG_CALL_SWITCH_CAMERA = 6;
	/**
	 * Started in the constructor and quit by MSG_CALL_RELEASE_HANDLER, which dismiss queues; after
	 * that the handler can take no more work.
	 */
	HandlerThread callHandlerThread;
	protected Handler handler ;

	/**
	 * Sets up a non-cancellable transparent dialog so it can only close through dismiss, back, or
	 * the call flow.
	 */
	public BaseDialog(final Activity context, IntentData mIntent) {
		super(context, android.R.style.Theme_DeviceDefault_NoActionBar);
		this.mContext = context;
		this.mIntent = mIntent;
		/**
		 * 无标题栏
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/**
		 * 使dialog背景设置成透明效果
		 */
		(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		// The thread must be started before getLooper, which waits for the looper to exist; the
		// handler then processes messages one at a time off the UI thread.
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
						// Builds the call extension string with the avatar pair, background, isPic
						// flag and creator nickname for the remote side.
						JSONObject j = new JSONObject();
						if (!TextUtils.isEmpty(mAvatar)) {
							JSONObject a = new JSONObject(mAvatar);
							JSONObject avatarJson = new JSONObject();
							// A pair already keyed local/remote is swapped so the callee sees it
							// from its own side: {"local":"a","remote":"b"} is sent as
							// {"local":"b","remote":"a"}. Otherwise the values are looked up under
							// the callee's name and the current user's name.
							if (a.has("local") && a.has("remote")) {
								avatarJson.put("local", a.optString("remote"));
								avatarJson.put("remote", a.optString("local"));
							}else {
								avatarJson.put("local", a.optString(username));
								avatarJson.put("remote", a.optString(EMClient.getInstance().getCurrentUser()));
							}
							j.put("avatar", avatarJson.toString());
						} else {
							j.put("avatar", "");
						}
						j.put("bg", mBg);
						j.put("isPic", mIsPic);
						j.put("createrNickname",createrNickname);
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
								// A few SDK error codes are mapped to localized strings found by
								// name; any other code keeps the exception's own message.
								if (e.getErrorCode() == 802) {
									st2 = mContext.getResources().getString(
											UZResourcesIDFinder.getResStringID("The_other_is_not_online"));
								} else if (e.getErrorCode() == 201) {
									st2 = mContext.getResources().getString(UZResourcesIDFinder
											.getResStringID("Is_not_yet_connected_to_the_server"));
								}else if (e.getErrorCode() == 101) {
									st2 = mContext.getResources().getString(
											UZResourcesIDFinder.getResStringID("illegal_user_name"));
								}else if (e.getErrorCode() == 801) {
									st2 = mContext.getResources().getString(
											UZResourcesIDFinder.getResStringID("The_other_is_on_the_phone"));
								}else if (e.getErrorCode() == 2) {
									st2 = mContext.getResources().getString(
											UZResourcesIDFinder.getResStringID("can_not_connect_chat_server_connection"));
								}
								Toast.makeText(mContext, st2, Toast.LENGTH_SHORT).show();
								dismiss();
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
					// Only an incoming call can be answered; on an outgoing call this message just
					// logs.
					if (isInComingCall) {
						try {
							EMClient.getInstance().callManager().answerCall();
							isAnswered = true;
						} catch (Exception e1) {
							e1.printStackTrace();
							saveCallRecord();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismiss();
								}
							});
							// Returning skips the exit log; the call could not be answered, so the
							// record is saved under the current state before the dialog closes.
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
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismiss();
							}
						});
					}
					// Set whether or not rejectCall succeeded.
					callingState = CallingState.REFUSED;

					break;
				case MSG_CALL_END:
					// Stops the looping outgoing tone started by playMakeCallSounds before ending
					// the call.
					if (soundPool != null)
						soundPool.stop(streamID);
					EMLog.d("EMCallManager", "soundPool stop MSG_CALL_END");
					try {
						EMClient.getInstance().callManager().endCall();

					} catch (Exception e) {
						saveCallRecord();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismiss();
							}
						});
					}

					break;
				// Final teardown: errors from endCall are ignored, pending timeout and queued call
				// messages are dropped, and quitting the looper discards anything still waiting.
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
			};
		};
	}

	/**
	 * Hardware acceleration for the dialog window is only requested on API 11 and above.
	 */
	private static void fixLayerType(Window window) {
		if (Build.VERSION.SDK_INT < 11)
			return;
		window.setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}

	/**
	 * Clears the dim behind the dialog and makes the background transparent; the added flags are
	 * ORed with the existing ones, so earlier flags stay set.
	 */
	private void fixStatusAndNavigationBar(Window window) {
		window.setDimAmount(0);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.addFlags(window.getAttributes().flags
				| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	/**
	 * Window fixes run before init, and init registers the receiver, so broadcasts are only
	 * handled once the dialog has been created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fixLayerType(getWindow());
		fixStatusAndNavigationBar(getWindow());
		init();
	}

	/**
	 * An avatar that is not JSON counts as none (null), so the call is still placed and set up.
	 * CallActivity reads its avatar extra the same way.
	 */
	public static String avatarOrNone(String avatar) {
		try {
			new JSONObject(avatar);
			return avatar;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * audioManager is first set here, and dismiss and the speaker helpers use it afterwards.
	 */
	private void init() {
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mAvatar = avatarOrNone(mIntent.getAvatar());
		mBg = mIntent.getBg();
		mIsPic = mIntent.isPic();
		username = mIntent.getUsername();
		// When the callee is offline, a text message flagged for push is sent to wake them, and it
		// is removed from the local conversation whether sending succeeds or fails, so it never
		// stays in the chat history.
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
		// Cleared again in dismiss so the SDK keeps no provider that belongs to a closed dialog.
		EMClient.getInstance().callManager().setPushProvider(pushProvider);
		registerReceiver();
	}

	private void registerReceiver(){
		// The same receiver object is reused if one already exists; dismiss unregisters it and
		// sets it to null.
		if (mCallReceiver == null) {
			mCallReceiver = new CallReceiver();
		}
		IntentFilter callFilter = new IntentFilter();
		callFilter.addAction(CALL_ACTION);
		callFilter.addAction(PAUSE_ACTION);
		callFilter.addAction(RESUME_ACTION);
		callFilter.addAction(CALL_ACTION_HANDSFREE);
		// RECEIVER_NOT_EXPORTED keeps other apps from sending these actions; the flag is only
		// passed from API 33, where the constant exists.
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mCallReceiver, callFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mCallReceiver,callFilter);
		}
	}

	/**
	 * This can run more than once, from back, from error paths of the worker thread (posted to the
	 * UI thread, so it never runs on two threads at once), and from subclasses. The null checks
	 * keep the receiver unregister and the push provider reset from repeating.
	 */
	@Override
	public void dismiss() {
		// Each step is repeated on every call except the guarded ones: the sound pool is released,
		// audio is set back to normal mode and unmuted, and the call listener is removed.
		super.dismiss();
		if (soundPool != null) {
			soundPool.release();
		}
		if (ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMicrophoneMute(false);
		if (callStateListener != null) {
			EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener);
		}
		if (pushProvider != null) {
			EMClient.getInstance().callManager().setPushProvider(null);
			pushProvider = null;
		}

		// Only queues the release; the endCall and thread quit happen later on the worker thread.
		releaseHandler();
		if (mCallReceiver != null) {
			mContext.unregisterReceiver(mCallReceiver);
			mCallReceiver = null;
		}
	}

	/**
	 * MSG_CALL_END is queued before dismiss queues MSG_CALL_RELEASE_HANDLER, so the worker ends
	 * the call before it quits; the record is saved right away with the current state.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		handler.sendEmptyMessage(MSG_CALL_END);
		saveCallRecord();
		dismiss();
	}



	/**
	 * Does nothing when there is no activity, so worker-thread callbacks are dropped rather than
	 * failing.
	 */
	protected void runOnUiThread(Runnable runnable) {
		if (mContext != null) {
			mContext.runOnUiThread(runnable);
		}
	}

	void releaseHandler() {
		handler.sendEmptyMessage(MSG_CALL_RELEASE_HANDLER);
	}

	/**
	 * Loops the outgoing tone (loop -1) at volume 0.3 on both channels, priority 1, normal rate;
	 * returns the stream id, or -1 if anything throws, such as a sound pool that was never set.
	 */
	protected int playMakeCallSounds() {
		try {
			// 播放
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			audioManager.setSpeakerphoneOn(true);
			return soundPool.play(outgoing, (float) 0.3, (float) 0.3, 1, -1, 1f);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Turns the speaker on only if it is off, then uses communication mode for the live call.
	 */
	protected void openSpeakerOn() {
		try {
			if (!audioManager.isSpeakerphoneOn())
				audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike openSpeakerOn this checks audioManager for null, so it can run before init.
	 */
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
	 * Hangs up by queuing MSG_CALL_END on the worker; MSG_CALL_RELEASE_HANDLER removes any pending
	 * instance of this runnable.
	 */
	Runnable timeoutHangup = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(MSG_CALL_END);
		}
	};

	/**
	 * Builds the record in the direction given by isInComingCall, chooses its text from
	 * callingState, marks it voice or video, gives it msgid and SUCCESS status, broadcasts the
	 * result and then saves it locally without sending.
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

		String st1 = mContext.getResources().getString(UZResourcesIDFinder.getResStringID("call_duration"));
		String st2 = mContext.getResources().getString(UZResourcesIDFinder.getResStringID("Refused"));
		String st3 = mContext.getResources().getString(UZResourcesIDFinder.getResStringID("The_other_party_has_refused_to"));
		String st4 = mContext.getResources().getString(UZResourcesIDFinder.getResStringID("The_other_is_not_online"));
		String st5 = mContext.getResources().getString(UZResourcesIDFinder.getResStringID("The_other_is_on_the_phone"));
		String st6 = mContext.getResources().getString(UZResourcesIDFinder.getResStringID("The_other_party_did_not_answer"));
		String st7 = mContext.getResources().getString(UZResourcesIDFinder.getResStringID("did_not_answer"));
		String st8 = mContext.getResources().getString(UZResourcesIDFinder.getResStringID("Has_been_cancelled"));
		// ENDCALL and CANCELLED both fall into the default branch and use the "Has_been_cancelled"
		// text.
		switch (callingState) {
		case NORMAL:
			// For example, the duration label followed by "02:15".
			body = new EMTextMessageBody(st1 + callDruationText);
			break;
		case REFUSED:
			body =  new EMTextMessageBody(st2);
			break;
		case BEREFUSED:
			body =  new EMTextMessageBody(st3);
			break;
		case OFFLINE:
			body =	new EMTextMessageBody(st4);
			break;
		case BUSY:
			body =  new EMTextMessageBody(st5);
			break;
		case NO_RESPONSE:
			body =  new EMTextMessageBody(st6);
			break;
		case UNANSWERED:
			body =  new EMTextMessageBody(st7);
			break;
		case VERSION_NOT_SAME:
			body =	new EMTextMessageBody(
					mContext.getString(UZResourcesIDFinder.getResStringID("call_version_inconsistent")));
			break;
		default:
			body =  new EMTextMessageBody(st8);
			break;
		}

		if (callType == 0) {
			message.setAttribute("is_voice_call", true);
		} else {
			message.setAttribute("is_video_call", true);
		}
		// set the message body
		message.addBody(body);
		message.setMsgId(msgid);
		message.setStatus(EMMessage.Status.SUCCESS);
		sendBroadcastToModule(callingState, getChronometerSeconds(callDruationText), callType);
		EMClient.getInstance().chatManager().saveMessage(message);
	}


	/**
	 * Length picks the format: "1:02:03" (7 chars) gives 3600+120+3 = 3723, "02:15" (5 chars)
	 * gives 120+15 = 135. Null, empty or any other length, such as "10:00:00", gives 0, and
	 * non-digit parts throw NumberFormatException.
	 */
	public int getChronometerSeconds(String time) {
		if (!TextUtils.isEmpty(time)) {
			int seconds = 0;
			int minutes = 0;
			int hours = 0;
			if(time.length() == 7){
				String[] split = time.split(":");
				hours = Integer.parseInt(split[0])*3600;
				minutes = Integer.parseInt(split[1])*60;
				seconds = Integer.parseInt(split[2]) ;
			}
			else if(time.length() == 5){
				String[] split = time.split(":");
				minutes = Integer.parseInt(split[0])*60;
				seconds = Integer.parseInt(split[1]);
			}else{
				return 0;
			}
			return hours+minutes+seconds;
		}
		return 0;
	}

	/**
	 * Every action runs inside one try/catch, so a failing SDK call is only logged and never
	 * reaches the broadcast dispatch.
	 */
	private class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (TextUtils.equals(intent.getAction(),CALL_ACTION)){
					if (calling) {
						hangup();
					} else {
						reject();
					}
				}else if (TextUtils.equals(intent.getAction(),PAUSE_ACTION)){
					// isVoice picks the voice or video transfer call, and nothing happens unless a
					// call is in progress.
					if (isVoice) {
						if (calling) {
							EMClient.getInstance().callManager().pauseVoiceTransfer();
						}
					} else {
						if (calling) {
							EMClient.getInstance().callManager().pauseVideoTransfer();
						}
					}
				}else if (TextUtils.equals(intent.getAction(),RESUME_ACTION)){
					if (isVoice) {
						if (calling) {
							EMClient.getInstance().callManager().resumeVoiceTransfer();
						}
					} else {
						if (calling) {
							EMClient.getInstance().callManager().resumeVideoTransfer();
						}
					}
				}else if (TextUtils.equals(intent.getAction(),CALL_ACTION_HANDSFREE)){
					// A broadcast without the "enable" extra turns hands-free on.
					boolean enable = intent.getBooleanExtra("enable",true);
					handsfreeEnable(enable);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * Limited to this app's package. The state is the CallingState ordinal and the time is in
	 * seconds, and the conversation id is the remote user's name.
	 */
	private void sendBroadcastToModule(CallingState callingState, int time,int callType) {
		int state = callingState.ordinal();
		Intent intent = new Intent();
		intent.setAction("com.dorrobex.uieasechat.callendlistener");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("state", state);
		intent.putExtra("time",time);
		intent.putExtra("callType",callType);
		intent.putExtra("localName", EMClient.getInstance().getCurrentUser());
		intent.putExtra("remoteName", username);
		intent.putExtra("isCaller", isCaller);
		intent.putExtra("conversationId", username);
		mContext.sendBroadcast(intent);
	}

	/**
	 * These three are called from CallReceiver on the thread that delivers broadcasts, so
	 * subclasses decide how to hang up, reject or switch hands-free.
	 */
	public abstract void hangup();
	public abstract void reject();
	public abstract void handsfreeEnable(boolean enable);
}
