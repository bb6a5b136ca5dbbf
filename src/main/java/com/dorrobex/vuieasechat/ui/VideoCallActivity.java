/*
 * Runs one video call screen, for both outgoing and incoming calls, on top of the Hyphenate call
 * manager. onCreate builds the views and attaches the local and remote surfaces to the call
 * manager. It then either places the call through the inherited handler with an outgoing tone, or
 * plays the ringtone for an incoming call, and in both cases it schedules a timeout hang-up. A
 * call-state listener reacts on the UI thread: ACCEPTED switches to the in-call layout and starts
 * the chronometer, network states are reported to a configured module and shown as hints, and
 * DISCONNECTED turns the error and local flags into a CallingState before saving the record and
 * finishing. Clicks become handler messages (answer, reject, end, switch camera) or toggle audio
 * and speaker. The activity is pushed on the EaseUI stack when created and popped on destroy, and
 * Configs.isVideoCalling marks a video call in progress for that span.
 */
package com.dorrobex.vuieasechat.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMCallSession;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.media.EMCallSurfaceView;
import com.hyphenate.util.EMLog;
import com.superrtc.sdk.VideoView;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCallActivity extends CallActivity implements View.OnClickListener {
	protected EMCallSurfaceView oppositeSurface;
	protected EMCallSurfaceView localSurface;
	/**
	 * Set to true only when this side ends the call, by hangup() or the iv_hangup_call button; the
	 * DISCONNECTED handler reads it to choose CANCELLED over ENDCALL.
	 */
	private boolean endCallTriggerByMe = false;
	private Chronometer chronometer;
	private ImageView mIvMute;//语音采集的静音按钮
	private LinearLayout comingBtnContainer;
	private ImageView refuseBtn;
	private ImageView answerBtn;
	private ImageView hangupBtn;
	private LinearLayout bottomContainer;
	private RelativeLayout rootContainer;
	private RelativeLayout mRlUser;
	private RelativeLayout mSurfaceContainer;
	private TextView netwrokStatusVeiw;
	private LinearLayout mLLHangup;
	private ImageView mMoIvMute;
	private ImageView mMoHandsfree;
	private RelativeLayout mLLCalling;
	
	/**
	 * Toggled by the mo_iv_mute button; true means voice transfer has been paused.
	 */
	private boolean isMuteState;
	private boolean isHandsfreeState;
	private TextView mUserName;
	private TextView mConnectStatus;
	private Handler uiHandler;
	/**
	 * Starts at -1, which changeCallView treats like 1: the first tap sets 0 and reapplies the
	 * default order (local, opposite), and only the second tap swaps the surfaces.
	 */
	private int surfaceState = -1;
	/**
	 * Becomes true on ACCEPTED and gates pausing and resuming video in onUserLeaveHint and
	 * onResume.
	 */
	private boolean isInCalling;
	/**
	 * Set only by the answer button, so it can be true only on the callee side.
	 */
	private boolean isAnswered;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An instance restored from saved state is finished at once rather than rebuilding the
		// call screen.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		// Stays false until the ACCEPTED state sets it; NETWORK_DISCONNECTED uses it to choose
		// between hangup and reject.
		calling = false;
		setContentView(UZResourcesIDFinder.getResLayoutID("em_activity_video_call"));
		EaseUI.getInstance().pushActivity(VideoCallActivity.this);
		// Cleared again in onDestroy.
		Configs.isVideoCalling = true;
		isVoice = false;
		initAndLoadData();
	}

	private void initAndLoadData() {
		try {
			callType = 1;
			// These flags let the call screen show over the lock screen, wake the display and keep
			// it on for the whole call.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Created on the main thread during onCreate; it is used only for the delayed close
			// after DISCONNECTED, separate from the inherited handler.
			uiHandler = new Handler();
			comingBtnContainer = (LinearLayout) findViewById(UZResourcesIDFinder.getResIdID("ll_coming_call"));
			rootContainer = (RelativeLayout) findViewById(UZResourcesIDFinder.getResIdID("root_layout"));
			refuseBtn = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("btn_refuse_call"));
			answerBtn = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("btn_answer_call"));
			hangupBtn = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("btn_hangup_call"));
			chronometer = (Chronometer) findViewById(UZResourcesIDFinder.getResIdID("chronometer"));
			bottomContainer = (LinearLayout) findViewById(UZResourcesIDFinder.getResIdID("ll_bottom_container"));
			netwrokStatusVeiw = (TextView) findViewById(UZResourcesIDFinder.getResIdID("tv_network_status"));
			mLLHangup = (LinearLayout) findViewById(UZResourcesIDFinder.getResIdID("ll_hangup_call"));
			ImageView mIvAvater = (ImageView)findViewById(UZResourcesIDFinder.getResIdID("iv_avater"));
			mRlUser = (RelativeLayout)findViewById(UZResourcesIDFinder.getResIdID("rl_user"));
			mUserName = (TextView)findViewById(UZResourcesIDFinder.getResIdID("tv_user_name"));
			mConnectStatus = (TextView)findViewById(UZResourcesIDFinder.getResIdID("tv_connect_status"));
			mMoIvMute = (ImageView)findViewById(UZResourcesIDFinder.getResIdID("mo_iv_mute"));
			mMoIvMute.setOnClickListener(this);
			mLLCalling = (RelativeLayout)findViewById(UZResourcesIDFinder.getResIdID("ll_calling"));
			ImageView mIvHangupCall = (ImageView)findViewById(UZResourcesIDFinder.getResIdID("iv_hangup_call"));
			mIvHangupCall.setOnClickListener(this);
			ImageView mIvSwitchCamera = (ImageView)findViewById(UZResourcesIDFinder.getResIdID("iv_switch_camera"));
			mIvSwitchCamera.setOnClickListener(this);
			mSurfaceContainer = (RelativeLayout)findViewById(UZResourcesIDFinder.getResIdID("layout_surface_container"));
			refuseBtn.setOnClickListener(this);
			answerBtn.setOnClickListener(this);
			hangupBtn.setOnClickListener(this);
			rootContainer.setOnClickListener(this);

			// A fresh random id is generated for each call screen instance.
			msgid = UUID.randomUUID().toString();
			
	   		// A missing extra defaults to false, so the screen then behaves as an outgoing call.
	   		isInComingCall = getIntent().getBooleanExtra("isComingCall", false);
	   		createrNickname = getIntent().getStringExtra("createrNickname");
	   		// local surface
	   		localSurface = (EMCallSurfaceView) findViewById(UZResourcesIDFinder.getResIdID("local_surface"));
	   		localSurface.setOnClickListener(this);
	   		// These flags draw the small local preview above the full-size remote surface.
	   		localSurface.setZOrderMediaOverlay(true);
	   		localSurface.setZOrderOnTop(true);
	   		localSurface.setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill);
	   		//remote surface
	   		oppositeSurface = (EMCallSurfaceView) findViewById(UZResourcesIDFinder.getResIdID("opposite_surface"));
	   		oppositeSurface.setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill);
			// add state change listener
	   		addCallStateListener();
	   		if (!isInComingCall) {// outgoing call
				isCaller = true;
	   			invitee = getIntent().getStringExtra("invitee");
	   			mUserName.setText(invitee);
				mConnectStatus.setText(UZResourcesIDFinder.getString("waiting_call"));
				// The pool allows one stream on the ring channel. SoundPool.load returns before
				// the sample is decoded, so playback is deferred by 300 ms below.
				soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
				outgoing = soundPool.load(this, UZResourcesIDFinder.getResRawID("em_outgoing"), 1);
				// The background is a local picture when mIsPic is set, otherwise a CSS color from
				// mBg, with translucent black when mBg is empty.
				if (mIsPic) {
					Bitmap localImage = UZUtility.getLocalImage(mBg);
					BitmapDrawable bd = new BitmapDrawable(localImage);
					rootContainer.setBackgroundDrawable(bd);
				}else {
					if (TextUtils.isEmpty(mBg)) {
						rootContainer.setBackgroundColor(Color.parseColor("#cc000000"));
					}else {
						rootContainer.setBackgroundColor(UZUtility.parseCssColor(mBg));
					}
				}
				comingBtnContainer.setVisibility(View.INVISIBLE);
				mLLHangup.setVisibility(View.VISIBLE);
				// The local preview stays hidden until the ACCEPTED state shows it.
				localSurface.setVisibility(View.INVISIBLE);
				// The surfaces must be attached to the call manager before the call is placed by
				// MSG_CALL_MAKE_VIDEO.
				EMClient.getInstance().callManager().setSurfaceView(localSurface, oppositeSurface);
				mSurfaceContainer.setVisibility(View.INVISIBLE);
	            //Make a video call
	            handler.sendEmptyMessage(MSG_CALL_MAKE_VIDEO);
	            // streamID is kept so that the ACCEPTED handler can stop the outgoing tone.
	            handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						streamID = playMakeCallSounds();
					}
				}, 300);
				// mAvatar is JSON. Its "remote" key wins, otherwise the value stored under the
				// current username is used; for example {"bob":"/sdcard/b.png"} with username bob
				// loads that local file. Any parse error shows the default avatar.
				try {
					if (!TextUtils.isEmpty(mAvatar)) {
						JSONObject jsonObject = new JSONObject(mAvatar);
						if (jsonObject.has("remote")) {
							String remote = jsonObject.getString("remote");
							showAvatar(remote, mIvAvater);
						} else {
							String remote = jsonObject.optString(username);
							showAvatar(remote, mIvAvater);
						}
					}else {
						Glide.with(this)
								.load(UZResourcesIDFinder.getResDrawableID("ease_default_avatar"))
								.into(mIvAvater);
					}
				} catch (Exception e) {
					Glide.with(this)
							.load(UZResourcesIDFinder.getResDrawableID("ease_default_avatar"))
							.into(mIvAvater);
				}

				
	        } else { // incoming call
				// If the call manager is already IDLE or DISCONNECTED, there is no session to
				// answer, so the screen closes at once.
				if (EMClient.getInstance().callManager().getCallState() == EMCallStateChangeListener.CallState.IDLE ||
						EMClient.getInstance().callManager().getCallState() == EMCallStateChangeListener.CallState.DISCONNECTED) {
					finish();
					return;
				} 
				isCaller = false;
				mConnectStatus.setText(UZResourcesIDFinder.getString("invites_video_call"));
				mUserName.setText(createrNickname);
				try {
					// avatar_in must be JSON with a "remote" key. A missing extra, bad JSON or a
					// missing key all fall into the catch and show the default avatar.
					String stringExtra = getIntent().getStringExtra("avatar_in");
					JSONObject jsonObject = new JSONObject(stringExtra);
					String remote = jsonObject.getString("remote");
					showAvatar(remote, mIvAvater);
				} catch (Exception e) {
					Glide.with(this)
							.load(UZResourcesIDFinder.getResDrawableID("ease_default_avatar"))
							.into(mIvAvater);
				}

				mSurfaceContainer.setVisibility(View.INVISIBLE);
				localSurface.setVisibility(View.INVISIBLE);
				String bg_in = getIntent().getStringExtra("bg_in");
				boolean isPic_in = getIntent().getBooleanExtra("isPic_in", false);
				if (isPic_in) {
					Bitmap localImage = UZUtility.getLocalImage(bg_in);
					BitmapDrawable bd = new BitmapDrawable(localImage);
					rootContainer.setBackgroundDrawable(bd);
				}else {
					if (TextUtils.isEmpty(bg_in)) {
						// The incoming-call default background is an opaque dark color, unlike the
						// translucent black used for outgoing calls.
						rootContainer.setBackgroundColor(Color.parseColor("#252731"));
					}else {
						rootContainer.setBackgroundColor(UZUtility.parseCssColor(bg_in));
					}
				}
	            Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	            // Ringtone mode with the speaker on makes the ring audible without the earpiece.
	            audioManager.setMode(AudioManager.MODE_RINGTONE);
	            audioManager.setSpeakerphoneOn(true);
	            ringtone = RingtoneManager.getRingtone(this, ringUri);
	            ringtone.play();
	   			EMClient.getInstance().callManager().setSurfaceView(localSurface, oppositeSurface);
	        }
	        // The configured hang-up time is in seconds; for example 30 gives 30000 ms. Removing
	        // first keeps a single pending timeout, which ACCEPTED and DISCONNECTED cancel.
	        int hangupTime = MyConfig.getInstance().getHangupTime()*1000;
			handler.removeCallbacks(timeoutHangup);
			handler.postDelayed(timeoutHangup, hangupTime);
		} catch (Exception e) {
		}
	}

	/**
	 * A non-empty value that is not an http or https URL is read as a local image path, and a
	 * failed read shows the default avatar. URLs, and empty or null values, go to Glide with the
	 * default avatar as the error image.
	 */
	private void showAvatar(String remote, ImageView mIvAvater) {
		if (!TextUtils.isEmpty(remote) && !remote.startsWith("http://") && !remote.startsWith("https://")) {
			Bitmap bitmap = UZUtility.getLocalImage(remote);
			if (bitmap != null) {
				mIvAvater.setImageBitmap(bitmap);
			} else {
				Glide.with(this)
						.load(UZResourcesIDFinder.getResDrawableID("ease_default_avatar"))
						.into(mIvAvater);
			}
		} else {
			Glide.with(this).load(remote).error(UZResourcesIDFinder.getResDrawableID("ease_default_avatar")).into(mIvAvater);
		}
	}

	/**
	 * 切换大surfaceview
	 */
	private void changeCallView() {
		// Flips between 0 and 1; in state 1 the call manager renders into the swapped surfaces,
		// opposite as local and local as remote.
		if (surfaceState == 0) {
			surfaceState = 1;
			EMClient.getInstance().callManager().setSurfaceView(oppositeSurface, localSurface);
		}else {
			surfaceState = 0;
			EMClient.getInstance().callManager().setSurfaceView(localSurface, oppositeSurface);
		}
	}
	
	/**
	 * Reads id and recording details from the current call session and sends them with the state
	 * name to the configured call-state module. Nothing is sent when no module is configured; only
	 * JSON errors are caught here.
	 */
	private void callStateListener(String state) {
		try {
			EMCallSession session = EMClient.getInstance().callManager().getCurrentCallSession();
			String serverRecordId = session.getServerRecordId();
			boolean recordOnServer = session.isRecordOnServer();
			String callId = session.getCallId();
			if (MyConfig.getInstance().getCallStateModule() != null) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("state", state);
				jsonObject.put("callId", callId);
				jsonObject.put("isRecord", recordOnServer);
				jsonObject.put("serverRecordId", serverRecordId);
				MyConfig.getInstance().getCallStateModule().success(jsonObject, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The hint text is looked up in the configured JSON by status key, for example
	 * "network_unstable". A non-empty hint is written to the status view, which is left invisible,
	 * and shown as a toast.
	 */
	private void setCallHint(String status) {
		if (MyConfig.getInstance().getCallHint() != null) {
			JSONObject callHint = MyConfig.getInstance().getCallHint();
			String hint = callHint.optString(status);
			if (!TextUtils.isEmpty(hint)) {
				netwrokStatusVeiw.setVisibility(View.INVISIBLE);
				netwrokStatusVeiw.setText(hint);
				Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
			}
			if (TextUtils.equals(status, "network_normal")) {
				netwrokStatusVeiw.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * 设置通话状态监听
	 */
	void addCallStateListener() {
		// State changes may arrive off the main thread, so every view change is posted through
		// runOnUiThread. Only the timeout removal is done directly, since Handler calls are
		// thread-safe.
		callStateListener = new EMCallStateChangeListener() {
			
			@Override
			public void onCallStateChanged(CallState callState, final CallError error) {
				switch (callState) {
				case CONNECTING: // is connecting
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						}
					});
					
					break;
				case CONNECTED: // connected
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							callStateListener("connected");
							setCallHint("connected");
						}
					});
					
					break;

				case ACCEPTED: // call is accepted
					// Once the call is accepted, the timeout hang-up must not fire.
					handler.removeCallbacks(timeoutHangup);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								if (soundPool != null) {
									soundPool.stop(streamID);
								}
								EMLog.d("EMCallManager", "soundPool stop ACCEPTED");
							} catch (Exception e) {
							}
							if (MyConfig.getInstance().getHandsfreeEnable()) {
								openSpeakerOn();
							}
							isHandsfreeState = true;
							isInCalling = true;
							calling = true;
							chronometer.setVisibility(View.VISIBLE);
							localSurface.setVisibility(View.VISIBLE);
							mSurfaceContainer.setVisibility(View.VISIBLE);
							// The base is set at acceptance time, so the shown duration counts
							// from when the call was accepted, not from dialing.
							chronometer.setBase(SystemClock.elapsedRealtime());
							chronometer.start();
							mLLCalling.setVisibility(View.VISIBLE);
							mLLHangup.setVisibility(View.INVISIBLE);
							netwrokStatusVeiw.setVisibility(View.INVISIBLE);
							mRlUser.setVisibility(View.INVISIBLE);
							// NORMAL marks a live call: root taps toggle the controls only in this
							// state, and the caller branch of DISCONNECTED checks it.
							callingState = CallingState.NORMAL;
						}
					});
					break;

				case NETWORK_DISCONNECTED: // network
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// With auto-exit configured, a call already accepted (calling) or made
							// here is hung up and an incoming one still ringing is rejected. The
							// state is reported either way.
							if (MyConfig.getInstance().getNetDisConnectedAutoExit()) {
								if (calling || isCaller) {
									hangup();
								}else {
									reject();
								}
							}
							callStateListener("network_disconnected");
							setCallHint("network_disconnected");
						}
					});
					break;
				case NETWORK_UNSTABLE:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							callStateListener("network_unstable");
							setCallHint("network_unstable");
						}
					});
					break;
				case NETWORK_NORMAL:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							callStateListener("network_normal");
							setCallHint("network_normal");
						}
					});
					break;
				case VIDEO_PAUSE:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
						}
					});
					break;
				case VIDEO_RESUME:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
						}
					});
					break;
				case VOICE_PAUSE:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
						}
					});
					break;
				case VOICE_RESUME:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
						}
					});
					break;

				case DISCONNECTED: // hang up
					handler.removeCallbacks(timeoutHangup);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The duration text is captured before the final CallingState is
							// decided and before the delayed close.
							chronometer.stop();
							callDruationText = chronometer.getText().toString();

							// Specific SDK errors are checked first; ERROR_TRANSPORT leaves
							// callingState as it was. Otherwise the local flags decide in order:
							// isRefused, then isAnswered, then direction. For example, a caller
							// whose call was accepted (NORMAL) and who then hangs up gets
							// CANCELLED, and gets ENDCALL if the peer hangs up.
							if (error == CallError.REJECTED) {
								callingState = CallingState.BEREFUSED;
							} else if (error == CallError.ERROR_TRANSPORT) {
							} else if (error == CallError.ERROR_UNAVAILABLE) {
								callingState = CallingState.OFFLINE;
							} else if (error == CallError.ERROR_BUSY) {
								callingState = CallingState.BUSY;
							} else if (error == CallError.ERROR_NORESPONSE) {
								callingState = CallingState.NO_RESPONSE;
							} else if (error == CallError.ERROR_LOCAL_SDK_VERSION_OUTDATED) {
								callingState = CallingState.VERSION_NOT_SAME;
							} else if (error == CallError.ERROR_REMOTE_SDK_VERSION_OUTDATED) {
								callingState = CallingState.VERSION_NOT_SAME;
							} else {
								if (isRefused) {
									callingState = CallingState.REFUSED;
								} else if (isAnswered) {
									// This value is always overwritten just below by CANCELLED or
									// ENDCALL.
									callingState = CallingState.NORMAL;
									if (endCallTriggerByMe) {
										callingState = CallingState.CANCELLED;
									} else {
										callingState = CallingState.ENDCALL;
									}
								} else {
									// An incoming call that was neither answered nor refused here
									// ends as UNANSWERED.
									if (isInComingCall) {
										callingState = CallingState.UNANSWERED;
									} else {
										if (callingState != CallingState.NORMAL) {
											callingState = CallingState.ENDCALL;
										} else {
											if (endCallTriggerByMe) {
												callingState = CallingState.CANCELLED;
											} else {
												callingState = CallingState.ENDCALL;
											}
										}
									}
								}
							}
				            
							postDelayedCloseMsg();

						}

						/**
						 * 延迟200毫秒后关闭界面
						 */
						private void postDelayedCloseMsg() {
							// After 200 ms the listener is removed, so no later state change
							// reaches a closing screen. The record is then saved, the fade started
							// and the activity finished.
							uiHandler.postDelayed(new Runnable() {

								@Override
								public void run() {

									removeCallStateListener();
									saveCallRecord();
									Animation animation = new AlphaAnimation(1.0f, 0.0f);
									animation.setDuration(1200);
									rootContainer.startAnimation(animation);
									finish();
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

		// Paired with removeCallStateListener, which the delayed close after DISCONNECTED calls.
		EMClient.getInstance().callManager().addCallStateChangeListener(callStateListener);
	}

	/**
	 * 删除通话状态监听
	 */
	void removeCallStateListener() {
		EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener);
	}

	@Override
	public void onClick(View view) {
		// View ids are resolved by name at runtime, so they are not constants and must be compared
		// with if/else rather than a switch.
		if (view.getId() == UZResourcesIDFinder.getResIdID("local_surface")) {
			changeCallView();
		}else if (view.getId() == UZResourcesIDFinder.getResIdID("btn_refuse_call")) {
			reject();
		} else if (view.getId() == UZResourcesIDFinder.getResIdID("btn_answer_call")) {
			EMLog.d("CallActivity", "btn_answer_call clicked");
			// Disabling the button keeps a double tap from sending MSG_CALL_ANSWER twice.
			answerBtn.setEnabled(false);
			openSpeakerOn();
			if (ringtone != null)
				ringtone.stop();
			handler.sendEmptyMessage(MSG_CALL_ANSWER);
			// This flag makes the DISCONNECTED handler treat the call as answered, giving
			// CANCELLED or ENDCALL rather than UNANSWERED.
			isAnswered = true;
			isHandsfreeState = true;
			comingBtnContainer.setVisibility(View.INVISIBLE);
			mLLHangup.setVisibility(View.VISIBLE);
			mSurfaceContainer.setVisibility(View.VISIBLE);
			localSurface.setVisibility(View.VISIBLE);
		}else if (view.getId() == UZResourcesIDFinder.getResIdID("btn_hangup_call")) {
			hangup();
		}else if (view.getId() == UZResourcesIDFinder.getResIdID("mo_iv_mute")) {
			// The icon and the flag switch even when the SDK call throws, since the exception is
			// only printed.
			if (isMuteState) {
				mMoIvMute.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_mute_off"));
				try {
					EMClient.getInstance().callManager().resumeVoiceTransfer();
				} catch (HyphenateException e) {
					e.printStackTrace();
				}
				isMuteState = false;
			}else {
				mMoIvMute.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_mute_on"));
				try {
					EMClient.getInstance().callManager().pauseVoiceTransfer();
				} catch (HyphenateException e) {
					e.printStackTrace();
				}
				isMuteState = true;
			}
		}else if (view.getId() == UZResourcesIDFinder.getResIdID("mo_handsfree")) {
			if (isHandsfreeState) {
				mMoHandsfree.setImageResource(UZResourcesIDFinder.getResDrawableID("mo_em_handsfree_normal"));
				closeSpeakerOn();
				isHandsfreeState = false;
			} else {
				mMoHandsfree.setImageResource(UZResourcesIDFinder.getResDrawableID("mo_em_handsfree_press"));
				openSpeakerOn();
				isHandsfreeState = true;
			}
		}else if (view.getId() == UZResourcesIDFinder.getResIdID("root_layout")) {

			// Tapping the background hides or shows the controls and timer only during a live
			// call; before that, taps do nothing.
			if (callingState == CallingState.NORMAL) {
				if (bottomContainer.getVisibility() == View.VISIBLE) {
					bottomContainer.setVisibility(View.GONE);
					chronometer.setVisibility(View.GONE);
				} else {
					bottomContainer.setVisibility(View.VISIBLE);
					chronometer.setVisibility(View.VISIBLE);
				}
			}
		}else if (view.getId() == UZResourcesIDFinder.getResIdID("iv_switch_camera")) {
			handler.sendEmptyMessage(MSG_CALL_SWITCH_CAMERA);
		}else if (view.getId() == UZResourcesIDFinder.getResIdID("iv_hangup_call")) {
			// Does the same as hangup(), marking the end as triggered by this side before
			// MSG_CALL_END.
			hangupBtn.setEnabled(false);
			chronometer.stop();
			endCallTriggerByMe = true;
			EMLog.d("CallActivity", "btn_hangup_call");
			handler.sendEmptyMessage(MSG_CALL_END);
		}
	}
	
	@Override
	public void hangup() {
		// Disabling the button keeps repeated taps from sending more end messages.
		hangupBtn.setEnabled(false);
		chronometer.stop();
		// This is set before MSG_CALL_END is sent, so the DISCONNECTED handler can tell a call ended
		// by this side (CANCELLED) from one ended by the peer.
		endCallTriggerByMe = true;
		handler.sendEmptyMessage(MSG_CALL_END);
	}
	
	@Override
	public void reject() {
		// isRefused must be set before MSG_CALL_REJECT, because the DISCONNECTED handler checks it
		// before any other local flag.
		isRefused = true;
		handler.sendEmptyMessage(MSG_CALL_REJECT);
	}

	@Override
	public void handsfreeEnable(boolean enable) {
			// Switches the speaker on or off without touching isHandsfreeState or any icon.
			if (enable) {
				openSpeakerOn();
			} else {
				closeSpeakerOn();
			}
	}

	@Override
	protected void onDestroy() {
		// The global flag is cleared first, so other code sees that no video call is in progress.
		Configs.isVideoCalling = false;
		saveCallRecord();
		isVoice = false;
		// the surfaces are not set when the activity finished before loading its views
		if (localSurface != null) {
			// Both renderers are disposed and the references cleared; the null checks cover an
			// instance that finished before its views were loaded.
			localSurface.getRenderer().dispose();
		}
		localSurface = null;
		if (oppositeSurface != null) {
			oppositeSurface.getRenderer().dispose();
		}
		oppositeSurface = null;
		// Matches the push in onCreate.
		EaseUI.getInstance().popActivity(this);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The duration text is captured before the default back handling runs.
		callDruationText = chronometer.getText().toString();
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {

		super.onUserLeaveHint();
		// When the user leaves the screen during a call, sending video is paused; onResume resumes
		// it. Before acceptance both do nothing, because isInCalling is false.
		if (isInCalling) {
			try {
				EMClient.getInstance().callManager().pauseVideoTransfer();
			} catch (HyphenateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isInCalling) {
			try {
				EMClient.getInstance().callManager().resumeVideoTransfer();
			} catch (HyphenateException e) {
				e.printStackTrace();
			}
		}
	}

}
