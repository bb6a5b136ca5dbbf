/*
 * Bridges web-page calls to the chat SDK. Each public jsmethod_ entry point reads its arguments
 * from a UZModuleContext and first calls init. init sets up the SDK options, message, conference
 * and group listeners and the incoming-call receiver once per module instance. The entry point
 * then either drives EMClient directly or starts one of the chat, list, contact or call
 * activities, passing Intent extras. SDK events flow back through UZModuleContext objects kept in
 * fields and in the static Configs and MyConfig holders, which the activities also read. Results
 * are shaped by shared helpers such as callBack, callback_group and msg2Json, and call-control
 * entry points reach an open call screen only by broadcast.
 */
package com.dorrobex.vuieasechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dorrobex.vuieasechat.conference.ConferenceActivity2;
import com.dorrobex.vuieasechat.conference.GroupVoiceActivity;
import com.dorrobex.vuieasechat.domain.IntentData;
import com.dorrobex.vuieasechat.ui.ChatActivity;
import com.dorrobex.vuieasechat.ui.ChatListActivity;
import com.dorrobex.vuieasechat.ui.ContactsActivity;
import com.dorrobex.vuieasechat.ui.VideoCallActivity;
import com.dorrobex.vuieasechat.ui.VoiceCallActivity;
import com.dorrobex.vuieasechat.ui.dialog.VideoCallDialog;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMConversationListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConferenceManager;
import com.hyphenate.chat.EMConferenceMember;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMCursorResult;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupInfo;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.chat.EMGroupOptions;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMucSharedFile;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMStreamStatistics;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.chat.adapter.message.EMAMessage;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.easeui.model.EaseNotifier;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.push.EMPushConfig;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one web view. Its fields hold the listener contexts that SDK callbacks reply
 * to, so registering the same kind of listener again replaces the earlier context rather than
 * adding a second one.
 */
public class UzUIEaseChat extends UZModule {
    /**
     * Action string that addCallEndListener registers MyReceiver for. MyReceiver checks it again
     * before forwarding the intent's state, time, callType, names and conversationId extras to the
     * script.
     */
    public static final String UIEASECHAT_ACTION = "com.dorrobex.uieasechat.callendlistener";
    private static final String TAG = UzUIEaseChat.class.getSimpleName();
    /**
     * A single listener object is shared by addConnectionListener and addAccountListener. It reads
     * mConnectCallBack and mAccountCallBack at event time, so whichever contexts are stored when
     * the event arrives get the reply.
     */
    private ConnectionListener mConnectionListener = new ConnectionListener();
    //账号状态监听
    private UZModuleContext mAccountCallBack;
    //连接状态监听
    private UZModuleContext mConnectCallBack;
    /**
     * Set by addCallEndListener and cleared on logout and in onClean; while it is non-null,
     * further addCallEndListener calls return without registering anything.
     */
    private MyReceiver myReceiver;
    /**
     * Filled only by addCallEventListener with the name "callDidReceive"; inActivity sends it the
     * caller id and call type before any call screen is opened.
     */
    private UZModuleContext mCallDidReceive;//单独出来管理回调事件的监听
    /**
     * Filled only by addCallEventListener with the name "didRecvInvite"; onReceiveInvite and
     * goConference send it confId, password and extension before deciding whether to open a
     * conference screen.
     */
    private UZModuleContext mDidReceive;//单独出来管理回调事件的监听
    /**
     * Guards the one-time SDK setup in init. It turns true only after EaseUI init reports success,
     * so a failed init is retried on the next entry-point call.
     */
    private boolean mIsInit = false;
    /**
     * Created lazily in addCallReceiver; because that method runs only inside init's one-time
     * block, one receiver is registered per module instance.
     */
    private CallVReceiver callReceiver;
    /**
     * Static reference used by closeConversation to finish the open chat screen; this class only
     * reads it and checks it for null.
     */
    public static ChatActivity mChatActivity;
    /**
     * Receive-event listener set by addMessageListener with name "receive" (the default) and
     * cleared by removeMessageListener; msgListCallBack skips the reply while it is null.
     */
    private UZModuleContext mReceiveCallBack;
    /**
     * The following fields each hold the listener for one name accepted by addMessageListener:
     * cmdReceive, read, deliver, msgChange, msgAttachmentChange and conversationListDidUpdate.
     */
    private UZModuleContext mCmdReceiveCallBack;
    private UZModuleContext mReadCallBack;
    private UZModuleContext mDeliverCallBack;
    private UZModuleContext mMsgChangeCallBack;
    private UZModuleContext mMsgAttachmentChangeCallBack;
    private UZModuleContext mConversationListDidUpdateCallBack;
    /**
     * Conference id and password from the latest received invite. groupInvite overwrites mConfid
     * from its own arguments but still sends mPwd, which stays null until an invite has arrived.
     */
    private String mConfid;
    private String mPwd;


    public UzUIEaseChat(UZWebView webView) {
        super(webView);
    }
    /**
     * Runs only the shared initialisation, so the script can set up the SDK and listeners without
     * any other side effect.
     */
    public void jsmethod_test(UZModuleContext moduleContext){
        init(moduleContext);
    }
    /**
     * 初始化
     *
     * @param moduleContext
     */
    private void init(UZModuleContext moduleContext) {
        // Runs on every call, even after setup: the latest context becomes Configs.mAlwaysContext.
        // inActivity, onReceiveInvite and goConference use it for path resolution and return early
        // while it is null.
        if (moduleContext != null) {
            Configs.mAlwaysContext = moduleContext;
        }
        // One-time setup. Options are built from module feature values, the SDK is initialised,
        // then listeners and the incoming-call receiver are registered. Each later call skips this
        // block.
        if (!mIsInit) {
            EMLog.debugMode = false;

            // Each setting comes from the module's "UIEaseChat" feature configuration. An empty
            // value leaves the matching SDK option at its default.
            String enableDnsConfig = getFeatureValue("UIEaseChat", "enableDnsConfig");
            String chatPort = getFeatureValue("UIEaseChat", "chatPort");
            String chatServer = getFeatureValue("UIEaseChat", "chatServer");
            String restServer = getFeatureValue("UIEaseChat", "restServer");
            String dnsUrl = getFeatureValue("UIEaseChat", "dnsURL");
            String miAppId = getFeatureValue("UIEaseChat", "miAppId");
            String miAppKey = getFeatureValue("UIEaseChat", "miAppKey");
            EMOptions options = new EMOptions();
            // Mi push is configured only when both the app id and the key are present; one of them
            // alone is ignored.
            if(!TextUtils.isEmpty(miAppId) && !TextUtils.isEmpty(miAppKey)){
                options.setMipushConfig(miAppId, miAppKey);
            }
            if (!TextUtils.isEmpty(enableDnsConfig)) {//DNS配置
                // Boolean.valueOf yields true only for "true" in any letter case. Any other
                // non-empty string, such as "yes", disables DNS config.
                options.enableDNSConfig(Boolean.valueOf(enableDnsConfig));
            }
            if (!TextUtils.isEmpty(chatPort)) {//设置IM服务器port
                // Integer.parseInt throws NumberFormatException for a non-numeric chatPort. init
                // does not catch it, so the exception propagates out of init into the calling
                // entry point.
                options.setImPort(Integer.parseInt(chatPort));
            }
            if (!TextUtils.isEmpty(chatServer)) {//设置IM服务器地址
                options.setIMServer(chatServer);
            }
            if (!TextUtils.isEmpty(restServer)) {//设置im服务rest地址
                options.setRestServer(restServer);
            }
            if (!TextUtils.isEmpty(dnsUrl)) {
                options.setDnsUrl(dnsUrl);
            }
            //华为推送相关配置
            EMPushConfig.Builder builder = new EMPushConfig.Builder(context());
            // The push builder always enables the HW push channel; no feature value switches it
            // off.
            builder.enableHWPush();
            options.setPushConfig(builder.build());
            //关闭使用FCM
            options.setUseFCM(false);
            //不自动同意加好友
            options.setAcceptInvitationAlways(false);
            /**
             * 设置消息ack
             */
            options.setRequireAck(true);
            /**
             * 设置消息送达ack
             */
            options.setRequireDeliveryAck(true);
            //初始化
            if (EaseUI.getInstance().init(context(), options)) {
                // The flag is set before the listeners are registered, and only on the success
                // path. If EaseUI init returns false, no listener or receiver is added and mIsInit
                // stays false.
                mIsInit = true;
                // Registers the notification provider plus the message and conversation listeners.
                // Because it runs once, each SDK event reaches mMsgListener and mConvListener only
                // once.
                setEaseUIProviders();//设置初始化的监听
                // Adds the conference listener, which handles incoming conference invites, and the
                // group change listener, which forwards group events to
                // Configs.mGroupListenerContext.
                setGlobalListeners();//设置音视频创建时的回调

                // The context comes from the module, so the receiver stays registered for as long
                // as that context lives.
                addCallReceiver(context());//添加接收通话的广播
            }
        }
    }

    /**
     * 上传华为推送token
     *
     * @param moduleContext
     */
    public void jsmethod_sendHMSPushTokenToServer(UZModuleContext moduleContext) {
        // The token is forwarded as given; an absent token becomes whatever optString returns, and
        // the SDK call's result is not reported back.
        String token = moduleContext.optString("token");
        EMClient.getInstance().sendHMSPushTokenToServer(token);
    }

    /**
     * 添加接受视频通话的监听
     */
    private void addCallReceiver(Context context) {
        // The filter uses the action string supplied by the SDK's call manager, so this receiver
        // fires for the SDK's incoming-call broadcast.
        IntentFilter callFilter = new IntentFilter(EMClient.getInstance().callManager().getIncomingCallBroadcastAction());
        // The receiver is created only once and then reused if this method runs again.
        if (callReceiver == null) {
            callReceiver = new CallVReceiver();
        }
        //注册通话广播接收者
        context.registerReceiver(callReceiver, callFilter);
    }

    /**
     * 广播监听打开activity
     *
     * @param context
     * @param intent
     */
    private void inActivity(Context context, Intent intent) {
        // Everything runs inside one try block. A missing call session, malformed ext JSON or a
        // bad avatar string is only printed, and no call screen opens.
        try {
            // Path conversion below needs Configs.mAlwaysContext, so with no context stored yet
            // the incoming call is ignored entirely.
            if (Configs.mAlwaysContext == null) {
                return;
            }
            // If the top activity is already one of the four call screens, the method returns
            // before notifying mCallDidReceive. A second incoming call therefore neither opens a
            // screen nor reaches the script.
            if (EaseUI.getInstance().getTopActivity() != null) {
                if (EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity") || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2")
                        || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VideoCallActivity") || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VoiceCallActivity")
                ) {
                    return;
                }
            }
            String from = intent.getStringExtra("from");//来话者
            String type = intent.getStringExtra("type");
            // The script is told about the call before the session ext is parsed, so it still
            // hears about the call even if parsing fails later.
            if (mCallDidReceive != null) mCallDidReceive.success(new JSONObject().put("from", from).put("type", type), false);
            // The ext string is read from the current call session; an empty ext is replaced by
            // "{}" so every optString below falls back to its default.
            String ext = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
            JSONObject extJson = new JSONObject(TextUtils.isEmpty(ext) ? "{}" : ext);
            // When ext has no createrNickname, the caller id from the broadcast is shown instead.
            String createrNickname = extJson.optString("createrNickname", from);
            String avatar = extJson.optString("avatar");
            String bg = extJson.optString("bg");
            boolean isPic = false;
            //是否设置了图片背景
            if (!extJson.isNull("isPic")) {
                isPic = extJson.optBoolean("isPic", false);
                if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/") || bg.startsWith("file://")) {
                    bg = Configs.mAlwaysContext.makeRealPath(bg);
                }
            } else {
                if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/")) {
                    isPic = true;
                    bg = Configs.mAlwaysContext.makeRealPath(bg);
                }
            }
            JSONObject avatarJson = new JSONObject();
            if (!TextUtils.isEmpty(avatar)) {
                // The avatar value must itself be a JSON object string. Its local and remote
                // entries are both passed through makeRealPath, and a non-JSON string throws into
                // the outer catch.
                JSONObject avatarJson_in = new JSONObject(avatar);
                //本地头像路径
                String local = avatarJson_in.optString("local");
                avatarJson.put("local", Configs.mAlwaysContext.makeRealPath(local));
                //远程头像路径
                String remote = avatarJson_in.optString("remote");
                avatarJson.put("remote", Configs.mAlwaysContext.makeRealPath(remote));
            }
            // Only the exact type "video" opens the video screen. Any other value, including a
            // missing type, opens the voice screen with the same extras.
            if ("video".equals(type)) {
                Intent intent_out = new Intent(context, VideoCallActivity.class);
                intent_out.putExtra("username", from);
                intent_out.putExtra("isComingCall", true);
                intent_out.putExtra("isPic_in", isPic);
                intent_out.putExtra("bg_in", bg);
                intent_out.putExtra("avatar_in", avatarJson.toString());
                intent_out.putExtra("createrNickname", createrNickname);
                // NEW_TASK is required because the context here belongs to a broadcast receiver,
                // not an activity. SINGLE_TOP reuses the screen if it is already on top.
                intent_out.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent_out);
            } else {
                Intent intent_out = new Intent(context, VoiceCallActivity.class);
                intent_out.putExtra("username", from);
                intent_out.putExtra("isComingCall", true);
                intent_out.putExtra("isPic_in", isPic);
                intent_out.putExtra("bg_in", bg);
                intent_out.putExtra("avatar_in", avatarJson.toString());
                intent_out.putExtra("createrNickname", createrNickname);
                intent_out.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent_out);
            }
            EMLog.d("CallReceiver", "app received a incoming call");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化配置
     */
    private void setEaseUIProviders() {
        // 设置默认页面跳转
        EaseUI.getInstance().getNotifier().setNotificationInfoProvider(
                new EaseNotifier.EaseNotificationInfoProvider() {

                    @Override
                    public String getTitle(EMMessage message) {
                        //修改标题,这里使用默认
                        return null;
                    }

                    @Override
                    public int getSmallIcon(EMMessage message) {
                        //设置小图标，这里为默认
                        return 0;
                    }

                    // The ticker starts as the generic message string. Text messages show their
                    // body, and image, voice, location and video messages show their own string
                    // resources. File, command and other types keep the generic text.
                    @Override
                    public String getDisplayedText(EMMessage message) {
                        // 设置状态栏的消息提示，可以根据message的类型做相应提示
                        String ticker = UZResourcesIDFinder.getString("mo_message");
                        if (message.getType() == EMMessage.Type.TXT) {
                            ticker = ((EMTextMessageBody) message.getBody()).getMessage();
                        } else if (message.getType() == EMMessage.Type.IMAGE) {
                            ticker = UZResourcesIDFinder.getString("picture");
                        } else if (message.getType() == EMMessage.Type.VOICE) {
                            ticker = UZResourcesIDFinder.getString("voice_prefix");
                        } else if (message.getType() == EMMessage.Type.LOCATION) {
                            ticker = UZResourcesIDFinder.getString("mo_location");
                        } else if (message.getType() == EMMessage.Type.VIDEO) {
                            ticker = UZResourcesIDFinder.getString("video");
                        }
                        return ticker;
                    }

                    @Override
                    public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
                        // Sender and message counts are ignored, so a batch notification shows the
                        // same text as a single one for its latest message.
                        return getDisplayedText(message);
                    }

                    @Override
                    public Intent getLaunchIntent(EMMessage message) {
                        // 设置点击通知栏跳转事件
                        Intent intent = new Intent(context(), EntranceActivity.class);
                        // api_arguments carries {"type":1,"value":<message JSON>} so the entrance
                        // screen can tell what was tapped. If msg2Json throws, the empty catch
                        // leaves value out and the intent is still built.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", 1);
                            json.put("value", msg2Json(message));
                        } catch (Exception e) {
                        }
                        intent.putExtra("api_arguments", json.toString());
                        // During an active call the entrance intent is replaced, dropping its
                        // flags and api_arguments. The returned intent then only targets the video
                        // or voice call screen, with no extras.
                        if (Configs.isVideoCalling) {
                            //视频
                            intent = new Intent(context(), VideoCallActivity.class);
                        } else if (Configs.isVoiceCalling) {
                            intent = new Intent(context(), VoiceCallActivity.class);
                            //voice 通话
                        } else {
                            //判断是群组还是其他
                            EMMessage.ChatType chatType = message.getChatType();
                            //单聊消息
                            if (chatType == EMMessage.ChatType.Chat) {
                                String userName = message.getFrom();
                                intent.putExtra("userId", userName);//userName
                                intent.putExtra("chatType", 1);
                            } else {
                                //获取群组名id
                                String chatId = message.getTo();
                                intent.putExtra("userId", chatId);
                                if (chatType == EMMessage.ChatType.GroupChat) {
                                    intent.putExtra("chatType", 2);
                                } else {
                                    intent.putExtra("chatType", 3);
                                }
                            }
                        }
                        return intent;
                    }
                });

        // Both listeners are fields of this instance and are added only from the one-time init
        // block, so each SDK event is delivered once.
        EMClient.getInstance().chatManager().addMessageListener(mMsgListener);//监听消息的回调
        EMClient.getInstance().chatManager().addConversationListener(mConvListener);//会话列表监听
    }


    /**
     * 音视频监听
     */
    private void setGlobalListeners() {
        // Most conference callbacks only log counts and stream details. onReceiveInvite is the one
        // that reaches the script and may open a conference screen.
        EMClient.getInstance().conferenceManager().addConferenceListener(new EMConferenceListener() {
            @Override
            public void onMemberJoined(EMConferenceMember emConferenceMember) {
                EMLog.i(TAG, "member joined username: " + emConferenceMember.memberName + ", member: "
                        + EMClient.getInstance().conferenceManager().getConferenceMemberList().size());
            }

            //成员退出会议回调
            @Override
            public void onMemberExited(EMConferenceMember emConferenceMember) {
                EMLog.i(TAG, "member exited username: " + emConferenceMember.memberName + ", member size: "
                        + EMClient.getInstance().conferenceManager().getConferenceMemberList().size());
            }

            //流添加到会议回调
            @Override
            public void onStreamAdded(EMConferenceStream emConferenceStream) {
                EMLog.i(TAG, String.format("Stream added streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b",
                        emConferenceStream.getStreamId(), emConferenceStream.getStreamName(), emConferenceStream.getMemberName(), emConferenceStream.getUsername(),
                        emConferenceStream.getExtension(), emConferenceStream.isVideoOff(), emConferenceStream.isAudioOff()));
                // The two sizes compare the streams that can be subscribed with those already
                // subscribed at the moment the stream is added.
                EMLog.i(TAG, "Conference stream subscribable: " + EMClient.getInstance().conferenceManager().getAvailableStreamMap().size()
                        + ", subscribed: " + EMClient.getInstance().conferenceManager().getSubscribedStreamMap().size());
            }

            //流从会议移除回调
            @Override
            public void onStreamRemoved(EMConferenceStream emConferenceStream) {
                EMLog.i(TAG, String.format("Stream removed streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b",
                        emConferenceStream.getStreamId(), emConferenceStream.getStreamName(), emConferenceStream.getMemberName(), emConferenceStream.getUsername(),
                        emConferenceStream.getExtension(), emConferenceStream.isVideoOff(), emConferenceStream.isAudioOff()));
                EMLog.i("Tim", "Conference stream subscribable: " + EMClient.getInstance().conferenceManager().getAvailableStreamMap().size()
                        + ", subscribed: " + EMClient.getInstance().conferenceManager().getSubscribedStreamMap().size());
            }

            @Override
            public void onStreamUpdate(EMConferenceStream emConferenceStream) {
                EMLog.i(TAG, String.format("Stream added streamId: %s, streamName: %s, memberName: %s, username: %s, extension: %s, videoOff: %b, mute: %b",
                        emConferenceStream.getStreamId(), emConferenceStream.getStreamName(), emConferenceStream.getMemberName(), emConferenceStream.getUsername(),
                        emConferenceStream.getExtension(), emConferenceStream.isVideoOff(), emConferenceStream.isAudioOff()));
                EMLog.i("Tim", "Conference stream subscribable:"
                        + EMClient.getInstance().conferenceManager().getAvailableStreamMap().size()
                        + ", subscribed: " + EMClient.getInstance().conferenceManager().getSubscribedStreamMap().size());
            }


            //说话者变化回调
            @Override
            public void onSpeakers(List<String> list) {

            }
            //当前会议角色回调
            @Override
            public void onRoleChanged(EMConferenceManager.EMConferenceRole emConferenceRole) {

            }

            // A passive leave is only logged with its code and message; no listener on the script
            // side is told.
            @Override
            public void onPassiveLeave(int error, String message) {
                EMLog.i("Tim", "passive leave code: " + error + ", message: " + message);
            }

            @Override
            public void onStreamSetup(String streamId) {
                EMLog.i(TAG, String.format("Stream id - %s", streamId));
            }

            @Override
            public void onConferenceState(ConferenceState state) {
                EMLog.i("Tim", "State code=" + state.ordinal());
            }

            //会议流相关统计回调
            @Override
            public void onStreamStatistics(EMStreamStatistics emStreamStatistics) {
            }

            @Override
            public void onReceiveInvite(final String confId, final String password, final String extension) {
                //判断当前页面是否是通话页面
                try {
                    // The script's didRecvInvite listener is notified first, before the checks
                    // below, so it hears about invites that never open a screen.
                    if (mDidReceive != null) mDidReceive.success(new JSONObject().put("confId", confId).put("password", password).put("extension", extension), false);
                    // As in inActivity, nothing opens without a stored context or while a call
                    // screen is already on top.
                    if (Configs.mAlwaysContext == null) {
                        return;
                    }
                    if (EaseUI.getInstance().getTopActivity() != null) {
                        if (EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity") || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2")
                                || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VideoCallActivity") || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VoiceCallActivity")
                        ) {
                            return;
                        }
                    }
                    // The id and password are stored before the extension is parsed, so
                    // groupInvite can reuse them even if opening the screen fails below.
                    mConfid = confId;
                    mPwd = password;
                    // The extension must be a JSON object string; a null or malformed value throws
                    // JSONException into the catch and no screen opens.
                    JSONObject json = new JSONObject(extension);
                    String type = json.optString("type", "voice");
                    String creater = json.optString("creater");
                    String createrNickName = json.optString("createrNickname");
                    JSONArray userList = json.optJSONArray("userList");
                    String callbg = json.optString("callbg");
                    String avatarInfo = json.optString("avatarInfo");
                    String groupId = json.optString("groupId", "");
                    // avatarInfo is parsed again as its own JSON object. A missing key yields "",
                    // which new JSONObject rejects, so the invite stops here without opening a
                    // screen.
                    JSONObject avatatJson = new JSONObject(avatarInfo);
                    Intent it = null;
                    // type defaults to "voice"; "video" opens the conference video screen, and
                    // every other value falls back to the group voice screen.
                    if (TextUtils.equals("voice", type)) {
                        it = new Intent(context(), GroupVoiceActivity.class);
                    } else if (TextUtils.equals("video", type)) {
                        it = new Intent(context(), ConferenceActivity2.class);
                    } else {
                        it = new Intent(context(), GroupVoiceActivity.class);
                    }
                    it.putExtra("groupId", groupId);
                    ArrayList<String> list = new ArrayList<>();
                    // userList is read without a null check, so an extension without it ends in
                    // the catch and no screen opens.
                    for (int i = 0; i < userList.length(); i++) {
                        list.add(userList.getString(i));
                    }
                    it.putStringArrayListExtra("userList", list);
                    if (callbg.startsWith("file") || callbg.startsWith("http") || callbg.startsWith("fs://") || callbg.startsWith("widget://") || callbg.startsWith("/")) {
                        it.putExtra("isPic", true);
                        it.putExtra("bg", makeRealPath(callbg));
                    } else {
                        it.putExtra("isPic", false);
                        it.putExtra("bg", callbg);
                    }
                    JSONObject avatarMap = new JSONObject();
                    // Every avatarInfo entry keeps its key, usually a user id, and its value is
                    // resolved with makeRealPath. The result is passed on as a JSON string extra.
                    Iterator<String> iterator = avatatJson.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        avatarMap.put(key, makeRealPath(avatatJson.getString(key)));
                    }
                    it.putExtra("avatar", avatarMap.toString());
                    it.putExtra("creater", creater);
                    it.putExtra("confId", mConfid);
                    it.putExtra("password", mPwd);
                    // is_creator false marks this side as a joiner of an existing conference,
                    // unlike jsmethod_groupChat, which sends true.
                    it.putExtra("is_creator", false);
                    it.putExtra("createrNickname", createrNickName);
                    context().startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each group callback that acts builds {state, groupId, ...} and sends it to
        // Configs.mGroupListenerContext. With no group listener registered, the event is dropped;
        // admin, owner, shared-file and announcement callbacks do nothing.
        EMClient.getInstance().groupManager().addGroupChangeListener(new EMGroupChangeListener() {

            @Override
            public void onUserRemoved(String groupId, String groupName) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        // Sent as state receiveLeavedGroup with only the group id; groupName is
                        // not forwarded.
                        state.put("state", "receiveLeavedGroup");
                        state.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onRequestToJoinReceived(String groupId, String groupName, String applicant,
                                                String reason) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        // A join request carries the applicant as user and the applicant's reason
                        // as receiveReason, so the script can approve or decline it with the same
                        // ids.
                        state.put("state", "joinGroupReceive");
                        state.put("user", applicant);
                        state.put("groupId", groupId);
                        state.put("receiveReason", reason);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onRequestToJoinDeclined(String groupId, String groupName, String decliner,
                                                String reason) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        // A declined join request reports only the group id; decliner and reason
                        // are not forwarded.
                        state.put("state", "joinGroupDecline");
                        state.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onRequestToJoinAccepted(String groupId, String groupName, String accepter) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        // An accepted join request likewise reports only the group id, not who
                        // accepted it.
                        state.put("state", "joinGroupApprove");
                        state.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        // Invitations carry inviter and reason so the script can answer with
                        // acceptInvitationFromGroup or declineGroupInvitation.
                        state.put("state", "groupInvitationDidReceive");
                        state.put("user", inviter);
                        state.put("groupId", groupId);
                        state.put("receiveReason", reason);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onInvitationDeclined(String groupId, String invitee, String reason) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        // The invitee's decline is reported with the invitee as user and the given
                        // reason.
                        state.put("state", "groupInvitationDidDecline");
                        state.put("user", invitee);
                        state.put("groupId", groupId);
                        state.put("receiveReason", reason);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onInvitationAccepted(String groupId, String invitee, String reason) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        state.put("state", "groupInvitationDidAccept");
                        state.put("user", invitee);
                        state.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onGroupDestroyed(String groupId, String groupName) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        // Group destruction is reported with the group id only; the script must
                        // drop the group itself.
                        state.put("state", "groupDestruction");
                        state.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        // An automatically accepted invitation is reported as didJoinGroup,
                        // keeping the inviter and the invite message.
                        state.put("state", "didJoinGroup");
                        state.put("user", inviter);
                        state.put("groupId", groupId);
                        state.put("receiveReason", inviteMessage);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMuteListAdded(String groupId, List<String> mutes, long muteExpire) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        state.put("state", "muteMember");
                        state.put("groupId", groupId);
                        // The muted names are copied one by one into a JSON array; muteExpire is
                        // not forwarded.
                        JSONArray muteMembers = new JSONArray();
                        for (int i = 0; i < mutes.size(); i++) {
                            muteMembers.put(mutes.get(i));
                        }
                        state.put("muteMembers", muteMembers);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onMuteListRemoved(String groupId, List<String> mutes) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        state.put("state", "unmuteMember");
                        state.put("groupId", groupId);
                        // Unmuted members use the key unmuteMembers, not muteMembers, so the
                        // script can tell the two events apart.
                        JSONArray unmuteMembers = new JSONArray();
                        for (int i = 0; i < mutes.size(); i++) {
                            unmuteMembers.put(mutes.get(i));
                        }
                        state.put("unmuteMembers", unmuteMembers);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onAdminAdded(String groupId, String administrator) {

            }


            @Override
            public void onAdminRemoved(String groupId, String administrator) {

            }


            @Override
            public void onOwnerChanged(String groupId, String newOwner, String oldOwner) {

            }


            @Override
            public void onMemberJoined(String groupId, String member) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        // Member joins and exits become userJoin and userLeave, each with the
                        // member name and group id.
                        state.put("state", "userJoin");
                        state.put("user", member);
                        state.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onMemberExited(String groupId, String member) {
                try {
                    if (Configs.mGroupListenerContext != null) {
                        JSONObject state = new JSONObject();
                        state.put("state", "userLeave");
                        state.put("user", member);
                        state.put("groupId", groupId);
                        Configs.mGroupListenerContext.success(state, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onSharedFileAdded(String groupId, EMMucSharedFile sharedFile) {

            }


            @Override
            public void onSharedFileDeleted(String groupId, String fileId) {

            }

            @Override
            public void onAnnouncementChanged(String s, String s1) {

            }
        });
    }

    /**
     * 注册
     *
     * @param moduleContext
     */
    public void jsmethod_easeRegister(final UZModuleContext moduleContext) {
        // createAccount is a synchronous call that throws HyphenateException, so it runs on a new
        // thread and callBack is invoked from that thread. An error reply carries the SDK code and
        // message.
        init(moduleContext);
        final String username = moduleContext.optString("username");
        final String password = moduleContext.optString("password");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().createAccount(username, password);
                    callBack(moduleContext, true, 0, null);
                } catch (HyphenateException e) {
                    callBack(moduleContext, false, e.getErrorCode(), e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * easeChat登录
     *
     * @param moduleContext
     */
    public void jsmethod_login(final UZModuleContext moduleContext) {
        init(moduleContext);
        final String username = moduleContext.optString("username");
        final String password = moduleContext.optString("password");
        // Login is asynchronous. On success, conversations and groups are loaded into memory
        // before the reply, so later calls such as getAllConversations see stored data.
        EMClient.getInstance().login(username, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                EMClient.getInstance().chatManager().loadAllConversations();
                EMClient.getInstance().groupManager().loadAllGroups();
                callBack(moduleContext, true, 0, null);
            }

            @Override
            public void onError(int i, String s) {
                callBack(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    /**
     * 退出登录
     *
     * @param moduleContext
     */
    public void jsmethod_logout(final UZModuleContext moduleContext) {
        init(moduleContext);
        // On success the call-end receiver is unregistered and cleared, so addCallEndListener can
        // register a new one after the next login.
        EMClient.getInstance().logout(false, new EMCallBack() {
            @Override
            public void onSuccess() {
                if (myReceiver != null) {
                    UzUIEaseChat.this.context().unregisterReceiver(myReceiver);
                    myReceiver = null;
                }
                callBack(moduleContext, true, 0, null);
            }

            @Override
            public void onError(int i, String s) {
                callBack(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    /**
     * 增加连接监听
     *
     * @param moduleContext
     */
    public void jsmethod_addConnectionListener(UZModuleContext moduleContext) {
        init(moduleContext);
        // The context is stored before registration; later connection events go to whichever
        // context is stored when they fire.
        this.mConnectCallBack = moduleContext;
        EMClient.getInstance().addConnectionListener(mConnectionListener);
    }

    /**
     * 增加账号状态监听
     *
     * @param moduleContext
     */
    public void jsmethod_addAccountListener(UZModuleContext moduleContext) {
        init(moduleContext);
        // Registers the same shared listener as addConnectionListener; account events use
        // mAccountCallBack while connection events use mConnectCallBack.
        this.mAccountCallBack = moduleContext;
        EMClient.getInstance().addConnectionListener(mConnectionListener);
    }

    /**
     * 刷新通讯录
     */

    public void jsmethod_refreshContactsList(UZModuleContext moduleContext) {
        init(moduleContext);
        // Refreshes only while a contacts screen instance exists; otherwise the call does nothing
        // and sends no reply.
        if (ContactsActivity.activityInstance == null) {
            return;
        }
        ContactsActivity.activityInstance.refresh();
    }

    /**
     * 初始化聊天界面
     *
     * @param moduleContext
     */
    public void jsmethod_configureChat(UZModuleContext moduleContext) {
        init(moduleContext);
        JSONObject jsonObject = moduleContext.optJSONObject("navigationBar");

        // input is written on every call and falls back to false when absent.
        Configs.inputSave = moduleContext.optBoolean("input", false);


        // These navigation values go into the *_config statics. jsmethod_chat writes a separate
        // set of fields (chat_title and others), so the two entry points do not overwrite each
        // other's titles.
        if (jsonObject != null) {
            //根据type在聊天页面初始化导航栏
            String title = jsonObject.optString("title");
            String titleColor = jsonObject.optString("titleColor");
            String bgColor = jsonObject.optString("bgColor");
            boolean statusBarAppearance = jsonObject.optBoolean("statusBarAppearance", false);
            String navigationBarBg = jsonObject.optString("navigationBarBg");
            String backImg = jsonObject.optString("backImg");

            Configs.chat_title_config = title;
            Configs.chat_titleColor_config = titleColor;
            Configs.chat_bgColor_config = bgColor;
            Configs.statusBarAppearance_config = statusBarAppearance;
            Configs.navigationBarBg_config = makeRealPath(navigationBarBg);
            Configs.backImg_config = makeRealPath(backImg);

            // The back button size defaults to 40 by 40 when the width or height is missing.
            int backWide = jsonObject.optInt("backWide", 40);
            MyConfig.getInstance().setBackWide(backWide);
            int backHigh = jsonObject.optInt("backHigh", 40);
            MyConfig.getInstance().setBackHigh(backHigh);
        }
        // Each optional key below overwrites its setting only when the key is given, so omitting
        // it keeps the value from an earlier configureChat call.
        if (!moduleContext.isNull("msgNotify")) {
            Configs.msgNotify = moduleContext.optBoolean("msgNotify", true);
        }
        if (!moduleContext.isNull("msgVoice")) {
            Configs.msgVoice = moduleContext.optBoolean("msgVoice", true);
        }
        if (!moduleContext.isNull("msgVibrate")) {
            Configs.msgVibrate = moduleContext.optBoolean("msgVibrate", true);
        }
        if (!moduleContext.isNull("rightButtonInfo")) {
            Configs.rightButtonInfoJson = moduleContext.optJSONObject("rightButtonInfo");
        }
        if (!moduleContext.isNull("historyButtonInfo")) {
            Configs.historyButtonInfo = moduleContext.optJSONObject("historyButtonInfo");
        }
        if (!moduleContext.isNull("hideLocation")) {
            Configs.hideLocation = moduleContext.optBoolean("hideLocation", false);
        }
        if (!moduleContext.isNull("hideLocation")) {
            Configs.hideLocation = moduleContext.optBoolean("hideLocation", false);
        }
        if (!moduleContext.isNull("hideSendFile")) {
            // The current value is the default, so a non-boolean hideSendFile leaves the setting
            // unchanged instead of resetting it.
            Configs.hideSendFileButton = moduleContext.optBoolean("hideSendFile", Configs.hideSendFileButton);
        }

        if (!moduleContext.isNull("hideVideoRecord")) {
            Configs.hideVideoRecordButton = moduleContext.optBoolean("hideVideoRecord", Configs.hideVideoRecordButton);
        }

        if (!moduleContext.isNull("hanguptime")) {
            // The default of 50 applies only when hanguptime is present but not readable as an
            // integer.
            MyConfig.getInstance().setHangupTime(moduleContext.optInt("hanguptime", 50));
        }
        if (!moduleContext.isNull("netDisConnectedAutoExit")) {
            MyConfig.getInstance().setNetDisConnectedAutoExit(moduleContext.optBoolean("netDisConnectedAutoExit", false));
        }

        if (!moduleContext.isNull("callHint")) {
            MyConfig.getInstance().setCallHint(moduleContext.optJSONObject("callHint"));
        }
        // Every panel icon path is resolved. A sub-key missing from panelUrls becomes an empty
        // string before makeRealPath.
        if (!moduleContext.isNull("panelUrls")) {
            JSONObject panelUrls = moduleContext.optJSONObject("panelUrls");
            MyConfig.getInstance().setTaking(makeRealPath(panelUrls.optString("taking")));
            MyConfig.getInstance().setImage(makeRealPath(panelUrls.optString("image")));
            MyConfig.getInstance().setLocation(makeRealPath(panelUrls.optString("location")));
            MyConfig.getInstance().setVoice(makeRealPath(panelUrls.optString("voice")));
            MyConfig.getInstance().setVideo(makeRealPath(panelUrls.optString("video")));
            MyConfig.getInstance().setFilem(makeRealPath(panelUrls.optString("file")));
            MyConfig.getInstance().setVideoRecord(makeRealPath(panelUrls.optString("videoRecord")));
        }
        if (!moduleContext.isNull("hideImage")) {
            MyConfig.getInstance().setHideImage(moduleContext.optBoolean("hideImage", false));
        }
        if (!moduleContext.isNull("hideTaking")) {
            MyConfig.getInstance().setHideTaking(moduleContext.optBoolean("hideTaking", false));
        }
        if (!moduleContext.isNull("hideEmoticon")) {
            MyConfig.getInstance().setHideEmoticon(moduleContext.optBoolean("hideEmoticon", false));
        }

        if (!moduleContext.isNull("msgExt")) {
            MyConfig.getInstance().setMessageExtJSON(moduleContext.optJSONObject("msgExt"));
        }

        // Unlike the options above, hideVoice is written every time, so omitting it turns the
        // voice button back on (false).
        MyConfig.getInstance().setHideVoice(moduleContext.optBoolean("hideVoice"));
    }


    /**
     * 设置右上角自定义按钮回调
     *
     * @param moduleContext
     */
    public void jsmethod_addRightButtonListener(UZModuleContext moduleContext) {
        init(moduleContext);
        // Only one right-button listener is kept; a later call replaces it.
        Configs.rightButtonListener = moduleContext;
    }

    /**
     * 打开聊天页面
     *
     * @param moduleContext
     */
    public void jsmethod_chat(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String userId = moduleContext.optString("conversationId");
            // An empty conversationId shows a toast and returns without opening a screen or
            // replying.
            if (TextUtils.isEmpty(userId)) {
                Toast.makeText(context(), UZResourcesIDFinder.getString("mo_chat_id_null"), Toast.LENGTH_SHORT).show();
                return;
            }
            //是否能打开通话界面
            Configs.callishidden = moduleContext.optBoolean("callishidden", false);
            Configs.hideVideo = moduleContext.optBoolean("hideVideo", false);
            //自定义昵称
            JSONObject nickname = moduleContext.optJSONObject("nickname");
            // nickname is stored even when absent, which clears the previous chat's nickname map.
            Configs.nicknameJson = nickname;
            JSONObject jsonObject = moduleContext.optJSONObject("navigationBar");
            String title = null;
            String titleColor = null;
            String bgColor = null;
            boolean statusBarAppearance = false;
            String navigationBarBg = null;
            String backImg = null;
            // Without navigationBar the Configs values are left as they were, and the Intent
            // extras below are null.
            if (jsonObject != null) {
                //根据type在聊天页面初始化导航栏
                title = jsonObject.optString("title");
                titleColor = jsonObject.optString("titleColor");
                bgColor = jsonObject.optString("bgColor");
                statusBarAppearance = jsonObject.optBoolean("statusBarAppearance", false);
                navigationBarBg = jsonObject.optString("navigationBarBg");
                Configs.navigationBarBg = makeRealPath(navigationBarBg);
                backImg = jsonObject.optString("backImg");
                Configs.backImg = makeRealPath(backImg);
                Configs.chat_title = title;
                Configs.chat_titleColor = titleColor;
                Configs.chat_bgColor = bgColor;
                Configs.statusBarAppearance = statusBarAppearance;
            }
            //设置背景图片色值文字
            String callbg = moduleContext.optString("callbg", "");
            //设置自己和对方头像
            JSONObject avatar = moduleContext.optJSONObject("avatar");
            JSONObject avatarMap = new JSONObject();
            if (avatar != null) {
                // Avatar size and corner default to 40 and 20 and are written only when an avatar
                // object is given.
                Configs.avatarSize = avatar.optInt("size", 40);
                Configs.avaterCorner = avatar.optInt("corner", 20);
                JSONObject avatar_in = new JSONObject();
                JSONObject revealMap = new JSONObject();
                String local = avatar.optString("local");
                avatarMap.put("local", makeRealPath(local));
                String remote = avatar.optString("remote");
                avatarMap.put("remote", makeRealPath(remote));

                avatar_in.put(EMClient.getInstance().getCurrentUser(), makeRealPath(local));
                avatar_in.put(userId, makeRealPath(local));
                revealMap.put(EMClient.getInstance().getCurrentUser(), makeRealPath(remote));
                revealMap.put(userId, makeRealPath(remote));
                Configs.revealAvatarJson = revealMap;
                Configs.avatarJson = avatar_in;
            }
            //修改字体大小和颜色
            JSONObject text = moduleContext.optJSONObject("text");
            if (text != null) {
                // Text defaults are size 15 and colour #000; parseCssColor turns the CSS string
                // into a colour int.
                Configs.txtFontSize = text.optInt("size", 15);
                Configs.txtFontColor = UZUtility.parseCssColor(text.optString("color", "#000"));
            }
            JSONObject location = moduleContext.optJSONObject("location");
            if (location != null) {
                // Location text defaults are size 12 and colour #FFF.
                Configs.locFontSize = location.optInt("size", 12);
                Configs.locFontColor = UZUtility.parseCssColor(location.optString("color", "#FFF"));
            }
            Intent it = new Intent(context(), ChatActivity.class);
            it.putExtra("userId", userId);


            //会话类型判断
            String chatType = moduleContext.optString("chatType", "chat");
            if (TextUtils.equals(chatType, "chat")) {
                it.putExtra("chatType", 1);
            } else if (TextUtils.equals(chatType, "groupChat")) {
                it.putExtra("chatType", 2);
            } else if (TextUtils.equals(chatType, "chatRoom")) {
                it.putExtra("chatType", 3);
            } else {
                it.putExtra("chatType", 1);
            }
            it.putExtra("title", title);
            it.putExtra("titleColor", titleColor);
            it.putExtra("bgColor", bgColor);
            it.putExtra("statusBarAppearance", statusBarAppearance);
            it.putExtra("navigationBarBg", makeRealPath(navigationBarBg));
            it.putExtra("backImg", makeRealPath(backImg));
            if (callbg.startsWith("fs://") || callbg.startsWith("widget://") || callbg.startsWith("/")) {
                it.putExtra("isPic", true);
                Configs.chat_isPic = true;
                it.putExtra("bg", Configs.chat_bg = makeRealPath(callbg));
            } else {
                it.putExtra("isPic", false);
                Configs.chat_isPic = false;
                it.putExtra("bg", Configs.chat_bg = callbg);
            }
            it.putExtra("avatar", avatarMap.toString());
            Configs.chat_avatar = avatarMap.toString();
            // Each avatarInfo entry is resolved on its own. A failing entry is printed and
            // skipped, so the other entries still reach groupAvatar.
            JSONObject avatarInfo = moduleContext.optJSONObject("avatarInfo");
            JSONObject avatarInfoJson = new JSONObject();
            if (avatarInfo != null) {
                Iterator<String> iterator = avatarInfo.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        avatarInfoJson.put(key, makeRealPath(avatarInfo.getString(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            it.putExtra("groupAvatar", avatarInfoJson.toString());
            Configs.chat_groupAvatar = avatarInfoJson.toString();
            Configs.groupAvatarJson = avatarInfoJson;
            if (nickname != null) {
                it.putExtra("nickname", nickname.toString());
                Configs.chat_nickname = nickname.toString();
            }

            // userList is optional here; when absent, the extra is simply not set.
            JSONArray userList = moduleContext.optJSONArray("userList");
            if (userList != null) {
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < userList.length(); i++) {
                    list.add(userList.getString(i));
                }
                it.putStringArrayListExtra("userList", list);
            }
            context().startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭聊天界面
     *
     * @param moduleContext
     */
    public void jsmethod_closeConversation(UZModuleContext moduleContext) {
        init(moduleContext);
        // Finishes the chat screen only when the static reference is set; nothing is replied.
        if (mChatActivity != null) {
            mChatActivity.finish();
        }
    }


    /**
     * 监听消息发送状态
     *
     * @param moduleContext
     */
    public void jsmethod_addChatListener(UZModuleContext moduleContext) {
        init(moduleContext);
        // msgStatusCallback sends every send result to this context, so only the latest
        // registration receives them.
        Configs.mChatListenerModule = moduleContext;
    }


    /**
     * 打开通话界面
     *
     * @param moduleContext
     */
    public void jsmethod_makeCall(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String username = moduleContext.optString("username");
            boolean recordOnServer = moduleContext.optBoolean("recordOnServer", false);
            boolean isMerge = moduleContext.optBoolean("mergeStream", false);
            // An empty username does nothing and sends no reply.
            if (!TextUtils.isEmpty(username)) {
                Intent it = null;
                // type defaults to "voice"; only "video" opens the video screen.
                String type = moduleContext.optString("type", "voice");
                if (TextUtils.equals(type, "voice")) {
                    it = new Intent(context(), VoiceCallActivity.class);
                } else if (TextUtils.equals(type, "video")) {
                    it = new Intent(context(), VideoCallActivity.class);
                } else {
                    it = new Intent(context(), VoiceCallActivity.class);
                }
                it.putExtra("username", username);
                it.putExtra("isComingCall", false);
                JSONObject nickname = moduleContext.optJSONObject("nickname");
                // The username extra keeps the id to call. When nickname is given, maker and
                // invitee replace the display names: username "u2" with nickname
                // {maker:"Ann",invitee:"Bob"} sends username "u2", invitee "Bob" and
                // createrNickname "Ann".
                String current_nickname = EMClient.getInstance().getCurrentUser();
                if (nickname != null) {
                    current_nickname = nickname.optString("maker");
                    username = nickname.optString("invitee");
                }
                it.putExtra("invitee", username);
                it.putExtra("createrNickname", current_nickname);
                JSONObject avatar = moduleContext.optJSONObject("avatar");
                if (avatar != null) {
                    JSONObject avatar_in = new JSONObject();
                    String local = avatar.optString("local");
                    avatar_in.put("local", makeRealPath(local));
                    String remote = avatar.optString("remote");
                    avatar_in.put("remote", makeRealPath(remote));
                    it.putExtra("avatar", avatar_in.toString());
                }
                String bg = moduleContext.optString("bg", "");
                if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/")) {
                    it.putExtra("isPic", true);
                    it.putExtra("bg", makeRealPath(bg));
                } else {
                    it.putExtra("isPic", false);
                    it.putExtra("bg", bg);
                }
                // recordOnServer and mergeStream default to false and are only passed on to the
                // call screen.
                it.putExtra("recordOnServer", recordOnServer);
                it.putExtra("mergeStream", isMerge);
                startActivity(it);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 监听通话状态
     *
     * @param moduleContext
     */
    public void jsmethod_addCallStateListener(UZModuleContext moduleContext) {
        init(moduleContext);
        // The call-state listener is kept in MyConfig, where code outside this class can reach it.
        MyConfig.getInstance().setCallStateModule(moduleContext);
    }


    /**
     * 监听扩展按钮的录像按钮
     *
     * @param moduleContext
     */
    public void jsmethod_addRecordButtonListener(UZModuleContext moduleContext) {
        init(moduleContext);
        Configs.RecordButtonListener = moduleContext;
    }


    /**
     * 自定义头像区域
     *
     * @param moduleContext
     */
    public void jsmethod_addAvatarListener(UZModuleContext moduleContext) {
        init(moduleContext);
        Configs.AvatarListener = moduleContext;
    }


    /**
     * 打开会话列表
     *
     * @param moduleContext
     */
    public void jsmethod_chatList(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String title = null;
            String titleColor = null;
            String bgColor = null;
            JSONObject jsonObject = moduleContext.optJSONObject("navigationBar");
            String callbg = moduleContext.optString("callbg", "");
            JSONObject avatar = moduleContext.optJSONObject("avatar");
            if (jsonObject != null) {
                //根据type在聊天页面初始化导航栏
                title = jsonObject.optString("title");
                Configs.chat_title = title;
                // Title and bar colours default to #fff and #d1d1d1, unlike jsmethod_chat, which
                // leaves missing colours empty.
                titleColor = jsonObject.optString("titleColor", "#fff");
                Configs.chat_titleColor = titleColor;
                bgColor = jsonObject.optString("bgColor", "#d1d1d1");
                Configs.chat_bgColor = bgColor;
            }
            // The call-button flags are reset on each open, as in jsmethod_chat.
            Configs.callishidden = moduleContext.optBoolean("callishidden", false);
            Configs.hideVideo = moduleContext.optBoolean("hideVideo", false);
            Intent it = new Intent(context(), ChatListActivity.class);
            if (callbg.startsWith("fs://") || callbg.startsWith("widget://") || callbg.startsWith("/")) {
                it.putExtra("isPic", true);
                it.putExtra("bg", makeRealPath(callbg));
            } else {
                it.putExtra("isPic", false);
                it.putExtra("bg", callbg);
            }
            // Each avatar entry keeps its key and gets a resolved path; the map is kept in
            // Configs.chatJson and also sent as an extra.
            if (avatar != null) {
                Iterator<String> iterator = avatar.keys();
                JSONObject avatar_in = new JSONObject();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    avatar_in.put(key, makeRealPath(avatar.getString(key)));
                }
                Configs.chatJson = avatar_in;
                it.putExtra("avatar", avatar_in.toString());
            }
            // The avatar size is forced to 40 here, replacing any size an earlier jsmethod_chat
            // set.
            Configs.avatarSize = 40;
            JSONObject nickname = moduleContext.optJSONObject("nickname");
            if (nickname != null) {
                Configs.chatListNicknameJson = nickname;
                it.putExtra("nickname", nickname.toString());
            }
            it.putExtra("title", title);
            it.putExtra("titleColor", titleColor);
            it.putExtra("bgColor", bgColor);
            context().startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新会话列表
     *
     * @param moduleContext
     */
    public void jsmethod_refreshChatList(UZModuleContext moduleContext) {
        init(moduleContext);
        // Refreshes only when a chat list screen is recorded in Configs; otherwise nothing
        // happens.
        if (Configs.ChatListActivity != null) {
            Configs.ChatListActivity.refresh();
        }
    }


    /**
     * 打开通讯录
     *
     * @param moduleContext
     */
    public void jsmethod_contactsList(UZModuleContext moduleContext) {
        init(moduleContext);
        String title = null;
        String titleColor = null;
        String bgColor = null;
        JSONObject jsonObject = moduleContext.optJSONObject("navigationBar");
        String callbg = moduleContext.optString("callbg", "");
        JSONObject avatar = moduleContext.optJSONObject("avatar");
        if (jsonObject != null) {
            //根据type在聊天页面初始化导航栏
            title = jsonObject.optString("title");
            Configs.chat_title = title;
            // Defaults and flags match jsmethod_chatList, but the avatar map is stored in
            // Configs.contactJson and nicknames in contactsListNicknameJson.
            titleColor = jsonObject.optString("titleColor", "#fff");
            Configs.chat_titleColor = titleColor;
            bgColor = jsonObject.optString("bgColor", "#d1d1d1");
            Configs.chat_bgColor = bgColor;
        }
        Configs.callishidden = moduleContext.optBoolean("callishidden", false);
        Configs.hideVideo = moduleContext.optBoolean("hideVideo", false);
        Intent it = new Intent(context(), ContactsActivity.class);
        if (callbg.startsWith("fs://") || callbg.startsWith("widget://") || callbg.startsWith("/")) {
            it.putExtra("isPic", true);
            it.putExtra("bg", makeRealPath(callbg));
        } else {
            it.putExtra("isPic", false);
            it.putExtra("bg", callbg);
        }
        if (avatar != null) {
            Iterator<String> iterator = avatar.keys();
            JSONObject avatar_in = new JSONObject();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A failing avatar entry is printed and skipped, so the others are still sent.
                try {
                    avatar_in.put(key, makeRealPath(avatar.getString(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Configs.contactJson = avatar_in;
            it.putExtra("avatar", avatar_in.toString());
        }
        Configs.avatarSize = 40;
        JSONObject nickname = moduleContext.optJSONObject("nickname");
        if (nickname != null) {
            Configs.contactsListNicknameJson = nickname;
            it.putExtra("nickname", nickname.toString());
        }

        it.putExtra("title", title);
        it.putExtra("titleColor", titleColor);
        it.putExtra("bgColor", bgColor);
        context().startActivity(it);
    }


    /**
     * 获取会话
     *
     * @param moduleContext
     */
    public void jsmethod_getConversation(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            // type defaults to "chat"; an unknown string keeps the Chat type.
            String type = moduleContext.optString("type", "chat");
            // ifCreate defaults to true, so the SDK normally returns a conversation and status
            // false is seen only when the caller sets ifCreate to false.
            boolean ifCreate = moduleContext.optBoolean("ifCreate", true);
            EMConversation.EMConversationType conversationType = EMConversation.EMConversationType.Chat;
            if (type.equals("chat")) {
                conversationType = EMConversation.EMConversationType.Chat;
            } else if (type.equals("chatRoom")) {
                conversationType = EMConversation.EMConversationType.ChatRoom;
            } else if (type.equals("groupChat")) {
                conversationType = EMConversation.EMConversationType.GroupChat;
            }
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId, conversationType, ifCreate);
            JSONObject callBack = new JSONObject();
            JSONObject conversationJson = new JSONObject();
            if (conversation != null) {
                callBack.put("status", true);
                conversationJson.put("conversationId", conversation.conversationId());
                conversationJson.put("unreadMessagesCount", conversation.getUnreadMsgCount());
                conversationJson.put("ext", conversation.getExtField());
                // The enum value is stored as is, so the JSON shows its name, such as "GroupChat",
                // not the lowercase names getAllConversations sends.
                conversationJson.put("type", conversationType);
                // msg2Json returns an empty object for a conversation with no last message.
                conversationJson.put("latestMessage", msg2Json(conversation.getLastMessage()));
                callBack.put("conversation", conversationJson);
            } else {
                callBack.put("status", false);
            }
            moduleContext.success(callBack, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置会话置顶状态
     *
     * @param moduleContext
     */
    public void jsmethod_setConversationToTop(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            boolean isTop = moduleContext.optBoolean("isTop", true);
            String type = moduleContext.optString("type", "chat");
            String bg = moduleContext.optString("bg");
            EMConversation.EMConversationType conversationType = EMConversation.EMConversationType.Chat;
            if (type.equals("chat")) {
                conversationType = EMConversation.EMConversationType.Chat;
            } else if (type.equals("chatRoom")) {
                conversationType = EMConversation.EMConversationType.ChatRoom;
            } else if (type.equals("groupChat")) {
                conversationType = EMConversation.EMConversationType.GroupChat;
            }
            // The conversation is created if missing, so status is normally true.
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId, conversationType, true);
            JSONObject callBack = new JSONObject();
            if (conversation != null) {
                JSONObject conversationJson = new JSONObject();
                conversationJson.put("isTop", isTop);
                conversationJson.put("bg", bg);
                // The ext field is replaced with {"isTop":...,"bg":...}, dropping anything else
                // stored there. With isTop true and no bg, it becomes {"isTop":true,"bg":""}.
                // getAllConversations reads this field back as ext.
                conversation.setExtField(conversationJson.toString());
                callBack.put("status", true);

            } else {
                callBack.put("status", false);
            }
            moduleContext.success(callBack, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取会话所有消息
     *
     * @param moduleContext
     */
    public void jsmethod_getConversationsById(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type", "chat");
            EMConversation.EMConversationType conversationType = EMConversation.EMConversationType.Chat;
            if (type.equals("chat")) {
                conversationType = EMConversation.EMConversationType.Chat;
            } else if (type.equals("chatRoom")) {
                conversationType = EMConversation.EMConversationType.ChatRoom;
            } else if (type.equals("groupChat")) {
                conversationType = EMConversation.EMConversationType.GroupChat;
            }
            // This lookup does not create a conversation; when none exists, an empty list is used
            // and the reply is {"messages":[]}.
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId, conversationType);
            JSONObject callBack = new JSONObject();
            JSONArray messages = new JSONArray();
            List<EMMessage> list = conversation != null ? conversation.getAllMessages() : new ArrayList<EMMessage>();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    messages.put(msg2Json(list.get(i)));
                }
                callBack.put("messages", messages);
                moduleContext.success(callBack, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从数据库获取会话消息
     *
     * @param moduleContext
     */
    public void jsmethod_loadMessageFromDB(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type", "chat");
            String startMsgId = moduleContext.optString("startMsgId");
            // pagesize defaults to 10. A reply is sent only when the conversation exists and the
            // SDK returns a list; otherwise the call stays silent.
            int pageSize = moduleContext.optInt("pagesize", 10);
            EMConversation.EMConversationType conversationType = EMConversation.EMConversationType.Chat;
            if (type.equals("chat")) {
                conversationType = EMConversation.EMConversationType.Chat;
            } else if (type.equals("chatRoom")) {
                conversationType = EMConversation.EMConversationType.ChatRoom;
            } else if (type.equals("groupChat")) {
                conversationType = EMConversation.EMConversationType.GroupChat;
            }
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId, conversationType);
            JSONObject callBack = new JSONObject();
            JSONArray messages = new JSONArray();
            if (conversation != null) {
                List<EMMessage> list = conversation.loadMoreMsgFromDB(startMsgId, pageSize);
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        messages.put(msg2Json(list.get(i)));
                    }
                    callBack.put("messages", messages);
                    moduleContext.success(callBack, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从服务器搜索会话消息
     *
     * @param moduleContext
     */
    public void jsmethod_fetchHistoryMessagesFromServer(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type", "chat");
            String startMsgId = moduleContext.optString("startMsgId");
            int pageSize = moduleContext.optInt("pagesize", 10);
            EMConversation.EMConversationType conversationType = EMConversation.EMConversationType.Chat;
            if (TextUtils.equals(type, "chat")) {
                conversationType = EMConversation.EMConversationType.Chat;
            } else if (TextUtils.equals(type, "groupChat")) {
                conversationType = EMConversation.EMConversationType.GroupChat;
            } else if (TextUtils.equals(type, "chatRoom")) {
                conversationType = EMConversation.EMConversationType.ChatRoom;
            }
            // fetchHistoryMessages runs on the calling thread and throws HyphenateException on
            // failure. The reply always carries cursor, and messages only when at least one came
            // back.
            EMCursorResult<EMMessage> emCursorResult = EMClient.getInstance().chatManager().fetchHistoryMessages(conversationId, conversationType, pageSize, startMsgId);
            if (emCursorResult != null) {
                JSONObject object = new JSONObject();
                object.put("cursor", emCursorResult.getCursor());
                List<EMMessage> list = emCursorResult.getData();
                if (list != null && list.size() > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < list.size(); i++) {
                        array.put(msg2Json(list.get(i)));
                    }
                    object.put("messages", array);
                }
                moduleContext.success(object, false);
            }
        } catch (HyphenateException e) {
            // A server failure replies through callBack with the SDK code and message; a JSON
            // failure only prints.
            callBack(moduleContext, false, e.getErrorCode(), e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 标记当前消息状态为已读
     *
     * @param moduleContext
     */
    public void jsmethod_markMessageAsRead(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type");
            String messageId = moduleContext.optString("messageId");
            // Both the message id and the conversation id are needed; if either is empty, nothing
            // happens and no reply is sent.
            if (!TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(conversationId)) {
                EMConversation conversation;
                if (TextUtils.equals("chat", type)) {
                    conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.Chat);
                } else if (TextUtils.equals("groupChat", type)) {
                    conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.GroupChat);
                } else if (TextUtils.equals("chatRoom", type)) {
                    conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.ChatRoom);
                } else {
                    conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.Chat);
                }
                // A missing conversation makes this call throw into the catch, so no reply is
                // sent.
                conversation.markMessageAsRead(messageId);
                JSONObject callBackObj = new JSONObject();
                JSONObject dataObj = new JSONObject();
                callBackObj.put("status", true);
                // Success is sent through error() with status true and an empty data object, the
                // same shape the group helpers use.
                moduleContext.error(callBackObj, dataObj, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 标记所有消息的状态为已读
     *
     * @param moduleContext
     */
    public void jsmethod_markAllMessagesAsRead(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String conversationId = moduleContext.optString("conversationId");
            String type = moduleContext.optString("type");
            // Only the conversation id is needed here. An unknown type falls back to Chat, and the
            // reply shape matches markMessageAsRead.
            if (!TextUtils.isEmpty(conversationId)) {
                EMConversation conversation;
                if (TextUtils.equals("chat", type)) {
                    conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.Chat);
                } else if (TextUtils.equals("groupChat", type)) {
                    conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.GroupChat);
                } else if (TextUtils.equals("chatRoom", type)) {
                    conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.ChatRoom);
                } else {
                    conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.Chat);
                }
                conversation.markAllMessagesAsRead();
                JSONObject callBackObj = new JSONObject();
                JSONObject dataObj = new JSONObject();
                callBackObj.put("status", true);
                moduleContext.error(callBackObj, dataObj, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除指定id的会话
     *
     * @param moduleContext
     */
    public void jsmethod_deleteConversation(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        boolean deleteMsg = moduleContext.optBoolean("isDeleteMessages", true);
        // The SDK's boolean is returned as status. A false result still carries code 0 and a null
        // msg.
        boolean flag = EMClient.getInstance().chatManager().deleteConversation(conversationId, deleteMsg);
        callBack(moduleContext, flag, 0, null);
    }

    /**
     * 删除多个指定id的会话
     *
     * @param moduleContext
     */
    public void jsmethod_deleteConversations(UZModuleContext moduleContext) {
        init(moduleContext);
        JSONArray conversationIds = moduleContext.optJSONArray("conversationIds");
        boolean deleteMsg = moduleContext.optBoolean("isDeleteMessages", true);
        // A missing or empty id list sends no reply. Each delete's own result is ignored, so the
        // reply is always status true.
        if (conversationIds != null && conversationIds.length() > 0) {
            for (int i = 0; i < conversationIds.length(); i++) {
                String id = conversationIds.optString(i);
                EMClient.getInstance().chatManager().deleteConversation(id, deleteMsg);
            }
            callBack(moduleContext, true, 0, null);
        }
    }


    /**
     * 获取所有会话列表
     *
     * @param moduleContext
     */
    public void jsmethod_getAllConversations(UZModuleContext moduleContext) {
        init(moduleContext);
        Map<String, EMConversation> map = EMClient.getInstance().chatManager().getAllConversations();
        JSONArray convsJsons = new JSONArray();
        if (map != null && map.size() > 0) {
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                JSONObject json = new JSONObject();
                // The entry is added to the array before it is filled, so a JSONException partway
                // leaves a partly filled entry in the result.
                convsJsons.put(json);
                EMConversation conv = map.get(iterator.next());
                try {
                    json.put("conversationId", conv.conversationId());
                    json.put("unreadMessagesCount", conv.getUnreadMsgCount());
                    json.put("ext", conv.getExtField());
                    EMConversation.EMConversationType t = conv.getType();
                    EMMessage emMessage = conv.getLastMessage();
                    String type = "chat";
                    if (t == EMConversation.EMConversationType.Chat) {
                        type = "chat";
                        if (emMessage != null) {
                            // 群音视频通话消息按群聊处理
                            if (emMessage.getBooleanAttribute("is_group_video_call", false) || emMessage.getBooleanAttribute("is_group_voice_call", false)) {
                                type = "groupChat";
                            }
                        }
                    } else if (t == EMConversation.EMConversationType.ChatRoom) {
                        type = "chatRoom";
                    } else if (t == EMConversation.EMConversationType.GroupChat) {
                        type = "groupChat";
                    }
                    json.put("type", type);
                    json.put("latestMessage", msg2Json(emMessage));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The reply is sent even when there are no conversations, as {"conversations":[]}.
        convsCallBack(moduleContext, convsJsons);
    }

    /**
     * 创建群组
     *
     * @param moduleContext
     */
    public void jsmethod_createGroup(final UZModuleContext moduleContext) {
        init(moduleContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 创建群组
                String name = moduleContext.optString("name");
                String desc = moduleContext.optString("description");
                String[] allMembers = null;
                String reason = moduleContext.optString("message");
                // userCount defaults to 200. style defaults to "openJoin" and maps as: ownerInvite
                // to private owner-invite, memberCanInvite to private member-invite, public to
                // public join-with-approval, anything else to public open join.
                int maxUsers = moduleContext.optInt("userCount", 200);
                String styleString = moduleContext.optString("style", "openJoin");
                boolean approval = moduleContext.optBoolean("IsInviteNeedConfirm", false);
                EMGroupOptions option = new EMGroupOptions();
                option.maxUsers = maxUsers;
                option.style = EMGroupManager.EMGroupStyle.EMGroupStylePublicOpenJoin;
                option.inviteNeedConfirm = approval;
                if (styleString != null) {
                    if (styleString.equals("ownerInvite")) {
                        option.style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateOnlyOwnerInvite;
                    } else if (styleString.equals("memberCanInvite")) {
                        option.style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateMemberCanInvite;
                    } else if (styleString.equals("public")) {
                        option.style = EMGroupManager.EMGroupStyle.EMGroupStylePublicJoinNeedApproval;
                    }
                }
                // An empty or missing invitees array leaves allMembers null rather than an empty
                // array.
                JSONArray members = moduleContext.optJSONArray("invitees");
                if (members != null) {
                    int number = members.length();
                    if (number > 0) {
                        allMembers = new String[number];
                        for (int i = 0; i < number; i++) {
                            allMembers[i] = members.optString(i);
                        }
                    }
                }
                try {
                    // createGroup is synchronous and throws on failure, hence the background
                    // thread; a null group is reported with code -1.
                    EMGroup group = EMClient.getInstance().groupManager().createGroup(name, desc, allMembers, reason, option);
                    if (group != null) {
                        // The rules object echoes the requested style string and maxUsers, not
                        // values read back from the server.
                        groupInfoCallBack(moduleContext, group, 0, null, true, styleString, maxUsers);
                    } else {
                        groupInfoCallBack(moduleContext, null, -1, null, false, styleString, maxUsers);
                    }
                } catch (HyphenateException e) {
                    groupInfoCallBack(moduleContext, null, e.getErrorCode(), e.getMessage(), false, styleString, maxUsers);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 转让群主
     *
     * @param moduleContext
     */
    public void jsmethod_changeOwner(final UZModuleContext moduleContext) {
        init(moduleContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String groupId = moduleContext.optString("groupId");
                String newOwner = moduleContext.optString("newOwner");
                // The result is reported through error(): status true with empty data on success,
                // or status false with code and msg.
                EMClient.getInstance().groupManager().asyncChangeOwner(groupId, newOwner, new EMValueCallBack<EMGroup>() {
                    @Override
                    public void onSuccess(EMGroup emGroup) {
                        try {
                            JSONObject callBackObj = new JSONObject();
                            JSONObject dataObj = new JSONObject();
                            callBackObj.put("status", true);
                            moduleContext.error(callBackObj, dataObj, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        try {
                            JSONObject callBackObj = new JSONObject();
                            JSONObject dataObj = new JSONObject();
                            callBackObj.put("status", false);
                            dataObj.put("code", i);
                            dataObj.put("msg", s);
                            moduleContext.error(callBackObj, dataObj, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * 解散群
     *
     * @param moduleContext
     */
    public void jsmethod_destroyGroup(final UZModuleContext moduleContext) {
        init(moduleContext);
        // This method reads the key "id", while most other group methods read "groupId".
        String groupId = moduleContext.optString("id");
        EMClient.getInstance().groupManager().asyncDestroyGroup(groupId, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }

    /**
     * 获取群信息
     *
     * @param moduleContext
     */
    public void jsmethod_getGroupInfo(final UZModuleContext moduleContext) {
        init(moduleContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String groupId = moduleContext.optString("id");
                try {
                    // getGroupFromServer is a blocking server call; the reply's rules show style
                    // null and maxUserCount 0 because nothing about them is requested here.
                    EMGroup group = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
                    if (group != null) {
                        groupInfoCallBack(moduleContext, group, 0, null, true, null, 0);
                    } else {
                        groupInfoCallBack(moduleContext, null, -1, null, false, null, 0);
                    }
                } catch (HyphenateException e) {
                    groupInfoCallBack(moduleContext, null, e.getErrorCode(), e.getMessage(), false, null, 0);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 群组禁言
     *
     * @param moduleContext
     */
    public void jsmethod_muteMembers(final UZModuleContext moduleContext) {
        init(moduleContext);
        JSONArray mutesJson = moduleContext.optJSONArray("muteMembers");
        // The duration is read as an int and then widened, so it cannot exceed 2147483647 ms,
        // roughly 24.8 days.
        long time = moduleContext.optInt("muteMilliseconds");
        String groupId = moduleContext.optString("groupId");
        // A missing list becomes an empty list, so the SDK call still runs with no members.
        if (mutesJson == null) {
            mutesJson = new JSONArray();
        }
        List<String> mutes = new ArrayList<>();
        for (int i = 0; i < mutesJson.length(); i++) {
            mutes.add(mutesJson.optString(i));
        }
        EMClient.getInstance().groupManager().aysncMuteGroupMembers(groupId, mutes, time, new EMValueCallBack<EMGroup>() {
            @Override
            public void onSuccess(EMGroup emGroup) {
                try {
                    JSONObject object = new JSONObject();
                    JSONObject data = new JSONObject();
                    object.put("status", true);
                    data.put("code", 0);
                    data.put("msg", "OK");
                    // Success is reported as status true with code 0 and msg "OK" in the data
                    // object, both through error().
                    moduleContext.error(object, data, false);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String output) {
                try {
                    JSONObject object = new JSONObject();
                    JSONObject data = new JSONObject();
                    object.put("status", false);
                    data.put("code", errorCode);
                    data.put("msg", output);
                    moduleContext.error(object, data, false);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        });
    }

    /**
     * 群组解禁
     *
     * @param moduleContext
     */
    public void jsmethod_unmuteMembers(final UZModuleContext moduleContext) {
        init(moduleContext);
        // Unmuting reads the same "muteMembers" key as muting.
        JSONArray mutesJson = moduleContext.optJSONArray("muteMembers");
        String groupId = moduleContext.optString("groupId");
        if (mutesJson == null) {
            mutesJson = new JSONArray();
        }
        List<String> mutes = new ArrayList<>();
        for (int i = 0; i < mutesJson.length(); i++) {
            mutes.add(mutesJson.optString(i));
        }
        EMClient.getInstance().groupManager().asyncUnMuteGroupMembers(groupId, mutes, new EMValueCallBack<EMGroup>() {
            @Override
            public void onSuccess(EMGroup emGroup) {
                try {
                    JSONObject object = new JSONObject();
                    JSONObject data = new JSONObject();
                    object.put("status", true);
                    data.put("code", 0);
                    data.put("msg", "OK");
                    moduleContext.error(object, data, false);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String output) {
                try {
                    JSONObject object = new JSONObject();
                    JSONObject data = new JSONObject();
                    object.put("status", false);
                    data.put("code", errorCode);
                    data.put("msg", output);
                    moduleContext.error(object, data, false);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        });
    }

    /**
     * 添加好友
     *
     * @param moduleContext
     */
    public void jsmethod_addContact(UZModuleContext moduleContext) {
        init(moduleContext);
        String username = moduleContext.optString("name");
        String reason = moduleContext.optString("message");
        try {
            // addContact runs on the caller's thread and throws HyphenateException on failure; the
            // reply echoes the name either way.
            EMClient.getInstance().contactManager().addContact(username, reason);
            contCallBack(moduleContext, username, true, 0, null);
        } catch (HyphenateException e) {
            contCallBack(moduleContext, username, false, e.getErrorCode(), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 同意好友请求
     *
     * @param moduleContext
     */
    public void jsmethod_approveFriendRequest(final UZModuleContext moduleContext) {
        init(moduleContext);
        final String fromUser = moduleContext.optString("name");
        // Accepting runs on a new thread, and contCallBack is called from that thread with the
        // requester's name.
        new Thread() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().contactManager().acceptInvitation(fromUser);
                    contCallBack(moduleContext, fromUser, true, 0, null);
                } catch (HyphenateException e) {
                    contCallBack(moduleContext, fromUser, false, e.getErrorCode(), e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 拒绝好友请求
     *
     * @param moduleContext
     */
    public void jsmethod_declineFriendRequest(final UZModuleContext moduleContext) {
        init(moduleContext);
        final String fromUser = moduleContext.optString("name");
        new Thread() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().contactManager().declineInvitation(fromUser);
                    contCallBack(moduleContext, fromUser, true, 0, null);
                } catch (HyphenateException e) {
                    contCallBack(moduleContext, fromUser, false, e.getErrorCode(), e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 删除好友
     *
     * @param moduleContext
     */
    public void jsmethod_deleteContact(UZModuleContext moduleContext) {
        init(moduleContext);
        String fromUser = moduleContext.optString("name");
        try {
            EMClient.getInstance().contactManager().deleteContact(fromUser);
            contCallBack(moduleContext, fromUser, true, 0, null);
        } catch (HyphenateException e) {
            contCallBack(moduleContext, fromUser, false, e.getErrorCode(), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 好友状态监听
     *
     * @param moduleContext
     */
    public void jsmethod_addContactListener(final UZModuleContext moduleContext) {
        init(moduleContext);
        // setContactListener replaces any earlier contact listener, so only the latest registered
        // context receives these events, each as {state, username}.
        EMClient.getInstance().contactManager().setContactListener(new EMContactListener() {
            @Override
            public void onFriendRequestAccepted(String s) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("state", "friendRequestDidApproveByUser");
                    obj.put("username", s);
                    moduleContext.success(obj, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onFriendRequestDeclined(String s) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("state", "friendRequestDidDeclineByUser");
                    obj.put("username", s);
                    moduleContext.success(obj, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onContactDeleted(String s) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("state", "friendshipDidRemoveByUser");
                    obj.put("username", s);
                    moduleContext.success(obj, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onContactInvited(String s, String s1) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("state", "friendRequestDidReceiveFromUser");
                    obj.put("username", s);
                    // A friend request also carries the requester's message.
                    obj.put("message", s1);
                    moduleContext.success(obj, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onContactAdded(String s) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("state", "friendshipDidAddByUser");
                    obj.put("username", s);
                    moduleContext.success(obj, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置是否自动同意好友请求
     *
     * @param moduleContext
     */
    public void jsmethod_setAutoAcceptFriendInvitation(UZModuleContext moduleContext) {
        init(moduleContext);
        boolean autoAccept = moduleContext.optBoolean("isAutoAcceptFriendInvitation", true);
        // Changes the live SDK option directly and sends no reply; the default when absent is
        // true.
        EMClient.getInstance().getOptions().setAcceptInvitationAlways(autoAccept);
    }

    /**
     * 添加群成员
     *
     * @param moduleContext
     */
    public void jsmethod_addMembersToGroup(final UZModuleContext moduleContext) {
        init(moduleContext);
        final String groupId = moduleContext.optString("groupId");
        JSONArray namesJson = moduleContext.optJSONArray("names");
        // names must be a JSON array; its strings are copied in order into the array the SDK call
        // takes.
        String[] names = new String[namesJson.length()];
        for (int i = 0; i < namesJson.length(); i++) {
            names[i] = namesJson.optString(i);
        }
        EMClient.getInstance().groupManager().asyncAddUsersToGroup(groupId, names, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }

    /**
     * 回调群组相关信息
     *
     * @param moduleContext
     * @param state
     * @param code
     * @param s
     */
    private void callback_group(UZModuleContext moduleContext, boolean state, int code, String s) {
        // Every group operation replies through error() whatever the outcome. On success, data is
        // empty; on failure it holds code and msg, for example {status:false} with
        // {code:1,msg:"x"}.
        try {
            JSONObject obj = new JSONObject();
            JSONObject data = new JSONObject();
            obj.put("status", state);
            if (!state) {
                data.put("code", code);
                data.put("msg", s);
            }
            moduleContext.error(obj, data, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 邀请其他用户加入群
     *
     * @param moduleContext
     */
    public void jsmethod_inviteUser(final UZModuleContext moduleContext) {
        init(moduleContext);
        final String groupId = moduleContext.optString("groupId");
        JSONArray namesJson = moduleContext.optJSONArray("names");
        String reason = moduleContext.optString("message");
        // Invites use the same name copying as adding members, plus an optional message sent as
        // the reason.
        String[] names = new String[namesJson.length()];
        for (int i = 0; i < namesJson.length(); i++) {
            names[i] = namesJson.optString(i);
        }
        EMClient.getInstance().groupManager().asyncInviteUser(groupId, names, reason, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }


    /**
     * 将群成员从群组中剔除
     *
     * @param moduleContext
     */
    public void jsmethod_removeMembersFromGroup(UZModuleContext moduleContext) {
        init(moduleContext);
        final String groupId = moduleContext.optString("groupId");
        JSONArray namesJson = moduleContext.optJSONArray("names");
        // Removal takes a List rather than an array because the SDK's async remove method asks for
        // one.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < namesJson.length(); i++) {
            names.add(namesJson.optString(i));
        }
        EMClient.getInstance().groupManager().asyncRemoveUsersFromGroup(groupId, names, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }

    /**
     * 修改群名称
     *
     * @param moduleContext
     */
    public void jsmethod_changeGroupSubject(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String name = moduleContext.optString("groupName");
        EMClient.getInstance().groupManager().asyncChangeGroupName(groupId, name, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }


    /**
     * 修改群聊简介
     *
     * @param moduleContext
     */
    public void jsmethod_changeGroupDescription(UZModuleContext moduleContext) {
        init(moduleContext);
        final String groupId = moduleContext.optString("groupId");
        final String description = moduleContext.optString("description");
        new Thread(new Runnable() {
            public void run() {
                try {
                    // changeGroupDescription is synchronous and throws on failure, so it runs on
                    // its own thread before callback_group is called.
                    EMClient.getInstance().groupManager().changeGroupDescription(groupId, description);
                    callback_group(moduleContext, true, 0, "");
                } catch (HyphenateException e) {
                    callback_group(moduleContext, false, e.getErrorCode(), e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 退出群
     *
     * @param moduleContext
     */
    public void jsmethod_leaveGroup(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        EMClient.getInstance().groupManager().asyncLeaveGroup(groupId, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }


    /**
     * 加入公开群
     *
     * @param moduleContext
     */
    public void jsmethod_joinPublicGroup(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        EMClient.getInstance().groupManager().asyncJoinGroup(groupId, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }


    /**
     * 请求加入公开群
     *
     * @param moduleContext
     */
    public void jsmethod_requestToJoinPublicGroup(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String applyMessage = moduleContext.optString("aMessage");
        EMClient.getInstance().groupManager().asyncApplyJoinToGroup(groupId, applyMessage, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }

    /**
     * 同意请求加群
     *
     * @param moduleContext
     */
    public void jsmethod_approveJoinGroupRequest(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String username = moduleContext.optString("username");
        // The SDK method takes the applicant's user name first and the group id second.
        EMClient.getInstance().groupManager().asyncAcceptApplication(username, groupId, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }


    /**
     * 拒绝请求加群
     *
     * @param moduleContext
     */
    public void jsmethod_declineJoinGroupRequest(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String username = moduleContext.optString("username");
        String reason = moduleContext.optString("reason");
        EMClient.getInstance().groupManager().asyncDeclineApplication(username, groupId, reason, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }

    /**
     * 接受邀请
     *
     * @param moduleContext
     */
    public void jsmethod_acceptInvitationFromGroup(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String inviter = moduleContext.optString("username");
        // This SDK callback has no progress method, and the joined group it returns is not sent to
        // the script.
        EMClient.getInstance().groupManager().asyncAcceptInvitation(groupId, inviter, new EMValueCallBack<EMGroup>() {
            @Override
            public void onSuccess(EMGroup emGroup) {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }
        });
    }

    /**
     * 拒绝邀请
     *
     * @param moduleContext
     */
    public void jsmethod_declineGroupInvitation(UZModuleContext moduleContext) {
        init(moduleContext);
        String groupId = moduleContext.optString("groupId");
        String inviter = moduleContext.optString("username");
        String reason = moduleContext.optString("reason");
        EMClient.getInstance().groupManager().asyncDeclineInvitation(groupId, inviter, reason, new EMCallBack() {
            @Override
            public void onSuccess() {
                callback_group(moduleContext, true, 0, "");
            }

            @Override
            public void onError(int i, String s) {
                callback_group(moduleContext, false, i, s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }


    /**
     * 设置是否自动接收邀请
     *
     * @param moduleContext
     */
    public void jsmethod_setAutoAcceptGroupInvitation(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            boolean autoAccept = moduleContext.optBoolean("isAutoAcceptGroupInvitation", true);
            // The reply is always status true once the option is set; only an exception skips it.
            EMClient.getInstance().getOptions().setAutoAcceptGroupInvitation(autoAccept);
            JSONObject object = new JSONObject();
            object.put("status", true);
            moduleContext.success(object, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过Id获取消息
     *
     * @param moduleContext
     */
    public void jsmethod_loadMessageWithId(UZModuleContext moduleContext) {
        init(moduleContext);
        String cType = moduleContext.optString("type", "chat");
        String conversationId = moduleContext.optString("conversationId");
        String messageId = moduleContext.optString("messageId");
        EMConversation.EMConversationType type = EMConversation.EMConversationType.Chat;
        if (cType.equals("chatRoom")) {
            type = EMConversation.EMConversationType.ChatRoom;
        } else if (cType.equals("groupChat")) {
            type = EMConversation.EMConversationType.GroupChat;
        }
        EMConversation conv = EMClient.getInstance().chatManager().getConversation(conversationId, type);
        // A missing conversation or message gives null, which msg2Json turns into an empty object,
        // still under status true.
        EMMessage msg = conv != null ? conv.getMessage(messageId, false) : null;
        try {
            msgCallBack(moduleContext, msg2Json(msg));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one message JSON as {"status":true,"message":...}; callers use it even when the
     * message object is empty.
     */
    private void msgCallBack(UZModuleContext moduleContext, JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", true);
            result.put("message", jsonObject);
            moduleContext.success(result, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取联系人
     *
     * @param moduleContext
     */
    public void jsmethod_getContacts(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            // The contact list is fetched from the server on the caller's thread; a failure
            // replies status false with no list.
            List<String> list = EMClient.getInstance().contactManager().getAllContactsFromServer();
            getContCallBack(moduleContext, list, true);
        } catch (HyphenateException e) {
            getContCallBack(moduleContext, null, false);
            e.printStackTrace();
        }
    }


    /**
     * 群音视频
     *
     * @param moduleContext
     */
    public void jsmethod_groupChat(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            Intent it = null;
            String type = moduleContext.optString("type", "voice");
            if (TextUtils.equals(type, "voice")) {
                it = new Intent(context(), GroupVoiceActivity.class);
            } else if (TextUtils.equals(type, "video")) {
                it = new Intent(context(), ConferenceActivity2.class);
            } else {
                it = new Intent(context(), GroupVoiceActivity.class);
            }
            JSONArray userList = moduleContext.optJSONArray("userList");
            String bg = moduleContext.optString("bg", "");
            if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/") || bg.startsWith("http")) {
                it.putExtra("isPic", true);
                it.putExtra("bg", makeRealPath(bg));
            } else {
                it.putExtra("isPic", false);
                it.putExtra("bg", bg);
            }
            JSONObject avatarMap = moduleContext.optJSONObject("avatar");
            JSONObject avatarJson = new JSONObject();
            if (avatarMap != null) {
                Iterator<String> iterator = avatarMap.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    avatarJson.put(key, makeRealPath(avatarMap.getString(key)));
                }
            }
            ArrayList<String> list = new ArrayList<>();
            // userList is read without a null check, so omitting it ends in the catch and no
            // screen opens.
            for (int i = 0; i < userList.length(); i++) {
                list.add(userList.getString(i));
            }
            // The creator nickname defaults to the current user id.
            String createrNickName = moduleContext.optString("createrNickname", EMClient.getInstance().getCurrentUser());
            it.putStringArrayListExtra("userList", list);
            it.putExtra("avatar", avatarJson.toString());
            // is_creator true and no confId extra separate the creator's path from the joiner's
            // path in onReceiveInvite and groupInvite.
            it.putExtra("is_creator", true);
            it.putExtra("createrNickname", createrNickName);
            startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 通过通话邀请函打开通话
     *
     * @param moduleContext
     */

    public void jsmethod_groupInvite(UZModuleContext moduleContext) {
        try {
            init(moduleContext);
            String type = moduleContext.optString("type", "voice");
            String creater = moduleContext.optString("creater");
            JSONArray userList = moduleContext.optJSONArray("userList");
            String bg = moduleContext.optString("bg");
            JSONObject avatarMap = moduleContext.optJSONObject("avatar");
            // confId comes from the arguments, but the password extra below comes from mPwd, which
            // is set only by a received invite.
            mConfid = moduleContext.optString("confId");
            String createrNickName = moduleContext.optString("createrNickname");
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < userList.length(); i++) {
                list.add(userList.getString(i));
            }
            // avatar is required here; a missing object ends in the outer catch and no screen
            // opens.
            Iterator<String> iterator = avatarMap.keys();
            JSONObject avatar_in = new JSONObject();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    avatar_in.put(key, makeRealPath(avatarMap.getString(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Intent it = null;
            if (TextUtils.equals(type, "voice")) {
                it = new Intent(context(), GroupVoiceActivity.class);
            } else if (TextUtils.equals(type, "video")) {
                it = new Intent(context(), ConferenceActivity2.class);
            } else {
                it = new Intent(context(), GroupVoiceActivity.class);
            }
            it.putStringArrayListExtra("userList", list);
            if (bg.startsWith("fs://") || bg.startsWith("widget://") || bg.startsWith("/")) {
                it.putExtra("isPic", true);
                it.putExtra("bg", makeRealPath(bg));
            } else {
                it.putExtra("isPic", false);
                it.putExtra("bg", bg);
            }
            it.putExtra("avatar", avatar_in.toString());
            it.putExtra("creater", creater);
            it.putExtra("createrNickname", createrNickName);
            it.putExtra("confId", mConfid);
            it.putExtra("password", mPwd);
            it.putExtra("is_creator", false);
            startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 通过通话邀请函打开通话
     *
     * @param moduleContext
     */

    public void jsmethod_chatInvite(UZModuleContext moduleContext) {
        init(moduleContext);
        String type = moduleContext.optString("type", "voice");
        String username = moduleContext.optString("username");
        String bg = moduleContext.optString("bg");
        Intent it;
        // Only the video branch also shows a VideoCallDialog. That needs context() to be an
        // Activity, and bg reaches only the dialog, not the Intent.
        if (TextUtils.equals(type, "voice")) {
            it = new Intent(context(), VoiceCallActivity.class);
        } else if (TextUtils.equals(type, "video")) {
            it = new Intent(context(), VideoCallActivity.class);
            IntentData intentData = new IntentData();
            intentData.setUsername(username);
            intentData.setComingCall(true);
            intentData.setBg(bg);
            new VideoCallDialog((Activity) context(), intentData).show();
        } else {
            it = new Intent(context(), VoiceCallActivity.class);
        }
        it.putExtra("isComingCall", true);
        // The activity is started with NEW_TASK and isComingCall true, and gets only the username
        // and no background or avatar extras.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("username", username);
        startActivity(it);
    }

    /**
     * 关闭通话
     *
     * @param moduleContext
     */
    public void jsmethod_closeCall(UZModuleContext moduleContext) {
        init(moduleContext);
        boolean onCallScreen = false;
        // Call control works only while a call screen is on top; otherwise the method returns
        // without any broadcast or reply.
        if (EaseUI.getInstance().getTopActivity() != null) {
            if (EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity") || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2")
                    || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VideoCallActivity") || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VoiceCallActivity")) {
                onCallScreen = true;
            }
        }

        if (onCallScreen) {
            String chatType = moduleContext.optString("chatType", "chat");
            String type = moduleContext.optString("type", "voice");
            String methods = moduleContext.optString("methods", "hangup");
            Intent it = new Intent();
            it.putExtra("type", type);
            it.putExtra("chatType", chatType);
            it.putExtra("methods", methods);
            // A one-to-one call uses the chatCall action. Other chat types pick the group voice or
            // group video action from the top screen, and if the top is a one-to-one screen, no
            // action is set.
            if (TextUtils.equals(chatType, "chat")) {
                it.setAction("com.dorrobex.easeChat.chatCall");
            } else {
                if (EaseUI.getInstance().getTopActivity() != null) {
                    if (EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity")) {
                        it.setAction("com.dorrobex.easeChat.groupVoice");
                    } else if (EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2")) {
                        it.setAction("com.dorrobex.easeChat.groupVideo");
                    }
                }
            }
            context().sendBroadcast(it);
        }
    }

    /**
     * 设置扬声器
     *
     * @param moduleContext
     */
    public void jsmethod_setHandsFreeEnable(UZModuleContext moduleContext) {
        init(moduleContext);
        boolean enable = moduleContext.optBoolean("enable", true);
        // Because && binds tighter than ||, this reads as: no top activity, or a top that is none
        // of the four call screens. In that case the value is kept in MyConfig for the next call
        // screen instead of being broadcast.
        if (EaseUI.getInstance().getTopActivity() == null || !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity")
                && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2")
                && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VideoCallActivity")
                && !EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VoiceCallActivity")) {
            MyConfig.getInstance().setHandsfreeEnable(enable);
            return;
        }
        Intent it = new Intent();
        it.putExtra("enable", enable);
        // Each screen listens for its own handsfree action; the one-to-one screens share the
        // generic action.
        if (EaseUI.getInstance().getTopActivity() != null) {
            if (EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity")) {
                it.setAction("com.dorrobex.easeChat.groupVoice.handsfree");
            } else if (EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2")) {
                it.setAction("com.dorrobex.easeChat.groupVideo.handsfree");
            } else {
                it.setAction("com.dorrobex.easeChat.handsfree");
            }
        }
        context().sendBroadcast(it);
    }

    /**
     * 暂停通话
     *
     * @param moduleContext
     */
    public void jsmethod_pauseCall(UZModuleContext moduleContext) {
        init(moduleContext);
        Intent it = new Intent();
        // Pause and resume send their broadcasts whether or not a call screen is open.
        it.setAction("com.dorrobex.easeChat.chatPause");
        context().sendBroadcast(it);
    }

    /**
     * 恢复通话
     *
     * @param moduleContext
     */
    public void jsmethod_resumeCall(UZModuleContext moduleContext) {
        init(moduleContext);
        Intent it = new Intent();
        it.setAction("com.dorrobex.easeChat.chatResume");
        context().sendBroadcast(it);
    }

    /**
     * 设置视频通话背景
     *
     * @param moduleContext
     */
    public void jsmethod_setCallStyles(UZModuleContext moduleContext) {
        init(moduleContext);
        // The background string is stored as given, without makeRealPath.
        Configs.bg = moduleContext.optString("bg");
    }

    /**
     * 设置视频通话界面自己与别人的头像
     *
     * @param moduleContext
     */
    public void jsmethod_setCallAvatar(UZModuleContext moduleContext) {
        init(moduleContext);
        JSONObject avatarInfo = moduleContext.optJSONObject("avatar");
        // avatar is required. Values are copied as raw JSON values, such as strings or nested
        // objects, without path resolution.
        Iterator<String> iterator = avatarInfo.keys();
        Map<String, Object> map = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object object = null;
            try {
                object = avatarInfo.get(key);
                map.put(key, object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Configs.callAvatar = map;
    }

    /**
     * 监听所有的回调事件
     *
     * @param moduleContext
     */
    public void jsmethod_addCallEventListener(UZModuleContext moduleContext) {
        init(moduleContext);
        String name = moduleContext.optString("name");
        // Only the two names below are accepted; any other name is ignored and the earlier
        // listener is kept.
        switch (name) {
            case "didRecvInvite":
                mDidReceive = moduleContext;
                break;
            case "callDidReceive":
                mCallDidReceive = moduleContext;
                break;
        }
    }

    /**
     * 发送文本
     *
     * @param moduleContext
     */
    public void jsmethod_sendText(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String text = moduleContext.optString("text");
        String chatType = moduleContext.optString("chatType", "chat");
        // from defaults to the current user and to defaults to conversationId, so an explicit "to"
        // can send to a different target than the conversation id used to create the message.
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        String ext = moduleContext.optString("ext");
        EMMessage message = EMMessage.createTxtSendMessage(text, conversationId);
        message.setFrom(from);
        message.setTo(to);
        // Extension attributes are set before sending, so they go out with the message.
        setMsgExt(message, ext);
        // An unknown chatType leaves the chat type the message was created with.
        if (TextUtils.equals(chatType, "chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        } else if (TextUtils.equals(chatType, "groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (TextUtils.equals(chatType, "chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        // The status callback reports the later send result to Configs.mChatListenerModule, while
        // the reply below carries the message as it stands now, often with status pending or
        // delivering.
        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses ext as a JSON object and copies each entry as a typed attribute. Booleans, strings,
     * ints, longs, arrays and objects keep their type; other values, such as 2.5 or JSON null, are
     * stored as their string form "2.5" or "null". Invalid JSON is printed and the message is sent
     * without attributes.
     */
    private void setMsgExt(EMMessage message, String ext) {
        try {
            if (!TextUtils.isEmpty(ext)) {
                JSONObject json = new JSONObject(ext);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object object = json.opt(key);
                    if (object instanceof Boolean) {
                        message.setAttribute(key, (boolean) object);
                    } else if (object instanceof String) {
                        message.setAttribute(key, (String) object);
                    } else if (object instanceof Integer) {
                        message.setAttribute(key, (int) object);
                    } else if (object instanceof JSONArray) {
                        message.setAttribute(key, (JSONArray) object);
                    } else if (object instanceof JSONObject) {
                        message.setAttribute(key, (JSONObject) object);
                    } else if (object instanceof Long) {
                        message.setAttribute(key, (long) object);
                    } else {
                        message.setAttribute(key, object.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送图片
     *
     * @param moduleContext
     */
    public void jsmethod_sendImage(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String path = moduleContext.optString("path");
        String chatType = moduleContext.optString("chatType", "chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        String ext = moduleContext.optString("ext");
        // The path is resolved first, and true asks the SDK to send the original image rather than
        // a compressed one.
        EMMessage message = EMMessage.createImageSendMessage(makeRealPath(path), true, conversationId);
        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message, ext);
        if (TextUtils.equals(chatType, "chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        } else if (TextUtils.equals(chatType, "groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (TextUtils.equals(chatType, "chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送地理位置
     *
     * @param moduleContext
     */
    public void jsmethod_sendLocation(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String address = moduleContext.optString("address");
        String chatType = moduleContext.optString("chatType", "chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        double latitude = moduleContext.optDouble("latitude");
        double longitude = moduleContext.optDouble("longitude");
        String ext = moduleContext.optString("ext");
        // Latitude and longitude are passed straight from the arguments with no range check.
        EMMessage message = EMMessage.createLocationSendMessage(latitude, longitude, address, conversationId);
        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message, ext);
        if (TextUtils.equals(chatType, "chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        } else if (TextUtils.equals(chatType, "groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (TextUtils.equals(chatType, "chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送语音
     *
     * @param moduleContext
     */
    public void jsmethod_sendVoice(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String path = moduleContext.optString("path");
        String chatType = moduleContext.optString("chatType", "chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        // length is the voice duration passed to the SDK; when absent, optInt yields its default.
        int length = moduleContext.optInt("length");
        String ext = moduleContext.optString("ext");
        EMMessage message = EMMessage.createVoiceSendMessage(makeRealPath(path), length, conversationId);
        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message, ext);
        if (TextUtils.equals(chatType, "chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        } else if (TextUtils.equals(chatType, "groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (TextUtils.equals(chatType, "chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送视频
     *
     * @param moduleContext
     */
    public void jsmethod_sendVideo(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String path = moduleContext.optString("path");
        String thumbPath = moduleContext.optString("thumbPath");
        String chatType = moduleContext.optString("chatType", "chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        int length = moduleContext.optInt("length");
        String ext = moduleContext.optString("ext");
        // Both the video and its thumbnail are resolved to real paths before the message is built.
        EMMessage message = EMMessage.createVideoSendMessage(makeRealPath(path), makeRealPath(thumbPath), length, conversationId);
        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message, ext);
        if (TextUtils.equals(chatType, "chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        } else if (TextUtils.equals(chatType, "groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (TextUtils.equals(chatType, "chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送文件
     *
     * @param moduleContext
     */
    public void jsmethod_sendFile(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String path = moduleContext.optString("path");
        String chatType = moduleContext.optString("chatType", "chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        String ext = moduleContext.optString("ext");
        EMMessage message = EMMessage.createFileSendMessage(makeRealPath(path), conversationId);
        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message, ext);
        if (TextUtils.equals(chatType, "chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        } else if (TextUtils.equals(chatType, "groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (TextUtils.equals(chatType, "chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送命令
     *
     * @param moduleContext
     */
    public void jsmethod_sendCmd(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String action = moduleContext.optString("action");
        String chatType = moduleContext.optString("chatType", "chat");
        String from = moduleContext.optString("from", EMClient.getInstance().getCurrentUser());
        String to = moduleContext.optString("to", conversationId);
        String ext = moduleContext.optString("ext");
        // A command message is built from an empty CMD message plus a body with the action, and
        // the recipient comes only from "to".
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
        message.addBody(cmdBody);
        message.setFrom(from);
        message.setTo(to);
        setMsgExt(message, ext);
        if (TextUtils.equals(chatType, "chat")) {
            message.setChatType(EMMessage.ChatType.Chat);
        } else if (TextUtils.equals(chatType, "groupChat")) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (TextUtils.equals(chatType, "chatRoom")) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        addMsgStatusCallback(message);
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 撤回消息
     *
     * @param moduleContext
     */
    public void jsmethod_recallMessage(UZModuleContext moduleContext) {
        init(moduleContext);
        final JSONObject resultJson = new JSONObject();
        final JSONObject dataJson = new JSONObject();
        try {
            String cType = moduleContext.optString("type", "chat");
            EMAMessage.EMAChatType chatType = EMAMessage.EMAChatType.SINGLE;
            if (cType.equals("chat")) {
                chatType = EMAMessage.EMAChatType.SINGLE;
            } else if (cType.equals("chatRoom")) {
                chatType = EMAMessage.EMAChatType.CHATROOM;
            } else if (cType.equals("groupChat")) {
                chatType = EMAMessage.EMAChatType.GROUP;
            }
            String messageId = moduleContext.optString("messageId");
            // The message is looked up by id alone. When none is found, the reply is status false
            // with code -1 and msg "error".
            EMMessage message = EMClient.getInstance().chatManager().getMessage(messageId);
            if (message == null) {
                resultJson.put("status", false);
                dataJson.put("code", -1);
                dataJson.put("msg", "error");
                moduleContext.error(resultJson, dataJson, false);
                return;
            }
            //撤回消息
            EMClient.getInstance().chatManager().recallMessage(message);
            resultJson.put("status", true);
            moduleContext.error(resultJson, dataJson, false);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                resultJson.put("status", false);
                dataJson.put("code", -1);
                dataJson.put("msg", "error");
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            moduleContext.error(resultJson, dataJson, false);
        }
    }

    /**
     * On success the sent message is forwarded; on failure only state false is sent, without the
     * error code or message.
     */
    private void addMsgStatusCallback(final EMMessage message) {
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                msgStatusCallback(true, message);
            }

            @Override
            public void onError(int i, String s) {
                msgStatusCallback(false, null);
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    /**
     * Sends {reason:"message",state,message} to the chat listener if one is registered. The
     * message is included only on success.
     */
    private void msgStatusCallback(boolean state, EMMessage message) {
        try {
            if (Configs.mChatListenerModule != null) {
                JSONObject obj = new JSONObject();
                obj.put("reason", "message");
                obj.put("state", state);
                if (state) {
                    obj.put("message", msg2Json(message));
                }
                Configs.mChatListenerModule.success(obj, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载缩略图
     *
     * @param moduleContext
     */
    public void jsmethod_downloadMessageThumbnail(UZModuleContext moduleContext) {
        init(moduleContext);
        String messageId = moduleContext.optString("messageId");
        EMMessage message = EMClient.getInstance().chatManager().getMessage(messageId);
        // The download is only started. The reply below is sent at once with the message's current
        // state, so its download status may still be pending.
        if (message != null) {
            EMClient.getInstance().chatManager().downloadThumbnail(message);
        }
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 下载附件
     *
     * @param moduleContext
     */
    public void jsmethod_downloadMessageAttachments(UZModuleContext moduleContext) {
        init(moduleContext);
        String messageId = moduleContext.optString("messageId");
        EMMessage message = EMClient.getInstance().chatManager().getMessage(messageId);
        // As with thumbnails, the reply does not wait for the attachment. A missing message still
        // yields status true with an empty message object.
        if (message != null) {
            EMClient.getInstance().chatManager().downloadAttachment(message);
        }
        try {
            msgCallBack(moduleContext, msg2Json(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收消息发送单聊已读回执
     */
    public void jsmethod_sendMessageReadAck(UZModuleContext moduleContext) {
        init(moduleContext);
        String conversationId = moduleContext.optString("conversationId");
        String messageId = moduleContext.optString("messageId");
        try {
            // ackMessageRead throws on failure, which leads to msgCallBackFail with status false.
            EMClient.getInstance().chatManager().ackMessageRead(conversationId, messageId);
            msgCallBack(moduleContext, msg2Json(EMClient.getInstance().chatManager().getMessage(messageId)));
        } catch (Exception e) {
            msgCallBackFail(moduleContext);
            e.printStackTrace();
        }
    }

    /**
     * Maps a listener name, "receive" by default, to its field. Each name holds one context, so a
     * second registration replaces the first, and unknown names are ignored.
     */
    public void jsmethod_addMessageListener(UZModuleContext moduleContext) {
        init(moduleContext);
        String name = moduleContext.optString("name", "receive");
        if (name.equals("receive")) {
            this.mReceiveCallBack = moduleContext;
        } else if (name.equals("cmdReceive")) {
            mCmdReceiveCallBack = moduleContext;
        } else if (name.equals("read")) {
            mReadCallBack = moduleContext;
        } else if (name.equals("deliver")) {
            mDeliverCallBack = moduleContext;
        } else if (name.equals("msgChange")) {
            mMsgChangeCallBack = moduleContext;
        } else if (name.equals("msgAttachmentChange")) {
            mMsgAttachmentChangeCallBack = moduleContext;
        } else if (name.equals("conversationListDidUpdate")) {
            mConversationListDidUpdateCallBack = moduleContext;
        }
    }

    /**
     * Clears the field for the given name, again defaulting to "receive"; later events for that
     * name then send nothing.
     */
    public void jsmethod_removeMessageListener(UZModuleContext moduleContext) {
        init(moduleContext);
        String name = moduleContext.optString("name", "receive");
        if (name.equals("receive")) {
            this.mReceiveCallBack = null;
        } else if (name.equals("cmdReceive")) {
            mCmdReceiveCallBack = null;
        } else if (name.equals("read")) {
            mReadCallBack = null;
        } else if (name.equals("deliver")) {
            mDeliverCallBack = null;
        } else if (name.equals("msgChange")) {
            mMsgChangeCallBack = null;
        } else if (name.equals("msgAttachmentChange")) {
            mMsgAttachmentChangeCallBack = null;
        } else if (name.equals("conversationListDidUpdate")) {
            mConversationListDidUpdateCallBack = null;
        }
    }


    /**
     * Stores the single context that every group change event in setGlobalListeners reports to.
     */
    public void jsmethod_addGroupListener(UZModuleContext moduleContext) {
        init(moduleContext);
        Configs.mGroupListenerContext = moduleContext;
    }

    /**
     * pageNum defaults to 1 and pageSize to -1, both passed to the SDK unchanged. Replies go
     * through error() with status and groups, and a failure carries only the code.
     */
    public void jsmethod_getGroupsListFromServer(final UZModuleContext moduleContext){
        init(moduleContext);
        int pageNum = moduleContext.optInt("pageNum",1);
        int pageSize = moduleContext.optInt("pageSize",-1);
        EMClient.getInstance().groupManager().asyncGetJoinedGroupsFromServer(pageNum, pageSize, new EMValueCallBack<List<EMGroup>>() {
            @Override
            public void onSuccess(List<EMGroup> value) {
                try {
                    JSONObject obj = new JSONObject();
                    JSONObject data = new JSONObject();
                    obj.put("status",true);
                    JSONArray groups = new JSONArray();
                    for (int i = 0; i < value.size(); i++) {
                        EMGroup group = value.get(i);
                        JSONObject json = new JSONObject();
                        json.put("groupId", group.getGroupId());
                        json.put("subject", group.getGroupName());
                        json.put("description", group.getDescription());
                        json.put("memberCount", group.getMemberCount());
                        json.put("owner", group.getOwner());
                        json.put("isPublic",group.isPublic());
                        json.put("isBlocked",group.isMsgBlocked());
                        groups.put(json);
                    }
                    obj.put("groups", groups);
                    moduleContext.error(obj,data,false);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int error, String errorMsg) {
                try {
                    JSONObject obj = new JSONObject();
                    JSONObject data = new JSONObject();
                    obj.put("status",false);
                    data.put("code",error);
                    moduleContext.error(obj,data,false);
                }catch (Exception e){}

            }
        });
    }

    public void jsmethod_getAllPublicGroups(final UZModuleContext moduleContext){
        init(moduleContext);
        // The cursor for public groups is read from the "pageNum" key as a string, "0" when
        // absent; the reply returns the next cursor from the server.
        String cursor = moduleContext.optString("pageNum","0");
        int pageSize = moduleContext.optInt("pageSize",-1);
        EMClient.getInstance().groupManager().asyncGetPublicGroupsFromServer(pageSize, cursor, new EMValueCallBack<EMCursorResult<EMGroupInfo>>() {
            @Override
            public void onSuccess(EMCursorResult<EMGroupInfo> result) {
                try {
                    JSONObject obj = new JSONObject();
                    JSONObject data = new JSONObject();
                    obj.put("status",true);
                    obj.put("cursor",result.getCursor());
                    JSONArray array = new JSONArray();
                    List<EMGroupInfo> list = result.getData();
                    // Only the id and name of each public group are returned, not the member
                    // details that joined groups include.
                    for (int i = 0; i < list.size(); i++) {
                        EMGroupInfo info = list.get(i);
                        JSONObject json = new JSONObject();
                        json.put("groupId",info.getGroupId());
                        json.put("subject",info.getGroupName());
                        array.put(json);
                    }
                    obj.put("groups",array);
                    moduleContext.error(obj,data,false);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }


            @Override
            public void onError(int error, String errorMsg) {
                try {
                    JSONObject obj = new JSONObject();
                    JSONObject data = new JSONObject();
                    obj.put("status",false);
                    data.put("code",error);
                    moduleContext.error(obj,data,false);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 打开通话结束回调
     *
     * @param moduleContext
     */
    public void jsmethod_addCallEndListener(UZModuleContext moduleContext) {
        // Registers only once. While myReceiver exists, a new context is ignored until logout or
        // onClean clears it.
        init(moduleContext);
        if (myReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(UIEASECHAT_ACTION);
        myReceiver = new MyReceiver(moduleContext);
        UzUIEaseChat.this.context().registerReceiver(myReceiver, filter);
    }

    /**
     * Runs the same steps as onReceiveInvite for invites that arrive as chat messages with a
     * conferenceId attribute: notify didRecvInvite, skip when a call screen is on top, then open
     * the group voice or video screen.
     */
    public void goConference(final String confId, final String password, String extension) {
        Log.i("asher", "extension - " + extension);
        try {
            // The script hears about the invite before the checks, even when no screen opens
            // afterward.
            if (mDidReceive != null) mDidReceive.success(new JSONObject().put("confId", confId).put("password", password).put("extension", extension), false);
            //判断当前页面是否是通话页面
            if (Configs.mAlwaysContext == null) {
                return;
            }
            if (EaseUI.getInstance().getTopActivity() != null) {
                if (EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("GroupVoiceActivity") || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("ConferenceActivity2")
                        || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VideoCallActivity") || EaseUI.getInstance().getTopActivity().getClass().getSimpleName().equals("VoiceCallActivity")
                ) {
                    return;
                }
            }
            mConfid = confId;
            mPwd = password;
            // The extension from msg_extension must be a JSON object string; an empty attribute
            // makes this throw and the invite is only printed.
            JSONObject json = new JSONObject(extension);
            String type = json.optString("type", "voice");
            String creater = json.optString("creater");
            String createrNickName = json.optString("createrNickname");
            JSONArray userList = json.optJSONArray("userList");
            String callbg = json.optString("callbg");
            String avatarInfo = json.optString("avatarInfo");
            String groupId = json.optString("groupId", "");
            JSONObject avatatJson = new JSONObject(avatarInfo);
            Intent it = null;
            if (TextUtils.equals("voice", type)) {
                it = new Intent(context(), GroupVoiceActivity.class);
            } else if (TextUtils.equals("video", type)) {
                it = new Intent(context(), ConferenceActivity2.class);
            } else {
                it = new Intent(context(), GroupVoiceActivity.class);
            }
            it.putExtra("groupId", groupId);
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < userList.length(); i++) {
                list.add(userList.getString(i));
            }
            it.putStringArrayListExtra("userList", list);
            // This uses the same widened image-prefix list as onReceiveInvite, including "file"
            // and "http".
            if (callbg.startsWith("file") || callbg.startsWith("http") || callbg.startsWith("fs://") || callbg.startsWith("widget://") || callbg.startsWith("/")) {
                it.putExtra("isPic", true);
                it.putExtra("bg", makeRealPath(callbg));
            } else {
                it.putExtra("isPic", false);
                it.putExtra("bg", callbg);
            }
            JSONObject avatarMap = new JSONObject();
            Iterator<String> iterator = avatatJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                avatarMap.put(key, makeRealPath(avatatJson.getString(key)));
            }
            it.putExtra("avatar", avatarMap.toString());
            it.putExtra("creater", creater);
            it.putExtra("confId", mConfid);
            it.putExtra("password", mPwd);
            it.putExtra("is_creator", false);
            it.putExtra("createrNickname", createrNickName);
            context().startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"messages":[...]} to the given listener; a null listener means nothing is sent.
     */
    private void msgListCallBack(UZModuleContext moduleContext, List<EMMessage> messages) {
        if (moduleContext != null) {
            JSONObject callBackObj = new JSONObject();
            try {
                callBackObj.put("messages", msgs2Json(messages));
                moduleContext.success(callBackObj, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replies status false through success() rather than error().
     */
    private void msgCallBackFail(UZModuleContext moduleContext) {
        JSONObject callBackObj = new JSONObject();
        try {
            callBackObj.put("status", false);
            moduleContext.success(callBackObj, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a list in order. A message that fails to convert is printed and left out, and a
     * null or empty list gives an empty array.
     */
    private JSONArray msgs2Json(List<EMMessage> messages) {
        JSONArray msgsJson = new JSONArray();
        if (messages != null && messages.size() > 0) {
            for (int i = 0; i < messages.size(); i++) {
                try {
                    msgsJson.put(msg2Json(messages.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return msgsJson;
    }

    /**
     * Converts one message into the JSON shape every reply here uses. A null message gives {}. A
     * non-null one always gets id, conversation, direction, parties, times, chat type, ack flags
     * and a body object filled according to the message type.
     */
    public static JSONObject msg2Json(EMMessage message) throws JSONException {
        JSONObject messageJson = new JSONObject();
        if (message != null) {
            messageJson.put("messageId", message.getMsgId());
            messageJson.put("conversationId", message.conversationId());
            // direction is "send" only for outgoing messages; everything else is reported as
            // "receive".
            messageJson.put("direction", message.direct() == EMMessage.Direct.SEND ? "send" : "receive");
            messageJson.put("from", message.getFrom());
            messageJson.put("to", message.getTo());
            messageJson.put("timestamp", message.getMsgTime());
            messageJson.put("localTime", message.localTime());
            messageJson.put("chatType", type(message.getChatType()));
            EMMessage.Status status = message.status();
            // SDK statuses map to successed, pending, delivering and failed; an unmatched status
            // leaves the key out.
            if (status == EMMessage.Status.SUCCESS) {
                messageJson.put("status", "successed");
            } else if (status == EMMessage.Status.CREATE) {
                messageJson.put("status", "pending");
            } else if (status == EMMessage.Status.INPROGRESS) {
                messageJson.put("status", "delivering");
            } else if (status == EMMessage.Status.FAIL) {
                messageJson.put("status", "failed");
            }
            // isReadAcked comes from isAcked, and isRead is the inverse of isUnread, so a message
            // still marked unread gives isRead false.
            messageJson.put("isReadAcked", message.isAcked());
            messageJson.put("isDeliverAcked", message.isDelivered());
            messageJson.put("isRead", !message.isUnread());

            Map<String, Object> ext = message.ext();
            if (ext != null && ext.size() > 0) {
                boolean groupVideo_ = false;
                boolean groupVoice_ = false;
                // When either group-call flag is true, a top-level "type":"groupChat" is added;
                // this key appears only in that case.
                if (ext.containsKey("is_group_video_call")) {
                    groupVideo_ = (boolean) ext.get("is_group_video_call");
                }
                if (ext.containsKey("is_group_voice_call")) {
                    groupVoice_ = (boolean) ext.get("is_group_voice_call");
                }
                if (groupVoice_ || groupVideo_) {
                    messageJson.put("type", "groupChat");
                }
                // The ext entries are copied as they are into an "ext" object; a message without
                // ext has no such key.
                Iterator<String> iterator = ext.keySet().iterator();
                JSONObject json = new JSONObject();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    json.put(key, ext.get(key));
                }
                messageJson.put("ext", json);
            }
            JSONObject bodyJson = new JSONObject();
            messageJson.put("body", bodyJson);
            EMMessage.Type type = message.getType();
            // A CMD body carries only its action string.
            if (type == EMMessage.Type.CMD) {
                bodyJson.put("type", "cmd");
                bodyJson.put("action", ((EMCmdMessageBody) message.getBody()).action());
            } else if (type == EMMessage.Type.FILE) {
                bodyJson.put("type", "file");
                EMFileMessageBody body = (EMFileMessageBody) message.getBody();
                bodyJson.put("displayName", body.displayName());
                bodyJson.put("localPath", body.getLocalUrl());
                bodyJson.put("remotePath", body.getRemoteUrl());
                bodyJson.put("secretKey", body.getSecret());
                // File download status uses the same four strings as the message status, and an
                // unmatched value leaves downloadStatus out.
                EMFileMessageBody.EMDownloadStatus downloadStatus = body.downloadStatus();
                if (downloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING) {
                    bodyJson.put("downloadStatus", "downloading");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
                    bodyJson.put("downloadStatus", "successed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED) {
                    bodyJson.put("downloadStatus", "failed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING) {
                    bodyJson.put("downloadStatus", "pending");
                }
            } else if (type == EMMessage.Type.IMAGE) {
                bodyJson.put("type", "image");
                EMImageMessageBody body = (EMImageMessageBody) message.getBody();
                bodyJson.put("displayName", body.displayName());
                bodyJson.put("localPath", body.getLocalUrl());
                bodyJson.put("remotePath", body.getRemoteUrl());
                bodyJson.put("secretKey", body.getSecret());
                EMFileMessageBody.EMDownloadStatus downloadStatus = body.downloadStatus();
                if (downloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING) {
                    bodyJson.put("downloadStatus", "downloading");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
                    bodyJson.put("downloadStatus", "successed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED) {
                    bodyJson.put("downloadStatus", "failed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING) {
                    bodyJson.put("downloadStatus", "pending");
                }
                // Images report a separate thumbnail download status, since the thumbnail and the
                // full image are fetched separately.
                downloadStatus = body.thumbnailDownloadStatus();
                if (downloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING) {
                    bodyJson.put("thumbnailDownloadStatus", "downloading");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
                    bodyJson.put("thumbnailDownloadStatus", "successed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED) {
                    bodyJson.put("thumbnailDownloadStatus", "failed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING) {
                    bodyJson.put("thumbnailDownloadStatus", "pending");
                }
                // The image size is nested as {"width","height"} under body.size.
                JSONObject sizeJson = new JSONObject();
                bodyJson.put("size", sizeJson);
                sizeJson.put("width", body.getWidth());
                sizeJson.put("height", body.getHeight());
                bodyJson.put("thumbnailRemotePath", body.getThumbnailUrl());
                bodyJson.put("thumbnailSecretKey", body.getThumbnailSecret());
                bodyJson.put("thumbnailLocalPath", body.thumbnailLocalPath());
            } else if (type == EMMessage.Type.LOCATION) {
                bodyJson.put("type", "location");
                EMLocationMessageBody body = (EMLocationMessageBody) message.getBody();
                bodyJson.put("address", body.getAddress());
                bodyJson.put("latitude", body.getLatitude());
                bodyJson.put("longitude", body.getLongitude());
            } else if (type == EMMessage.Type.TXT) {
                bodyJson.put("type", "text");
                EMTextMessageBody body = (EMTextMessageBody) message.getBody();
                bodyJson.put("text", body.getMessage());
            } else if (type == EMMessage.Type.VIDEO) {
                bodyJson.put("type", "video");
                EMVideoMessageBody body = (EMVideoMessageBody) message.getBody();
                // Video bodies add duration and file length before the shared file fields.
                bodyJson.put("duration", body.getDuration());
                bodyJson.put("fileLength", body.getVideoFileLength());
                bodyJson.put("displayName", body.displayName());
                bodyJson.put("localPath", body.getLocalUrl());
                bodyJson.put("remotePath", body.getRemoteUrl());
                bodyJson.put("secretKey", body.getSecret());
                EMFileMessageBody.EMDownloadStatus downloadStatus = body.downloadStatus();
                if (downloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING) {
                    bodyJson.put("downloadStatus", "downloading");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
                    bodyJson.put("downloadStatus", "successed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED) {
                    bodyJson.put("downloadStatus", "failed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING) {
                    bodyJson.put("downloadStatus", "pending");
                }
                downloadStatus = body.thumbnailDownloadStatus();
                if (downloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING) {
                    bodyJson.put("thumbnailDownloadStatus", "downloading");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
                    bodyJson.put("thumbnailDownloadStatus", "successed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED) {
                    bodyJson.put("thumbnailDownloadStatus", "failed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING) {
                    bodyJson.put("thumbnailDownloadStatus", "pending");
                }
                bodyJson.put("thumbnailRemotePath", body.getThumbnailUrl());
                bodyJson.put("thumbnailSecretKey", body.getThumbnailSecret());
                // The video thumbnail's local path comes from getLocalThumb, while images use
                // thumbnailLocalPath.
                bodyJson.put("thumbnailLocalPath", body.getLocalThumb());
            } else if (type == EMMessage.Type.VOICE) {
                bodyJson.put("type", "voice");
                EMVoiceMessageBody body = (EMVoiceMessageBody) message.getBody();
                // The voice duration comes from getLength and is reported as duration, matching
                // the key video bodies use.
                bodyJson.put("duration", body.getLength());
                bodyJson.put("displayName", body.displayName());
                bodyJson.put("localPath", body.getLocalUrl());
                bodyJson.put("remotePath", body.getRemoteUrl());
                bodyJson.put("secretKey", body.getSecret());
                EMFileMessageBody.EMDownloadStatus downloadStatus = body.downloadStatus();
                if (downloadStatus == EMFileMessageBody.EMDownloadStatus.DOWNLOADING) {
                    bodyJson.put("downloadStatus", "downloading");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
                    bodyJson.put("downloadStatus", "successed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.FAILED) {
                    bodyJson.put("downloadStatus", "failed");
                } else if (downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING) {
                    bodyJson.put("downloadStatus", "pending");
                }
            }
        }
        return messageJson;
    }

    /**
     * Maps a chat type to the lowercase strings the script uses; null or unknown types give
     * "chat".
     */
    private static String type(EMMessage.ChatType type) {
        String str = "chat";
        if (type == EMMessage.ChatType.Chat) {
            str = "chat";
        } else if (type == EMMessage.ChatType.ChatRoom) {
            str = "chatRoom";
        } else if (type == EMMessage.ChatType.GroupChat) {
            str = "groupChat";
        }
        return str;
    }

    /**
     * Includes the list only on success, as an empty array if there are no contacts, and replies
     * through success() even on failure.
     */
    private void getContCallBack(UZModuleContext moduleContext, List<String> contacts, boolean state) {
        JSONObject callBackObj = new JSONObject();
        try {
            callBackObj.put("status", state);
            if (state) {
                JSONArray array = new JSONArray();
                if (contacts != null && contacts.size() > 0) {
                    for (int i = 0; i < contacts.size(); i++) {
                        array.put(contacts.get(i));
                    }
                }
                callBackObj.put("list", array);
            }
            moduleContext.success(callBackObj, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success replies {status:true,name} through success(); on failure sends status false with
     * code and msg through error().
     */
    private void contCallBack(UZModuleContext moduleContext, String username, boolean state, int code, String reason) {
        JSONObject callBackObj = new JSONObject();
        JSONObject msgJson = new JSONObject();
        try {
            callBackObj.put("status", state);
            if (state) {
                callBackObj.put("name", username);
                moduleContext.success(callBackObj, true);
            } else {
                msgJson.put("code", code);
                msgJson.put("msg", reason);
                moduleContext.error(callBackObj, msgJson, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success builds the group JSON. members and blackList are added only when non-empty, and a
     * failed blocked-user lookup is printed and simply leaves blackList out. Failures go through
     * error() with code and reason.
     */
    private void groupInfoCallBack(UZModuleContext moduleContext, EMGroup group, int code, String reason, boolean state, String style, int maxUsers) {
        JSONObject callBackObj = new JSONObject();
        JSONObject msgJson = new JSONObject();
        try {
            callBackObj.put("status", state);
            if (state) {
                JSONObject groupInfo = new JSONObject();
                groupInfo.put("groupId", group.getGroupId());
                groupInfo.put("subject", group.groupSubject());
                groupInfo.put("description", group.getDescription());
                groupInfo.put("memberCount", group.getMemberCount());
                groupInfo.put("owner", group.getOwner());
                groupInfo.put("isPublic", group.isPublic());
                groupInfo.put("isBlocked", group.isMsgBlocked());
                JSONObject groupRules = new JSONObject();
                groupRules.put("style", style);
                groupRules.put("maxUserCount", maxUsers);
                groupInfo.put("rules", groupRules);
                //群成员
                List<String> members = group.getMembers();
                if (members != null && members.size() > 0) {
                    JSONArray array_members = new JSONArray();
                    for (int i = 0; i < members.size(); i++) {
                        array_members.put(members.get(i));
                    }
                    groupInfo.put("members", array_members);
                }
                //黑名单
                try {
                    // getBlockedUsers asks the server again, so this step can fail separately from
                    // the group fetch that came before it.
                    List<String> blockedUsers = EMClient.getInstance().groupManager().getBlockedUsers(group.getGroupId());
                    if (blockedUsers != null && blockedUsers.size() > 0) {
                        JSONArray array = new JSONArray();
                        for (int i = 0; i < blockedUsers.size(); i++) {
                            array.put(blockedUsers.get(i));
                        }
                        groupInfo.put("blackList", array);
                    }
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
                callBackObj.put("group", groupInfo);
                moduleContext.success(callBackObj, true);
            } else {
                msgJson.put("code", code);
                msgJson.put("msg", reason);
                moduleContext.error(callBackObj, msgJson, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic one-shot reply. Success sends {status:true}; failure sends {status:false} with
     * {code,msg}. For example, a failed login with code 1 and "x" sends {code:1,msg:"x"}.
     */
    private void callBack(UZModuleContext moduleContext, boolean state, int code, String reason) {
        JSONObject callBackObj = new JSONObject();
        JSONObject msgJson = new JSONObject();
        try {
            callBackObj.put("status", state);
            if (state) {
                moduleContext.success(callBackObj, true);
            } else {
                msgJson.put("code", code);
                msgJson.put("msg", reason);
                moduleContext.error(callBackObj, msgJson, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"state":...} only when a connection listener is registered.
     */
    private void connCallBack(UZModuleContext moduleContext, String state) {
        JSONObject callBackObj = new JSONObject();
        try {
            callBackObj.put("state", state);
            if (moduleContext != null) {
                moduleContext.success(callBackObj, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the key eventType instead of state, and replies only when an account listener is
     * registered.
     */
    private void accountCallBack(UZModuleContext moduleContext, String state) {
        JSONObject callBackObj = new JSONObject();
        try {
            callBackObj.put("eventType", state);
            if (moduleContext != null) {
                moduleContext.success(callBackObj, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null conversation makes JSONObject.put remove the key, so the conversation-update event
     * sends an empty object {}.
     */
    private void convCallBack(UZModuleContext moduleContext, JSONObject conversation) {
        if (moduleContext == null) {
            return;
        }
        JSONObject callBackObj = new JSONObject();
        try {
            callBackObj.put("conversation", conversation);
            moduleContext.success(callBackObj, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the list under "conversations"; the caller's context must be non-null.
     */
    private void convsCallBack(UZModuleContext moduleContext, JSONArray conversations) {
        JSONObject callBackObj = new JSONObject();
        try {
            callBackObj.put("conversations", conversations);
            moduleContext.success(callBackObj, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //连接状态监听
    private class ConnectionListener implements EMConnectionListener {

        @Override
        public void onConnected() {
            // Connection changes go only to mConnectCallBack; account events are sent separately.
            connCallBack(mConnectCallBack, "connected");
        }

        @Override
        public void onDisconnected(int error) {
            // Disconnection is always reported first. Only the two codes below also send an
            // account event, and any other code gives just the disconnected event.
            connCallBack(mConnectCallBack, "disconnected");
            if (error == 207) {
                // 账号被移除
                accountCallBack(mAccountCallBack, "remove");
            } else if (error == 206) {
                // 账号在其他设备登录
                accountCallBack(mAccountCallBack, "otherLogin");
            }
        }

    }

    /**
     * Passes each incoming-call broadcast to inActivity, which decides whether to open a call
     * screen.
     */
    private class CallVReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            inActivity(context, intent);
        }
    }

    /**
     * Handles new messages: notify or vibrate, open a conference for invite messages, then forward
     * the whole batch to the receive listener.
     */
    private EMMessageListener mMsgListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            // With notifications on, each message is shown. With them off, vibration and tone play
            // only when Configs.conversationTop is false; when both flags block, the message
            // arrives silently.
            if (Configs.msgNotify) {//是否开启通知
                for (EMMessage msg : messages) {
                    // 弹出通知
                    EaseUI.getInstance().getNotifier().notify(msg);
                }
            } else {
                if (!Configs.conversationTop) {
                    // 仅提示声音和震动
                    for (EMMessage msg : messages) {
                        EaseUI.getInstance().getNotifier().vibrateAndPlayTone(msg);
                    }
                }
            }
            for (EMMessage message : messages) {
                EMLog.d(TAG, "onMessageReceived id : " + message.getMsgId());
                // A message with a non-empty conferenceId attribute counts as a conference invite;
                // its password and msg_extension go to goConference before the batch reaches the
                // script.
                String conferenceId = message.getStringAttribute("conferenceId", "");
                if (!"".equals(conferenceId)) {
                    String password = message.getStringAttribute("password", "");
                    String extension = message.getStringAttribute("msg_extension", "");
                    goConference(conferenceId, password, extension);
                }
            }
            // The batch is forwarded unfiltered, so conference invite messages also reach the
            // receive listener.
            msgListCallBack(mReceiveCallBack, messages);
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            msgListCallBack(mCmdReceiveCallBack, messages);
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
            msgListCallBack(mReadCallBack, messages);
        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {
            msgListCallBack(mDeliverCallBack, messages);
        }

        // Recall events are not forwarded to the script.
        @Override
        public void onMessageRecalled(List<EMMessage> messages) {

        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
            // The single changed message is wrapped in a list for msgListCallBack; the change
            // object is dropped.
            List<EMMessage> list = new ArrayList<>();
            list.add(message);
            msgListCallBack(mMsgChangeCallBack, list);
        }
    };
    private EMConversationListener mConvListener = new EMConversationListener() {
        @Override
        public void onCoversationUpdate() {
            // The update carries no details, so the listener receives only {} as a signal to
            // reload.
            convCallBack(mConversationListDidUpdateCallBack, null);
        }

    };

    /**
     * Holds the context given at registration and forwards call-end broadcasts to it.
     */
    private class MyReceiver extends BroadcastReceiver {
        private UZModuleContext moduleContext;

        public MyReceiver(UZModuleContext moduleContext) {
            this.moduleContext = moduleContext;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(UIEASECHAT_ACTION)) {
                    // Each missing extra falls back to -1, false or null, and state is sent under
                    // the key "reason".
                    int state = intent.getIntExtra("state", -1);
                    int time = intent.getIntExtra("time", -1);
                    int callType = intent.getIntExtra("callType", -1);
                    String localName = intent.getStringExtra("localName");
                    boolean isCaller = intent.getBooleanExtra("isCaller", false);
                    String remoteName = intent.getStringExtra("remoteName");
                    String conversationId = intent.getStringExtra("conversationId");
                    if (moduleContext != null) {
                        JSONObject object = new JSONObject();
                        object.put("reason", state);
                        object.put("time", time);
                        object.put("callType", callType);
                        object.put("localName", localName);
                        object.put("remoteName", remoteName);
                        object.put("isCaller", isCaller);
                        object.put("conversationId", conversationId);
                        moduleContext.success(object, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Unlike most entry points it does not call init, so the SDK must already be initialised by an
     * earlier call.
     */
    public void jsmethod_joinChatroom(UZModuleContext moduleContext) {
        String chatroomId = moduleContext.optString("conversationId");
        EMClient.getInstance().chatroomManager().joinChatRoom(chatroomId, new EMValueCallBack<EMChatRoom>() {
            @Override
            public void onSuccess(EMChatRoom value) {
                MouleUtil.succes(moduleContext);
            }

            @Override
            public void onError(int error, String errorMsg) {
                MouleUtil.error(moduleContext, error, errorMsg);
            }
        });
    }


    public void jsmethod_leaveChatroom(UZModuleContext moduleContext) {
        String chatroomId = moduleContext.optString("conversationId");
        // leaveChatRoom is fire-and-forget here, so success is replied at once without waiting for
        // the server.
        EMClient.getInstance().chatroomManager().leaveChatRoom(chatroomId);
        MouleUtil.succes(moduleContext);
    }

    /**
     * 销毁聊天室
     *
     * @param moduleContext
     */
    public void jsmethod_destroyChatroom(UZModuleContext moduleContext) {
        String id = moduleContext.optString("conversationId");
        try {
            // destroyChatRoom is synchronous; on failure the reply carries only the exception
            // message, with no code.
            EMClient.getInstance().chatroomManager().destroyChatRoom(id);
            MouleUtil.succes(moduleContext);
        } catch (HyphenateException e) {
            e.printStackTrace();
            MouleUtil.error(moduleContext, e.getMessage());
        }
    }


    public void jsmethod_setSendEnable(UZModuleContext moduleContext) {
        boolean sendEnable = moduleContext.optBoolean("enable", true);
        // Stored in the static ChatConfig; an absent enable turns sending on (true).
        ChatConfig.sendEnable = sendEnable;
    }


    public void jsmethod_addSendListener(UZModuleContext moduleContext) {
        // The send listener is stored statically, so it outlives this module instance.
        ChatConfig.sendListener = moduleContext;
    }


    @Override
    protected void onClean() {
        // The call-end receiver is unregistered and its field cleared when the module is cleaned
        // up.
        super.onClean();
        if (myReceiver != null) {
            context().unregisterReceiver(myReceiver);
            myReceiver = null;
        }
    }
}
