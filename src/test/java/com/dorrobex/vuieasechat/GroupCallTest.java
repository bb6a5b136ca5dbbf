/*
 * Tests group voice and video calls by calling the module's methods with JSON through a shared
 * ModuleHarness, then checking the call screens, their tiles and icons, the device audio state,
 * and the call records left in conversations. Each test logs in the invitees first and the caller
 * last, asks for a call, and then opens the activity that the call started. RemotePhone joins and
 * leaves stand in for other members. h.settle() lets their effects run, and pass() moves the main
 * looper's clock. Every screen opened goes into one list, so close() can destroy it mid-test or
 * after the test.
 */
package com.dorrobex.vuieasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.conference.ConferenceActivity2;
import com.dorrobex.vuieasechat.conference.GroupVoiceActivity;
import com.dorrobex.vuieasechat.fragment.ChatFragment;
import com.dorrobex.vuieasechat.ui.ChatActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.RemotePhone;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Group voice and video calls, started, received and driven as the module does. */
@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {
    /**
     * One harness per test instance serves the module calls, the logins, settling and the return
     * values that every helper below uses.
     */
    final ModuleHarness h = new ModuleHarness();
    final String ann = ModuleHarness.user("ann");
    final String bob = ModuleHarness.user("bob");
    final String cat = ModuleHarness.user("cat");
    /**
     * Every controller from start() is kept here so that close() can tear it down; tests that need
     * the lifecycle take a controller back out of this list.
     */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void device() {
        // The device: a default ringtone, ring volume up.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Flag 0 asks for no volume UI or sound. The ringtone registered above is 30000 ms long
        // with no preparation delay, so an incoming screen's ringtone can report that it is
        // playing.
        audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @After
    public void closeScreens() {
        close();
    }

    /** Lets the screens go as Android does; the group screens leave EaseUI's stack and the conference here. */
    void close() {
        // Screens already destroyed are skipped. This lets close() run in the middle of a test
        // (inviteBob, the video record test) and again from @After without destroying any screen
        // twice.
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Settling after the teardown lets work posted by the destroyed screens finish before the
        // test goes on.
        h.settle();
    }

    UZModuleContext call(String method, String json) {
        // Tests write JSON with single quotes, and every quote is swapped for a double quote, so
        // "{'enable':true}" becomes {"enable":true}; no value passed this way can hold an
        // apostrophe.
        return h.call(method, json.replace('\'', '"'));
    }

    <T extends Activity> T start(Class<T> cls) {
        ActivityController<T> screen = h.startNext(cls);
        screens.add(screen);
        return screen.get();
    }

    /** Starts the call screen the module asked for; the window manager shows its window (so its timer runs). */
    <T extends Activity> T open(Class<T> cls) {
        T screen = start(cls);
        // The decor view's parent is the window's view root; its dispatchAppVisibility is not
        // public API, so it is called by reflection with true.
        ReflectionHelpers.callInstanceMethod(screen.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        return screen;
    }

    /** Lets the clock move on (the call timer ticks each second). */
    void pass(int seconds) {
        // idleFor runs every main-looper task that falls due within the span, so pass(1) after a
        // join makes the chronometer read 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    static int tiles(Activity screen) {
        // The caller's own tile is one of the children, so a screen alone shows 1 and shows 2 once
        // one member has joined.
        return ((ViewGroup) screen.findViewById(R.id.surface_view_group)).getChildCount();
    }

    static String icon(Activity screen, int id) {
        ImageView view = screen.findViewById(id);
        // The drawable's source resource id is turned into its entry name, so asserts compare
        // names such as em_mute_on rather than generated ids.
        return screen.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    static void tap(Activity screen, int id) {
        // performClick runs the listener at once; tests settle afterwards only where the tap's
        // effect is posted.
        screen.findViewById(id).performClick();
    }

    /** The current user's group call records: "conversation voice|video text (creator)". */
    static List<String> records() {
        List<String> records = new ArrayList<>();
        // Every message of every local conversation is scanned, so records come out in
        // conversation order and then message order.
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            for (EMMessage message : conversation.getAllMessages()) {
                boolean voice = message.getBooleanAttribute("is_group_voice_call", false);
                if (voice || message.getBooleanAttribute("is_group_video_call", false)) {
                    // The voice flag is tested first, so a message flagged both ways counts as
                    // voice; the line looks like "groupId voice Cancelled (ann-id)".
                    records.add(conversation.conversationId() + (voice ? " voice " : " video ")
                            + ((EMTextMessageBody) message.getBody()).getMessage()
                            + " (" + message.getStringAttribute("creater", "") + ")");
                }
            }
        }
        return records;
    }

    /**
     * Each member was sent the invitation (the server keeps it), none stays in the caller's
     * conversations; returns the conference id it names.
     */
    String invited(String type, String... members) throws Exception {
        String conferenceId = null;
        for (String member : members) {
            // The caller's local conversation with each member must be empty, so the invitation is
            // checked only through the server history below.
            assertTrue(EMClient.getInstance().chatManager().getConversation(member).getAllMessages().isEmpty());
            JSONObject ext = h.ret(call("fetchHistoryMessagesFromServer", "{'conversationId':'" + member + "'}"), 1)
                    .getJSONArray("messages").getJSONObject(0).getJSONObject("ext");
            assertFalse(ext.getString("password").isEmpty());
            JSONObject extension = ext.getJSONObject("msg_extension");
            assertEquals(type, extension.getString("type"));
            assertEquals(ann, extension.getString("creater"));
            // The userList must equal the members in exactly the order they were passed.
            assertEquals(new JSONArray(Arrays.asList(members)).toString(), extension.getJSONArray("userList").toString());
            // The id comes from each member's invitation in turn and the last one is returned;
            // with no members the result is null.
            conferenceId = ext.getString("conferenceId");
        }
        return conferenceId;
    }

    /** A member joins the conference: a tile and the timer; then leaves: the tile goes. */
    void joinAndLeave(Activity screen, String conferenceId, String member) {
        RemotePhone.joinConference(conferenceId, member);
        h.settle();
        // Two tiles: the caller's own and the member who just joined.
        assertEquals(2, tiles(screen));
        pass(1);
        // The timer starts on the join, so one second later it shows 00:01.
        assertEquals("00:01", ((TextView) screen.findViewById(R.id.chronometer)).getText().toString());
        RemotePhone.leaveConference(conferenceId, member);
        h.settle();
        assertEquals(1, tiles(screen));
    }

    @Test
    public void voiceCallFromGroupChatInvitesJoinsAndExits() throws Exception {
        h.login(bob);
        h.login(cat);
        h.login(ann);
        // ann logs in last and so makes the call; invited() checks that the creater field names
        // her.
        call("groupChat", "{'type':'voice','userList':['" + bob + "','" + cat + "']}");
        GroupVoiceActivity screen = open(GroupVoiceActivity.class);
        assertEquals(1, tiles(screen));
        joinAndLeave(screen, invited("voice", bob, cat), bob);
        tap(screen, R.id.btn_exit);
        h.settle();
        assertTrue(screen.isFinishing());
        // groupChat names no group, so there is no group conversation to record the call in
        assertEquals(new ArrayList<String>(), records());
    }

    @Test
    public void videoCallFromGroupChatInvitesJoinsAndExits() throws Exception {
        h.login(bob);
        h.login(ann);
        call("groupChat", "{'type':'video','userList':['" + bob + "']}");
        ConferenceActivity2 screen = open(ConferenceActivity2.class);
        assertEquals(1, tiles(screen));
        // Before anyone joins, the camera icon is em_open_camera_off1, as named.
        assertEquals("em_open_camera_off1", icon(screen, R.id.iv_open_camera));
        String conferenceId = invited("video", bob);
        joinAndLeave(screen, conferenceId, bob);
        // the creator's camera comes on when the first member joins
        assertEquals("em_open_camera_on", icon(screen, R.id.iv_open_camera));
        tap(screen, R.id.btn_exit);
        h.settle();
        assertTrue(screen.isFinishing());
        assertEquals(new ArrayList<String>(), records());
    }

    /** ann calls bob and leaves; bob logs in and gets the invitation. */
    JSONObject inviteBob(String type, Class<? extends Activity> cls) throws Exception {
        h.login(bob);
        h.login(ann);
        // The nickname and the one avatar entry are what bob's incoming screen later shows: the
        // name Ann and one avatar in the grid.
        call("groupChat", "{'type':'" + type + "','userList':['" + bob + "'],'createrNickname':'Ann','avatar':{'" + bob + "':'/b.png'}}");
        // ann leaves at once, and close() destroys her screen, so only the invitation is left
        // behind.
        tap(open(cls), R.id.btn_exit);
        close();
        // The listener is registered before bob logs in, so the invitation delivered on his login
        // reaches it; its event is what this method returns.
        UZModuleContext invites = call("addCallEventListener", "{'name':'didRecvInvite'}");
        h.login(bob);
        return h.ret(invites, 1);
    }

    @Test
    public void inviteeAcceptsTheInvitationItReceived() throws Exception {
        JSONObject invite = inviteBob("voice", GroupVoiceActivity.class);
        // The invite carries its extension as a JSON string, which must be parsed again.
        assertEquals("voice", new JSONObject(invite.getString("extension")).getString("type"));
        GroupVoiceActivity screen = open(GroupVoiceActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_incoming_call).getVisibility());
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.tv_incoming_call_name)).getText().toString());
        assertEquals(1, ((GridView) screen.findViewById(R.id.gv_member_avatar)).getAdapter().getCount());
        // The screen's private ringtone field is read by reflection; it plays because device()
        // registered the default ringtone's media.
        Ringtone ringtone = ReflectionHelpers.getField(screen, "ringtone");
        assertTrue(ringtone.isPlaying());
        // btn_add accepts the call: the ringtone stops and the incoming panel is hidden.
        tap(screen, R.id.btn_add);
        h.settle();
        assertFalse(ringtone.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.rl_incoming_call).getVisibility());
        // bob is in the conference by its id and password: ann coming back shows up on his screen
        RemotePhone.joinConference(invite.getString("confId"), ann);
        h.settle();
        assertEquals(2, tiles(screen));
        tap(screen, R.id.btn_exit);
        close();
        // the invitation's data opens the incoming screen again, and bob rejoins ann
        call("groupInvite", "{'type':'voice','confId':'" + invite.getString("confId") + "','creater':'" + ann
                + "','userList':['" + bob + "'],'avatar':{},'createrNickname':'Ann'}");
        GroupVoiceActivity again = open(GroupVoiceActivity.class);
        assertEquals("Ann", ((TextView) again.findViewById(R.id.tv_incoming_call_name)).getText().toString());
        tap(again, R.id.btn_add);
        h.settle();
        // ann is still in the conference from the earlier join, so the rejoin shows two tiles.
        assertEquals(2, tiles(again));
    }

    /** The SDK reports a stream on the UI thread before the join's success comes on its own thread. */
    @Test
    public void streamHeardBeforeTheJoinSucceedsKeepsItsId() throws Exception {
        inviteBob("voice", GroupVoiceActivity.class);
        GroupVoiceActivity screen = open(GroupVoiceActivity.class);
        EMConferenceStream stream = new EMConferenceStream();
        stream.setUsername(cat);
        stream.setStreamId("cat-stream");
        // The stream is reported straight to the screen before btn_add starts the join; after the
        // join succeeds, the same object must still carry cat-stream.
        screen.onStreamAdded(stream);
        tap(screen, R.id.btn_add);
        h.settle();
        assertEquals("cat-stream", stream.getStreamId());
    }

    @Test
    public void voiceControlsMuteHandsFreeAndCloseCall() {
        h.login(bob);
        h.login(ann);
        call("groupChat", "{'type':'voice','userList':['" + bob + "']}");
        GroupVoiceActivity screen = open(GroupVoiceActivity.class);
        tap(screen, R.id.iv_mute);
        assertEquals("em_mute_on", icon(screen, R.id.iv_mute));
        tap(screen, R.id.iv_mute);
        assertEquals("em_mute_off", icon(screen, R.id.iv_mute));
        // Turning hands-free off both turns the speaker off and makes the hands-free icon
        // unclickable.
        call("setHandsFreeEnable", "{'enable':false}");
        assertFalse(audio().isSpeakerphoneOn());
        assertFalse(screen.findViewById(R.id.iv_handsfree).isClickable());
        call("setHandsFreeEnable", "{'enable':true}");
        assertTrue(audio().isSpeakerphoneOn());
        // bob joins first, so closeCall ends a call that has a member, and the conference member
        // list must then be empty.
        RemotePhone.joinConference("", bob);
        h.settle();
        call("closeCall", "{'chatType':'groupChat'}");
        assertTrue(screen.isFinishing());
        assertTrue(EMClient.getInstance().conferenceManager().getConferenceMemberList().isEmpty());
    }

    @Test
    public void videoControlsCameraHandsFreeAndCloseCall() {
        h.login(bob);
        h.login(ann);
        call("groupChat", "{'type':'video','userList':['" + bob + "']}");
        ConferenceActivity2 screen = open(ConferenceActivity2.class);
        tap(screen, R.id.iv_open_camera);
        assertEquals("em_open_camera_on", icon(screen, R.id.iv_open_camera));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_top).getVisibility());
        tap(screen, R.id.iv_open_camera);
        assertEquals("em_open_camera_off1", icon(screen, R.id.iv_open_camera));
        tap(screen, R.id.iv_mute);
        assertEquals("em_mute_on", icon(screen, R.id.iv_mute));
        call("setHandsFreeEnable", "{'enable':false}");
        assertFalse(audio().isSpeakerphoneOn());
        call("setHandsFreeEnable", "{'enable':true}");
        assertTrue(audio().isSpeakerphoneOn());
        // Hands-free leaves the audio mode at MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        // nobody has joined yet, so closing cancels
        call("closeCall", "{'chatType':'groupChat'}");
        assertTrue(screen.isFinishing());
    }

    /** While the screen is stopped it hears no streams; an update to one it never added changes no tile. */
    @Test
    public void updateOfAStreamAddedWhileTheScreenWasStoppedIsIgnored() {
        h.login(bob);
        h.login(ann);
        call("groupChat", "{'type':'voice','userList':['" + bob + "']}");
        GroupVoiceActivity screen = open(GroupVoiceActivity.class);
        // Only one screen was started in this test, so index 0 is its controller.
        ActivityController<? extends Activity> controller = screens.get(0);
        controller.pause().stop();
        // bob's stream arrives while the screen is stopped; after restart the SDK's available
        // stream map holds that stream, and its update must add no tile.
        RemotePhone.joinConference("", bob);
        controller.restart().resume();
        screen.onStreamUpdate(EMClient.getInstance().conferenceManager().getAvailableStreamMap().values().iterator().next());
        h.settle();
        assertEquals(1, tiles(screen));
    }

    // ChatFragment's extend menu items
    static final int VOICE_CALL = 13;
    static final int VIDEO_CALL = 14;

    /** A group of ann's with bob in it, and its chat screen. */
    ChatFragment groupChatScreen() throws Exception {
        // ann creates the group with bob as an invitee, and the group id is read from the returned
        // group.
        String groupId = h.ret(call("createGroup", "{'name':'team','invitees':['" + bob + "']}"), 1)
                .getJSONObject("group").getString("groupId");
        call("chat", "{'conversationId':'" + groupId + "','chatType':'groupChat'}");
        // The chat screen hosts ChatFragment in its container, which is where the menu taps go.
        return (ChatFragment) start(ChatActivity.class).getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a call item of the chat screen; the screen starts the call once it has the group. */
    <T extends Activity> T callFrom(ChatFragment chat, int item, Class<T> cls) {
        chat.onExtendMenuItemClick(item, null);
        // The loop settles at most 100 times, until an activity start is queued; peeking leaves
        // that start for open() to take, and open() still runs if none came.
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            h.settle();
        }
        return open(cls);
    }

    /** Lays the tiles out in a square as wide as the screen: "x,y size" of each. */
    static List<String> places(ViewGroup group, int width) {
        // An EXACTLY spec on both sides makes the group a square as wide as the screen, laid out
        // from the origin.
        int exactly = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        group.measure(exactly, exactly);
        group.layout(0, 0, width, width);
        List<String> places = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View tile = group.getChildAt(i);
            // Each tile must be square, so one size describes it.
            assertEquals(tile.getWidth(), tile.getHeight());
            places.add(tile.getLeft() + "," + tile.getTop() + " " + tile.getWidth());
        }
        return places;
    }

    /** count tiles of the given size, perRow to a row. */
    static List<String> grid(int count, int perRow, int size) {
        List<String> places = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // i % perRow gives the column and i / perRow gives the row; grid(4, 3, s) yields 0,0
            // s; s,0 s; 2s,0 s; 0,s s.
            places.add(i % perRow * size + "," + i / perRow * size + " " + size);
        }
        return places;
    }

    @Test
    public void tilesShrinkWithTheNumberOfStreamsAndWrapIntoRows() {
        h.login(bob);
        h.login(ann);
        call("groupChat", "{'type':'voice','userList':['" + bob + "']}");
        GroupVoiceActivity screen = open(GroupVoiceActivity.class);
        ViewGroup group = screen.findViewById(R.id.surface_view_group);
        // Integer division truncates the tile sizes, for example width 1080 gives 540, 360 and
        // 270.
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        String[] members = {"m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8"};
        RemotePhone.joinConference("", members[0]);
        h.settle();
        // Two streams (ann and m1) sit two to a row at half width; four go three to a row, nine go
        // four to a row, and back at two they are halves again.
        assertEquals(grid(2, 2, width / 2), places(group, width));
        RemotePhone.joinConference("", members[1]);
        RemotePhone.joinConference("", members[2]);
        h.settle();
        assertEquals(grid(4, 3, width / 3), places(group, width));
        for (int i = 3; i < members.length; i++) {
            RemotePhone.joinConference("", members[i]);
        }
        h.settle();
        assertEquals(grid(9, 4, width / 4), places(group, width));
        for (int i = 1; i < members.length; i++) {
            RemotePhone.leaveConference("", members[i]);
        }
        h.settle();
        assertEquals(grid(2, 2, width / 2), places(group, width));
    }

    @Test
    public void voiceRecordInTheGroupGivesTheDurationOrCancelledWhenTheTimerNeverRan() throws Exception {
        h.login(bob);
        h.login(ann);
        ChatFragment chat = groupChatScreen();
        // The fragment's userId argument holds the group id that records() reports.
        String groupId = chat.getArguments().getString("userId");
        // The first call is exited before anyone joins, so its timer never ran and it records
        // Cancelled; the second has bob join and one second pass, so it records 00:01.
        tap(callFrom(chat, VOICE_CALL, GroupVoiceActivity.class), R.id.btn_exit);
        h.settle();
        GroupVoiceActivity second = callFrom(chat, VOICE_CALL, GroupVoiceActivity.class);
        RemotePhone.joinConference("", bob);
        h.settle();
        pass(1);
        tap(second, R.id.btn_exit);
        h.settle();
        assertEquals(Arrays.asList(groupId + " voice Cancelled (" + ann + ")", groupId + " voice Call duration: 00:01 (" + ann + ")"),
                records());
    }

    @Test
    public void videoRecordGivesTheCreatorTheDurationAndAnInviteeWhoCancelsCancelled() throws Exception {
        h.login(bob);
        h.login(ann);
        ChatFragment chat = groupChatScreen();
        String groupId = chat.getArguments().getString("userId");
        ConferenceActivity2 screen = callFrom(chat, VIDEO_CALL, ConferenceActivity2.class);
        RemotePhone.joinConference("", bob);
        h.settle();
        pass(1);
        tap(screen, R.id.btn_exit);
        h.settle();
        assertEquals(Arrays.asList(groupId + " video Call duration: 00:01 (" + ann + ")"), records());
        // ann's screens are closed before bob logs in, and his incoming video screen opens from
        // the invitation.
        close();
        h.login(bob);
        ConferenceActivity2 incoming = open(ConferenceActivity2.class);
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.rl_incoming_call).getVisibility());
        tap(incoming, R.id.btn_cancel);
        assertTrue(incoming.isFinishing());
        // Only bob's record shows because records() reads the current user's conversations, and
        // his cancel names him as the creater.
        assertEquals(Arrays.asList(groupId + " video Cancelled (" + bob + ")"), records());
    }
}
