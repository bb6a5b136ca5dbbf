/*
 * Drives the chat screen end to end under Robolectric. Each test signs users in through
 * ModuleHarness, sends or receives messages through module calls, opens ChatActivity with the JSON
 * the "chat" call takes, then reads rows, menus, toasts and listener results. Look and hide
 * settings live in static fields of Configs, MyConfig and ChatConfig, so reset restores them
 * before and after each test. Within one test, several checks rely on settings carrying from one
 * open to the next. Screens opened through open are kept so finished ones are destroyed before the
 * next open and all of them at tearDown, while as switches the signed-in account so messages can
 * arrive from another user while a chat shows.
 */
package com.dorrobex.vuieasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.fragment.ChatFragment;
import com.dorrobex.vuieasechat.fragment.GroupDetailFragment;
import com.dorrobex.vuieasechat.fragment.HistoryFragment;
import com.dorrobex.vuieasechat.ui.ChatActivity;
import com.dorrobex.vuieasechat.ui.GroupDetailsActivity;
import com.dorrobex.vuieasechat.ui.ImageGridActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.MyConfig;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The chat screen, opened as the module opens it. Helpers of this file: open, send, row,
 * text, avatarPath, items, item, as, file, reset and the Videos provider (ModuleHarness is the lead's).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    /**
     * Runs module calls and hands back their contexts; JUnit makes a new test instance, and so a
     * new harness, for each test.
     */
    private final ModuleHarness h = new ModuleHarness();
    /**
     * Controllers of screens started through open, kept so release can take them through pause,
     * stop and destroy.
     */
    private final List<ActivityController<ChatActivity>> screens = new ArrayList<>();
    /**
     * The screen every helper reads from; open replaces it with the newest one.
     */
    private Activity screen;

    /** Lets every screen go (ChatFragment's detail and history pages are shared instances). */
    @After
    public void tearDown() {
        // Destroys every held screen, finishing or not, before the statics are reset.
        release(true);
        // Runs reset again after the test as well, so values set here don't reach the next test,
        // whichever class it is in.
        reset();
    }

    /**
     * The Configs, MyConfig and ChatConfig fields are static, so without this a hide flag, avatar
     * or title set by one test would shape the next test's screen.
     */
    @Before
    public void reset() {
        Configs.inputSave = Configs.hideLocation = Configs.hideSendFileButton = Configs.hideVideoRecordButton = false;
        Configs.rightButtonInfoJson = Configs.historyButtonInfo = Configs.avatarJson = Configs.revealAvatarJson = null;
        Configs.chat_title_config = Configs.chat_titleColor_config = Configs.chat_bgColor_config = null;
        Configs.chat_title = Configs.chat_titleColor = Configs.chat_bgColor = Configs.navigationBarBg = Configs.backImg = null;
        Configs.statusBarAppearance_config = Configs.statusBarAppearance = false;
        MyConfig config = MyConfig.getInstance();
        config.setHideImage(false);
        config.setHideTaking(false);
        config.setHideEmoticon(false);
        config.setHideVoice(false);
        config.setMessageExtJSON(null);
        ChatConfig.sendEnable = true;
        ChatConfig.sendListener = null;
    }

    @Test
    public void chatOpensFromTheModuleAndSendsTheFieldText() {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob");
        h.login(bob);
        h.login(me);
        // The listener is added before the chat opens, so its first result belongs to the send
        // below.
        UZModuleContext listener = h.call("addChatListener", "{}");
        h.call("chat", "{\"conversationId\":\"" + bob + "\"}");
        // Started straight from the harness rather than through open, so this screen is not held
        // in screens.
        screen = h.startNext(ChatActivity.class).get();
        send("Hello Bob");
        assertEquals("Hello Bob", text(0));
        JSONObject ret = h.ret(listener, 1);
        assertTrue(ret.optBoolean("state"));
        assertEquals("Hello Bob", ret.optJSONObject("message").optJSONObject("body").optString("text"));
        // After a send the listener reports as successful, the input field is empty.
        assertEquals("", field().getText().toString());
        h.call("closeConversation", "{}");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theLastPageShowsMarkedReadAndOlderPagesLoadAtTheTop() {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob");
        h.login(me);
        h.login(bob);
        // Bob sends 25 texts, m1 to m25; me then signs in and opens the chat with bob.
        for (int i = 1; i <= 25; i++) {
            h.call("sendText", "{\"conversationId\":\"" + me + "\",\"text\":\"m" + i + "\"}");
        }
        as(me);
        open("{\"conversationId\":\"" + bob + "\"}");
        ListView list = list();
        // The first page holds the last 20 of 25 messages, so row 0 is m6 (25 − 20 + 1) and row
        // 19, the newest, is the last one visible.
        assertEquals(20, list.getCount());
        assertEquals("m6", text(0));
        assertEquals(19, list.getLastVisiblePosition());
        // Opening the chat marks its messages read.
        assertEquals(0, EMClient.getInstance().chatManager().getConversation(bob).getUnreadMsgCount());
        // Scrolling to row 0 and reporting the idle scroll state asks for the older page; the
        // event is sent twice, settling after each, before the remaining 5 are expected.
        list.setSelection(0);
        h.settle();
        for (int i = 0; i < 2; i++) {
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            h.settle();
        }
        // 20 + 5 = 25 rows, oldest m1 first and newest m25 last.
        assertEquals(25, list.getCount());
        assertEquals("m1", text(0));
        assertEquals("m25", text(24));
    }

    @Test
    public void messagesOfThisChatArrivingWhileOpenAppearOthersDoNot() {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob"), carol = ModuleHarness.user("carol");
        h.login(carol);
        h.login(bob);
        h.login(me);
        open("{\"conversationId\":\"" + bob + "\"}");
        // Carol's text goes to another conversation; bob's text and command go to this one.
        as(carol);
        h.call("sendText", "{\"conversationId\":\"" + me + "\",\"text\":\"from carol\"}");
        as(bob);
        h.call("sendText", "{\"conversationId\":\"" + me + "\",\"text\":\"reply\"}");
        h.call("sendCmd", "{\"conversationId\":\"" + me + "\",\"action\":\"ping\"}");
        as(me);
        // Only bob's text makes a row: his command adds none and carol's message stays out.
        assertEquals(1, list().getCount());
        assertEquals("reply", text(0));
        // The open chat keeps bob's conversation at zero unread, while carol's message stays
        // unread.
        assertEquals(0, EMClient.getInstance().chatManager().getConversation(bob).getUnreadMsgCount());
        assertEquals(1, EMClient.getInstance().chatManager().getConversation(carol).getUnreadMsgCount());
    }

    @Test
    public void aFailedSendOffersResendWhichSendsItAgain() {
        String me = ModuleHarness.user("me"), room = "room-" + me;
        h.login(me);
        UZModuleContext listener = h.call("addChatListener", "{}");
        // The chat room is never joined before the first send, so that send is expected to fail.
        open("{\"conversationId\":\"" + room + "\",\"chatType\":\"chatRoom\"}");
        send("anyone?");
        assertFalse(h.ret(listener, 1).optBoolean("state"));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ease_row_resend).getVisibility());
        // Joining the room, and waiting for that call's result, lets the resend go through.
        h.ret(h.call("joinChatroom", "{\"conversationId\":\"" + room + "\"}"), 1);
        // The click goes to the row attached to the list, not to a copy built by row().
        list().getChildAt(0).findViewById(R.id.ease_row_resend).performClick();
        h.settle();
        JSONObject ret = h.ret(listener, 2);
        assertTrue(ret.optBoolean("state"));
        assertEquals("chatRoom", ret.optJSONObject("message").optString("chatType"));
        // The list still holds one row after the resend, and that row's resend button is gone.
        assertEquals(1, list().getCount());
        assertEquals(View.GONE, row(0).findViewById(R.id.ease_row_resend).getVisibility());
    }

    @Test
    public void sendEnableFalseStopsTheSendAndTheSendListenerHearsEachTry() {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob");
        h.login(bob);
        h.login(me);
        // msgExt is set first so the successful send later carries ext k=v.
        h.call("configureChat", "{\"msgExt\":{\"k\":\"v\"}}");
        UZModuleContext sends = h.call("addSendListener", "{}");
        h.call("setSendEnable", "{\"enable\":false}");
        open("{\"conversationId\":\"" + bob + "\"}");
        send("blocked");
        // The send listener hears even the blocked try: status false, with the text it would have
        // sent.
        JSONObject ret = h.ret(sends, 1);
        assertFalse(ret.optBoolean("status"));
        assertEquals("blocked", ret.optJSONObject("message").optJSONObject("body").optString("text"));
        // Nothing is sent: no row, the field keeps its text and the conversation stays empty.
        assertEquals(0, list().getCount());
        assertEquals("blocked", field().getText().toString());
        assertTrue(EMClient.getInstance().chatManager().getConversation(bob).getAllMessages().isEmpty());
        h.call("setSendEnable", "{\"enable\":true}");
        // The field still holds the text, so pressing send again now goes through; the second
        // result has status true and the configured ext.
        screen.findViewById(R.id.ease_chat_send).performClick();
        h.settle();
        ret = h.ret(sends, 2);
        assertTrue(ret.optBoolean("status"));
        assertEquals("v", ret.optJSONObject("message").optJSONObject("ext").optString("k"));
        assertEquals("blocked", text(0));
    }

    @Test
    public void hiddenItemsLeaveTheInputMenu() {
        String me = ModuleHarness.user("me");
        h.login(me);
        open("{\"conversationId\":\"x" + me + "\"}");
        // With nothing hidden, the extend menu lists ids 1 to 4 and 11 to 14, eight in all.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 11L, 12L, 13L, 14L), items());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ease_chat_voice_toggle).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ease_chat_emoji).getVisibility());
        // The finished screen is destroyed by the next open's release, so only the new screen
        // reads the new settings.
        screen.finish();
        // Hide flags come partly from configureChat and partly, hideVideo and callishidden, from
        // the chat arguments; together they empty the menu and hide the voice and emoji buttons.
        h.call("configureChat", "{\"hideImage\":true,\"hideTaking\":true,\"hideLocation\":true,\"hideVideoRecord\":true,"
                + "\"hideSendFile\":true,\"hideEmoticon\":true,\"hideVoice\":true}");
        open("{\"conversationId\":\"x" + me + "\",\"hideVideo\":true,\"callishidden\":true}");
        assertTrue(items().isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.ease_chat_voice_toggle).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ease_chat_emoji).getVisibility());
    }

    @Test
    public void avatarsComeFromTheArgumentThenGroupAvatarThenConfigsThenTheDefault() throws Exception {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob"), carol = ModuleHarness.user("carol");
        // Three one-byte files whose paths the avatar rows must report back.
        String local = file("local.png", "a"), remote = file("remote.png", "b"), group = file("group.png", "c");
        h.login(carol);
        h.login(bob);
        h.login(me);
        // The group holds bob and carol; each then sends me one direct message and one group
        // message.
        String gid = h.ret(h.call("createGroup", "{\"name\":\"T\",\"invitees\":[\"" + bob + "\",\"" + carol + "\"]}"), 1)
                .optJSONObject("group").optString("groupId");
        for (String user : new String[]{bob, carol}) {
            as(user);
            h.call("sendText", "{\"conversationId\":\"" + me + "\",\"text\":\"hi\"}");
            h.call("sendText", "{\"conversationId\":\"" + gid + "\",\"chatType\":\"groupChat\",\"text\":\"hi\"}");
        }
        as(me);
        // With no avatar set by arguments or config, carol's row shows the default avatar
        // resource.
        open("{\"conversationId\":\"" + carol + "\"}");
        assertEquals(R.drawable.ease_default_avatar, shadowOf(avatar(0).getDrawable()).getCreatedFromResId());
        screen.finish();

        UZModuleContext taps = h.call("addAvatarListener", "{}");
        // local is the signed-in user's avatar and remote the peer's; size 30 is the avatar width
        // in dp.
        open("{\"conversationId\":\"" + bob + "\",\"avatar\":{\"local\":\"" + local + "\",\"remote\":\"" + remote + "\",\"size\":30}}");
        send("hello");
        // Row 0 is bob's incoming message with the remote avatar, row 1 my own with the local one,
        // sized UZUtility.dipToPix(30).
        assertEquals(remote, avatarPath(0));
        assertEquals(local, avatarPath(1));
        assertEquals(UZUtility.dipToPix(30), avatar(1).getLayoutParams().width);
        // A one-to-one chat hides the nickname line.
        assertEquals(View.GONE, row(0).findViewById(R.id.ease_row_nick).getVisibility());
        screen.finish();

        // This open passes no avatar argument, yet rows 0 and 2 still show remote and local, so
        // the earlier argument stays in use; avatarInfo overrides carol's avatar only.
        open("{\"conversationId\":\"" + gid + "\",\"chatType\":\"groupChat\",\"avatarInfo\":{\"" + carol + "\":\"" + group
                + "\"},\"nickname\":{\"" + carol + "\":\"Carol\"}}");
        send("all");
        assertEquals(remote, avatarPath(0));
        assertEquals(group, avatarPath(1));
        assertEquals(local, avatarPath(2));
        assertEquals("Carol", ((TextView) row(1).findViewById(R.id.ease_row_nick)).getText().toString());
        // Tapping carol's avatar reports her username to the avatar listener.
        list().getChildAt(1).findViewById(R.id.ease_row_avatar).performClick();
        assertEquals(carol, h.ret(taps, 1).optString("username"));
        // A long press on an avatar writes an @ mention of the nickname, with a trailing space,
        // into the field.
        list().getChildAt(1).findViewById(R.id.ease_row_avatar).performLongClick();
        assertEquals("@Carol ", field().getText().toString());
    }

    @Test
    public void emptyArgumentsFallBackToTheLastChatsThenTheConfiguredLook() {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob");
        h.login(me);
        // The configured navigation bar sets title, colors, status bar appearance, and the back
        // button's width and height in dp.
        h.call("configureChat", "{\"navigationBar\":{\"title\":\"Configured\",\"titleColor\":\"#ff0000\",\"bgColor\":\"#00ff00\","
                + "\"statusBarAppearance\":true,\"backWide\":30,\"backHigh\":20}}");
        // Arguments to the chat call win over the configured title.
        open("{\"conversationId\":\"" + bob + "\",\"callbg\":\"#0000ff\",\"navigationBar\":{\"title\":\"Direct\"}}");
        assertEquals("Direct", ((TextView) screen.findViewById(R.id.ease_chat_title)).getText().toString());
        screen.finish();
        // This screen is built from a bare Intent with userId and chatType 1, without the module
        // call, to show what it falls back to.
        screens.add(Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("userId", bob).putExtra("chatType", 1)).setup());
        screen = screens.get(screens.size() - 1).get();
        h.settle();
        TextView title = screen.findViewById(R.id.ease_chat_title);
        // The title and the list background #0000ff come from the previous chat's arguments; the
        // title color, bar color and back size come from configureChat.
        assertEquals("Direct", title.getText().toString());
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        assertEquals(0xFF00FF00, ((ColorDrawable) screen.findViewById(R.id.ease_chat_title_bar).getBackground()).getColor());
        assertEquals(0xFF0000FF, ((ColorDrawable) list().getBackground()).getColor());
        View back = screen.findViewById(R.id.ease_chat_back);
        assertEquals(UZUtility.dipToPix(30), back.getLayoutParams().width);
        assertEquals(UZUtility.dipToPix(20), back.getLayoutParams().height);
        // statusBarAppearance true turns on the light status bar flag.
        assertTrue((screen.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        back.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rightButtonStyleZeroOnlyAnswersAndAnotherStyleAlsoListsTheMenu() {
        String me = ModuleHarness.user("me");
        h.login(me);
        UZModuleContext taps = h.call("addRightButtonListener", "{}");
        // Style 0: a tap on the right button reports reason -1 and no popup appears.
        h.call("configureChat", "{\"rightButtonInfo\":{\"style\":0}}");
        open("{\"conversationId\":\"x" + me + "\"}");
        screen.findViewById(R.id.ease_chat_right).performClick();
        assertEquals(-1, h.ret(taps, 1).optInt("reason"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        screen.finish();
        // Style 1 also reports -1 on the tap, then shows a menu whose entries may be plain strings
        // or objects with a title.
        h.call("configureChat", "{\"rightButtonInfo\":{\"style\":1,\"menu\":[\"One\",{\"title\":\"Two\"}]}}");
        open("{\"conversationId\":\"x" + me + "\"}");
        screen.findViewById(R.id.ease_chat_right).performClick();
        assertEquals(-1, h.ret(taps, 2).optInt("reason"));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup entries = (ViewGroup) menu.getContentView();
        assertEquals("Two", ((TextView) entries.getChildAt(1)).getText().toString());
        // Picking entry 1 reports its index as the reason and closes the menu.
        entries.getChildAt(1).performClick();
        assertEquals(1, h.ret(taps, 3).optInt("reason"));
        assertFalse(menu.isShowing());
    }

    @Test
    public void groupTitleButtonsOpenDetailsHistoryAndThePushedDetailPage() {
        String me = ModuleHarness.user("me");
        h.login(me);
        String gid = h.ret(h.call("createGroup", "{\"name\":\"T\"}"), 1).optJSONObject("group").optString("groupId");
        String args = "{\"conversationId\":\"" + gid + "\",\"chatType\":\"groupChat\"}";
        open(args);
        // The history button stays hidden unless historyButtonInfo is configured.
        assertEquals(View.GONE, screen.findViewById(R.id.ease_chat_history).getVisibility());
        // In a group chat the right button starts GroupDetailsActivity with the group id.
        screen.findViewById(R.id.ease_chat_right).performClick();
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(gid, details.getStringExtra("groupId"));
        screen.finish();
        // With historyButtonInfo present and isPush true, history and details open as fragments in
        // this screen's container rather than as another activity.
        h.call("configureChat", "{\"historyButtonInfo\":{},\"rightButtonInfo\":{\"isPush\":true}}");
        open(args);
        screen.findViewById(R.id.ease_chat_history).performClick();
        h.settle();
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.container) instanceof HistoryFragment);
        // The history page is popped so the detail page can take the container.
        screen.getFragmentManager().popBackStackImmediate();
        screen.findViewById(R.id.ease_chat_right).performClick();
        h.settle();
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.container) instanceof GroupDetailFragment);
    }

    @Test
    public void extendItemsSendPicturesLocationVideoAndFileInTheConfiguredFonts() throws Exception {
        String me = ModuleHarness.user("me");
        h.login(me);
        // Location and storage permissions are granted so the location and video items run without
        // a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(1.5);
        here.setLongitude(2.25);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last known GPS fix, 1.5 and 2.25, is what the location item sends.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Videos serves this one-row cursor to the video picker; its duration of 75400 ms shows
        // later as 1:15.
        Videos.cursor = new MatrixCursor(new String[]{"_id", "_data", "duration", "_display_name"});
        Videos.cursor.addRow(new Object[]{1, file("clip.mp4", "v"), 75400L, "clip.mp4"});
        // Registering the provider under the authority "media" sends MediaStore queries to Videos.
        Robolectric.buildContentProvider(Videos.class).create("media");
        UZModuleContext records = h.call("addRecordButtonListener", "{}");
        // The text and location arguments set size in sp and color for text rows and location
        // rows.
        open("{\"conversationId\":\"x" + me + "\",\"text\":{\"size\":20,\"color\":\"#123456\"},\"location\":{\"size\":11,\"color\":\"#654321\"}}");
        ChatFragment chat = (ChatFragment) screen.getFragmentManager().findFragmentById(R.id.container);

        // Items run in turn. Picker results are handed back by hand with the request code each
        // uses: 2 for the camera bitmap, 3 for the gallery pick, 12 for the file.
        item(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        chat.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        item(2);
        assertEquals("image/*", shadowOf(screen).getNextStartedActivityForResult().intent.getType());
        chat.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file("pic.png", "p")))));
        item(3);
        // Item 4 adds no row; it reports the conversation to the record button listener.
        item(4);
        assertEquals("x" + me, h.ret(records, 1).optString("conversationId"));
        item(11);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The video picker is a real ImageGridActivity; tapping its first cell sets its result,
        // which is passed back to the chat screen.
        Activity picker = Robolectric.buildActivity(ImageGridActivity.class, pick.intent).setup().get();
        GridView grid = picker.findViewById(R.id.em_grid_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        item(12);
        assertEquals("*/*", shadowOf(screen).getNextStartedActivityForResult().intent.getType());
        chat.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file("doc.txt", "hello")))));
        h.settle();

        // Rows come in send order: camera picture, gallery picture, location, video, file, five in
        // all.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ease_row_image).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.ease_row_image).getVisibility());
        // Coordinates show with five decimals, so 1.5 becomes 1.50000.
        assertEquals("1.50000, 2.25000", text(2));
        // Size 11 sp times scaledDensity gives the pixel size the row's TextView reports.
        assertEquals(11f * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().scaledDensity, textView(2).getTextSize(), 0.01f);
        assertEquals(0xFF654321, textView(2).getCurrentTextColor());
        // 75400 ms is 75 whole seconds, shown as 1:15.
        assertEquals("Video 1:15", text(3));
        // The file holds "hello", 5 bytes, so its row reads 5 B.
        assertEquals("doc.txt (5 B)", text(4));
        assertEquals(5, list().getCount());
        send("styled");
        // The new text row takes the text style: 20 sp and #123456.
        assertEquals(20f * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().scaledDensity, textView(5).getTextSize(), 0.01f);
        assertEquals(0xFF123456, textView(5).getCurrentTextColor());
    }

    @Test
    public void holdToTalkSendsVoiceThatATapPlays() throws Exception {
        String me = ModuleHarness.user("me");
        h.login(me);
        // RECORD_AUDIO is granted so holding the speak button records without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open("{\"conversationId\":\"x" + me + "\"}");
        // The voice toggle brings up the speak button.
        screen.findViewById(R.id.ease_chat_voice_toggle).performClick();
        View speak = screen.findViewById(R.id.ease_chat_speak);
        assertEquals(View.VISIBLE, speak.getVisibility());
        long t = SystemClock.uptimeMillis();
        // Down and up 3000 ms apart, with the main looper idled 3 s between them, give a
        // three-second recording.
        speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        speak.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 5, 5, 0));
        h.settle();
        assertEquals("Voice 3 s", text(0));
        EMMessage voice = EMClient.getInstance().chatManager().getConversation("x" + me).getAllMessages().get(0);
        String path = ((EMVoiceMessageBody) voice.getBody()).getLocalUrl();
        // An empty file at the voice path plus a ShadowMediaPlayer entry of 3000 ms let the player
        // prepare it under Robolectric.
        new FileOutputStream(path).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Tapping the bubble starts playback, and the row then shows the playing state with the
        // same length.
        list().getChildAt(0).findViewById(R.id.ease_row_bubble).performClick();
        assertEquals("Playing 3 s", text(0));
    }

    @Test
    public void unsentTextIsKeptForItsConversationOnlyWithInputSave() {
        String me = ModuleHarness.user("me");
        h.login(me);
        // input true keeps unsent text per conversation.
        h.call("configureChat", "{\"input\":true}");
        open("{\"conversationId\":\"a" + me + "\"}");
        field().setText("draft");
        // The draft is left in the field and the screen is left by its back button.
        screen.findViewById(R.id.ease_chat_back).performClick();
        // Conversation b gets none of a's draft; reopening a brings "draft" back.
        open("{\"conversationId\":\"b" + me + "\"}");
        assertEquals("", field().getText().toString());
        open("{\"conversationId\":\"a" + me + "\"}");
        assertEquals("draft", field().getText().toString());
        // With input off, reopening a shows an empty field.
        h.call("configureChat", "{\"input\":false}");
        open("{\"conversationId\":\"a" + me + "\"}");
        assertEquals("", field().getText().toString());
    }

    @Test
    public void longPressOnAPictureSavesItAndOnTextOffersNothing() throws Exception {
        String me = ModuleHarness.user("me");
        h.login(me);
        open("{\"conversationId\":\"x" + me + "\"}");
        send("words");
        // A long press on a text bubble opens no popup.
        list().getChildAt(0).findViewById(R.id.ease_row_bubble).performLongClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        ChatFragment chat = (ChatFragment) screen.getFragmentManager().findFragmentById(R.id.container);
        // Request code 3 is the gallery result, which sends pic.png as row 1.
        chat.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file("pic.png", "p")))));
        h.settle();
        list().getChildAt(1).findViewById(R.id.ease_row_bubble).performLongClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's first entry is the save action.
        assertEquals("保存到相册", ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();
        // The save finishes off the main thread, so the looper is settled up to 20 times until a
        // toast appears.
        for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) {
            h.settle();
        }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSaveStillRunningWhenTheUserLeavesTheChatEndsSaved() throws Exception {
        String me = ModuleHarness.user("me");
        h.login(me);
        open("{\"conversationId\":\"x" + me + "\"}");
        ChatFragment chat = (ChatFragment) screen.getFragmentManager().findFragmentById(R.id.container);
        // A picture row is needed for the save entry to appear.
        chat.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file("pic.png", "p")))));
        h.settle();
        // an earlier save still holds the chat's one save thread
        CountDownLatch earlier = new CountDownLatch(1);
        // scheduledThreadPool is read by reflection so a blocking task can be queued ahead of the
        // save.
        ExecutorService saves = ReflectionHelpers.getField(chat, "scheduledThreadPool");
        saves.execute(() -> {
            try {
                earlier.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The save is asked for while the earlier task still holds the thread, so it waits in the
        // queue.
        list().getChildAt(0).findViewById(R.id.ease_row_bubble).performLongClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        // Every screen is destroyed before the queued save can run.
        release(true);
        earlier.countDown();
        // awaitTermination returns true only after the pool is shut down and all queued tasks, the
        // save included, have finished, so destroying the chat shuts the pool without dropping the
        // save.
        assertTrue(saves.awaitTermination(5, TimeUnit.SECONDS));
        h.settle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callRecordsAndRecallNoticesHaveTheirOwnRows() {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob");
        h.login(me);
        h.login(bob);
        // ext is a JSON string with is_voice_call true, which marks this text as a call record.
        h.call("sendText", "{\"conversationId\":\"" + me + "\",\"text\":\"2:05\",\"ext\":\"{\\\"is_voice_call\\\":true}\"}");
        // Keeping the message id lets bob recall "oops" later.
        String id = h.ret(h.call("sendText", "{\"conversationId\":\"" + me + "\",\"text\":\"oops\"}"), 1)
                .optJSONObject("message").optString("messageId");
        as(me);
        open("{\"conversationId\":\"" + bob + "\",\"nickname\":{\"" + bob + "\":\"Bob\"}}");
        // A call record row puts a prefix before the call text.
        assertEquals("[Voice call] 2:05", text(0));
        assertEquals("oops", text(1));
        as(bob);
        // Bob recalls his message while my chat is open.
        h.ret(h.call("recallMessage", "{\"messageId\":\"" + id + "\"}"), 1);
        as(me);
        // The recalled message keeps its place as row 1, now a notice naming bob by his nickname.
        assertEquals(2, list().getCount());
        assertEquals("Bob recalled a message", ((TextView) row(1).findViewById(R.id.ease_row_recall_text)).getText().toString());
    }

    // ---- helpers ----

    /** Opens the chat as the module does, after letting finished screens go (as Android would). */
    private void open(String json) {
        // Screens already finishing are destroyed first; screens still open are left as they are.
        release(false);
        h.call("chat", json);
        // The controller of the started screen is kept for release.
        screens.add(h.startNext(ChatActivity.class));
        screen = screens.get(screens.size() - 1).get();
    }

    /**
     * With all true every held screen is destroyed, otherwise only those finishing; removing
     * through the iterator keeps the loop valid while the list shrinks.
     */
    private void release(boolean all) {
        for (Iterator<ActivityController<ChatActivity>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<ChatActivity> controller = it.next();
            if (all || controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
            }
        }
    }

    private void as(String user) {
        // Logs out, then in as user, waiting on each call's first result so later calls run under
        // that account; the password is "pw-" plus the name.
        h.ret(h.call("logout", "{}"), 1);
        h.ret(h.call("login", "{\"username\":\"" + user + "\",\"password\":\"pw-" + user + "\"}"), 1);
    }

    private EditText field() {
        return screen.findViewById(R.id.ease_chat_edit);
    }

    private void send(String text) {
        field().setText(text);
        screen.findViewById(R.id.ease_chat_send).performClick();
        // Settling lets the send and the row update finish before anything is asserted.
        h.settle();
    }

    private ListView list() {
        return screen.findViewById(R.id.ease_chat_list);
    }

    /** A fresh view of row i, as the list would make it. */
    private View row(int i) {
        // A null convertView makes the adapter build a new row for position i, so checks read its
        // binding for that message; clicks use list().getChildAt instead, the attached row.
        return list().getAdapter().getView(i, null, list());
    }

    private TextView textView(int i) {
        return row(i).findViewById(R.id.ease_row_text);
    }

    private String text(int i) {
        return textView(i).getText().toString();
    }

    private ImageView avatar(int i) {
        return row(i).findViewById(R.id.ease_row_avatar);
    }

    private String avatarPath(int i) {
        // The path the avatar bitmap was decoded from, as Robolectric's bitmap shadow records it.
        return shadowOf(((BitmapDrawable) avatar(i).getDrawable()).getBitmap()).getCreatedFromPath();
    }

    private List<Long> items() {
        GridView menu = screen.findViewById(R.id.ease_chat_extend_menu);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            // Ids come in grid order, so hidden items are simply absent.
            ids.add(menu.getAdapter().getItemId(i));
        }
        return ids;
    }

    private void item(long id) {
        GridView menu = screen.findViewById(R.id.ease_chat_extend_menu);
        // No view is passed; the position is the id's index in the current menu.
        menu.performItemClick(null, items().indexOf(id), id);
        h.settle();
    }

    private static String file(String name, String content) throws Exception {
        // Writes into the app's files directory, replacing any file of that name, and returns the
        // absolute path; the content's byte count is the size a file row shows.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file.getAbsolutePath();
    }

    /** The device's videos, as MediaStore would list them. */
    public static class Videos extends ContentProvider {
        /**
         * Set by the test before any query; static so the provider instance Robolectric creates
         * can reach it.
         */
        static MatrixCursor cursor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns this same cursor, whatever the uri, projection, selection or
            // order.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
