/*
 * Robolectric tests that drive one-to-one voice and video calls through a module harness. A call
 * goes in through a module method, RemotePhone plays the other party, and results come back
 * through listener contexts registered in setUp. Every screen a test opens goes through open and
 * is recorded, so tearDown can destroy the ones still alive and reset the shared MyConfig and
 * Configs settings. The helpers keep a fixed order: makeCall waits for the outgoing tone before
 * the test acts, and assertEnd reads the nth call-end answer. close then waits for the screen to
 * finish, its call worker to stop and the session to clear before the next call. Voice calls run
 * in a dialog over VoiceCallActivity and video calls in the activity itself, so the helpers look
 * views and fields up in the right one.
 */
package com.dorrobex.vuieasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrobex.vuieasechat.ui.CallActivity;
import com.dorrobex.vuieasechat.ui.VideoCallActivity;
import com.dorrobex.vuieasechat.ui.VoiceCallActivity;
import com.dorrobex.vuieasechat.ui.dialog.BaseDialog;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMCallStateChangeListener.CallError;
import com.hyphenate.chat.EMCallStateChangeListener.CallState;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.RemotePhone;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.MyConfig;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** One-to-one voice and video calls: made, received, controlled and reported. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Every call screen a test opened, so tearDown can destroy the ones the test left alive.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private ModuleHarness h;
    private String alice;
    private String bob;
    /**
     * The addCallEndListener context. h.ret(ends, n) reads its nth answer, so the ends in one test
     * are numbered from 1 in the order they happen.
     */
    private UZModuleContext ends;

    @Before
    public void setUp() {
        // The device, as examples/HostExample sets it up: windows on screen (so the call timer runs)
        // and a default ringtone.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // Registers a 30 s media entry with no preparation delay for the default ringtone URI, so
        // the shadow MediaPlayer can play it when a call rings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        h = new ModuleHarness();
        alice = ModuleHarness.user("alice");
        bob = ModuleHarness.user("bob");
        h.login(bob);
        // Logged in last, this user is the side placing and taking calls; the other user is the
        // remote party.
        h.login(alice);
        // Registered before any call, so each end in a test is reported to it in turn.
        ends = h.call("addCallEndListener", "{}");
    }

    @After
    public void tearDown() {
        // the module's settings and EaseUI's screen stack outlive a test
        for (ActivityController<? extends Activity> screen : screens) {
            // A test may already have closed and destroyed a screen; only screens not yet
            // destroyed are destroyed here.
            if (!screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
        // Puts back the settings that configureChat, setHandsFreeEnable, setCallStyles and
        // setCallAvatar change in these tests.
        MyConfig.getInstance().setHangupTime(50);
        MyConfig.getInstance().setHandsfreeEnable(true);
        Configs.bg = null;
        Configs.callAvatar = null;
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    @Test
    public void voiceCallMadeThroughMakeCallIsAnsweredTimedAndHungUpByTheOtherParty() throws Exception {
        ActivityController<VoiceCallActivity> screen = makeCall("voice", VoiceCallActivity.class);
        // CallMonitor threads that exist before the answer, so the one the answer starts can be
        // told apart by subtraction.
        Set<Thread> others = callMonitors();
        RemotePhone.answer();
        h.settle();
        Set<Thread> monitor = callMonitors();
        monitor.removeAll(others);
        // Answering starts exactly one new monitor thread.
        assertEquals(1, monitor.size());
        assertEquals(View.VISIBLE, dialogView("chronometer").getVisibility());
        // Advances the main looper clock by 3 s, so the end answer reports a time of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RemotePhone.hangUp();

        JSONObject end = h.ret(ends, 1);
        assertEquals(0, end.optInt("reason")); // ENDCALL
        assertEquals(3, end.optInt("time"));
        // callType 0 is voice; the video test expects 1.
        assertEquals(0, end.optInt("callType"));
        assertTrue(end.optBoolean("isCaller"));
        assertEquals(bob, end.optString("remoteName"));
        close(screen);
        EMMessage record = lastRecord();
        assertEquals(EMMessage.Direct.SEND, record.direct());
        assertTrue(record.getBooleanAttribute("is_voice_call", false));
        // For this voice call, the record holds the Has_been_cancelled string rather than a
        // duration.
        assertEquals(UZResourcesIDFinder.getString("Has_been_cancelled"), text(record));
        // the call monitor the answer started ends with the dialog
        for (Thread thread : monitor) {
            // Waits up to 3 s per thread before checking that it stopped.
            thread.join(3000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void videoCallMadeThroughMakeCallCarriesTheCallStylesAndIsAnsweredAndHungUpByTheOtherParty() throws Exception {
        // The styles and avatars are set before makeCall, because the ext checked below is built
        // when the call is placed.
        h.call("setCallStyles", "{\"bg\":\"#112233\"}");
        h.call("setCallAvatar", "{\"avatar\":{\"" + bob + "\":\"http://a/bob.png\",\"" + alice + "\":\"http://a/alice.png\"}}");
        ActivityController<VideoCallActivity> screen = makeCall("video", VideoCallActivity.class);
        // the callee gets the caller's background and, as "remote", the caller's avatar
        JSONObject ext = new JSONObject(EMClient.getInstance().callManager().getCurrentCallSession().getExt());
        assertEquals("#112233", ext.getString("bg"));
        // The avatar map arrives as a JSON string nested inside ext, and its remote entry is the
        // caller's own avatar.
        assertEquals("http://a/alice.png", new JSONObject(ext.getString("avatar")).getString("remote"));
        RemotePhone.answer();
        h.settle();
        assertEquals(View.VISIBLE, screen.get().findViewById(id("chronometer")).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RemotePhone.hangUp();

        JSONObject end = h.ret(ends, 1);
        assertEquals(0, end.optInt("reason")); // ENDCALL
        // 2 s of idle time gives a time of 2.
        assertEquals(2, end.optInt("time"));
        assertEquals(1, end.optInt("callType"));
        close(screen);
        EMMessage record = lastRecord();
        // The record is stored as sent to the callee.
        assertEquals(bob, record.getTo());
        assertTrue(record.getBooleanAttribute("is_video_call", false));
    }

    /** An avatar extra that is not JSON (a plain path) counts as none: the call is still placed. */
    @Test
    public void callWhoseAvatarExtraIsNotJsonIsStillPlaced() {
        // One call is placed and ended per screen class; both classes take the same extras.
        for (Class<? extends Activity> cls : Arrays.asList(VoiceCallActivity.class, VideoCallActivity.class)) {
            // The avatar extra is a plain path, not a JSON object.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("username", bob).putExtra("avatar", "/b.png");
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
            screens.add(screen);
            // A current call session shows the call was placed despite the avatar extra.
            until(() -> EMClient.getInstance().callManager().getCurrentCallSession() != null);
            // Ending the call lets close wait for the session to clear before the next class.
            RemotePhone.hangUp();
            close(screen);
        }
    }

    @Test
    public void unansweredCallRingsPushesToTheOfflineCalleeAndEndsAtHangupTime() throws Exception {
        // A 2 s hangup time, so the ringing call ends on its own without an answer.
        h.call("configureChat", "{\"hanguptime\":2}");
        ActivityController<VideoCallActivity> screen = makeCall("video", VideoCallActivity.class);
        assertEquals(UZResourcesIDFinder.getString("waiting_call"),
                ((TextView) screen.get().findViewById(id("tv_connect_status"))).getText().toString());
        // At 1.4 s, still before the hangup time, the call is live.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNotNull(EMClient.getInstance().callManager().getCurrentCallSession());

        // Ending at hangup time gives reason 0; it is answer 1 because it is this test's first
        // end.
        assertEnd(screen, 1, 0, "Has_been_cancelled"); // ENDCALL
        // The caller's conversation with the callee holds only the call record.
        assertEquals(1, EMClient.getInstance().chatManager().getConversation(bob).getAllMessages().size());
        // Switches to the callee to read what arrived in its conversation with the caller.
        h.login(bob);
        EMMessage push = EMClient.getInstance().chatManager().getConversation(alice).getLastMessage();
        assertEquals("You have an incoming call", text(push));
        assertTrue(push.getBooleanAttribute("em_apns_ext", false));
        // The default true must be overridden, so is_voice_call is present and false for this
        // video call.
        assertFalse(push.getBooleanAttribute("is_voice_call", true));
    }

    @Test
    public void incomingCallThroughTheBroadcastOpensTheIncomingScreenAndAnswersCallDidReceive() throws Exception {
        // Listens for the callDidReceive event only.
        UZModuleContext received = h.call("addCallEventListener", "{\"name\":\"callDidReceive\"}");
        // The remote party rings with a voice call (false means not video) and a nickname in its
        // ext.
        RemotePhone.ring(bob, false, "{\"createrNickname\":\"Bobby\"}");
        h.settle();
        JSONObject call = h.ret(received, 1);
        assertEquals(bob, call.getString("from"));
        assertEquals("voice", call.getString("type"));
        ActivityController<VoiceCallActivity> screen = open(VoiceCallActivity.class);
        // The incoming screen names the caller by the ext's createrNickname.
        assertEquals("Bobby", ((TextView) dialogView("tv_nick")).getText().toString());
        assertEquals(UZResourcesIDFinder.getString("invites_voice_call"), ((TextView) dialogView("tv_connect_status")).getText().toString());
        // A ringtone set in BaseDialog's private field shows the dialog is ringing.
        assertNotNull(field(BaseDialog.class, "ringtone").get(ShadowDialog.getLatestDialog())); // it rings
        dialogView("btn_answer_call").performClick();
        // Waits for the SDK to report ACCEPTED before the settle that makes the chronometer
        // visible.
        until(() -> EMClient.getInstance().callManager().getCallState() == CallState.ACCEPTED);
        h.settle();
        assertEquals(View.VISIBLE, dialogView("chronometer").getVisibility());
        RemotePhone.hangUp();

        // This side answered the call, so isCaller is false.
        assertFalse(h.ret(ends, 1).optBoolean("isCaller"));
        close(screen);
        EMMessage record = lastRecord();
        // The record is stored as received from the caller.
        assertEquals(EMMessage.Direct.RECEIVE, record.direct());
        assertEquals(bob, record.getFrom());
        assertTrue(record.getBooleanAttribute("is_voice_call", false));
    }

    @Test
    public void incomingCallWithAnEmptyExtOpensTheIncomingScreenUnderTheCallersName() throws Exception {
        // An empty ext carries no nickname, so tv_nick falls back to the caller's user name.
        RemotePhone.ring(bob, false, "");
        h.settle();
        ActivityController<VoiceCallActivity> screen = open(VoiceCallActivity.class);
        assertEquals(bob, ((TextView) dialogView("tv_nick")).getText().toString());
        // Refusing makes the screen finish, which close waits for.
        dialogView("btn_refuse_call").performClick();
        close(screen);
    }

    @Test
    public void chatInviteOpensTheIncomingScreens() {
        // chatInvite opens the incoming screen directly from the module.
        h.call("chatInvite", "{\"type\":\"voice\",\"username\":\"" + bob + "\"}");
        ActivityController<VoiceCallActivity> voice = open(VoiceCallActivity.class);
        assertEquals(UZResourcesIDFinder.getString("invites_voice_call"), ((TextView) dialogView("tv_connect_status")).getText().toString());
        // with no call to refuse, the screen closes
        dialogView("btn_refuse_call").performClick();
        // Gives reason 4 and the cancelled text, the same as closeCall.
        assertEnd(voice, 1, 4, "Has_been_cancelled"); // CANCELLED

        h.call("chatInvite", "{\"type\":\"video\",\"username\":\"" + bob + "\"}");
        // The video invite's status also shows in the latest dialog.
        assertEquals(UZResourcesIDFinder.getString("invites_video_call"), ((TextView) dialogView("tv_connect_status")).getText().toString());
        dialogView("btn_refuse_call").performClick();
        // No controller was opened for the video invite, so the test only waits for its dialog to
        // close.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The reason addCallEndListener hears is BaseDialog's CallingState ordinal, the record its text. */
    @Test
    public void eachWayACallEndsGivesItsCallingStateAsReasonAndRecordText() throws Exception {
        // A 1 s hangup time makes the unanswered incoming call end quickly.
        h.call("configureChat", "{\"hanguptime\":1}");
        // the other party declines: BEREFUSED, the same number from the video Activity and the voice dialog
        ActivityController<VideoCallActivity> video = makeCall("video", VideoCallActivity.class);
        RemotePhone.reject();
        // The other party rejecting gives reason 2 as this test's first end.
        assertEnd(video, 1, 2, "The_other_party_has_refused_to");
        ActivityController<VoiceCallActivity> voice = makeCall("voice", VoiceCallActivity.class);
        RemotePhone.reject();
        assertEnd(voice, 2, 2, "The_other_party_has_refused_to");
        // this side declines an incoming call: REFUSED
        video = ring(true, VideoCallActivity.class);
        video.get().findViewById(id("btn_refuse_call")).performClick();
        assertEnd(video, 3, 8, "Refused");
        // nobody answers an incoming call (it rings, then ends at hangupTime): UNANSWERED
        video = ring(true, VideoCallActivity.class);
        // Left ringing, it ends at the 1 s hangup time with reason 9.
        assertEnd(video, 4, 9, "did_not_answer");
        // the SDK's errors
        Object[][] errors = {
                {CallError.ERROR_UNAVAILABLE, 6, "The_other_is_not_online"},
                {CallError.ERROR_BUSY, 3, "The_other_is_on_the_phone"},
                {CallError.ERROR_NORESPONSE, 1, "The_other_party_did_not_answer"},
                {CallError.ERROR_REMOTE_SDK_VERSION_OUTDATED, 5, "call_version_inconsistent"}};
        // Four ends so far, so the error cases are answers 5 to 8.
        int n = 4;
        for (Object[] error : errors) {
            video = makeCall("video", VideoCallActivity.class);
            // Each error goes straight to the screen's listener as a DISCONNECTED state, not
            // through RemotePhone.
            disconnect(video.get(), (CallError) error[0]);
            assertEnd(video, ++n, (Integer) error[1], (String) error[2]);
        }
        // a transport error keeps an answered call NORMAL: the record gives its duration
        video = makeCall("video", VideoCallActivity.class);
        RemotePhone.answer();
        h.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        disconnect(video.get(), CallError.ERROR_TRANSPORT);
        // Answer 9 has reason 7.
        assertEquals(7, h.ret(ends, ++n).optInt("reason"));
        close(video);
        // The record text is the call_duration string followed by mm:ss, here 00:02 after 2 s of
        // idle time.
        assertEquals(UZResourcesIDFinder.getString("call_duration") + "00:02", text(lastRecord()));
    }

    @Test
    public void chronometerTextGivesSecondsOnlyForMinutesOrHoursFormat() {
        // get() creates the activity without running its lifecycle; getChronometerSeconds needs no
        // call.
        CallActivity screen = Robolectric.buildActivity(VideoCallActivity.class).get();
        // h:mm:ss gives 1·3600 + 2·60 + 3 = 3723.
        assertEquals(3723, screen.getChronometerSeconds("1:02:03"));
        // mm:ss gives 2·60 + 3 = 123.
        assertEquals(123, screen.getChronometerSeconds("02:03"));
        // A two-digit hour is not accepted and gives 0, as do empty and null.
        assertEquals(0, screen.getChronometerSeconds("10:02:03"));
        assertEquals(0, screen.getChronometerSeconds(""));
        assertEquals(0, screen.getChronometerSeconds(null));
    }

    @Test
    public void callControlsReachTheScreenOnTop() throws Exception {
        // without a call screen, hands-free is a setting for the next call
        h.call("setHandsFreeEnable", "{\"enable\":false}");
        assertFalse(MyConfig.getInstance().getHandsfreeEnable());
        h.call("setHandsFreeEnable", "{\"enable\":true}");

        ActivityController<VideoCallActivity> video = makeCall("video", VideoCallActivity.class);
        RemotePhone.answer();
        h.settle();
        AudioManager audio = (AudioManager) video.get().getSystemService(Context.AUDIO_SERVICE);
        // With hands-free back on, answering turns the speaker on.
        assertTrue(audio.isSpeakerphoneOn());
        // With a call screen on top, the same call switches the speaker instead and keeps the
        // stored setting.
        h.call("setHandsFreeEnable", "{\"enable\":false}");

        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(MyConfig.getInstance().getHandsfreeEnable());
        // pauseCall and resumeCall reach the SDK as VIDEO_PAUSE and then VIDEO_RESUME.
        h.call("pauseCall", "{}");
        assertEquals(CallState.VIDEO_PAUSE, EMClient.getInstance().callManager().getCallState());
        h.call("resumeCall", "{}");
        assertEquals(CallState.VIDEO_RESUME, EMClient.getInstance().callManager().getCallState());
        h.call("closeCall", "{}");
        // closeCall on the answered call ends it with reason 4.
        assertEnd(video, 1, 4, "Has_been_cancelled"); // CANCELLED

        // the voice dialog: hands-free button off; closeCall ends a call that still rings
        ActivityController<VoiceCallActivity> voice = makeCall("voice", VoiceCallActivity.class);
        h.call("setHandsFreeEnable", "{\"enable\":false}");
        // On the voice dialog, turning hands-free off makes its button unclickable.
        assertFalse(dialogView("mo_handsfree").isClickable());
        h.call("closeCall", "{}");
        // The second end of this test.
        assertEnd(voice, 2, 4, "Has_been_cancelled");
    }

    /** The call screen reads the live call after asking to hang up, so the end must not come first. */
    @Test
    public void networkLossWithAutoExitAnswersTheStateThenEndsAnAnsweredCall() throws Exception {
        // With netDisConnectedAutoExit set, a network loss ends an answered call.
        h.call("configureChat", "{\"netDisConnectedAutoExit\":true}");
        // Collects every call-state answer, so stateHeard can look for network_disconnected among
        // them.
        UZModuleContext states = h.call("addCallStateListener", "{}");
        ActivityController<VideoCallActivity> video = makeCall("video", VideoCallActivity.class);
        RemotePhone.answer();
        h.settle();
        RemotePhone.network("NETWORK_DISCONNECTED");
        assertTrue(stateHeard(states, "network_disconnected"));
        assertEnd(video, 1, 4, "Has_been_cancelled"); // CANCELLED

        // The voice dialog goes the same way and gives this test's second end.
        ActivityController<VoiceCallActivity> voice = makeCall("voice", VoiceCallActivity.class);
        RemotePhone.answer();
        h.settle();
        RemotePhone.network("NETWORK_DISCONNECTED");
        assertTrue(stateHeard(states, "network_disconnected"));
        assertEnd(voice, 2, 4, "Has_been_cancelled");
    }

    /** Calls bob through the module and waits, as a callee takes a while, for the outgoing tone. */
    private <T extends Activity> ActivityController<T> makeCall(String type, Class<T> screen) throws Exception {
        // The type is voice or video, and the callee is always the other test user.
        h.call("makeCall", "{\"username\":\"" + bob + "\",\"type\":\"" + type + "\"}");
        ActivityController<T> controller = open(screen);
        // The voice call's SoundPool lives on the dialog shown over VoiceCallActivity, the video
        // call's on the activity.
        Object base = screen == VoiceCallActivity.class ? ShadowDialog.getLatestDialog() : controller.get();
        // Read by reflection from the class that declares the private field.
        SoundPool tone = (SoundPool) field(base instanceof CallActivity ? CallActivity.class : BaseDialog.class, "soundPool").get(base);
        // Waits until the em_outgoing raw sound has played on that pool, so the call is under way
        // before the test acts on it.
        until(() -> shadowOf(tone).wasResourcePlayed(UZResourcesIDFinder.getResRawID("em_outgoing")));
        return controller;
    }

    private static Set<Thread> callMonitors() {
        // Takes a snapshot of all live threads and keeps those named CallMonitor. Each call
        // returns a new set, so one set can be subtracted from another.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(thread -> !thread.getName().equals("CallMonitor"));
        return threads;
    }

    private static boolean stateHeard(UZModuleContext states, String state) {
        // True if any answer the state listener has collected so far carries this state.
        return ModuleJobsTest.rets(states).stream().anyMatch(ret -> state.equals(ret.optString("state")));
    }

    private <T extends Activity> ActivityController<T> ring(boolean video, Class<T> screen) {
        // The ext is an empty JSON object, so the call carries no nickname.
        RemotePhone.ring(bob, video, "{}");
        h.settle();
        return open(screen);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // The screen comes from the harness's startNext and is recorded for tearDown.
        ActivityController<T> controller = h.startNext(screen);
        screens.add(controller);
        return controller;
    }

    /** The call-end answer n has this reason, then the screen closes and the record has this text. */
    private void assertEnd(ActivityController<? extends Activity> screen, int n, int reason, String text) {
        // n is this end's 1-based position among all the ends the test has heard.
        assertEquals(reason, h.ret(ends, n).optInt("reason"));
        close(screen);
        // The record is the last message in the logged-in user's conversation with the other test
        // user.
        assertEquals(UZResourcesIDFinder.getString(text), text(lastRecord()));
    }

    /**
     * Waits for the screen to finish, destroys it as Android would, and waits for its call worker to
     * quit (its release ends whatever call is live, the next test call too) and for the call to go.
     */
    private void close(ActivityController<? extends Activity> screen) {
        // The screen finishes itself; the test destroys it only after that.
        until(() -> screen.get().isFinishing());
        // The call worker belongs to the activity for video calls and to its dialog field for
        // voice calls.
        Object calls = screen.get() instanceof CallActivity ? screen.get() : ReflectionHelpers.getField(screen.get(), "dialog");
        // Read before destroy, since destroying the screen is what stops it.
        Thread worker = ReflectionHelpers.getField(calls, "callHandlerThread");
        screen.destroy();
        until(() -> !worker.isAlive());
        // A null session means the SDK has no live call left.
        until(() -> EMClient.getInstance().callManager().getCurrentCallSession() == null);
    }

    /** The SDK reports the end of the call with an error to the screen. */
    private static void disconnect(Activity screen, CallError error) throws Exception {
        // Only CallActivity declares this field, so this works on video screens; the screen
        // handles the error as if it came from the SDK.
        EMCallStateChangeListener listener = (EMCallStateChangeListener) field(CallActivity.class, "callStateListener").get(screen);
        listener.onCallStateChanged(CallState.DISCONNECTED, error);
    }

    private void until(BooleanSupplier done) {
        // Settles at most 100 times and stops as soon as the condition holds; the assert after the
        // loop fails the test if it never does.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            h.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private EMMessage lastRecord() {
        return EMClient.getInstance().chatManager().getConversation(bob).getLastMessage();
    }

    private static String text(EMMessage message) {
        // Only for text messages; the cast fails for any other body.
        return ((EMTextMessageBody) message.getBody()).getMessage();
    }

    private static int id(String name) {
        // Resource ids are looked up by name through the module's resource finder.
        return UZResourcesIDFinder.getResIdID(name);
    }

    private static View dialogView(String name) {
        // Looks in the most recently shown dialog, where the voice call and incoming-call views
        // live.
        return ShadowDialog.getLatestDialog().findViewById(id(name));
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        // The fields are private, so access is opened before any get.
        field.setAccessible(true);
        return field;
    }
}
