/*
 * Runs a group voice call screen on the Hyphenate conference SDK. The caller creates a conference
 * and sends invitations; an invitee sees a ringing incoming screen and joins when answering.
 * onCreate registers a broadcast receiver, then init reads the intent extras, builds the local
 * tile and picks the caller or invitee path. The join callbacks publish the local audio stream.
 * Conference listener callbacks, registered only between onStart and onStop, add, subscribe and
 * remove remote streams on the UI thread. streamList and the children of callConferenceViewGroup
 * stay index-aligned, with the local stream and tile at index 0. Leaving by cancel or exit saves a
 * local call-record message to the group when a groupId was passed.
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
import com.dorrobex.vuieasechat.view.AVLoadingIndicatorView;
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
 * The activity is its own EMConferenceListener; init stores this in conferenceListener, which
 * onStart adds to the conference manager and onStop removes.
 */
public class GroupVoiceActivity extends BaseActivity implements EMConferenceListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Broadcast action that ends the call from outside: CallReceiver exits the conference if a
     * remote stream has already arrived, and otherwise cancels.
     */
    public static final String CALL_GROUP_VOICE_ACTION = "com.dorrobex.easeChat.groupVoice";
    /**
     * Broadcast action that enables or disables speaker control, read from a boolean "enable"
     * extra that defaults to true.
     */
    public static final String CALL_GROUP_VOICE_HANDSFREE = "com.dorrobex.easeChat.groupVoice.handsfree";

    private GroupVoiceActivity activity;
    /**
     * Read from the "is_creator" extra; true takes the caller path (create, publish, invite) and
     * false the invitee path (ring, then join on answer).
     */
    private boolean isCreator = false;
    /**
     * Used only by joinConference on the invitee side; the caller's id and password come from the
     * conference it creates and go out in the invitations.
     */
    private String confId = "";
    private String password = "";
    private RelativeLayout mIncomingCall;
    private TextView mTvState;
    private View rootView;
    private View controlLayout;
    private int screenWidth;
    private ImageView micSwitch;
    private ImageView speakerSwitch;
    private ImageView cancelBtn;
    private ImageView exitBtn;
    private ImageView addBtn;
    private GridView mGridView;
    private ImageView mIv_incoming_call_avatar;
    private RelativeLayout rl_in_calling;

    private EMStreamParam param;
    /**
     * Index i here matches child i of callConferenceViewGroup: the local stream and tile sit at 0,
     * and each remote stream is appended together with its tile, so lookups by indexOf find the
     * right view.
     */
    private List<EMConferenceStream> streamList = new ArrayList<>();
    private LinearLayout ll_calling;
    private boolean isPic;
    private String bg_out;
    private List<String> mMemberList;
    private boolean isInComingCall;
    private String mExtension;
    private EaseViewGroup callConferenceViewGroup;
    private ConferenceVoiceMemberView localView;
    private CallReceiver mCallReceiver;
    private RelativeLayout surfaceLayout;
    private Chronometer mChronometer;
    /**
     * Random UUID made once per activity in init and set as the id of the saved call-record
     * message.
     */
    private String msgid;
    private String groupId;
    /**
     * Set true by the first onStreamAdded; CallReceiver uses it to choose between exitConference
     * and cancel.
     */
    private boolean calling = false;
    private String mAvatar;
    private String createrNickname;
    private String creater;
    /**
     * Assigned in the create or join success callback; publish, unpublish, sendInviteMessage and
     * onStreamSetup all read it, so they rely on that callback having run.
     */
    private EMConference conference;
    private EMConferenceListener conferenceListener;

    /**
     * One click handler for all five control buttons, dispatched by view id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_mute) {
                voiceSwitch();
            } else if (v.getId() == R.id.iv_handsfree) {
                // When the speaker is on, a press routes audio to the earpiece and shows the small
                // centred "off" icon. Otherwise it shows the full-size pressed icon and turns the
                // speaker on.
                if (isHandsfreeState) {
                    RelativeLayout.LayoutParams mMute_paras = new RelativeLayout.LayoutParams(UZUtility.dipToPix(65), UZUtility.dipToPix(60));
                    mMute_paras.addRule(RelativeLayout.CENTER_IN_PARENT);
                    speakerSwitch.setLayoutParams(mMute_paras);
                    speakerSwitch.setImageResource(R.drawable.em_handsfree_off);
                    closeSpeaker();
                } else {
                    RelativeLayout.LayoutParams mMute_paras = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    speakerSwitch.setLayoutParams(mMute_paras);
                    speakerSwitch.setImageResource(R.drawable.mo_em_handsfree_press);
                    openSpeaker();
                }
            } else if (v.getId() == R.id.btn_cancel) {
                cancel();
            } else if (v.getId() == R.id.btn_exit) {
                exitConference();
            } else if (v.getId() == R.id.btn_add) {
                // Answering: stop the ringtone, start the join request, then swap the
                // incoming-call layout for the in-call layout without waiting for the join result.
                if (ringtone != null)
                    ringtone.stop();
                joinConference();
                mIncomingCall.setVisibility(View.GONE);
                callConferenceViewGroup.setVisibility(View.VISIBLE);
                ll_calling.setVisibility(View.VISIBLE);
                rl_in_calling.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Starts true and changes only in openSpeaker and closeSpeaker; the click handler and
     * CallReceiver read it to decide what to toggle.
     */
    private boolean isHandsfreeState = true;
    private AudioManager audioManager;
    protected Ringtone ringtone;
    /**
     * Chooses the text saved by saveCallRecord. In this file it stays CANCELLED unless cancel sets
     * it again or a successful exit sets NORMAL.
     */
    protected CallingState callingState = CallingState.CANCELLED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_voice);
        // Pushed onto the EaseUI activity stack here and popped in onStop.
        EaseUI.getInstance().pushActivity(this);
        // The receiver stays registered until onDestroy, so the end and handsfree broadcasts reach
        // the screen during its whole lifetime.
        registerReceiver();
        init();
    }

    private void registerReceiver() {
        if (mCallReceiver == null) {
            mCallReceiver = new CallReceiver();
        }
        IntentFilter callFilter = new IntentFilter();
        callFilter.addAction(CALL_GROUP_VOICE_ACTION);
        callFilter.addAction(CALL_GROUP_VOICE_HANDSFREE);
        //注册通话广播接收者
        registerReceiver(mCallReceiver, callFilter);
    }

    private void init() {
        msgid = UUID.randomUUID().toString();
        groupId = getIntent().getStringExtra("groupId");
        activity = this;
        callConferenceViewGroup = findViewById(R.id.surface_view_group);
        rootView = findViewById(R.id.layout_root);
        controlLayout = findViewById(R.id.layout_call_control);
        surfaceLayout = findViewById(R.id.layout_surface_container);
        micSwitch = findViewById(R.id.iv_mute);
        speakerSwitch = findViewById(R.id.iv_handsfree);
        cancelBtn = findViewById(R.id.btn_cancel);
        exitBtn = findViewById(R.id.btn_exit);
        addBtn = findViewById(R.id.btn_add);
        mIncomingCall = findViewById(R.id.rl_incoming_call);
        mGridView = findViewById(R.id.gv_member_avatar);
        TextView mTv_incoming_call_name = findViewById(R.id.tv_incoming_call_name);
        mChronometer = findViewById(R.id.chronometer);
        mTvState = findViewById(R.id.tv_state);
        micSwitch.setOnClickListener(listener);
        speakerSwitch.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);
        exitBtn.setOnClickListener(listener);
        addBtn.setOnClickListener(listener);
        mIv_incoming_call_avatar = findViewById(R.id.iv_incoming_call_avatar);
        conferenceListener = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ll_calling = findViewById(R.id.calling);
        rl_in_calling = findViewById(R.id.rl_in_calling);

        confId = getIntent().getStringExtra("confId");
        password = getIntent().getStringExtra("password");
        // mExtension and creater are both read from the same "creater" extra.
        mExtension = getIntent().getStringExtra("creater");
        bg_out = getIntent().getStringExtra("bg");
        isPic = getIntent().getBooleanExtra("isPic",false);
        mAvatar = getIntent().getStringExtra("avatar");
        createrNickname = getIntent().getStringExtra("createrNickname");
        creater = getIntent().getStringExtra("creater");

        // Shared stream parameters: video off and audio on for publishing. voiceSwitch later flips
        // the audio flag, and the local tile's mute icon follows it.
        param = new EMStreamParam();


        param.setStreamType(EMConferenceStream.StreamType.NORMAL);
        param.setVideoOff(true);
        param.setAudioOff(false);
        // With handsfree enabled in MyConfig, the call starts on the speaker. Otherwise the
        // speaker button is made unclickable, shows the disabled icon, and audio routing is left
        // as is.
        if (MyConfig.getInstance().getHandsfreeEnable()) {
            openSpeaker();
        } else {
            speakerSwitch.setClickable(false);
            RelativeLayout.LayoutParams mMute_paras = new RelativeLayout.LayoutParams(UZUtility.dipToPix(65), UZUtility.dipToPix(60));
            mMute_paras.addRule(RelativeLayout.CENTER_IN_PARENT);
            speakerSwitch.setLayoutParams(mMute_paras);
            speakerSwitch.setImageResource(R.drawable.em_voice_handsoff_off_enable);
        }
        isCreator = getIntent().getBooleanExtra("is_creator", false);
        mMemberList = getIntent().getStringArrayListExtra("userList");//最终需要拉进来聊天的人
        // With isPic set, bg_out is treated as a local image path. Otherwise it is a CSS colour
        // string, with a translucent black default when empty.
        if (isPic){
            Bitmap localImage = UZUtility.getLocalImage(bg_out);
            rootView.setBackgroundDrawable(new BitmapDrawable(localImage));
        }else{
            if (TextUtils.isEmpty(bg_out))
                rootView.setBackgroundColor(Color.parseColor("#cc000000"));
            else
                rootView.setBackgroundColor(UZUtility.parseCssColor(bg_out));
        }
        // Caller path. initConferenceViewGroup must run before createAndJoinConference because the
        // publish success callback writes to streamList.get(0), which addSelfToList puts there.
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


        } else {
            // Invitee path: shows the caller's avatar and name, the grid of invited members and
            // the answer and cancel buttons, and hides the call area until the user answers.
            isInComingCall = true;
            displayAvatar(creater);
            initConferenceViewGroup();
            exitBtn.setVisibility(View.GONE);
            mIncomingCall.setVisibility(View.VISIBLE);
            callConferenceViewGroup.setVisibility(View.INVISIBLE);
            ll_calling.setVisibility(View.GONE);
            rl_in_calling.setVisibility(View.VISIBLE);
            mTvState.setVisibility(View.INVISIBLE);

            if (TextUtils.isEmpty(createrNickname)) {
                mTv_incoming_call_name.setText(creater);
            } else {
                mTv_incoming_call_name.setText(createrNickname);
            }
            // The grid shows the caller and the invited members, using the avatar JSON passed in
            // the intent.
            AvatarAdapter mAvatarAdapter = new AvatarAdapter(this, creater, mAvatar, mMemberList);
            mGridView.setAdapter(mAvatarAdapter);
            // Rings with the device default ringtone until the user answers or the activity is
            // destroyed.
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            ringtone.play();

        }



    }

    /**
     * mAvatar is parsed as a JSON object that maps usernames to image URLs. A missing key gives ""
     * from optString, which is still passed to Glide, and a parse failure loads the default avatar
     * instead.
     */
    private void displayAvatar(String username) {
        try {
            //从avatarInfo中根据username去取avatar
            JSONObject avatarInfo = new JSONObject(mAvatar);
            String avatar = avatarInfo.optString(username);
            Glide.with(this).load(avatar).into(mIv_incoming_call_avatar);
        } catch (JSONException e) {
            Glide.with(this).load(R.drawable.ease_default_avatar).into(mIv_incoming_call_avatar);
        }

    }

    /**
     * Declining an incoming call does not touch the conference. CANCELLED falls into the default
     * case of saveCallRecord, so the record text is Has_been_cancelled.
     */
    private void cancel() {
        callingState = CallingState.CANCELLED;
        if (!TextUtils.isEmpty(groupId))
            saveCallRecord();
        finish();
    }

    /**
     * Back presses are swallowed, so the screen closes only through the cancel or exit buttons,
     * the end broadcast, or the system.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 根据屏幕宽度设置会议视图大小,并添加本地成员视图
     */
    private void initConferenceViewGroup() {
        // The group area is a square as wide as the screen, and each tile starts at a third of
        // that. On a 1080px-wide screen the area is 1080x1080 and tiles are 360x360.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams viewGroupLayoutParams = new RelativeLayout.LayoutParams(0, 0);
        viewGroupLayoutParams.width = screenWidth;
        viewGroupLayoutParams.height = screenWidth;
        callConferenceViewGroup.setLayoutParams(viewGroupLayoutParams);

        localView = new ConferenceVoiceMemberView(activity);
        // The local tile never waits on a subscription, so its loading overlay is hidden from the
        // start.
        localView.getRlLoading().setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);
        layoutParams.width = screenWidth / 3;
        layoutParams.height = screenWidth / 3;
        localView.setLayoutParams(layoutParams);
        // Video is always off in param, so the tile shows its audio-only state, plus the current
        // mute flag.
        localView.updateVideoState(param.isVideoOff());
        localView.updateMuteState(param.isAudioOff());
        localView.setPubOrSub(false);
        callConferenceViewGroup.addView(localView);
        // The local stream goes in with the local tile, here on the UI thread, so it is at index 0
        // before any remote stream arrives, whichever thread the join succeeds on.
        addSelfToList();
        localView.setUser(EMClient.getInstance().getCurrentUser(), mAvatar);
        // Hands the local tile's surface to the SDK as the local preview target.
        EMClient.getInstance().conferenceManager().setLocalSurfaceView(localView.getSurfaceView());
    }

    /**
     * Appends a third-width tile for a remote stream as the last child, matching the
     * streamList.add just before it in onStreamAdded. Subscription is left to
     * updateConferenceMemberView.
     */
    private void addConferenceView(EMConferenceStream stream) {
        ConferenceVoiceMemberView memberView = new ConferenceVoiceMemberView(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);
        layoutParams.width = screenWidth / 3;
        layoutParams.height = screenWidth / 3;
        memberView.setLayoutParams(layoutParams);
        callConferenceViewGroup.addView(memberView);
        memberView.setUser(stream.getUsername(), mAvatar);
        memberView.setPubOrSub(false);

    }

    /**
     * The index is read before the stream leaves the list, so it still names the matching child.
     * Both the stream and its tile are then removed, keeping later indexes aligned.
     */
    private void removeConferenceView(EMConferenceStream stream) {
        int index = streamList.indexOf(stream);
        ConferenceVoiceMemberView memberView = (ConferenceVoiceMemberView) callConferenceViewGroup.getChildAt(index);
        streamList.remove(stream);
        callConferenceViewGroup.removeView(memberView);
    }

    /**
     * Finds the tile at the stream's index and subscribes the stream onto it; used both when a
     * stream is added and when it is updated.
     */
    private void updateConferenceMemberView(EMConferenceStream stream) {
        int index = streamList.indexOf(stream);
        ConferenceVoiceMemberView memberView = (ConferenceVoiceMemberView) callConferenceViewGroup.getChildAt(index);
        subscribe(stream, memberView);
    }

    /**
     * 根据数据流数量调整成员视图的大小
     */
    private void updateConferenceViewGroup() {
        // Chooses the tile size from the stream count, which includes the local stream. With 1 to
        // 3 streams tiles are half width, with 4 to 8 a third, and with 9 or more a quarter. Once
        // a first remote stream joins, 2 streams on a 1080px screen give 540px tiles; with 6
        // streams they are 360px.
        int childWidth = 0;
        if (streamList.size() > 8) {
            childWidth = screenWidth / 4;
        } else if (streamList.size() > 3) {
            childWidth = screenWidth / 3;
        } else if (streamList.size() >= 1) {
            childWidth = screenWidth / 2;
        } else if (streamList.size() >= 0) {
            childWidth = screenWidth;
        }
        // The same LayoutParams object is set on every child. Every loading overlay is hidden
        // here, whether or not its subscription has finished.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);
        layoutParams.width = childWidth;
        layoutParams.height = childWidth;
        for (int i = 0; i < callConferenceViewGroup.getChildCount(); i++) {
            ConferenceVoiceMemberView childAt = (ConferenceVoiceMemberView) callConferenceViewGroup.getChildAt(i);
            childAt.setLayoutParams(layoutParams);
            childAt.getRlLoading().setVisibility(View.GONE);
        }
    }


    /**
     * Creates a LargeCommunication conference with an empty password and joins it. On success the
     * conference is stored first, because publish's callback and the invitation messages both read
     * it. Failure is only logged, leaving the caller on the call screen.
     */
    private void createAndJoinConference() {
        EMClient.getInstance().conferenceManager()
                .createAndJoinConference(EMConferenceManager.EMConferenceType.LargeCommunication, "", new EMValueCallBack<EMConference>() {
                    @Override
                    public void onSuccess(EMConference value) {
                        conference = value;
                        startAudioTalkingMonitor();
                        publish();
                        inviteUserToJoinConference();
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
     * Starts the SDK's speaker monitoring with an argument of 300; exitConference stops it.
     */
    private void startAudioTalkingMonitor() {
        EMClient.getInstance().conferenceManager().startMonitorSpeaker(300);
    }

    /**
     * 如果是被邀请,则需要主动调用接口joinConference
     */
    private void joinConference() {
        cancelBtn.setVisibility(View.GONE);
        exitBtn.setVisibility(View.VISIBLE);
        addBtn.setVisibility(View.GONE);
        EMClient.getInstance().conferenceManager().joinConference(confId, password, new EMValueCallBack<EMConference>() {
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
     * Builds one extension JSON with the call type, the current user as creator, the member list,
     * background, avatar info, caller nickname and group id. Each member then gets its own
     * invitation carrying it. Any exception, including a null userList, stops the remaining
     * invitations and is only printed.
     */
    private void inviteUserToJoinConference() {
        try {
            JSONObject msgExt = new JSONObject();//扩展消息
            msgExt.put("type", "voice");
            msgExt.put("creater", EMClient.getInstance().getCurrentUser());
            //消息扩展
            JSONArray members = new JSONArray();
            for (int i = 0; i < mMemberList.size(); i++) {
                members.put(mMemberList.get(i));
            }
            msgExt.put("userList", members);  //进行通话的人组成的集合
            msgExt.put("callbg", bg_out);
            msgExt.put("avatarInfo", mAvatar);
            msgExt.put("createrNickname", createrNickname);
            msgExt.put("groupId", groupId);

            for (int i = 0; i < mMemberList.size(); i++) {
                String invitee = mMemberList.get(i);
                sendInviteMessage(invitee, msgExt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * invite user to join conference
     *
     * @param invitee
     */
    private void sendInviteMessage(String invitee, JSONObject msgExt) {
        final EMConversation conversation;
        // The true argument creates the one-to-one conversation with the invitee if it does not
        // exist yet.
        conversation = EMClient.getInstance().chatManager().getConversation(invitee, EMConversation.EMConversationType.Chat, true);
        // The body text ends with the conference id, and the attributes carry the id, the password
        // and the shared extension JSON.
        final EMMessage message = EMMessage.createTxtSendMessage(getString(R.string.msg_conference_invite) + " - " + conference.getConferenceId(), invitee);
        message.setAttribute("conferenceId", conference.getConferenceId());
        message.setAttribute("password", conference.getPassword());
        message.setAttribute("msg_extension", msgExt);
        // The invitation is removed from the local conversation whether sending succeeds or fails,
        // so it does not stay in the local chat history.
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                EMLog.d(TAG, "Invite join conference success");
                conversation.removeMessage(message.getMsgId());
            }

            @Override
            public void onError(int i, String s) {
                EMLog.e(TAG, "Invite join conference error " + i + ", " + s);
                conversation.removeMessage(message.getMsgId());
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * Adds a third-width tile for a username with its loading indicator hidden; it adds no entry
     * to streamList.
     */
    private void addNoCallinMember(String username) {
        ConferenceVoiceMemberView memberView = new ConferenceVoiceMemberView(this);
        AVLoadingIndicatorView aVLoadingIndicatorView = memberView.getLoadingIndicatorView();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);
        layoutParams.width = screenWidth / 3;
        layoutParams.height = screenWidth / 3;
        memberView.setLayoutParams(layoutParams);
        callConferenceViewGroup.addView(memberView);
        memberView.setUser(username, mAvatar);
        memberView.setPubOrSub(false);
        aVLoadingIndicatorView.setVisibility(View.GONE);

    }

    private void stopAudioTalkingMonitor() {
        EMClient.getInstance().conferenceManager().stopMonitorSpeaker();
    }

    /**
     * Stops speaker monitoring and leaves the conference. Only a successful exit marks the call
     * NORMAL, saves a record when a group id is set, and then finishes.
     */
    private void exitConference() {
        stopAudioTalkingMonitor();
        EMClient.getInstance().conferenceManager().exitConference(new EMValueCallBack<Object>() {
            @Override
            public void onSuccess(Object value) {
                callingState = CallingState.NORMAL;
                if (!TextUtils.isEmpty(groupId))
                    saveCallRecord();
                finish();
            }

            @Override
            public void onError(int error, String errorMsg) {
                // On failure the screen still finishes, but no call record is saved.
                EMLog.e(TAG, "exit conference failed " + error + ", " + errorMsg);
                finish();
            }
        });
    }

    /**
     * 直接添加本地流
     */
    private void addSelfToList() {
        EMConferenceStream conferenceStream = new EMConferenceStream();
        conferenceStream.setUsername(EMClient.getInstance().getCurrentUser());
        conferenceStream.setStreamId("local-stream");
        streamList.add(conferenceStream);
    }

    /**
     * initConferenceViewGroup has put the local stream at index 0, where the publish callback
     * updates it.
     */
    private void publish() {

        EMClient.getInstance().conferenceManager().publish(param, new EMValueCallBack<String>() {

            @Override
            public void onSuccess(String streamId) {
                // Stores the published id on the conference and replaces the placeholder id at
                // index 0. On failure, which is only logged, the entry keeps "local-stream".
                conference.setPubStreamId(streamId, EMConferenceStream.StreamType.NORMAL);

                streamList.get(0).setStreamId(streamId);

            }

            @Override
            public void onError(int error, String errorMsg) {
                EMLog.e(TAG, "publish failed: error=" + error + ", msg=" + errorMsg);
            }
        });
    }

    /**
     * 取消数据流发布
     *
     * @param publishStreamId
     */
    private void unpublish(String publishStreamId) {
        // Stops publishing the given stream and stores the id returned by the SDK as the
        // conference's published id.
        EMClient.getInstance().conferenceManager().unpublish(publishStreamId, new EMValueCallBack<String>() {
            @Override
            public void onSuccess(String streamId) {
                conference.setPubStreamId(streamId, EMConferenceStream.StreamType.NORMAL);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
     * 订阅数据流
     *
     * @param conferenceStream
     * @param memberView
     */
    private void subscribe(EMConferenceStream conferenceStream, final ConferenceVoiceMemberView memberView) {
        // Plays the stream onto the tile's surface and, once the SDK confirms, marks the tile as
        // subscribed on the UI thread; errors are ignored.
        EMClient.getInstance().conferenceManager().subscribe(conferenceStream, memberView.getSurfaceView(), new EMValueCallBack<String>() {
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
     * 取消数据流订阅
     *
     * @param conferenceStream
     * @param memberView
     */
    private void unsubscribe(EMConferenceStream conferenceStream, final ConferenceVoiceMemberView memberView) {
        // Stops receiving the stream and, on success, marks the tile unsubscribed on the UI
        // thread; errors are ignored.
        EMClient.getInstance().conferenceManager().unsubscribe(conferenceStream, new EMValueCallBack<String>() {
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
     * Turns the speakerphone on only if it is off, but always sets communication mode and records
     * the handsfree state.
     */
    public void openSpeaker() {
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        isHandsfreeState = true;
    }

    /**
     * Mirror of openSpeaker for the earpiece; it also clears the button's activated state.
     */
    public void closeSpeaker() {
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        speakerSwitch.setActivated(false);
        isHandsfreeState = false;
    }

    /**
     * toggle voice transfer开关
     *
     */
    private void voiceSwitch() {
        // Toggles the muted flag in param. Unmuting shows the small centred icon and reopens voice
        // transfer; muting shows the full-size icon and closes it. The button's activated state
        // and the local tile's mute icon then follow the new flag.
        if (param.isAudioOff()) {
            param.setAudioOff(false);
            RelativeLayout.LayoutParams mMute_paras = new RelativeLayout.LayoutParams(UZUtility.dipToPix(60), UZUtility.dipToPix(65));
            mMute_paras.addRule(RelativeLayout.CENTER_IN_PARENT);
            micSwitch.setLayoutParams(mMute_paras);
            micSwitch.setImageResource(R.drawable.em_mute_off);
            EMClient.getInstance().conferenceManager().openVoiceTransfer();
        } else {
            param.setAudioOff(true);
            RelativeLayout.LayoutParams mMute_paras = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            micSwitch.setLayoutParams(mMute_paras);
            micSwitch.setImageResource(R.drawable.em_mute_on);
            EMClient.getInstance().conferenceManager().closeVoiceTransfer();
        }
        micSwitch.setActivated(param.isAudioOff());
        localView.updateMuteState(param.isAudioOff());
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Conference events are received only while the activity is started; onStop removes the
        // listener again.
        EMClient.getInstance().conferenceManager().addConferenceListener(conferenceListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EMClient.getInstance().conferenceManager().removeConferenceListener(conferenceListener);
        // Popped here, on stop, although it was pushed in onCreate.
        EaseUI.getInstance().popActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Stops any ringing, leaves the conference, and unregisters the receiver registered in
        // onCreate.
        super.onDestroy();
        if (ringtone != null && ringtone.isPlaying())
            ringtone.stop();
        exitConference();
        // Restores normal audio routing, speaker off, for the rest of the app.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        if (mCallReceiver != null) {
            unregisterReceiver(mCallReceiver);
            mCallReceiver = null;
        }
    }

    @Override
    public void onStreamAdded(final EMConferenceStream stream) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first remote stream starts the chronometer from zero, and later streams
                // leave it running. Its text is what saveCallRecord records as the duration.
                if (mChronometer.getVisibility() != View.VISIBLE) {
                    mChronometer.setVisibility(View.VISIBLE);
                    mChronometer.setBase(SystemClock.elapsedRealtime());
                    mChronometer.start();
                }
                // From now on the end broadcast exits the conference instead of cancelling.
                calling = true;
                mTvState.setVisibility(View.INVISIBLE);
                // The stream is appended before its tile so both share the same index.
                // updateConferenceMemberView then finds that tile to subscribe, and the group is
                // resized for the new count.
                streamList.add(stream);
                addConferenceView(stream);
                updateConferenceMemberView(stream);
                updateConferenceViewGroup();
            }
        });
    }

    @Override
    public void onStreamRemoved(final EMConferenceStream stream) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignores streams never added to the list, so indexOf can never return -1 here.
                if (streamList.contains(stream)) {
                    removeConferenceView(stream);
                    updateConferenceViewGroup();
                }
            }
        });
    }

    @Override
    public void onStreamUpdate(final EMConferenceStream stream) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As in onStreamRemoved: a stream that was never added (one added while the
                // activity was stopped) has no view to update.
                if (streamList.contains(stream))
                    updateConferenceMemberView(stream);
            }
        });
    }

    @Override
    public void onMemberJoined(EMConferenceMember member) {
    }

    @Override
    public void onMemberExited(EMConferenceMember member) {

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
    public void onConferenceState(EMConferenceListener.ConferenceState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onStreamSetup(final String streamId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Substring test: if the set-up id contains the currently stored published id, the
                // full set-up id replaces it.
                if (streamId.indexOf(conference.getPubStreamId(EMConferenceStream.StreamType.NORMAL)) != -1) {
                    conference.setPubStreamId(streamId, EMConferenceStream.StreamType.NORMAL);
                }
            }
        });
    }

    @Override
    public void onSpeakers(List<String> speakers) {

    }

    @Override
    public void onReceiveInvite(String confId, String password, String extension) {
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
    public void onStreamStatistics(EMStreamStatistics statistics) {

    }

    /**
     * Outcomes that saveCallRecord turns into record text. In this file callingState is assigned
     * only CANCELLED and NORMAL.
     */
    enum CallingState {
        CANCELLED, REFUSED, NORMAL, BEREFUSED, UNANSWERED,
        OFFLINE, NO_RESPONSE, BUSY, VERSION_NOT_SAME,
    }
    /**
     * Handles the two broadcast actions registered in onCreate, on the main thread, for as long as
     * the activity is registered.
     */
    private class CallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), CALL_GROUP_VOICE_ACTION)) {
                if (calling) {
                    exitConference();
                }else
                    cancel();
            } else if(TextUtils.equals(intent.getAction(), CALL_GROUP_VOICE_HANDSFREE)){
                // Enabling makes the button clickable and switches to the speaker. Disabling makes
                // it unclickable; if the speaker was on it switches to the earpiece, and either
                // way the button gets a disabled-style icon.
                boolean handsfreeEnable = intent.getBooleanExtra("enable", true);
                speakerSwitch.setClickable(handsfreeEnable);
                if (handsfreeEnable){
                    RelativeLayout.LayoutParams mMute_paras = new RelativeLayout.LayoutParams(UZUtility.dipToPix(65), UZUtility.dipToPix(60));
                    mMute_paras.addRule(RelativeLayout.CENTER_IN_PARENT);
                    speakerSwitch.setLayoutParams(mMute_paras);
                    speakerSwitch.setImageResource(R.drawable.mo_em_handsfree_press);
                    openSpeaker();
                }else {
                    if (isHandsfreeState){
                        RelativeLayout.LayoutParams mMute_paras = new RelativeLayout.LayoutParams(UZUtility.dipToPix(65), UZUtility.dipToPix(60));
                        mMute_paras.addRule(RelativeLayout.CENTER_IN_PARENT);
                        speakerSwitch.setLayoutParams(mMute_paras);
                        speakerSwitch.setImageResource(R.drawable.em_voice_handsoff_on_enable);
                        closeSpeaker();
                    }else{
                        RelativeLayout.LayoutParams mMute_paras = new RelativeLayout.LayoutParams(UZUtility.dipToPix(65), UZUtility.dipToPix(60));
                        mMute_paras.addRule(RelativeLayout.CENTER_IN_PARENT);
                        speakerSwitch.setLayoutParams(mMute_paras);
                        speakerSwitch.setImageResource(R.drawable.em_voice_handsoff_off_enable);
                    }
                }
            }
        }
    }
    /**
     * Builds a text message addressed to groupId with a body chosen by callingState, marks it
     * SUCCESS, and stores it in the local chat database; saveMessage does not send it.
     */
    protected void saveCallRecord() {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setTo(groupId);
        String st4 = getResources().getString(R.string.call_duration);
        String st5 = getResources().getString(R.string.Refused);
        String st6 = getResources().getString(R.string.The_other_party_has_refused_to);
        String st7 = getResources().getString(R.string.The_other_is_not_online);
        String st8 = getResources().getString(R.string.The_other_is_on_the_phone);
        String st9 = getResources().getString(R.string.The_other_party_did_not_answer);
        String st10 = getResources().getString(R.string.did_not_answer);
        String st1 = getResources().getString(R.string.Has_been_cancelled);

        EMTextMessageBody txtBody = null;
        switch (callingState) {
            case NORMAL:
                String mTextTime = mChronometer.getText().toString();
                // A NORMAL call whose chronometer still reads "00:00", because no remote stream
                // ever arrived, is recorded as cancelled. One that reads "01:05" is recorded as
                // the call_duration text followed by "01:05".
                String temp = (TextUtils.equals(mTextTime, "00:00")) ? getString(R.string.Has_been_cancelled) : st4 + mTextTime;
                txtBody = new EMTextMessageBody(temp);
                break;
            case REFUSED:
                txtBody = new EMTextMessageBody(st5);
                break;
            case BEREFUSED:
                txtBody = new EMTextMessageBody(st6);
                break;
            case OFFLINE:
                txtBody = new EMTextMessageBody(st7);
                break;
            case BUSY:
                txtBody = new EMTextMessageBody(st8);
                break;
            case NO_RESPONSE:
                txtBody = new EMTextMessageBody(st9);
                break;
            case UNANSWERED:
                txtBody = new EMTextMessageBody(st10);
                break;
            case VERSION_NOT_SAME:
                txtBody = new EMTextMessageBody(getString(R.string.call_version_inconsistent));
                break;
            default:
                txtBody = new EMTextMessageBody(st1);
                break;
        }
        // Flags the record as a group voice call and names the current user as its creator.
        message.setAttribute("is_group_voice_call", true);
        message.setAttribute("creater",EMClient.getInstance().getCurrentUser());
        message.addBody(txtBody);
        // Every record saved by this activity instance uses the same msgid created in init.
        message.setMsgId(msgid);
        message.setStatus(EMMessage.Status.SUCCESS);
        EMClient.getInstance().chatManager().saveMessage(message);
    }
}
