/*
 * Checks the answers the module gives when a call is refused or the server acts: status false with
 * an err code for logins, contacts, messages, group and chat room calls, plus session events, a
 * timed mute, notification tone and vibration, and notification channel setup. Arguments are
 * written with single quotes and turned into JSON by call(); failed() reads the first answer's ret
 * and err together. Static settings and the media player listener outlive a test, so @After puts
 * them back.
 */
package com.dorrobex.vuieasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.hyphenate.chat.RemotePhone;
import com.hyphenate.easeui.Configs;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The error answers and branches the module's methods rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModuleErrorsTest {
    private final ModuleHarness h = new ModuleHarness();
    /**
     * Fresh names per test, since registered users stay registered for the whole JVM.
     */
    private final String ann = ModuleHarness.user("ann");
    private final String bob = ModuleHarness.user("bob");

    @After
    public void restoreSettings() {
        // configureChat changes these in the tone test; setting them back to true and dropping the
        // create listener keeps later tests from inheriting them.
        Configs.msgNotify = true;
        Configs.msgVoice = true;
        Configs.msgVibrate = true;
        ShadowMediaPlayer.setCreateListener(null);
    }

    UZModuleContext call(String method, String json) {
        // Swaps every single quote for a double quote, so argument values cannot contain a single
        // quote themselves.
        return h.call(method, json.replace('\'', '"'));
    }

    /** Asserts the first answer is status false with err.code; gives the err. */
    JSONObject failed(UZModuleContext context, int code) {
        // The ret is the assertion message, so a failure shows what came back.
        assertFalse(h.ret(context, 1).toString(), h.ret(context, 1).optBoolean("status"));
        JSONObject err = h.err(context, 1);
        assertEquals(err.toString(), code, err.optInt("code"));
        return err;
    }

    @Test
    public void takenNameAndWrongPasswordAreRefused() {
        h.login(ann);
        // login already registered ann, so registering that name again answers 203, whatever the
        // password.
        failed(call("easeRegister", "{'username':'" + ann + "','password':'other'}"), 203);
        call("logout", "{}");
        failed(call("login", "{'username':'" + ann + "','password':'wrong'}"), 202);
    }

    @Test
    public void theServerEndingTheSessionIsHeardAndARemovedAccountCannotLogIn() {
        h.login(ann);
        UZModuleContext connection = h.call("addConnectionListener", "{}");
        UZModuleContext account = h.call("addAccountListener", "{}");
        // The server ends ann's session with no module call, and both listeners answer.
        RemotePhone.signInElsewhere();
        assertEquals("disconnected", h.ret(connection, 1).optString("state"));
        assertEquals("otherLogin", h.ret(account, 1).optString("eventType"));

        call("login", "{'username':'" + ann + "','password':'pw-" + ann + "'}");
        RemotePhone.removeAccount();
        // Logging in again made the connection listener answer once more, so the removal is its
        // third answer but the account listener's second.
        assertEquals("disconnected", h.ret(connection, 3).optString("state"));
        assertEquals("remove", h.ret(account, 2).optString("eventType"));
        // A removed account cannot log in and answers 204.
        failed(call("login", "{'username':'" + ann + "','password':'pw-" + ann + "'}"), 204);
    }

    @Test
    public void unknownContactMessageAndConversationAnswerFalse() {
        h.login(ann);
        failed(call("addContact", "{'name':'" + ModuleHarness.user("ghost") + "'}"), 204);
        failed(call("recallMessage", "{'messageId':'no-such-id'}"), -1);
        // These three answer status false only; no err code is checked.
        assertFalse(h.ret(call("sendMessageReadAck", "{'conversationId':'x','messageId':'no-such-id'}"), 1).optBoolean("status"));
        assertFalse(h.ret(call("getConversation", "{'conversationId':'absent','ifCreate':false}"), 1).optBoolean("status"));
        assertFalse(h.ret(call("deleteConversation", "{'conversationId':'absent'}"), 1).optBoolean("status"));
    }

    @Test
    public void aMutedMembersSendFailsUntilTheMuteMillisecondsHavePassed() throws Exception {
        h.login(ann);
        h.login(bob);
        // bob creates the group, so bob owns it and ann is a member.
        String group = h.ret(call("createGroup", "{'name':'g','invitees':['" + ann + "']}"), 1).optJSONObject("group").optString("groupId");
        // The mute begins no earlier than end minus 2000 ms, so waiting until end plus 100 ms
        // outlasts it.
        long end = System.currentTimeMillis() + 2000;
        h.ret(call("muteMembers", "{'groupId':'" + group + "','muteMembers':['" + ann + "'],'muteMilliseconds':2000}"), 1);
        h.login(ann);
        // Added while ann is logged in, so it hears her failed send.
        UZModuleContext status = h.call("addChatListener", "{}");
        String send = "{'conversationId':'" + group + "','chatType':'groupChat','text':'x'}";
        JSONObject muted = h.ret(call("sendText", send), 1);

        // A muted send still answers, with the message status failed, and the chat listener
        // reports reason message with state false.
        assertEquals("failed", muted.optJSONObject("message").optString("status"));
        assertEquals("{\"reason\":\"message\",\"state\":false}", h.ret(status, 1).toString());
        Thread.sleep(Math.max(0, end + 100 - System.currentTimeMillis()));
        // successed is the status string the module gives a sent message.
        assertEquals("successed", h.ret(call("sendText", send), 1).optJSONObject("message").optString("status"));
    }

    @Test
    public void ownerOnlyGroupCallsAnswer603ToAMember() {
        h.login(ann);
        h.login(bob);
        String id = h.ret(call("createGroup", "{'name':'g','invitees':['" + ann + "']}"), 1).optJSONObject("group").optString("groupId");
        String gid = "'groupId':'" + id + "'";
        h.login(ann);
        // As a mere member, ann gets 603 from every owner-only call.
        failed(call("changeOwner", "{" + gid + ",'newOwner':'" + ann + "'}"), 603);
        failed(call("destroyGroup", "{'id':'" + id + "'}"), 603);
        failed(call("muteMembers", "{" + gid + ",'muteMembers':['" + ann + "'],'muteMilliseconds':5}"), 603);
        failed(call("unmuteMembers", "{" + gid + ",'muteMembers':['" + ann + "']}"), 603);
        // A group id that was never created answers 600 instead.
        failed(call("getGroupInfo", "{'id':'" + ModuleHarness.user("nogroup") + "'}"), 600);
    }

    @Test
    public void chatRoomErrorsAnswerThroughMouleUtil() {
        String room = "{'conversationId':'" + ModuleHarness.user("room") + "'}";
        h.login(bob);
        h.ret(call("joinChatroom", room), 1);
        h.login(ann);
        // bob joined the room first and ann never did; her destroy gets -1 with a msg that
        // mentions owner.
        assertTrue(failed(call("destroyChatroom", room), -1).optString("msg").contains("owner"));
        // An empty conversationId answers 700.
        failed(call("joinChatroom", "{'conversationId':''}"), 700);
    }

    @Test
    public void withoutNotificationsToneAndVibrationFollowTheirSettings() {
        Context app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> tones = Collections.synchronizedList(new ArrayList<>());
        // Players may be created off the test thread, hence the synchronized list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(shadow));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        h.login(bob);
        h.login(ann);
        call("configureChat", "{'msgNotify':false,'msgVoice':false,'msgVibrate':true}");
        // configureChat ran while ann was logged in, but the settings are static and so hold for
        // bob when the message reaches him at login.
        h.ret(call("sendText", "{'conversationId':'" + bob + "','text':'1'}"), 1);
        h.login(bob);
        assertTrue(tones.isEmpty());
        assertTrue(shadowOf(vibrator).isVibrating());

        vibrator.cancel();
        // Only voice and vibration change; msgNotify stays false from the first call.
        call("configureChat", "{'msgVoice':true,'msgVibrate':false}");
        h.login(ann);
        h.ret(call("sendText", "{'conversationId':'" + bob + "','text':'2'}"), 1);
        h.login(bob);
        assertEquals(ShadowMediaPlayer.State.STARTED, tones.get(0).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("msgNotify stays off", 0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aChannelNeedsBothIdAndNameFromTheFeatures() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With only a channel id given, no channel is created, yet the id is still stored.
        new MyApplication().onApplicationCreate(app, new AppInfo(Collections.singletonMap("UIEaseChat.androidChannelId", "solo")));
        assertNull(manager.getNotificationChannel("solo"));
        assertEquals("solo", MyApplication.chanleId);
        // With no features the id falls back to "113", and still no channel exists.
        new MyApplication().onApplicationCreate(app, new AppInfo(Collections.emptyMap()));
        assertEquals("113", MyApplication.chanleId);
        assertEquals(0, manager.getNotificationChannels().size());
    }
}
