/*
 * Runs a group voice/video conference screen on the Hyphenate conference manager, in one of two
 * modes picked by the is_creator extra. A creator creates and joins a conference at once,
 * publishes its local stream and sends each listed member a chat invite carrying the conference
 * id, password and a JSON extension. An invitee sees an incoming-call screen with a ringtone and
 * joins only after pressing accept. streamList and the children of callConferenceViewGroup are
 * kept in step: position 0 is the local placeholder and tile, and each remote stream is appended
 * to both, so a stream's list index finds its tile. A broadcast receiver lets other code hang up
 * or toggle the speakerphone, and leaving through exitConference or cancel can store a
 * call-summary text message in the group conversation.
 */
package com.dorrobex.vuieasechat.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.adapter.AvatarAdapter;
import com.dorrobex.vuieasechat.ui.BaseActivity;
import com.dorrobex.vuieasechat.widget.EaseViewGroup;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConference;
import com.hyphenate.chat.EMConferenceManager;
import com.hyphenate.chat.EMConferenceMember;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMStreamParam;
import com.hyphenate.chat.EMStreamStatistics;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own conference listener. It is registered in onStart and removed in onStop,
 * so SDK callbacks reach it only while it is started.
 */
public class ConferenceActivity2 extends BaseActivity implements EMConferenceListener {
	
    /**
     * Broadcast action that ends the call. CallReceiver exits the conference once a remote stream
     * has arrived (calling is true) and otherwise cancels without exiting.
     */
    public static final String CALL_GROUP_VIDEO_ACTION = "com.dorrobex.easeChat.groupVideo";
    /**
     * Broadcast action whose boolean extra "enable" turns the speakerphone on or off. A missing
     * extra counts as true.
     */
    public static final String CALL_GROUP_VIDEO_HANDSFREE = "com.dorrobex.easeChat.groupVideo.handsfree";
    private final String TAG = this.getClass().getSimpleName();
    private CallReceiver mCallReceiver;
    private ConferenceActivity2 activity;
    private boolean isCreator = false;
    private String  confId = "";
    private String  password = "";
    /**
     * Position 0 holds the local placeholder from addSelfToList, and remote streams follow in
     * arrival order. Position i must match child i of callConferenceViewGroup, because
     * removeConferenceView and updateConferenceMemberView look tiles up by list index.
     */
    private List<EMConferenceStream> streamList = new ArrayList<EMConferenceStream>();
    private boolean isInComingCall; // 呼入
    /**
     * Becomes true on the first onStreamAdded and never goes back to false. It decides whether the
     * hang-up broadcast exits or cancels.
     */
    private boolean calling = false;
    private String  mType;
    private View controlLayout;
    private RelativeLayout surfaceLayout;
    private RelativeLayout mLLTopControl; // 顶部控制栏
    private ImageView micSwitch;
    private ImageView cameraOpen;
    private ImageView cancelBtn;
    private ImageView exitBtn;
    private ImageView addBtn;
    private EaseViewGroup callConferenceViewGroup;
    private EMConferenceListener conferenceListener;
    private ConferenceVoiceMemberView localView;
    /**
     * Publish settings for the local stream. Its audio-off and video-off flags also serve as the
     * toggle state that voiceSwitch and videoSwitch flip and the local tile displays.
     */
    private EMStreamParam param;
    /**
     * Set in initConferenceViewGroup and zero before that, so every tile size derives from it. For
     * example, a 1080 px wide screen gives 360 px tiles at one third.
     */
    private int screenWidth;
    private AudioManager audioManager;
    private View rootView;
    private ImageView mIvSwitchCamera;
    private LinearLayout ll_calling;// 通话中界面
    private RelativeLayout rl_in_calling; // 来电界面
    private ImageView mIv_incoming_call_avatar; // 来电显示头像
    private TextView mTvState; // 界面提示文字
    private String mExtension;
    private RelativeLayout mIncomingCall;
    private TextView mTvCameraState;
    /**
     * Generated once per activity instance, so every call record saveCallRecord writes from this
     * screen carries the same message id.
     */
    private String msgid;
    private String groupId;
	protected Ringtone ringtone;
	/**
	 * Names from the "userList" extra. The creator invites each of them, and the invitee shows
	 * them in the avatar grid.
	 */
	private List<String> mMemberList;
	/**
	 * A JSON object string that displayAvatar reads as user name to avatar URL. It is also handed
	 * to every member tile and forwarded in invites as avatarInfo.
	 */
	private String mAvatar;
	private String bg_out;
	/**
	 * Decides how bg_out is read: as a local image path when true, otherwise as a CSS colour
	 * string.
	 */
	private boolean isPic;
	private String createrNickname;
	private String creater;
	private GridView mGridView;
	private Chronometer mChronometer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference2);
		// Pushed onto EaseUI's activity stack here and popped again in onStop.
		EaseUI.getInstance().pushActivity(this);
        registerReceiver();
        init();
    }
    
	/**
	 * Reuses an existing receiver if there is one. onDestroy unregisters it and clears the field,
	 * so the next registration starts fresh.
	 */
	private void registerReceiver() {
		// 1、创建receiver
		if (mCallReceiver == null) {
			mCallReceiver = new CallReceiver();
		}
		// 2、注册receiver
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(CALL_GROUP_VIDEO_ACTION);
		ifilter.addAction(CALL_GROUP_VIDEO_HANDSFREE);
		this.registerReceiver(mCallReceiver, ifilter);
	}
	
	/**
	 * Receives the hang-up and handsfree broadcasts for this screen only while it is registered,
	 * from onCreate to onDestroy.
	 */
	private class CallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), CALL_GROUP_VIDEO_ACTION)) {
				if (calling) {
					exitConference();
				} else {
					cancel();
				}								
			} else if (TextUtils.equals(intent.getAction(), CALL_GROUP_VIDEO_HANDSFREE)) {
				boolean handsfree = intent.getBooleanExtra("enable", true);
				if (handsfree) {
					openSpeaker();
				} else {
					closeSpeaker();
				}
			}
		}
	}
    
    /**
     * Reads all intent extras, binds views and click handlers, and configures the initial publish
     * parameters. It then branches on is_creator: the creator joins at once, while the invitee
     * waits on the incoming-call screen.
     */
    private void init() {
    	// A fresh id for each activity creation, used later as the call record's message id.
    	msgid = UUID.randomUUID().toString();
    	groupId = getIntent().getStringExtra("groupId");
    	mType = getIntent().getStringExtra("type");
        activity = this;
        callConferenceViewGroup = (EaseViewGroup) findViewById(R.id.surface_view_group);
        rootView = findViewById(R.id.layout_root);
        controlLayout = findViewById(R.id.layout_call_control);
        surfaceLayout = (RelativeLayout) findViewById(R.id.layout_surface_container);
        micSwitch = (ImageView) findViewById(R.id.iv_mute);
        cameraOpen = (ImageView) findViewById(R.id.iv_open_camera);
        cancelBtn = (ImageView) findViewById(R.id.btn_cancel);
        exitBtn = (ImageView) findViewById(R.id.btn_exit);
        addBtn = (ImageView) findViewById(R.id.btn_add);
        mIncomingCall = (RelativeLayout) findViewById(R.id.rl_incoming_call);
        mLLTopControl = (RelativeLayout) findViewById(R.id.ll_top);
        mGridView = (GridView) findViewById(R.id.gv_member_avatar);
        TextView tv_creater = (TextView) findViewById(R.id.tv_incoming_call_name);
        mChronometer = (Chronometer) findViewById(R.id.chronometer); 
        mIvSwitchCamera = (ImageView) findViewById(R.id.iv_switch_camera_bo);
        mIvSwitchCamera.setOnClickListener(listener);
        ll_calling = (LinearLayout) findViewById(R.id.calling);
        rl_in_calling = (RelativeLayout) findViewById(R.id.rl_in_calling);
        mIv_incoming_call_avatar = (ImageView) findViewById(R.id.iv_incoming_call_avatar);
        mTvState = (TextView) findViewById(R.id.tv_state);
        mTvCameraState = (TextView) findViewById(R.id.tv_switchcamera_calling);
        

        micSwitch.setOnClickListener(listener);
        cameraOpen.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);
        exitBtn.setOnClickListener(listener);
        addBtn.setOnClickListener(listener);
        conferenceListener = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        confId = getIntent().getStringExtra("confId");
        password = getIntent().getStringExtra("password");
        mExtension = getIntent().getStringExtra("extension");
        bg_out = getIntent().getStringExtra("bg");
        isPic = getIntent().getBooleanExtra("isPic", false);
        mAvatar = getIntent().getStringExtra("avatar");
        createrNickname = getIntent().getStringExtra("createrNickname");
        creater = getIntent().getStringExtra("creater");
        // Defaults before the mode branch: a NORMAL stream with audio on and video off. The
        // invitee branch below turns video on, so an accepted call publishes with the camera
        // running.
        param = new EMStreamParam();
        param.setStreamType(EMConferenceStream.StreamType.NORMAL);
        param.setVideoOff(true);
        param.setAudioOff(false);
        cameraOpen.setActivated(true);
        // The speaker is switched on at start only when the saved handsfree setting is enabled.
        // Otherwise audio routing is left as it is until a broadcast changes it.
        if (MyConfig.getInstance().getHandsfreeEnable()) {
        	openSpeaker();
        }
        
        isCreator = getIntent().getBooleanExtra("is_creator", false);
        mMemberList = getIntent().getStringArrayListExtra("userList");
        // An image background loads bg_out as a local file. A colour background uses a
        // semi-transparent black default when bg_out is empty and otherwise parses it as a CSS
        // colour.
        if (isPic) {
			Bitmap bitmap = UZUtility.getLocalImage(bg_out);
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			rootView.setBackgroundDrawable(bd);
        } else {
        	if (TextUtils.isEmpty(bg_out)) {
            	rootView.setBackgroundColor(Color.parseColor("#cc000000"));
        	} else {
        		rootView.setBackgroundColor(UZUtility.parseCssColor(bg_out));
        	}
        }
        // Creator path: join immediately, hide the accept and decline buttons and the
        // incoming-call panel, and show the in-call controls and the state text.
        if (isCreator) {
        	isInComingCall = false;
            initConferenceViewGroup();
            createAndJoinConference();
            cancelBtn.setVisibility(View.GONE);
            addBtn.setVisibility(View.GONE);
            mIncomingCall.setVisibility(View.GONE);
            ll_calling.setVisibility(View.VISIBLE);
            rl_in_calling.setVisibility(View.GONE);
            mTvState.setVisibility(View.VISIBLE);
            param.setVideoOff(true);
        } else {
        	// Invitee path: show the caller's avatar and name (the nickname if given, otherwise
        	// the user id), fill the member grid, and play the default ringtone until the call is
        	// accepted or onStop stops it.
        	isInComingCall = true;
        	displayAvatar(creater);
        	param.setVideoOff(false);
        	initConferenceViewGroup();
        	exitBtn.setVisibility(View.GONE);
        	mIncomingCall.setVisibility(View.VISIBLE);
			callConferenceViewGroup.setVisibility(View.INVISIBLE);
			ll_calling.setVisibility(View.GONE);
            rl_in_calling.setVisibility(View.VISIBLE);
            mTvState.setVisibility(View.INVISIBLE);
            if (TextUtils.isEmpty(createrNickname)) {
            	tv_creater.setText(creater);
            } else {
            	tv_creater.setText(createrNickname);
            }
            AvatarAdapter adatper = new AvatarAdapter(this, creater, mAvatar, mMemberList);
            mGridView.setAdapter(adatper);
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			ringtone = RingtoneManager.getRingtone(this, notification);
			ringtone.play();	
        }
    }

	/**
	 * Looks the user up in the mAvatar JSON. optString yields an empty string for a missing key,
	 * and that empty string is what Glide is given. A string that fails to parse as JSON falls
	 * back to the bundled default avatar.
	 */
	private void displayAvatar(String userName) {
		
		try {
			JSONObject json = new JSONObject(mAvatar);
			String avatar = json.optString(userName);
			Glide.with(this).load(avatar).into(mIv_incoming_call_avatar);
		} catch (JSONException e) {
			Glide.with(this).load(R.drawable.ease_default_avatar).into(mIv_incoming_call_avatar);
		}
	}

    /**
     * One listener serves every control button and dispatches on the clicked view's id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_mute) {
                voiceSwitch();
            } else if (v.getId() == R.id.iv_open_camera) {
            	videoSwitch();
            } else if (v.getId() == R.id.iv_switch_camera_bo) {
            	changeCamera();
            } else if (v.getId() == R.id.btn_cancel) {
            	cancel();
            } else if (v.getId() == R.id.btn_exit) {
                exitConference();
            } else if (v.getId() == R.id.btn_add) {
            	if (ringtone != null) {
            		ringtone.stop();
            	}
                joinConference();
				ll_calling.setVisibility(View.VISIBLE);
                rl_in_calling.setVisibility(View.GONE);
                mIncomingCall.setVisibility(View.GONE);
                callConferenceViewGroup.setVisibility(View.VISIBLE);
                cameraOpen.setImageResource(R.drawable.em_open_camera_on);
                mTvCameraState.setText(R.string.close_camera);
                mLLTopControl.setVisibility(View.VISIBLE);

            }
        }
    };
    
	/**
	 * True until the first remote stream arrives. onStreamAdded uses it to run its one-time camera
	 * switch only once.
	 */
	private boolean hasAddStream = true;
    
    /**
     * Adds a one-third-width tile for a user without touching streamList, so the list and the
     * child views no longer line up one to one after it.
     */
    private void addNoCallinMember(String userName) {
        ConferenceVoiceMemberView memberView = new ConferenceVoiceMemberView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        int size = screenWidth / 3;
        params.height = size;
        params.width = size;
        memberView.setLayoutParams(params);
        callConferenceViewGroup.addView(memberView);
        memberView.setUser(userName, mAvatar);
        memberView.setPubOrSub(false);
        memberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// With at most one list entry only the local stream exists, so the click returns
				// at once. Otherwise the tile's child index minus one is used as the list index.
				if (streamList.size() <= 1) {
					return;
				}
				int childIndex = callConferenceViewGroup.indexOfChild(v);
				EMConferenceStream stream = streamList.get(childIndex - 1);
				
            }
        });
    }

	/**
	 * Sizes the tile container as a square as wide as the screen and adds the local tile at one
	 * third of that width. The tile's mute and video icons start from param's current flags.
	 */
	private void initConferenceViewGroup() {
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        params.height = screenWidth;
        params.width = screenWidth;
        callConferenceViewGroup.setLayoutParams(params);
        localView = new ConferenceVoiceMemberView(activity);
        ViewGroup.LayoutParams localParams = new ViewGroup.LayoutParams(0, 0);
        localParams.width = screenWidth / 3;
        localParams.height = screenWidth / 3;
        localView.setLayoutParams(localParams);
        localView.updateVideoState(param.isVideoOff());
        localView.updateMuteState(param.isAudioOff());
        localView.setPubOrSub(false);
        callConferenceViewGroup.addView(localView);
        // The local stream goes in with the local tile, here on the UI thread, so it is at index 0
        // before any remote stream arrives, whichever thread the join succeeds on.
        addSelfToList();
        localView.setUser(EMClient.getInstance().getCurrentUser(), mAvatar);
        // Hands the local tile's surface to the conference manager, which renders the local camera
        // preview there.
        EMClient.getInstance().conferenceManager().setLocalSurfaceView(localView.getSurfaceView());
    }

	// 将跟我视频通话的人的画面加进来
    private void addConferenceView(EMConferenceStream stream) {
        // This is a remote member's tile. Its size is set properly by
        // updateConferenceViewGroup afterwards.
        ConferenceVoiceMemberView memberView = new ConferenceVoiceMemberView(activity);
        // Tiles start at one third of the screen width before updateConferenceViewGroup resizes
        // them.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        params.width = screenWidth / 3;
        params.height = screenWidth / 3;
        memberView.setLayoutParams(params);
        callConferenceViewGroup.addView(memberView);
        memberView.setUser(stream.getUsername(), mAvatar);
        memberView.setPubOrSub(false);
    }

	/**
	 * The index has to be read before streamList.remove, because removing shifts later entries
	 * down. The list entry and the tile are then both removed, so the tiles after them shift down
	 * together and stay aligned.
	 */
	private void removeConferenceView(EMConferenceStream stream) {
        int idx = streamList.indexOf(stream);
        ConferenceVoiceMemberView memberView = (ConferenceVoiceMemberView) callConferenceViewGroup.getChildAt(idx);
        streamList.remove(stream);
        callConferenceViewGroup.removeView(memberView);
    }

	/**
	 * Finds the tile at the stream's list index, so the stream must already be in streamList and
	 * its tile already added. For example, the first remote stream sits at index 1 and maps to
	 * child 1, after the local tile at child 0. The tile's mute and video icons are refreshed and
	 * the stream is subscribed to that tile's surface.
	 */
	private void updateConferenceMemberView(EMConferenceStream stream) {
        int idx = streamList.indexOf(stream);
        ConferenceVoiceMemberView memberView = (ConferenceVoiceMemberView) callConferenceViewGroup.getChildAt(idx);
        memberView.updateMuteState(stream.isAudioOff());
        memberView.updateVideoState(stream.isVideoOff());
        subscribe(stream, memberView);
    }

	/**
	 * Picks one square size for all tiles from the list size: above 8 gives a quarter of the
	 * screen width, 4 to 8 a third, 1 to 3 a half, and an empty list the full width. For example,
	 * the local stream plus three remotes is 4 entries, giving screenWidth / 3. A single params
	 * instance is shared by every child.
	 */
	private void updateConferenceViewGroup() {
        int childWidth;
        if (streamList.size() > 8) {
            childWidth = screenWidth / 4;
        } else if (streamList.size() > 3) {
            childWidth = screenWidth / 3;
        } else if (streamList.size() >= 1) {
            childWidth = screenWidth / 2;
        } else {
            childWidth = screenWidth;
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        params.width = childWidth;
        params.height = childWidth;
        for (int i = 0; i < callConferenceViewGroup.getChildCount(); i ++) {
            ConferenceVoiceMemberView child = (ConferenceVoiceMemberView) callConferenceViewGroup.getChildAt(i);
            child.setLayoutParams(params);
        }
    }

    /**
     * Creates a LargeCommunication conference with an empty password and joins it in one call.
     */
    private void createAndJoinConference() {
        EMClient.getInstance().conferenceManager().createAndJoinConference(
                EMConferenceManager.EMConferenceType.LargeCommunication, "",
                new EMValueCallBack<EMConference>() {

                    @Override
                    public void onSuccess(EMConference value) {
                    	EMLog.e("Tim","会议创建成功");
                        // The conference must be stored before publish and the invites run.
                        // sendInviteMessage reads its id and password, and publish's callback
                        // writes the publish stream id into it.
                        conference = value;
                        startAudioTalkingMonitor();
                        publish();
                        inviteUserToJoinConference();
                        // The success callback is not assumed to run on the UI thread, so only the
                        // tile update is posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                localView.setPubOrSub(true);
                            }
                        });
                    }

                    @Override
                    public void onError(int error, String errorMsg) {
                        EMLog.e(TAG, "create and join conference failed error " + error + ", msg " + errorMsg);
                    }
                });
    }

	/**
	 * Starts the SDK's speaker monitoring with 300 as its interval argument. Its results arrive
	 * through onSpeakers, which this class leaves empty.
	 */
	private void startAudioTalkingMonitor() {
        EMClient.getInstance().conferenceManager().startMonitorSpeaker(300);
    }

	/**
	 * Used only by the accept button. It swaps in the exit button and joins with the confId and
	 * password from the intent.
	 */
	private void joinConference() {
        cancelBtn.setVisibility(View.GONE);
        exitBtn.setVisibility(View.VISIBLE);
        addBtn.setVisibility(View.GONE);
        EMClient.getInstance().conferenceManager().joinConference(confId, password,
                new EMValueCallBack<EMConference>() {
                    @Override
                    public void onSuccess(EMConference value) {
                        conference = value;
                        startAudioTalkingMonitor();
                        publish();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                localView.setPubOrSub(true);
                            }
                        });
                    }

                    @Override
                    public void onError(int error, String errorMsg) {
                        EMLog.e(TAG, "join conference failed error " + error + ", msg " + errorMsg);
                    }
                });
    }

	/**
	 * Null until a create or join succeeds. The publish and unpublish callbacks, sendInviteMessage
	 * and onStreamSetup all read it.
	 */
	private EMConference conference;

	/**
	 * Builds one extension object and sends the same object to every member. org.json's put drops
	 * a key whose value is null, so a missing background, avatar map, nickname or group id is
	 * simply left out. Any exception, including a null member list, is only logged, and in that
	 * case no invites go out.
	 */
	private void inviteUserToJoinConference() {
        try {
        	JSONObject joExt = new JSONObject();
        	joExt.put("type", "video");
        	joExt.put("creater", EMClient.getInstance().getCurrentUser());
        	JSONArray jaName = new JSONArray();
        	for (int i = 0; i < mMemberList.size(); i++) {
        		jaName.put(mMemberList.get(i));
        	}
        	joExt.put("userList", jaName);
        	joExt.put("callbg", bg_out);
        	joExt.put("avatarInfo", mAvatar);
        	joExt.put("createrNickname", createrNickname);
        	joExt.put("groupId", groupId);
        	for (int i = 0; i < mMemberList.size(); i++) {
        		this.sendInviteMessage(mMemberList.get(i), joExt);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Each invite goes to the member's one-to-one chat conversation, which is created if missing.
	 * The text shows the invite string plus the conference id, and the conference id, password and
	 * extension ride as message attributes.
	 */
	private void sendInviteMessage(String userName, JSONObject extension) {
        final EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userName,
                        EMConversation.EMConversationType.Chat, true);
        final EMMessage message = EMMessage.createTxtSendMessage(getString(R.string.msg_conference_invite) + " - " + conference.getConferenceId(), userName);
        message.setAttribute("conferenceId", conference.getConferenceId());
        message.setAttribute("password", conference.getPassword());
        message.setAttribute("msg_extension", extension);
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                EMLog.d(TAG, "Invite join conference success");
                // The invite is removed from the local conversation whether sending succeeds or
                // fails, so it never stays in this user's chat history.
                conversation.removeMessage(message.getMsgId());
            }

            @Override
            public void onError(int code, String error) {
            	EMLog.e(TAG, "Invite join conference error " + code + ", " + error);
            	conversation.removeMessage(message.getMsgId());
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
    }

	private void stopAudioTalkingMonitor() {
        EMClient.getInstance().conferenceManager().stopMonitorSpeaker();
    }

	/**
	 * Speaker monitoring is stopped before leaving. On success the state becomes NORMAL, and a
	 * call-duration record is saved only when there is a group id. The screen finishes on both
	 * success and error.
	 */
	private void exitConference() {
        stopAudioTalkingMonitor();
        EMClient.getInstance().conferenceManager().exitConference(new EMValueCallBack() {

            @Override
            public void onSuccess(Object value) {
                callingState = CallingState.NORMAL;
                if (!TextUtils.isEmpty(groupId)) {
                	saveCallRecord();
                }
                finish();
            }

            @Override
            public void onError(int error, String errorMsg) {
            	EMLog.e(TAG, "exit conference failed " + error + ", " + errorMsg);
            	finish();
            }
        });
    }

	/**
	 * Publishes with the current param. The server-assigned id is recorded on the conference and
	 * copied into the list placeholder.
	 */
	private void publish() {
        EMClient.getInstance().conferenceManager().publish(param, new EMValueCallBack<String>() {

            @Override
            public void onSuccess(String value) {
                conference.setPubStreamId(value, EMConferenceStream.StreamType.NORMAL);
                // Index 0 is the placeholder added by addSelfToList with the local tile. It gets
                // the real stream id once the server assigns one.
                EMConferenceStream stream = streamList.get(0);
                stream.setStreamId(value);
            }

            @Override
            public void onError(int error, String errorMsg) {
                EMLog.e(TAG, "publish failed: error=" + error + ", msg=" + errorMsg);
            }
        });
    }

	/**
	 * A local placeholder whose "local-stream" id is replaced once the server assigns one, either
	 * in publish's success or in onStreamSetup.
	 */
	private void addSelfToList() {
        EMConferenceStream stream = new EMConferenceStream();
        stream.setUsername(EMClient.getInstance().getCurrentUser());
        stream.setStreamId("local-stream");
        streamList.add(stream);
    }

	/**
	 * Stops publishing and marks the local tile as not published on the UI thread.
	 */
	private void unpublish(String streamId) {
        EMClient.getInstance().conferenceManager().unpublish(streamId, new EMValueCallBack<String>() {

            @Override
            public void onSuccess(String value) {
                conference.setPubStreamId(value, EMConferenceStream.StreamType.NORMAL);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        localView.setPubOrSub(false);
                    }
                });
            }

            @Override
            public void onError(int error, String errorMsg) {
                EMLog.e(TAG, "unpublish failed: error=" + error + ", msg=" + errorMsg);
            }
        });
    }

	/**
	 * Binds a remote stream to the given tile's surface and marks the tile as subscribed on the UI
	 * thread. Errors are ignored, so a failed subscribe leaves the tile's state unchanged.
	 */
	private void subscribe(EMConferenceStream stream, final ConferenceVoiceMemberView memberView) {
        EMClient.getInstance().conferenceManager().subscribe(stream, memberView.getSurfaceView(), new EMValueCallBack<String>() {

            @Override
            public void onSuccess(String value) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        memberView.setPubOrSub(true);
                    }
                });
            }

            @Override
            public void onError(int error, String errorMsg) {

            }
        });
    }

	/**
	 * The reverse of subscribe: it clears the tile's subscribed state on success and ignores
	 * errors.
	 */
	private void unsubscribe(EMConferenceStream stream, final ConferenceVoiceMemberView memberView) {
        EMClient.getInstance().conferenceManager().unsubscribe(stream, new EMValueCallBack<String>() {

            @Override
            public void onSuccess(String value) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        memberView.setPubOrSub(false);
                    }
                });
            }

            @Override
            public void onError(int error, String errorMsg) {

            }
        });
    }
    
	/**
	 * Turns speakerphone routing on if it is off. Both speaker methods end in
	 * MODE_IN_COMMUNICATION and differ only in speaker routing.
	 */
	public void openSpeaker() {
		if (!audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(true);
		}
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	public void closeSpeaker() {
		if (audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(false);
		}
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	/**
	 * Flips param's audio flag and the voice transfer. The mic button's size depends on the state:
	 * unmuted it is 60 by 65 dp and centred, muted it fills its parent. Its activated state and
	 * the local tile's icon follow the muted flag.
	 */
	private void voiceSwitch() {
        if (param.isAudioOff()) {
        	// 打开声音
            param.setAudioOff(false);
    		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(UZUtility.dipToPix(60), UZUtility.dipToPix(65));
    		mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            micSwitch.setLayoutParams(mLayoutParams);
            micSwitch.setImageResource(R.drawable.em_mute_off);
            EMClient.getInstance().conferenceManager().openVoiceTransfer();
        } else {
        	// 关闭声音
            param.setAudioOff(true);
    		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            micSwitch.setLayoutParams(mLayoutParams);
            micSwitch.setImageResource(R.drawable.em_mute_on);
            EMClient.getInstance().conferenceManager().closeVoiceTransfer();
        }
        micSwitch.setActivated(param.isAudioOff());
        localView.updateMuteState(param.isAudioOff());
    }

	/**
	 * Flips param's video flag and the video transfer. Camera on fills the button's parent and
	 * shows the top control bar, including switch camera. Camera off shrinks the button to 60 by
	 * 65 dp, centred, and hides that bar.
	 */
	private void videoSwitch() {
        if (param.isVideoOff()) {
        	// 打开视频
            param.setVideoOff(false);
            EMClient.getInstance().conferenceManager().openVideoTransfer();
            mLLTopControl.setVisibility(View.VISIBLE);
    		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            cameraOpen.setLayoutParams(mLayoutParams);
            cameraOpen.setImageResource(R.drawable.em_open_camera_on);
            mTvCameraState.setText(R.string.close_camera);
        } else {
        	// 关闭视频
            param.setVideoOff(true);
            EMClient.getInstance().conferenceManager().closeVideoTransfer();
            mLLTopControl.setVisibility(View.INVISIBLE);
    		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(UZUtility.dipToPix(60), UZUtility.dipToPix(65));
    		mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            cameraOpen.setLayoutParams(mLayoutParams);
            cameraOpen.setImageResource(R.drawable.em_open_camera_off1);
            mTvCameraState.setText(R.string.open_camera);
        }
        cameraOpen.setActivated(param.isVideoOff());
        localView.updateVideoState(param.isVideoOff());
    }

	/**
	 * Switches between cameras through the conference manager; the camera id read before the
	 * switch is not used.
	 */
	private void changeCamera() {
        EMClient.getInstance().conferenceManager().getCameraId();
        EMClient.getInstance().conferenceManager().switchCamera();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        EMClient.getInstance().conferenceManager().addConferenceListener(conferenceListener);
    }
    
    /**
     * Used to decline or hang up before any remote stream arrives. It marks the call CANCELLED,
     * saves a record only when there is a group id, and finishes without exiting the conference.
     */
    private void cancel() {
    	callingState = CallingState.CANCELLED;
        if (!TextUtils.isEmpty(groupId)) {
        	saveCallRecord();
        }
        finish();
    }

    /**
     * Leaving the foreground ends the call: the listener is removed, a playing ringtone is stopped
     * and the conference is exited. If that exit succeeds, callingState becomes NORMAL and, when a
     * group id is set, a duration record is saved as well.
     */
    @Override
    protected void onStop() {
        super.onStop();
        EMClient.getInstance().conferenceManager().removeConferenceListener(conferenceListener);
        if(ringtone != null && ringtone.isPlaying())
        	ringtone.stop();
        exitConference();
    	EaseUI.getInstance().popActivity(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    /**
     * Restores normal audio mode with the speaker off for the rest of the app, then releases the
     * receiver. mCallReceiver is cleared so registerReceiver would create a new one.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Restores normal audio routing, speaker off, for the rest of the app.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        if(mCallReceiver != null) {
        	unregisterReceiver(mCallReceiver);
        	mCallReceiver = null;
        }
    }
    
    /**
     * This callback, like invites, passive leave and member join or exit below, only posts an
     * empty runnable and changes no state.
     */
    @Override
    public void onConferenceState(ConferenceState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    
    /**
     * SDK callbacks may arrive off the UI thread, so every list and view change is posted to it.
     */
    @Override
    public void onStreamAdded(EMConferenceStream stream) {
        final EMConferenceStream s = stream;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// The first remote stream starts the call timer from now. Later streams leave it
            	// running, because it is already visible.
            	if (mChronometer.getVisibility() != View.VISIBLE) {
    				mChronometer.setVisibility(View.VISIBLE);
    				mChronometer.setBase(SystemClock.elapsedRealtime());
    				mChronometer.start();
    			}
            	calling = true;
            	mTvState.setVisibility(View.INVISIBLE);
                streamList.add(s);
                
    			// Runs once, on the first remote stream. A creator started with video off, so
    			// videoSwitch turns the camera on at that point.
    			if (hasAddStream) {
    				if (isCreator) {
        				// 当第一个人进来后，切换摄像头开关状态
    					videoSwitch();
    				}
    				hasAddStream = false;
				}
    			
                // The stream was appended to streamList before its tile is added. That order lets
                // updateConferenceMemberView find the new tile at the stream's list index.
                addConferenceView(s);
                updateConferenceMemberView(s);
                updateConferenceViewGroup();
            }
        });
    }

	/**
	 * Streams not in the list are ignored, so an unknown or repeated removal never touches the
	 * tiles.
	 */
	@Override
    public void onStreamRemoved(final EMConferenceStream stream) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (streamList.contains(stream)) {
                    removeConferenceView(stream);
                    updateConferenceViewGroup();
                }
            }
        });
    }

	/**
	 * The id comparisons posted below lead to empty branches and have no effect.
	 */
	@Override
    public void onStreamSetup(String streamId) {
        final String id = streamId;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (id.equals(conference.getPubStreamId(EMConferenceStream.StreamType.NORMAL))) {
                } else if (id.equals(conference.getPubStreamId(EMConferenceStream.StreamType.DESKTOP))) {

                }
            }
        });
        // This writes into index 0, which initConferenceViewGroup fills with the local stream. It
        // runs on the calling thread, not inside the posted runnable.
        EMConferenceStream stream = streamList.get(0);
        stream.setStreamId(id);
    }

	/**
	 * Refreshes the stream's tile icons and subscribes it again on the UI thread.
	 */
	@Override
    public void onStreamUpdate(final EMConferenceStream stream) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConferenceMemberView(stream);
            }
        });

    }

	@Override
    public void onSpeakers(List<String> speakers) {
    }

	@Override
    public void onReceiveInvite(final String confId, String password, String extension) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }
    
    @Override
    public void onRoleChanged(EMConferenceManager.EMConferenceRole role) {
    }


	@Override
    public void onPassiveLeave(int error, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    
    @Override
    public void onMemberJoined(EMConferenceMember member) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

	@Override
    public void onMemberExited(EMConferenceMember member) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    
    @Override
    public void onStreamStatistics(EMStreamStatistics statistics) {
    }
    
    /**
     * The outcome that saveCallRecord turns into text. Only CANCELLED and NORMAL are assigned in
     * this activity.
     */
    enum CallingState {
        CANCELLED, NORMAL, REFUSED, BEREFUSED, UNANSWERED, OFFLINE, NO_RESPONSE, BUSY, VERSION_NOT_SAME,
    }
    
    /**
     * Builds a text message addressed to the group and marks it SUCCESS. It is stored with
     * saveMessage, not sent. The body depends on callingState: NORMAL uses the timer's text, for
     * example "01:23" gives the call_duration string followed by "01:23", while "00:00" means the
     * timer never started and is recorded as cancelled.
     */
    protected void saveCallRecord() {

		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setTo(groupId);
		String st9 = getResources().getString(R.string.call_duration);
		String st10 = getResources().getString(R.string.Refused);
		String st11 = getResources().getString(R.string.The_other_party_has_refused_to);
		String st12 = getResources().getString(R.string.The_other_is_not_online);
		String st13 = getResources().getString(R.string.The_other_is_on_the_phone);
		String st14 = getResources().getString(R.string.The_other_party_did_not_answer);
		String st15 = getResources().getString(R.string.did_not_answer);
		String st16 = getResources().getString(R.string.Has_been_cancelled);
		EMTextMessageBody txtBody;
		switch (callingState) {
		case CANCELLED:
			txtBody = new EMTextMessageBody(st16);
			break;
		case NORMAL:
			String time = mChronometer.getText().toString();
			if(TextUtils.equals(time, "00:00")) {
				txtBody = new EMTextMessageBody(getResources().getString(R.string.Has_been_cancelled));
			}else {
				txtBody = new EMTextMessageBody(st9 + time);
			}
			break;
		case REFUSED:
			txtBody = new EMTextMessageBody(st10);
			break;
		case BEREFUSED:
			txtBody = new EMTextMessageBody(st11);
			break;
		case UNANSWERED:
			txtBody = new EMTextMessageBody(st15);
			break;
		case OFFLINE:
			txtBody = new EMTextMessageBody(st12);
			break;
		case NO_RESPONSE:
			txtBody = new EMTextMessageBody(st14);
			break;
		case BUSY:
			txtBody = new EMTextMessageBody(st13);
			break;
		case VERSION_NOT_SAME:
			txtBody = new EMTextMessageBody(getString(R.string.call_version_inconsistent));
			break;
		default:
			txtBody = new EMTextMessageBody(st16);
			break;
		}

		// Attributes that mark the record as a group video call started from this user's side.
		message.setAttribute("is_group_video_call", true);
		message.setAttribute("creater", EMClient.getInstance().getCurrentUser());
		// 设置消息body
		message.addBody(txtBody);
		message.setMsgId(msgid);
		message.setStatus(EMMessage.Status.SUCCESS);
		EMClient.getInstance().chatManager().saveMessage(message);
	}
    
	/**
	 * Starts as CANCELLED, so any record saved before a successful exit reads as cancelled.
	 */
	protected CallingState callingState = CallingState.CANCELLED;
}
