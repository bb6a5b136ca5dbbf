/*
 * Runs one voice call screen as a dialog, either placing an outgoing call or ringing for an
 * incoming one, as chosen by the IntentData passed in. onCreate builds the views and registers a
 * call state listener before any call starts, then arms a timeout that hangs up an unanswered
 * call. The SDK's state callbacks hop to the UI thread to update the controls, report each state
 * to a configured module and show configured hint text. Button taps and state changes drive the
 * call through handler messages and inherited fields such as callingState, isRefused and calling.
 * On DISCONNECTED the result is mapped to a callingState, and after a short delay the listener is
 * removed, the record saved and the dialog dismissed.
 */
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
import android.util.Log;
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
import com.dorrobex.vuieasechat.domain.IntentData;
import com.dorrobex.vuieasechat.util.EasyBlur;
import com.hyphenate.chat.EMCallSession;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音通话页面
 *
 */
public class VoiceCallDialog extends BaseDialog implements View.OnClickListener {

    // -- UI
    private LinearLayout comingBtnContainer;
    private ImageView refuseBtn;
    private ImageView answerBtn;
    private ImageView hangupBtn;
    private Chronometer chronometer;
    /**
     * Receives the configured hint text in setCallHint, but the view is kept INVISIBLE there, so
     * the hint is only seen as a toast.
     */
    private TextView netwrokStatusVeiw;
    private ImageView mMoIvMute;
    private ImageView mMoHandsfree;
    private TextView mTvConnectStatus;
    private LinearLayout mLLHansfree;
    private LinearLayout mLLHangup;
    private LinearLayout mLLIvMute;

    // -- 状态变化
    private boolean isHandsfreeState;
    /**
     * Tracks whether outgoing audio is paused; flipped by the mute button in onClick.
     */
    private boolean isMuteState;

    /**
     * Loaded only on the outgoing path with the "connected to each other" string; nothing in this
     * class reads it.
     */
    String st1;

    /**
     * 主动退出通话标识
     */
    private boolean endCallTriggerByMe = false;
    
    /**
     * Volatile so that clearing it in dismiss on the UI thread is seen by the CallMonitor thread's
     * loop.
     */
    private volatile boolean monitor = false;

    public VoiceCallDialog(Activity context, IntentData intent) {
        super(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null savedInstanceState means the dialog is being recreated, so it closes at once
        // without building the layout or touching call state.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
            return;
        }
        setContentView(UZResourcesIDFinder.getResLayoutID("em_activity_voice_call"));
        // Global flag that stays true for the life of this dialog; dismiss clears it.
        Configs.isVoiceCalling = true;
        isVoice = true;
        // Stays false until the ACCEPTED callback sets it; NETWORK_DISCONNECTED uses it to choose
        // between hangup and reject.
        calling = false;
        initAndLoadData();
    }

    /**
     * 初始化及加载数据
     */
    private void initAndLoadData() {
        try {
            callType = 0;
            comingBtnContainer = (LinearLayout) findViewById(UZResourcesIDFinder.getResIdID("ll_coming_call"));
            refuseBtn = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("btn_refuse_call"));
            answerBtn = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("btn_answer_call"));
            hangupBtn = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("btn_hangup_call"));
            RelativeLayout root = (RelativeLayout) findViewById(UZResourcesIDFinder.getResIdID("root_layout"));
            ImageView swingCard = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("swing_card"));
            TextView tvNick = (TextView) findViewById(UZResourcesIDFinder.getResIdID("tv_nick"));
            chronometer = (Chronometer) findViewById(UZResourcesIDFinder.getResIdID("chronometer"));
            netwrokStatusVeiw = (TextView) findViewById(UZResourcesIDFinder.getResIdID("tv_network_status"));
            mMoIvMute = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("mo_iv_mute"));
            mMoIvMute.setOnClickListener(this);
            mMoHandsfree = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("mo_handsfree"));
            mMoHandsfree.setOnClickListener(this);
            // When handsfree is disabled in config the button is made unclickable and shows the
            // disabled icon; handsfreeEnable can change this later.
            if(!MyConfig.getInstance().getHandsfreeEnable()) {
            	mMoHandsfree.setClickable(false);
            	mMoHandsfree.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_handsoff_off_enable"));
            }
            mLLIvMute = ((LinearLayout) findViewById(UZResourcesIDFinder.getResIdID("ll_iv_mute")));
            mLLHansfree = ((LinearLayout) findViewById(UZResourcesIDFinder.getResIdID("ll_handsfree")));
            mLLHangup = ((LinearLayout) findViewById(UZResourcesIDFinder.getResIdID("ll_hangup_call")));
            refuseBtn.setOnClickListener(this);
            answerBtn.setOnClickListener(this);
            hangupBtn.setOnClickListener(this);
            mTvConnectStatus = (TextView) findViewById(UZResourcesIDFinder.getResIdID("tv_connect_status"));
            LinearLayout ll_top = (LinearLayout)findViewById(UZResourcesIDFinder.getResIdID("ll_top"));

            // Lets the call screen appear over the lock screen, wake the display and keep it on,
            // so an incoming call is visible on a locked device.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    
            // The listener is registered before the outgoing call message is sent below, so state
            // changes from that call reach it.
            addCallStateListener();
            msgid = UUID.randomUUID().toString();
            username = mIntent.getUsername();
            // 判断是否是来电
            isInComingCall = mIntent.isComingCall();
            createrNickname = mIntent.getCreaterNickname();
            if (!isInComingCall) {// 拨打电话
                isCaller = true;
                invitee = mIntent.getInvitee();
                tvNick.setText(invitee);
                mTvConnectStatus.setText(UZResourcesIDFinder.getString("waiting_call"));
                // A pool of one stream on the ring audio stream, used for the outgoing call tone
                // loaded on the next line.
                soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
                outgoing = soundPool.load(mContext, UZResourcesIDFinder.getResRawID("em_outgoing"), 1);
                // Builds the background from the avatar JSON's "remote" path, read as a local
                // image and blurred with radius 10. With no remote path, the root gets
                // "#cc000000", which is black at alpha 0xCC (204 of 255). With no avatar JSON at
                // all, the background is left as laid out.
                if(!TextUtils.isEmpty(mAvatar)) {
                	JSONObject avatar = new JSONObject(mAvatar);
                	String path = avatar.optString("remote");
                	if(!TextUtils.isEmpty(path)) {
						Bitmap bitmap = UZUtility.getLocalImage(path);
						if(bitmap!=null) {
							Bitmap newBlurBitmap = EasyBlur.with(mContext)
									.bitmap(bitmap)
									.radius(10)
									.blur();
							root.setBackgroundDrawable(new BitmapDrawable(newBlurBitmap));
						}
						// The top bar is tinted even when the local image could not be read and
						// the root keeps its layout background.
						ll_top.setBackgroundColor(Color.parseColor("#cc000000"));
					}else {
						root.setBackgroundColor(Color.parseColor("#cc000000"));
					}
                }
                comingBtnContainer.setVisibility(View.INVISIBLE);
                mLLHangup.setVisibility(View.VISIBLE);
                st1 = mContext.getResources().getString(UZResourcesIDFinder.getResStringID("Are_connected_to_each_other"));
                // make voice call
                handler.sendEmptyMessage(MSG_CALL_MAKE_VOICE);
                // Playback starts 300 ms after the load above was requested, because SoundPool
                // loads sounds asynchronously.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        streamID = playMakeCallSounds();
                    }
                }, 300);
                try {
                	// The avatar JSON either has a "remote" entry or is keyed by user name, in
                	// which case the entry for username is used. A parse error or any other
                	// exception falls back to the bundled default avatar.
                	if(!TextUtils.isEmpty(mAvatar)) {
                		JSONObject avatar = new JSONObject(mAvatar);
                		if(avatar.has("remote")) {
                			String path = avatar.getString("remote");
                			showAvatar(path, swingCard);
                		}else {
                			showAvatar(avatar.optString(username), swingCard);
                		}
                	}else {
                		Glide.with(mContext).load(UZResourcesIDFinder.getResDrawableID("ease_default_avatar")).into(swingCard);
                	}
				} catch (Exception e) {
					Glide.with(mContext).load(UZResourcesIDFinder.getResDrawableID("ease_default_avatar")).into(swingCard);
				}
            } else {
            	// Incoming call: shows the caller's nickname and avatar, blurs a background and
            	// starts ringing.
            	isCaller = false;
            	createrNickname = mIntent.getCreaterNickname();
                tvNick.setText(createrNickname);
                mTvConnectStatus.setText(UZResourcesIDFinder.getString("invites_voice_call"));   
                String avatar_in = mIntent.getAvatar_in();
                if(!TextUtils.isEmpty(avatar_in)) {
					JSONObject avatar = new JSONObject(avatar_in);
					if(avatar!=null) {
						// getString throws when "remote" is absent, which the outer catch absorbs.
						String remote = avatar.getString("remote");
	            		showAvatar(remote, swingCard);
					}
				}else {
					Glide.with(mContext).load(UZResourcesIDFinder.getResDrawableID("ease_default_avatar")).into(swingCard);
				}
                mIntent.getBg_in();
                mIntent.isPic_in();
                String avatar_in2 = mIntent.getAvatar_in();
                if(!TextUtils.isEmpty(avatar_in2)) {
					JSONObject avatar = new JSONObject(avatar_in2);
					if(avatar!=null) {
						// The background for an incoming call comes from the "local" entry of the
						// same avatar JSON, while the avatar image above used "remote".
						String local = avatar.optString("local");
						Bitmap bitmap = UZUtility.getLocalImage(local);
						Bitmap newBlurBitmap = EasyBlur.with(mContext)
								.bitmap(bitmap)
								.radius(10)
								.blur();
						root.setBackgroundDrawable(new BitmapDrawable(newBlurBitmap));
						ll_top.setBackgroundColor(Color.parseColor("#cc000000"));
					}
				}else {
					// With no avatar data only the top bar is tinted, using the dark "#cc252731".
					ll_top.setBackgroundColor(Color.parseColor("#cc252731"));
				}
                Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // Ringing goes through the speaker; answering in onClick and the ACCEPTED callback
                // switch the speaker back off unless handsfree is on.
                audioManager.setMode(AudioManager.MODE_RINGTONE);
                audioManager.setSpeakerphoneOn(true);
                ringtone = RingtoneManager.getRingtone(mContext, ringUri);
                ringtone.play();
            }
            // The configured hang-up time is in seconds; for example 30 gives 30000 ms before
            // timeoutHangup runs.
            int callTimeout = MyConfig.getInstance().getHangupTime() * 1000;
            // 设置超时未接听，自动挂断电话
            handler.removeCallbacks(timeoutHangup);
            handler.postDelayed(timeoutHangup, callTimeout);
        } catch (Exception e) {
        }
    }

	private void showAvatar(String path, ImageView imageView) {
		if(!TextUtils.isEmpty(path)&&(!path.startsWith("http://")&&!path.startsWith("https://"))) {
			Bitmap bitmap = UZUtility.getLocalImage(path);
			if(bitmap!=null) {
				imageView.setImageBitmap(bitmap);
			}else {
				Glide.with(mContext).load(UZResourcesIDFinder.getResDrawableID("ease_default_avatar")).into(imageView);
			}
		}else {
			Glide.with(mContext).load(path).error(UZResourcesIDFinder.getResDrawableID("ease_default_avatar")).into(imageView);
		}
	}

    /**
     * Starts a thread named CallMonitor that wakes every 1500 ms while monitor is true. Interrupts
     * are swallowed, so only clearing the flag, as dismiss does, ends the loop.
     */
    void startMonitor() {
        // Set before the thread starts so the loop's first check sees true.
        monitor = true;
        (new Thread(new Runnable() {

            @Override
            public void run() {
                while(monitor){
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {}
                }
            }
        }, "CallMonitor")).start();
    }

	/**
	 * Sends the state to the configured callback module as JSON with "state", "callId", "isRecord"
	 * and "serverRecordId", all taken from the current call session. The session is read first, so
	 * this runs even when no module is set; in that case nothing is sent. The false argument is
	 * passed to success on every call.
	 */
	private void callStateListener(String status) {
		try {
			EMCallSession currentCallSession = EMClient.getInstance().callManager().getCurrentCallSession();
			String serverRecordId = currentCallSession.getServerRecordId();
			boolean recordOnServer = currentCallSession.isRecordOnServer();
			String callId = currentCallSession.getCallId();
			if(MyConfig.getInstance().getCallStateModule()!=null) {
				JSONObject backResult = new JSONObject();
				backResult.put("state", status);
				backResult.put("callId", callId);
				backResult.put("isRecord", recordOnServer );
				backResult.put("serverRecordId", serverRecordId);
				MyConfig.getInstance().getCallStateModule().success(backResult, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the status in the configured hint JSON and shows a non-empty hint as a short toast.
	 * For example, status "network_unstable" with a hint under that key produces that toast. With
	 * no hint, only "network_normal" changes the view, hiding it. Without a hint config nothing
	 * happens.
	 */
	private void setCallHint(String status) {
		if(MyConfig.getInstance().getCallHint()!=null) {
			String hint = MyConfig.getInstance().getCallHint().optString(status);
			if(!TextUtils.isEmpty(hint)) {
				netwrokStatusVeiw.setVisibility(View.INVISIBLE);
				netwrokStatusVeiw.setText(hint);
				Toast.makeText(mContext, hint, Toast.LENGTH_SHORT).show();
			}else {
				if(TextUtils.equals(status, "network_normal")) {
					netwrokStatusVeiw.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

    /**
     * 设置call state callback
     */
    void addCallStateListener() {
        // The SDK invokes this callback off the UI thread, so every view change below is wrapped
        // in runOnUiThread.
        callStateListener = new EMCallStateChangeListener() {

            @Override
            public void onCallStateChanged(final CallState callState, final CallError error) {
                EMLog.d("EMCallManager", "onCallStateChanged:" + callState);
                switch (callState) {

                case CONNECTING: // is connecting
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }

                    });
                    break;
                case CONNECTED: // connected with the peer of voice call
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callStateListener("connected");
                            setCallHint("connected");
                        }
                    });
                    break;
                case ACCEPTED: // the voice call is accepted
                    // Cancelled directly on the callback thread, before the UI work, so an
                    // answered call is not hung up by the no-answer timeout.
                    handler.removeCallbacks(timeoutHangup);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Stops the outgoing tone using the stream id saved by the delayed
                                // playMakeCallSounds call; failures are ignored so the UI still
                                // switches to the in-call layout.
                                if (soundPool != null)
                                    soundPool.stop(streamID);
                            } catch (Exception e) { 
                            }
                            if (!isHandsfreeState) {
                                closeSpeakerOn();
                            }
                            calling = true;
                            chronometer.setVisibility(View.VISIBLE);
                            // Setting the base to the current elapsed time makes the chronometer
                            // count from 00:00 at the moment of acceptance.
                            chronometer.setBase(SystemClock.elapsedRealtime());
                            // duration start
                            chronometer.start();
                            mLLHansfree.setVisibility(View.VISIBLE);
                            netwrokStatusVeiw.setVisibility(View.INVISIBLE);
                            mLLIvMute.setVisibility(View.VISIBLE);
                            mTvConnectStatus.setVisibility(View.INVISIBLE);
                            // Recorded as a normal call until the DISCONNECTED handling maps the
                            // outcome to a final state.
                            callingState = CallingState.NORMAL;
                            startMonitor();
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
                	// Cancels the no-answer timeout as soon as the call ends, before the UI thread
                	// handles the close.
                	handler.removeCallbacks(timeoutHangup);
                	runOnUiThread(new Runnable() {

                        // Waits 200 ms, then on the UI thread removes the listener, saves the
                        // record, starts an 800 ms fade on the root layout and dismisses. The fade
                        // is started just before dismiss.
                        private void postDelayedCloseMsg() {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                	runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Log.d("AAA", "CALL DISCONNETED");
		                                    removeCallStateListener();
		                                    saveCallRecord();
		                                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
		                                    animation.setDuration(800);
		                                    findViewById(UZResourcesIDFinder.getResIdID("root_layout")).startAnimation(animation);
		                                    dismiss();
										}
									});
                                }

                            }, 200);
                        }

                        @Override
                        public void run() {
                            chronometer.stop();
                            // Captured after stopping so the saved duration is the final displayed
                            // value, for example "01:23"; it stays at its initial text if the call
                            // was never accepted.
                            callDruationText = chronometer.getText().toString();
                            // Explicit error codes take priority over local flags: REJECTED
                            // becomes BEREFUSED, UNAVAILABLE OFFLINE, BUSY BUSY, NORESPONSE
                            // NO_RESPONSE, and either outdated-SDK error VERSION_NOT_SAME.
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
                            } else {
                                // With no matching error, a reject from this side gives CANCELLED.
                                // Otherwise, answered or not, the result depends only on
                                // endCallTriggerByMe: hanging up here gives CANCELLED and an end
                                // from the peer gives ENDCALL.
                                if (isRefused) {
                                    callingState = CallingState.CANCELLED;
                                } else if (isAnswered) {
                                    callingState = CallingState.NORMAL;
                                    if (endCallTriggerByMe) {
                                        callingState = CallingState.CANCELLED;
                                    } else {
                                        callingState = CallingState.ENDCALL;
                                    }
                                } else {
                                    if (endCallTriggerByMe) {
                                        callingState = CallingState.CANCELLED;
                                    } else {
                                        callingState = CallingState.ENDCALL;
                                    }
                                }
                            }
                            postDelayedCloseMsg();
                        }

                    });

                    break;
                case NETWORK_DISCONNECTED:
                	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// With auto-exit enabled, a call already accepted or made here is hung
							// up and an incoming one still ringing is rejected. The status is
							// reported either way.
							if(MyConfig.getInstance().getNetDisConnectedAutoExit()) {
								if(calling || isCaller) {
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
                default:
                    break;

                }
            }
        };

        // Registration goes to the SDK's global call manager; removeCallStateListener undoes it.
        EMClient.getInstance().callManager().addCallStateChangeListener(callStateListener);
    }

    /**
     * remove the call state listener
     */
    void removeCallStateListener() {
        // Called only from the delayed close that follows DISCONNECTED.
        EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener);
    }

    @Override
    public void onClick(View v) {
        // Handsfree toggle: swaps the icon and the speaker route together so the icon and
        // isHandsfreeState always agree.
        if (v.getId() == UZResourcesIDFinder.getResIdID("mo_handsfree")) {
            if (isHandsfreeState) {
                mMoHandsfree.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_handsoff_off"));
                closeSpeakerOn();
                isHandsfreeState = false;
            } else {
                mMoHandsfree.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_handsoff_on"));
                openSpeakerOn();
                isHandsfreeState = true;
            }
        } else if (v.getId() == UZResourcesIDFinder.getResIdID("btn_refuse_call")) {
            reject();
        } else if (v.getId() == UZResourcesIDFinder.getResIdID("btn_answer_call")) {
            // Disabled at once so a second tap cannot queue another answer message.
            answerBtn.setEnabled(false);
            // Turns off the speaker that was switched on for the ringtone, so an answered call
            // starts on the earpiece.
            closeSpeakerOn();
            comingBtnContainer.setVisibility(View.INVISIBLE);
            mLLHansfree.setVisibility(View.VISIBLE);
            mLLIvMute.setVisibility(View.VISIBLE);
            mLLHangup.setVisibility(View.VISIBLE);
            // answer call
            handler.sendEmptyMessage(MSG_CALL_ANSWER);
        } else if (v.getId() == UZResourcesIDFinder.getResIdID("btn_hangup_call")) {
            hangup();
        } else if (v.getId() == UZResourcesIDFinder.getResIdID("mo_iv_mute")) {
            // Mute pauses the sending of local voice through the SDK, and unmute resumes it; the
            // icon shows the new mode.
            if (isMuteState) {
                // 切换到正常模式
                mMoIvMute.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_mute_off"));
                try {
                    EMClient.getInstance().callManager().resumeVoiceTransfer();
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
                isMuteState = false;
            } else {
                // 切换到静音模式
                mMoIvMute.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_mute_on"));
                try {
                    EMClient.getInstance().callManager().pauseVoiceTransfer();
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
                isMuteState = true;
            }
        }
    }

    @Override
    public void hangup() {
        // The button is disabled to stop repeated end-call messages. endCallTriggerByMe makes the
        // later DISCONNECTED handling record CANCELLED instead of ENDCALL.
        hangupBtn.setEnabled(false);
        chronometer.stop();
        endCallTriggerByMe = true;
        // end call
        handler.sendEmptyMessage(MSG_CALL_END);
    }

    @Override
    public void reject() {
        // Sets isRefused so that a DISCONNECTED with no specific error code maps to CANCELLED.
        isRefused = true;
        // reject call
        handler.sendEmptyMessage(MSG_CALL_REJECT);
    }
    
    @Override
    public void handsfreeEnable(boolean enable) {
    	// Enabling only restores the off icon. Disabling while handsfree is on also switches the
    	// speaker off and clears the flag, so the flag is false whenever the button is disabled.
    	mMoHandsfree.setClickable(enable);
    	if(enable) {
    		mMoHandsfree.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_handsoff_off"));
    	}else {
    		if(isHandsfreeState) {
    			mMoHandsfree.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_handsoff_on_enable"));
    			closeSpeakerOn();
    			isHandsfreeState = false;
    		}else {
    			mMoHandsfree.setImageResource(UZResourcesIDFinder.getResDrawableID("em_voice_handsoff_off_enable"));
    		}
    	}
    }

    @Override
    public void dismiss() {
    	// Clears the global calling flag and isVoice, stops the call monitor, and saves the call
    	// record on every close.
    	super.dismiss();
    	// Clearing the volatile flag lets the CallMonitor thread leave its loop within about 1500
    	// ms.
    	monitor = false;
    	Configs.isVoiceCalling = false;
    	saveCallRecord();
    	isVoice = false;
    }
    
    @Override
     public void onBackPressed() {
        // super is not called, so Back does not close the call screen; it only records the current
        // chronometer text as the duration.
        callDruationText = chronometer.getText().toString();
    }
}
