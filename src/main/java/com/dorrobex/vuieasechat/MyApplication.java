/*
 * Connects the hosting framework's ApplicationDelegate to the Hyphenate chat SDK. At application
 * start it reads feature values to create an Android notification channel. It also holds setup
 * code that builds SDK options, registers an incoming-call receiver, and attaches conference,
 * group and message listeners. Incoming one-to-one calls go from the SDK broadcast through
 * CallVReceiver into inActivity, which reads the call session's extension JSON and starts the
 * voice or video screen; conference invites take a similar path inside onReceiveInvite. Group
 * events become JSON objects with a "state" key pushed to Configs.mGroupListenerContext, and
 * shared flags live in static Configs fields and in chanleId.
 */
package com.dorrobex.vuieasechat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dorrobex.vuieasechat.conference.ConferenceActivity2;
import com.dorrobex.vuieasechat.conference.GroupVoiceActivity;
import com.dorrobex.vuieasechat.ui.ChatActivity;
import com.dorrobex.vuieasechat.ui.VideoCallActivity;
import com.dorrobex.vuieasechat.ui.VoiceCallActivity;
import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConferenceManager;
import com.hyphenate.chat.EMConferenceMember;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessage.ChatType;
import com.hyphenate.chat.EMMessage.Type;
import com.hyphenate.chat.EMMucSharedFile;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMStreamStatistics;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.model.EaseNotifier;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application-level delegate: the framework calls onApplicationCreate, and everything else is
 * reached from the private setup methods or from SDK callbacks registered by them.
 */
public class MyApplication extends ApplicationDelegate {


    /**
     * Tag shared by the conference listener's EMLog output; some calls repeat the literal "Tim"
     * instead of using it.
     */
    private static final String TAG = "Tim";
    /**
     * One receiver instance, created lazily and reused by both registration paths, so a second
     * registration passes the same object rather than a new one.
     */
    private CallVReceiver callReceiver;
    /**
     * Conference id and password of the latest invite, written in onReceiveInvite just before they
     * are copied into the launch intent; the next invite overwrites them.
     */
    private String mConfid;
    private String mPwd;
    /**
     * Public static notification channel id; notificationSet replaces it with the feature value
     * and falls back to "113" when that value is null or empty.
     */
    public static String chanleId = "113";

    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {
        // Only the notification channel is set up here; SDK initialisation and listener
        // registration live in init, setGlobalListeners and setEaseUIProviders.
        notificationSet(context, appInfo);
    }

    /**
     * Reads every setting from the "UIEaseChat" feature, where any key may come back null. A
     * channel is created only on Android O or newer, and only when both id and name are present; a
     * missing description, light or vibration value just skips that option.
     */
    private void notificationSet(Context context, AppInfo appInfo) {
        // Overwrites the static id before the version check, so on older Android the feature value
        // is still kept and only the channel creation is skipped.
        chanleId = appInfo.getFeatureValue("UIEaseChat", "androidChannelId");
        String chaneName = appInfo.getFeatureValue("UIEaseChat", "androidChannel");
        String chaneDescription = appInfo.getFeatureValue("UIEaseChat", "androidChannelDes");
        String lightEnable = appInfo.getFeatureValue("UIEaseChat", "androidChannelLight");
        String isEnableVibration = appInfo.getFeatureValue("UIEaseChat", "androidChannelVibration");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (chanleId != null && chaneName != null) {
                NotificationManager mNotificationManager = null;
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String id = chanleId;
                String name = chaneName;

                // High importance is fixed here; on Android O and later a channel's importance
                // cannot be raised by the app after creation, so changing it needs a new channel
                // id.
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(id, name, importance);

                if (chaneDescription != null) {
                    mChannel.setDescription(chaneDescription);
                }
                // Only the exact string "1" turns lights on; "true", "yes" or null leave them off.
                if (TextUtils.equals(lightEnable, "1")) {
                    mChannel.enableLights(true);
                }
                if (TextUtils.equals(isEnableVibration, "1")) {
                    mChannel.enableVibration(true);
                    // Android reads this array as alternating off/on durations in milliseconds,
                    // beginning with a pause, so entries at odd positions are the vibrating spans.
                    long[] mLongs = {100, 200, 300, 400, 500, 400, 300, 200, 400};
                    mChannel.setVibrationPattern(mLongs);
                }
                // Creating a channel with an existing id does not replace its importance or
                // vibration settings, which the user may have changed.
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        // Runs on every Android version, so after this method chanleId is never null or empty,
        // even when no channel was created.
        if (TextUtils.isEmpty(chanleId)) {
            chanleId = "113";
        }
    }

    /**
     * Builds EMOptions from feature values, leaving each SDK default in place when its key is null
     * or empty, then initialises EaseUI; the call receiver is registered only when that init
     * returns true.
     */
    private void init(Context context, AppInfo appInfo) {
        // Turns off SDK debug logging before any other SDK call in this method.
        EMLog.debugMode = false;
        String dns = appInfo.getFeatureValue("UIEaseChat", "enableDnsConfig");
        String port = appInfo.getFeatureValue("UIEaseChat", "chatPort");
        String serverAddress = appInfo.getFeatureValue("UIEaseChat", "chatServer");
        String restServer = appInfo.getFeatureValue("UIEaseChat", "restServer");
        String dns_url = appInfo.getFeatureValue("UIEaseChat", "dnsURL");
        EMOptions options = new EMOptions();
        if (!TextUtils.isEmpty(dns)) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other non-empty
            // text such as "1" disables DNS config.
            options.enableDNSConfig(Boolean.valueOf(dns));
        }
        if (!TextUtils.isEmpty(port)) {
            // The port must be a decimal integer; text like "abc" makes parseInt throw
            // NumberFormatException out of init before EaseUI is initialised.
            options.setImPort(Integer.parseInt(port));
        }
        if (!TextUtils.isEmpty(serverAddress)) {
            options.setIMServer(serverAddress);
        }
        if (!TextUtils.isEmpty(restServer)) {
            options.setRestServer(restServer);
        }
        if (!TextUtils.isEmpty(dns_url)) {
            options.setDnsUrl(dns_url);
        }
        // Group invitations are not auto-accepted; they arrive through onInvitationReceived for
        // the host to decide.
        options.setAcceptInvitationAlways(false);
        // Read and delivery acknowledgements are requested, so the SDK reports read and delivered
        // receipts to message listeners.
        options.setRequireAck(true);
        options.setRequireDeliveryAck(true);
        if (EaseUI.getInstance().init(context, options)) {
            addCallReceiver(context);
        }
    }

    /**
     * Listens for the SDK's incoming-call broadcast action, taken from the call manager at
     * registration time, so the SDK must be initialised before this runs.
     */
    private void addCallReceiver(Context context) {
        IntentFilter callFilter = new IntentFilter(EMClient.getInstance().callManager()
                .getIncomingCallBroadcastAction());
        if (callReceiver == null) {
            callReceiver = new CallVReceiver();
        }
        // Registered on the given context without any matching unregister in this class, so the
        // receiver lives as long as that context.
        context.registerReceiver(callReceiver, callFilter);
    }

    /**
     * Thin receiver: every matching broadcast is handed to inActivity with the receiving context
     * and the broadcast intent.
     */
    private class CallVReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            inActivity(context, intent);
        }
    }

    /**
     * Registers the incoming-call receiver as addCallReceiver does, then adds one conference
     * listener and one group-change listener to the SDK singletons. Each call adds new listener
     * objects, so calling it twice would deliver every event twice.
     */
    private void setGlobalListeners(Context context) {
        IntentFilter callFilter = new IntentFilter(EMClient.getInstance().callManager()
                .getIncomingCallBroadcastAction());
        if (callReceiver == null) {
            callReceiver = new CallVReceiver();
        }
        context.registerReceiver(callReceiver, callFilter);
        // Apart from onReceiveInvite, the conference callbacks only log; sizes are read from the
        // conference manager at callback time, so they reflect the state after the change.
        EMClient.getInstance().conferenceManager().addConferenceListener(
                new EMConferenceListener() {
                    @Override
                    public void onMemberJoined(EMConferenceMember member) {
                        EMLog.i(
                                TAG,
                                String.format(
                                        "member joined username: %s, member: %d",
                                        member.memberName,
                                        EMClient.getInstance().conferenceManager()
                                                .getConferenceMemberList().size()));
                    }

                    @Override
                    public void onMemberExited(EMConferenceMember member) {
                        EMLog.i(
                                TAG,
                                String.format(
                                        "member exited username: %s, member size: %d",
                                        member.memberName,
                                        EMClient.getInstance().conferenceManager()
                                                .getConferenceMemberList().size()));
                    }

                    @Override
                    public void onStreamAdded(EMConferenceStream stream) {
                        EMLog.i(
                                TAG,
                                String.format(
                                        "Stream added streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b",
                                        stream.getStreamId(),
                                        stream.getStreamName(),
                                        stream.getMemberName(),
                                        stream.getUsername(),
                                        stream.getExtension(),
                                        stream.isVideoOff(),
                                        stream.isAudioOff()));
                        // Logs how many streams could be subscribed versus how many are
                        // subscribed, which helps trace subscription gaps.
                        EMLog.i(
                                TAG,
                                String.format(
                                        "Conference stream subscribable: %d, subscribed: %d",
                                        EMClient.getInstance().conferenceManager()
                                                .getAvailableStreamMap().size(),
                                        EMClient.getInstance().conferenceManager()
                                                .getSubscribedStreamMap().size()));
                    }

                    @Override
                    public void onStreamRemoved(EMConferenceStream stream) {
                        EMLog.i(
                                TAG,
                                String.format(
                                        "Stream removed streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b",
                                        stream.getStreamId(),
                                        stream.getStreamName(),
                                        stream.getMemberName(),
                                        stream.getUsername(),
                                        stream.getExtension(),
                                        stream.isVideoOff(),
                                        stream.isAudioOff()));
                        EMLog.i(
                                TAG,
                                String.format(
                                        "Conference stream subscribable: %d, subscribed: %d",
                                        EMClient.getInstance().conferenceManager()
                                                .getAvailableStreamMap().size(),
                                        EMClient.getInstance().conferenceManager()
                                                .getSubscribedStreamMap().size()));
                    }

                    @Override
                    public void onStreamUpdate(EMConferenceStream stream) {
                        // Logs the same stream fields as the add callback, with the same message
                        // prefix, so update entries are told apart only by context.
                        EMLog.i(
                                TAG,
                                String.format(
                                        "Stream added streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b",
                                        stream.getStreamId(),
                                        stream.getStreamName(),
                                        stream.getMemberName(),
                                        stream.getUsername(),
                                        stream.getExtension(),
                                        stream.isVideoOff(),
                                        stream.isAudioOff()));
                        EMLog.i(
                                TAG,
                                String.format(
                                        "Conference stream subscribable: %d, subscribed: %d",
                                        EMClient.getInstance().conferenceManager()
                                                .getAvailableStreamMap().size(),
                                        EMClient.getInstance().conferenceManager()
                                                .getSubscribedStreamMap().size()));
                    }

                    @Override
                    public void onPassiveLeave(int error, String message) {
                        EMLog.i("Tim", String.format("passive leave code: %d, message: %s", error, message));
                    }

                    @Override
                    public void onConferenceState(ConferenceState state) {
                        // Logs the enum position rather than its name, so reordering
                        // ConferenceState would change what the numbers mean.
                        EMLog.i("Tim", String.format("State code=%d", state.ordinal()));
                    }

                    @Override
                    public void onStreamSetup(String streamId) {
                        EMLog.i("Tim", String.format("Stream id - %s", streamId));
                    }

                    @Override
                    public void onSpeakers(List<String> speakers) {
                    }

                    // Turns a conference invite into a launch of the group voice or video screen.
                    // The invite is dropped when no host context is stored or when a call screen
                    // is already on top. Extension JSON must hold a userList array and an
                    // avatarInfo string that is itself a JSON object; otherwise an exception lands
                    // in the catch and no screen opens.
                    @Override
                    public void onReceiveInvite(String confId, final String password, final String exts) {
                        try {
                            if (Configs.mAlwaysContext == null) {
                                return;
                            }
                            // The top activity is compared by simple class name, so renaming any
                            // of the four call screens silently stops this guard from seeing them.
                            if (EaseUI.getInstance().getTopActivity() != null) {
                                String activityName = EaseUI.getInstance().getTopActivity().getClass().getSimpleName();
                                if (activityName.equals("GroupVoiceActivity") ||
                                        activityName.equals("ConferenceActivity2") ||
                                        activityName.equals("VideoCallActivity") ||
                                        activityName.equals("VoiceCallActivity")) {
                                    return;
                                }
                            }
                            mConfid = confId;
                            mPwd = password;
                            EMLog.i("Tim", String.format("Receive conference invite confId: %s, extension: %s", confId, exts));
                            Log.e("Tim", String.format("Receive conference invite confId: %s, extension: %s", confId, exts));
                            JSONObject callBody = new JSONObject(exts);
                            // A missing type defaults to "voice"; only "voice" and "video" choose
                            // a screen, and any other value leaves intent null and falls into the
                            // catch.
                            String type = callBody.optString("type", "voice");
                            String creater = callBody.optString("creater");
                            String createrNickname = callBody.optString("createrNickname");
                            JSONArray jsonUserList = callBody.optJSONArray("userList");
                            String bg = callBody.optString("callbg");
                            String avatar = callBody.optString("avatarInfo");
                            // Unlike the other optString calls, groupId has an explicit empty
                            // default, though optString already returns "" for a missing key.
                            String groupId = callBody.optString("groupId", "");
                            // optString returns "" when avatarInfo is absent, and parsing ""
                            // throws, so a missing avatarInfo ends the invite in the catch.
                            JSONObject avatarJson = new JSONObject(avatar);
                            Intent intent = null;
                            if (TextUtils.equals("voice", type)) {
                                intent = new Intent(context, GroupVoiceActivity.class);
                            } else if (TextUtils.equals("video", type)) {
                                intent = new Intent(context, ConferenceActivity2.class);
                            }
                            intent.putExtra("groupId", groupId);
                            ArrayList<String> mUserList = new ArrayList<>();
                            // optJSONArray returns null when userList is missing or not an array,
                            // so length() throws and the invite is dropped.
                            for (int i = 0; i < jsonUserList.length(); i++) {
                                mUserList.add(jsonUserList.getString(i));
                            }
                            intent.putStringArrayListExtra("userList", mUserList);
                            if (bg.startsWith("file") || bg.startsWith("http") || bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/")) {
                                intent.putExtra("isPic", true);
                                intent.putExtra("bg", Configs.mAlwaysContext.makeRealPath(bg));
                            } else {
                                intent.putExtra("isPic", false);
                                intent.putExtra("bg", bg);
                            }
                            JSONObject jsonObject = new JSONObject();
                            // Every avatar entry is copied with its value run through
                            // makeRealPath, so keys are kept as sent while paths are resolved; a
                            // non-string value is stringified by getString.
                            Iterator it = avatarJson.keys();
                            while (it.hasNext()) {
                                String key = it.next().toString();
                                String value = avatarJson.getString(key);
                                jsonObject.put(key, Configs.mAlwaysContext.makeRealPath(value));
                            }
                            intent.putExtra("avatar", jsonObject.toString());
                            intent.putExtra("creater", creater);
                            intent.putExtra("confId", mConfid);
                            intent.putExtra("password", mPwd);
                            // is_creator false marks this device as an invitee joining an existing
                            // conference rather than the one who created it.
                            intent.putExtra("is_creator", false);
                            intent.putExtra("createrNickname", createrNickname);
                            // The activity is started on the context captured by
                            // setGlobalListeners, and no task flag is added here.
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRoleChanged(EMConferenceManager.EMConferenceRole role) {
                    }

                    @Override
                    public void onStreamStatistics(EMStreamStatistics stats) {
                    }
                });
        // Each group callback that forwards anything builds a JSON object with a "state" name and
        // groupId, adds the user and reason where the event has them, and calls success with false
        // as the second argument. Nothing is sent when the group listener context is null, and
        // exceptions are swallowed without logging.
        EMClient.getInstance().groupManager().addGroupChangeListener(new EMGroupChangeListener() {
            @Override
            public void onUserRemoved(String groupId, String groupName) {
                //the current user was removed from the group
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        // Reported under the state "receiveLeavedGroup"; groupName is not
                        // forwarded.
                        callback.put("state", "receiveLeavedGroup");
                        callback.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onInvitationAccepted(String groupId, String inviter, String reason) {
                //a group invitation was accepted
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        callback.put("state", "groupInvitationDidAccept");
                        callback.put("user", inviter);
                        callback.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onInvitationDeclined(String groupId, String invitee, String reason) {
                //a group invitation was declined
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        callback.put("state", "groupInvitationDidDecline");
                        callback.put("user", invitee);
                        callback.put("groupId", groupId);
                        // The decline reason is sent as "receiveReason", the same key used for
                        // invitation, join request and auto-accept messages.
                        callback.put("receiveReason", reason);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
                //received a group invitation
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        callback.put("state", "groupInvitationDidReceive");
                        callback.put("user", inviter);
                        callback.put("groupId", groupId);
                        callback.put("receiveReason", reason);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestToJoinAccepted(String groupId, String groupName, String accepter) {
                //join request approved
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        // Only groupId is forwarded; the accepter and group name are dropped.
                        callback.put("state", "joinGroupApprove");
                        callback.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestToJoinDeclined(String groupId, String groupName, String decliner, String reason) {
                //join request declined
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        // The decliner and reason are not included, so the host sees only which
                        // group refused.
                        callback.put("state", "joinGroupDecline");
                        callback.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestToJoinReceived(String groupId, String groupName, String applicant, String reason) {
                //ask for applicant
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        callback.put("state", "joinGroupReceive");
                        callback.put("user", applicant);
                        callback.put("groupId", groupId);
                        callback.put("receiveReason", reason);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            // Admin, owner, announcement and shared-file changes are received but not forwarded to
            // the host.
            @Override
            public void onAdminAdded(String groupId, String owner) {

            }

            @Override
            public void onAdminRemoved(String groupId, String owner) {

            }

            @Override
            public void onOwnerChanged(String groupId, String newOwner, String oldOwner) {

            }

            @Override
            public void onMemberJoined(String groupId, String member) {
                //a member joined the group
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        callback.put("state", "userJoin");
                        callback.put("user", member);
                        callback.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onMemberExited(String groupId, String member) {
                //some leaved the group
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        callback.put("state", "userLeave");
                        callback.put("user", member);
                        callback.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnnouncementChanged(String groupId, String announcement) {

            }

            @Override
            public void onMuteListAdded(String groupId, List<String> mutes, long muteExpire) {
                //members were muted
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        callback.put("state", "muteMember");
                        callback.put("groupId", groupId);
                        JSONArray array = new JSONArray();
                        // Copies the SDK list into a JSONArray in order; a null list throws and
                        // the swallowed exception means no event is sent. muteExpire is not
                        // forwarded.
                        for (int i = 0; i < mutes.size(); i++) {
                            array.put(mutes.get(i));
                        }
                        callback.put("muteMembers", array);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onMuteListRemoved(String groupId, List<String> mutes) {
                //members were unmuted
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        callback.put("state", "unmuteMember");
                        callback.put("groupId", groupId);
                        JSONArray array = new JSONArray();
                        // Same copy as for muting, sent under "unmuteMembers".
                        for (int i = 0; i < mutes.size(); i++) {
                            array.put(mutes.get(i));
                        }
                        callback.put("unmuteMembers", array);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
                //didJoin the group now
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        callback.put("state", "didJoinGroup");
                        callback.put("user", inviter);
                        callback.put("groupId", groupId);
                        // The invite message travels as "receiveReason" so the host reads it with
                        // the same key as other reasons.
                        callback.put("receiveReason", inviteMessage);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onSharedFileAdded(String s, EMMucSharedFile emMucSharedFile) {

            }

            @Override
            public void onSharedFileDeleted(String s, String s1) {

            }

            @Override
            public void onGroupDestroyed(String groupId, String groupName) {
                //group had destroyed
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject callback = new JSONObject();
                        // Only the id is sent; groupName is ignored.
                        callback.put("state", "groupDestruction");
                        callback.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(callback, false);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Registered with the chat manager in setEaseUIProviders; only onMessageReceived does work,
     * the other callbacks ignore their events.
     */
    EMMessageListener messageListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            //收到消息
            Log.e("Tim", "有新消息了:" + messages.size());
            // With msgNotify on, each message gets a full notification. With it off and
            // conversationTop off, each message only vibrates and plays a tone. With msgNotify off
            // and conversationTop on, nothing happens; for example, two messages in that state
            // give no alert at all.
            if (Configs.msgNotify) {
                for (EMMessage message : messages) {
                    EaseUI.getInstance().getNotifier().notify(message);
                }
            } else if (!Configs.conversationTop) {
                for (EMMessage message : messages) {
                    EaseUI.getInstance().getNotifier().vibrateAndPlayTone(message);
                }
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            //收到透传消息
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
            //收到已读回执
        }

        @Override
        public void onMessageDelivered(List<EMMessage> message) {
            //收到已送达回执
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
            //消息状态变动
        }

        @Override
        public void onMessageRecalled(List<EMMessage> list) {

        }
    };

    /**
     * Opens the incoming-call screen for the current call session. Any failure while parsing or
     * launching ends with its stack trace printed and no screen shown.
     */
    private void inDialog(Context context, Intent intent) {
        try {
            // Returns silently until a host context is stored, because every path conversion below
            // needs it.
            if (Configs.mAlwaysContext == null) {
                return;
            }
            // Matching by simple class name keeps a second incoming call from opening over a call
            // or conference screen already in front.
            if (EaseUI.getInstance().getTopActivity() != null) {
                String activityName = EaseUI.getInstance().getTopActivity().getClass().getSimpleName();
                if (activityName.equals("GroupVoiceActivity") ||
                        activityName.equals("ConferenceActivity2") ||
                        activityName.equals("VideoCallActivity") ||
                        activityName.equals("VoiceCallActivity")) {
                    return;
                }
            }
            String from = intent.getStringExtra("from");
            String type = intent.getStringExtra("type");
            // Extension is taken from the SDK's current call session; an empty or null value is
            // replaced by "{}" so the defaults below apply.
            String exts = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
            JSONObject object = new JSONObject(TextUtils.isEmpty(exts) ? "{}" : exts);
            // The caller's display name falls back to the "from" username when the extension has
            // no createrNickname.
            String createNickName = object.optString("createrNickname", from);
            String avatarInfo = object.optString("avatar");
            String bg = object.optString("bg");
            boolean isPic = false;
            if (!object.isNull("isPic")) {
                // optBoolean also accepts the strings "true" and "false"; any other value gives
                // false.
                isPic = object.optBoolean("isPic", false);
                if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/") || bg.startsWith("file://")) {
                    bg = Configs.mAlwaysContext.makeRealPath(bg);
                }
            } else if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/")) {
                isPic = true;
                bg = Configs.mAlwaysContext.makeRealPath(bg);
            }
            JSONObject avatarJson = new JSONObject();
            // Only the "local" and "remote" entries are carried over, each through makeRealPath; a
            // missing one is passed as "". Other keys are dropped, and an avatar string that is
            // not a JSON object ends in the catch.
            if (!TextUtils.isEmpty(avatarInfo)) {
                JSONObject avatarSource = new JSONObject(avatarInfo);
                String local = avatarSource.optString("local");
                avatarJson.put("local", Configs.mAlwaysContext.makeRealPath(local));
                String remote = avatarSource.optString("remote");
                avatarJson.put("remote", Configs.mAlwaysContext.makeRealPath(remote));
            }
            // Only the exact type "video" opens the video screen; any other value, null included,
            // opens the voice screen.
            if ("video".equals(type)) {
                // FLAG_ACTIVITY_NEW_TASK is required because the context here is not an Activity,
                // and Android refuses such starts without a new task.
                context.startActivity(new Intent(context, VideoCallActivity.class).putExtra("username", from)
                        .putExtra("isComingCall", true).putExtra("isPic_in", isPic).putExtra("bg_in", bg).
                                putExtra("avatar_in", avatarJson.toString()).putExtra("createrNickname", createNickName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                context.startActivity(new Intent(context, VoiceCallActivity.class).putExtra("username", from)
                        .putExtra("isComingCall", true).putExtra("isPic_in", isPic).putExtra("bg_in", bg).
                                putExtra("avatar_in", avatarJson.toString()).putExtra("createrNickname", createNickName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // Logged only after a screen was started; early returns and failures leave no entry
            // here.
            EMLog.d("CallReceiver", "app received a incoming call");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the incoming-call screen for the current call session. It is reached through
     * CallVReceiver. Any failure while parsing or launching ends with its stack trace printed.
     */
    private void inActivity(Context context, Intent intent) {
        try {
            // Same guards as inDialog: no host context, or a call screen already in front, means
            // the broadcast is ignored.
            if (Configs.mAlwaysContext == null) {
                return;
            }
            if (EaseUI.getInstance().getTopActivity() != null) {
                String activityName = EaseUI.getInstance().getTopActivity().getClass().getSimpleName();
                if (activityName.equals("GroupVoiceActivity") ||
                        activityName.equals("ConferenceActivity2") ||
                        activityName.equals("VideoCallActivity") ||
                        activityName.equals("VoiceCallActivity")) {
                    return;
                }
            }
            String from = intent.getStringExtra("from");
            String type = intent.getStringExtra("type");
            // The extension comes from the SDK's current call session, not from the broadcast
            // intent. It must be empty or a JSON object string, or the catch drops the incoming
            // call.
            String exts = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
            JSONObject object = new JSONObject(TextUtils.isEmpty(exts) ? "{}" : exts);
            // Nickname, avatar and background are read the same way as in inDialog, so both entry
            // points pass identical extras to the call screens.
            String createNickName = object.optString("createrNickname", from);
            String avatarInfo = object.optString("avatar");
            String bg = object.optString("bg");
            boolean isPic = false;
            if (!object.isNull("isPic")) {
                isPic = object.optBoolean("isPic", false);
                if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/") || bg.startsWith("file://")) {
                    bg = Configs.mAlwaysContext.makeRealPath(bg);
                }
            } else if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/")) {
                isPic = true;
                bg = Configs.mAlwaysContext.makeRealPath(bg);
            }
            JSONObject avatarJson = new JSONObject();
            // The avatar is rebuilt with only local and remote paths, each resolved through
            // makeRealPath.
            if (!TextUtils.isEmpty(avatarInfo)) {
                JSONObject avatarSource = new JSONObject(avatarInfo);
                String local = avatarSource.optString("local");
                avatarJson.put("local", Configs.mAlwaysContext.makeRealPath(local));
                String remote = avatarSource.optString("remote");
                avatarJson.put("remote", Configs.mAlwaysContext.makeRealPath(remote));
            }
            // The "_in" suffixed extras are the ones read by the call screens for incoming calls;
            // the conference path uses unsuffixed keys instead.
            if ("video".equals(type)) {
                context.startActivity(new Intent(context, VideoCallActivity.class).putExtra("username", from)
                        .putExtra("isComingCall", true).putExtra("isPic_in", isPic).putExtra("bg_in", bg).
                                putExtra("avatar_in", avatarJson.toString()).putExtra("createrNickname", createNickName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                context.startActivity(new Intent(context, VoiceCallActivity.class).putExtra("username", from)
                        .putExtra("isComingCall", true).putExtra("isPic_in", isPic).putExtra("bg_in", bg).
                                putExtra("avatar_in", avatarJson.toString()).putExtra("createrNickname", createNickName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            EMLog.d("CallReceiver", "app received a incoming call");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the notification text and tap-target provider on EaseUI's notifier, then registers
     * messageListener, so message alerts depend on this method having run after EaseUI init.
     */
    private void setEaseUIProviders(final Context context) {
        EaseUI.getInstance().getNotifier().setNotificationInfoProvider(new EaseNotifier.EaseNotificationInfoProvider() {

            @Override
            public String getTitle(EMMessage message) {
                // Returns null, so no per-message title is supplied from here.
                return null;
            }

            @Override
            public int getSmallIcon(EMMessage message) {
                // Returns 0, so no per-message icon resource is chosen here.
                return 0;
            }

            // Text messages show their own body; image, voice, location and video show a localised
            // label, and every other type, such as files, keeps the generic "mo_message" string.
            @Override
            public String getDisplayedText(EMMessage message) {
                // 设置状态栏的消息提示，可以根据message的类型做相应提示
                String ticker = UZResourcesIDFinder.getString("mo_message");
                if (message.getType() == Type.TXT) {
                    ticker = ((EMTextMessageBody) message.getBody()).getMessage();
                } else if (message.getType() == Type.IMAGE) {
                    ticker = UZResourcesIDFinder.getString("picture");
                } else if (message.getType() == Type.VOICE) {
                    ticker = UZResourcesIDFinder.getString("voice_prefix");
                } else if (message.getType() == Type.LOCATION) {
                    ticker = UZResourcesIDFinder.getString("mo_location");
                } else if (message.getType() == Type.VIDEO) {
                    ticker = UZResourcesIDFinder.getString("video");
                }
                return ticker;
            }

            @Override
            public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
                String ticker = UZResourcesIDFinder.getString("mo_message");
                if (message.getType() == Type.TXT) {
                    ticker = ((EMTextMessageBody) message.getBody()).getMessage();
                } else if (message.getType() == Type.IMAGE) {
                    ticker = UZResourcesIDFinder.getString("picture");
                } else if (message.getType() == Type.VOICE) {
                    ticker = UZResourcesIDFinder.getString("voice_prefix");
                } else if (message.getType() == Type.LOCATION) {
                    ticker = UZResourcesIDFinder.getString("mo_location");
                } else if (message.getType() == Type.VIDEO) {
                    ticker = UZResourcesIDFinder.getString("video");
                }
                return ticker;
            }

            @Override
            public Intent getLaunchIntent(EMMessage message) {
                // 设置点击通知栏跳转事件
                if (Configs.isVideoCalling) {
                    Intent intent = new Intent(context, VideoCallActivity.class);
                    return intent;
                } else
                if (Configs.isVoiceCalling) {
                    Intent intent = new Intent(context, VoiceCallActivity.class);
                    return intent;
                }

                // For a single chat the conversation id is the sender; otherwise it is the message
                // target. chatType is 1 for single chat, 2 for group chat and 3 for any other chat
                // type, such as a chat room.
                Intent intent = new Intent(context, ChatActivity.class);
                ChatType chatType = message.getChatType();
                if (chatType == ChatType.Chat) { // 单聊信息
                    intent.putExtra("userId", message.getFrom());
                    intent.putExtra("chatType", 1);
                } else { // 群聊信息
                    // message.getTo()为群聊id
                    intent.putExtra("userId", message.getTo());
                    if (chatType == ChatType.GroupChat) {
                        intent.putExtra("chatType", 2);
                    } else {
                        intent.putExtra("chatType", 3);
                    }

                }
                return intent;
            }
        });

        // Adds the shared listener instance; calling this method again would add it once more and
        // alert twice per message.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }


}
