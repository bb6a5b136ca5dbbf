/*
 * Drives the module's list screens as the engine would: the tests log users in through
 * ModuleHarness, send messages or build groups and contacts with jsmethod calls, ask the module to
 * open a screen, then start the recorded Activity themselves. Assertions read rows straight from
 * the laid-out children of the ListView, GridView or RecyclerView, so they check what is drawn,
 * not only adapter counts. Screens change through later module calls such as refreshChatList, or
 * through incoming messages. settle() runs between steps so the main looper and the module's
 * background threads can catch up before anything is read.
 */
package com.dorrobex.vuieasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.ui.ChatActivity;
import com.dorrobex.vuieasechat.ui.ChatListActivity;
import com.dorrobex.vuieasechat.ui.ContactsActivity;
import com.dorrobex.vuieasechat.ui.GroupDetailsActivity;
import com.hyphenate.easeui.Configs;
import com.hyphenate.util.DateUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** The conversation list, the contact list, group details and history search, opened as the module opens them. */
@RunWith(RobolectricTestRunner.class)
public class ListsScreensTest {
    /**
     * A new harness for every test instance, so each test gets its own host Activity, web view and
     * module, and the harness constructor puts the static settings back to their first values.
     */
    private final ModuleHarness h = new ModuleHarness();

    /** configureChat cannot unset its buttons; later tests in this JVM expect none. */
    @After
    public void forgetChatButtons() {
        Configs.rightButtonInfoJson = null;
        Configs.historyButtonInfo = null;
    }

    /**
     * JSONObject.quote adds the surrounding double quotes and escapes the content, so generated
     * user names drop straight into the hand-built JSON arguments.
     */
    private static String q(String s) {
        return JSONObject.quote(s);
    }

    /**
     * The cast is unchecked: id must name a TextView inside row, or this throws
     * ClassCastException, or NullPointerException when the row has no such view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the first count children, which are rows on screen, not adapter positions; if count
     * exceeds the children laid out, getChildAt returns null and text() throws.
     */
    private static List<String> column(View list, int id, int count) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            texts.add(text(((ViewGroup) list).getChildAt(i), id));
        }
        return texts;
    }

    private static boolean isDefaultAvatar(View row, int id) {
        // Robolectric's shadow remembers the resource a drawable was built from, so this is true
        // only when the image came from ease_default_avatar and not from a file or URL.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.ease_default_avatar;
    }

    /** Sends a text through the module; returns its server time. */
    private long send(String to, String chatType, String text) {
        // Waits for the first answer; the message object inside it carries the server timestamp
        // that the chat list later formats.
        JSONObject ret = h.ret(h.call("sendText", "{\"conversationId\":" + q(to) + ",\"chatType\":" + q(chatType) + ",\"text\":" + q(text) + "}"), 1);
        assertTrue(ret.optBoolean("status"));
        return ret.optJSONObject("message").optLong("timestamp");
    }

    /** Registers the users and makes the current user a group with them; returns its id. */
    private String group(String name, List<String> members) throws Exception {
        for (String member : members) {
            h.ret(h.call("easeRegister", "{\"username\":" + q(member) + ",\"password\":\"pw\"}"), 1);
        }
        // An empty list gives [], which makes a group holding only the current user.
        String invitees = new org.json.JSONArray(members).toString();
        return h.ret(h.call("createGroup", "{\"name\":" + q(name) + ",\"invitees\":" + invitees + "}"), 1).getJSONObject("group").getString("groupId");
    }

    /**
     * Takes the oldest Intent Robolectric recorded but did not start; every call consumes one, so
     * it must follow the click or call that started the Activity.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void chatListShowsPinnedFirstThenNewestWithNicknameAvatarColourAndOpensTheChat() throws Exception {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob"), carol = ModuleHarness.user("carol");
        // bob and carol log in once only so they exist as registered users; me logs in last so
        // every send below comes from me.
        h.login(bob);
        h.login(carol);
        h.login(me);
        // Only bob's send time is kept, because bob's row is the one whose time text is checked.
        long sent = send(bob, "chat", "to bob");
        send(carol, "chat", "to carol");
        // The group has no invitees, yet it still becomes a conversation once a message is sent to
        // it.
        String team = group("Team", new ArrayList<String>());
        send(team, "groupChat", "to team");
        // Pins bob, whose message is the oldest, and gives his row a red background.
        h.call("setConversationToTop", "{\"conversationId\":" + q(bob) + ",\"isTop\":true,\"bg\":\"#ff0000\"}");
        // A real 4x4 PNG on disk, since the avatar is loaded from a file path only when that file
        // exists.
        File png = File.createTempFile("avatar", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);

        // Both maps are keyed by user name: bob gets a nickname but no avatar and carol an avatar
        // but no nickname, so each row exercises one fallback.
        h.call("chatList", "{\"navigationBar\":{\"title\":\"Chats\",\"titleColor\":\"#0000ff\",\"bgColor\":\"#00ff00\"},"
                + "\"avatar\":{" + q(carol) + ":" + q(png.getPath()) + "},\"nickname\":{" + q(bob) + ":\"Bobby\"}}");
        Activity screen = h.startNext(ChatListActivity.class).get();

        TextView title = screen.findViewById(R.id.ease_title_text);
        assertEquals("Chats", title.getText().toString());
        // Hex colours come back as opaque ARGB ints: "#0000ff" becomes 0xff0000ff.
        assertEquals(0xff0000ff, title.getCurrentTextColor());
        assertEquals(0xff00ff00, ((ColorDrawable) screen.findViewById(R.id.ease_list_title_bar).getBackground()).getColor());
        ListView list = screen.findViewById(R.id.ease_list_view);
        assertEquals(3, list.getAdapter().getCount());
        // The pinned bob leads, then the rest by newest message: team was sent after carol, so
        // Team comes before carol, who has no nickname and shows her user name.
        assertEquals(List.of("Bobby", "Team", carol), column(list, R.id.ease_list_name, 3));
        assertEquals(List.of("to bob", "to team", "to carol"), column(list, R.id.ease_list_message, 3));
        View bobRow = list.getChildAt(0), carolRow = list.getChildAt(2);
        // The unpinned carol gets a white background, so bg affects only the pinned row.
        assertEquals(0xffff0000, ((ColorDrawable) bobRow.getBackground()).getColor());
        assertEquals(0xffffffff, ((ColorDrawable) carolRow.getBackground()).getColor());
        // The time text is DateUtils' formatting of the sent message's server timestamp.
        assertEquals(DateUtils.getTimestampString(new Date(sent)), text(bobRow, R.id.ease_list_time));
        assertTrue(isDefaultAvatar(bobRow, R.id.ease_list_avatar));
        ImageView carolAvatar = carolRow.findViewById(R.id.ease_list_avatar);
        // Carol's avatar is a bitmap decoded from the PNG path, which the bitmap's shadow
        // remembers.
        assertEquals(png.getPath(), shadowOf(((BitmapDrawable) carolAvatar.getDrawable()).getBitmap()).getCreatedFromPath());

        // Clicks the second row, the group, with position and id both 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(team, chat.getStringExtra("userId"));
        // The group conversation reaches ChatActivity as chatType 2, and the list's navigation
        // title travels on as the title extra.
        assertEquals(2, chat.getIntExtra("chatType", 0));
        assertEquals("Chats", chat.getStringExtra("title"));
        png.delete();
    }

    @Test
    public void chatListReloadsOnNewMessageAndOnRefreshChatList() {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob"), carol = ModuleHarness.user("carol");
        h.login(carol);
        h.login(bob);
        h.login(me);
        send(bob, "chat", "first");
        send(carol, "chat", "second");
        h.call("chatList", "{}");
        Activity screen = h.startNext(ChatListActivity.class).get();
        ListView list = screen.findViewById(R.id.ease_list_view);
        // carol received the last message, so she comes first; with no nickname map, rows show
        // user names.
        assertEquals(List.of(carol, bob), column(list, R.id.ease_list_name, 2));
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.ease_list_unread).getVisibility());

        // bob answers twice while the list shows: the message arrives at my next login
        h.login(bob);
        send(me, "chat", "one");
        // The image path does not exist, yet the send still answers, and the list later shows the
        // message as [Image].
        h.ret(h.call("sendImage", "{\"conversationId\":" + q(me) + ",\"path\":\"/no/such.png\"}"), 1);
        h.login(me);
        h.settle();
        // bob now has the newest message and moves above carol on the screen already shown, with
        // no refresh call.
        assertEquals(List.of(bob, carol), column(list, R.id.ease_list_name, 2));
        assertEquals("[Image]", text(list.getChildAt(0), R.id.ease_list_message));
        // Two unread messages, the text and the image, shown as "2" with the badge made visible.
        assertEquals("2", text(list.getChildAt(0), R.id.ease_list_unread));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ease_list_unread).getVisibility());

        // pinning sends no message: only refreshChatList shows it
        h.call("setConversationToTop", "{\"conversationId\":" + q(carol) + ",\"isTop\":true}");
        // Right after pinning, the order is unchanged.
        assertEquals(List.of(bob, carol), column(list, R.id.ease_list_name, 2));
        h.call("refreshChatList", "{}");
        assertEquals(List.of(carol, bob), column(list, R.id.ease_list_name, 2));
    }

    @Test
    public void contactsListSortsByShownNameRefreshesAndOpensTheChat() throws Exception {
        String me = ModuleHarness.user("me"), zed = ModuleHarness.user("zed"), amy = ModuleHarness.user("amy"), bo = ModuleHarness.user("bo");
        // The friends must exist before addContact can reach them.
        for (String friend : new String[]{zed, amy, bo}) {
            h.login(friend);
        }
        h.login(me);
        for (String friend : new String[]{zed, amy, bo}) {
            h.ret(h.call("addContact", "{\"name\":" + q(friend) + "}"), 1);
        }
        // Only zed and amy approve; bo's request stays pending, so bo is not a contact yet.
        for (String friend : new String[]{zed, amy}) {
            h.login(friend);
            h.ret(h.call("approveFriendRequest", "{\"name\":" + q(me) + "}"), 1);
        }
        h.login(me);
        File png = File.createTempFile("avatar", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        h.call("contactsList", "{\"navigationBar\":{\"title\":\"Friends\"},\"avatar\":{" + q(amy) + ":" + q(png.getPath()) + "},"
                + "\"nickname\":{" + q(zed) + ":\"Aaron\"}}");
        Activity screen = h.startNext(ContactsActivity.class).get();
        // Settles once more before reading rows, beyond the settle startNext already ran.
        h.settle();

        assertEquals("Friends", ((TextView) screen.findViewById(R.id.ease_title_text)).getText().toString());
        ListView list = screen.findViewById(R.id.ease_list_view);
        // Sorting uses the shown name: zed appears as Aaron and so comes before amy, though by
        // user name he would be last.
        assertEquals(List.of("Aaron", amy), column(list, R.id.ease_list_name, 2));
        // Aaron (zed) has a nickname but no avatar entry, so he gets the default; amy has a file
        // on disk.
        assertTrue(isDefaultAvatar(list.getChildAt(0), R.id.ease_list_avatar));
        assertFalse(isDefaultAvatar(list.getChildAt(1), R.id.ease_list_avatar));

        h.login(bo);
        h.ret(h.call("approveFriendRequest", "{\"name\":" + q(me) + "}"), 1);
        h.login(me);
        // bo's approval shows only after refreshContactsList.
        h.call("refreshContactsList", "{}");
        h.settle();
        assertEquals(List.of("Aaron", amy, bo), column(list, R.id.ease_list_name, 3));

        // Row 0 shows Aaron but opens the chat with the user name zed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(zed, chat.getStringExtra("userId"));
        png.delete();
    }

    @Test
    public void theListScreensStayWhenTheModuleOpensThemAgainAsANewIntent() {
        h.login(ModuleHarness.user("me"));
        h.call("chatList", "{}");
        ActivityController<ChatListActivity> chats = h.startNext(ChatListActivity.class);
        // A second chatList while the screen is up records another Intent; delivering it as a new
        // intent must leave the open screen in place rather than finish it.
        h.call("chatList", "{}");
        chats.newIntent(nextStarted());
        assertFalse(chats.get().isFinishing());
        h.call("contactsList", "{}");
        ActivityController<ContactsActivity> contacts = h.startNext(ContactsActivity.class);
        h.call("contactsList", "{}");
        contacts.newIntent(nextStarted());
        assertFalse(contacts.get().isFinishing());
    }

    @Test
    public void groupDetailsFromTheChatShowOwnerFirstWithoutNicknames() throws Exception {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob"), eve = ModuleHarness.user("eve");
        h.login(me);
        String team = group("Team", List.of(bob, eve));
        Configs.rightButtonInfoJson = null; // no configureChat rightButtonInfo: the button opens the details
        Configs.chat_nickname = null;       // no chat has given nicknames
        // With no rightButtonInfo, the chat's right button starts GroupDetailsActivity.
        h.call("chat", "{\"conversationId\":" + q(team) + ",\"chatType\":\"groupChat\"}");
        h.startNext(ChatActivity.class).get().findViewById(R.id.ease_chat_right).performClick();
        Activity details = h.startNext(GroupDetailsActivity.class).get();
        h.settle();

        assertEquals("Team", ((TextView) details.findViewById(R.id.ease_title_text)).getText().toString());
        // Three members: the owner me plus the two invitees.
        assertEquals("Group members(3)", ((TextView) details.findViewById(R.id.tv_group_member_count)).getText().toString());
        GridView grid = details.findViewById(R.id.gv_group_member);
        // The owner comes first, and with chat_nickname null every member shows the user name.
        assertEquals(List.of(me, bob, eve), column(grid, R.id.tv_nickname, 3));

        // Send message finishes the details screen, returning to the chat beneath it.
        details.findViewById(R.id.tv_send_msg).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void pushedGroupDetailPagesAllMembersInFiveColumnsOwnerFirst() throws Exception {
        String me = ModuleHarness.user("me");
        List<String> members = new ArrayList<>();
        // 22 distinct members, as user("m") appends a new counter value each time.
        for (int i = 0; i < 22; i++) {
            members.add(ModuleHarness.user("m"));
        }
        h.login(me);
        String big = group("Big", members);
        // isPush shows the details inside ChatActivity instead of a new Activity, which is why the
        // grid is looked up on chat.
        h.call("configureChat", "{\"rightButtonInfo\":{\"isPush\":true}}");
        h.call("chat", "{\"conversationId\":" + q(big) + ",\"chatType\":\"groupChat\",\"navigationBar\":{\"title\":\"Big\"},"
                + "\"nickname\":{" + q(members.get(0)) + ":\"First\"}}");
        Activity chat = h.startNext(ChatActivity.class).get();
        chat.findViewById(R.id.ease_chat_right).performClick();
        // Settles twice so the member list has time to fill the grid.
        h.settle();
        h.settle();

        RecyclerView grid = chat.findViewById(R.id.rv_groupdetail);
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // 23 items are the 22 invitees plus the owner; in five columns that makes five rows, the
        // last holding three.
        assertEquals(23, grid.getAdapter().getItemCount());
        // The owner first, then the invitees with the chat's nickname map applied, so
        // members.get(0) shows as First.
        assertEquals(List.of(me, "First", members.get(1)), column(grid, R.id.tv_name, 3));
        assertEquals("Big", ((TextView) chat.findViewById(R.id.tv_group_name)).getText().toString());

        // Back removes the pushed page, so rv_groupdetail is no longer in the chat's view tree.
        chat.findViewById(R.id.durian_back_image).performClick();
        h.settle();
        assertNull(chat.findViewById(R.id.rv_groupdetail));
    }

    @Test
    public void pushedDetailPageOfAChatRoomShowsNoMembersAndNothingCrashes() {
        String me = ModuleHarness.user("me");
        h.login(me);
        h.call("configureChat", "{\"rightButtonInfo\":{\"isPush\":true}}");
        // A chat room id made from the user name, so no group exists with that id.
        h.call("chat", "{\"conversationId\":" + q("room-" + me) + ",\"chatType\":\"chatRoom\"}");
        Activity chat = h.startNext(ChatActivity.class).get();
        // Uncaught exceptions on any thread are collected rather than ending the run, so a crash
        // in background work becomes a plain assertion failure.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            chat.findViewById(R.id.ease_chat_right).performClick();
            h.settle();
            h.settle();
        } finally {
            // Restored even if a click throws, so later tests in this JVM keep the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
        // A chat room yields no members, and the grid stays empty.
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.rv_groupdetail)).getAdapter().getItemCount());
        chat.findViewById(R.id.durian_back_image).performClick();
        h.settle();
    }

    @Test
    public void historySearchListsMatchesAndHighlightsTheWord() throws Exception {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob");
        h.login(bob);
        h.login(me);
        // Two of the three texts contain hello in some case; bye must not match.
        send(bob, "chat", "Hello team, hello all");
        send(bob, "chat", "bye");
        send(bob, "chat", "hello again");
        h.call("configureChat", "{\"historyButtonInfo\":{}}");
        // The nickname map names me, the sender of all three messages, so result rows show Me.
        h.call("chat", "{\"conversationId\":" + q(bob) + ",\"nickname\":{" + q(me) + ":\"Me\"}}");
        Activity chat = h.startNext(ChatActivity.class).get();
        // The history button exists because configureChat set historyButtonInfo.
        chat.findViewById(R.id.ease_chat_history).performClick();
        h.settle();
        ((TextView) chat.findViewById(R.id.history_search)).setText("hello");
        chat.findViewById(R.id.history_submit).performClick();
        h.settle();
        h.settle();

        RecyclerView results = chat.findViewById(R.id.rv_history);
        assertEquals(2, results.getAdapter().getItemCount());
        // Matching ignores case, and results come in send order, oldest first.
        assertEquals(List.of("Hello team, hello all", "hello again"), column(results, R.id.message, 2));
        assertEquals(List.of("Me", "Me"), column(results, R.id.name, 2));
        Spanned first = (Spanned) ((TextView) results.getChildAt(0).findViewById(R.id.message)).getText();
        List<String> highlighted = new ArrayList<>();
        // Collects the text under each ForegroundColorSpan: both words in the first message are
        // marked in separate spans and keep their own case.
        for (ForegroundColorSpan span : first.getSpans(0, first.length(), ForegroundColorSpan.class)) {
            highlighted.add(first.subSequence(first.getSpanStart(span), first.getSpanEnd(span)).toString());
        }
        assertEquals(List.of("Hello", "hello"), highlighted);

        ((TextView) chat.findViewById(R.id.history_search)).setText("");
        chat.findViewById(R.id.history_submit).performClick();
        assertEquals(0, results.getAdapter().getItemCount());
        chat.findViewById(R.id.durian_back_image).performClick();
        h.settle();
    }

    @Test
    public void aSecondSearchChangesTheShownResultsOnlyOnTheMainThread() throws Exception {
        String me = ModuleHarness.user("me"), bob = ModuleHarness.user("bob");
        h.login(bob);
        h.login(me);
        // 20 texts match "hello" and one does not, so the second search shrinks the results from
        // 20 to 1.
        for (int i = 0; i < 20; i++) {
            send(bob, "chat", "hello " + i);
        }
        send(bob, "chat", "bye");
        h.call("configureChat", "{\"historyButtonInfo\":{}}");
        h.call("chat", "{\"conversationId\":" + q(bob) + "}");
        Activity chat = h.startNext(ChatActivity.class).get();
        chat.findViewById(R.id.ease_chat_history).performClick();
        h.settle();
        TextView field = chat.findViewById(R.id.history_search);
        field.setText("hello");
        chat.findViewById(R.id.history_submit).performClick();
        h.settle();
        h.settle();
        RecyclerView results = chat.findViewById(R.id.rv_history);
        assertEquals(20, results.getAdapter().getItemCount());

        field.setText("bye");
        chat.findViewById(R.id.history_submit).performClick();
        Thread.sleep(200); // the search ends before the main thread moves on: the user scrolls the old results
        // Scrolls while the adapter still holds the 20 old results; the single new result shows
        // only after settle has run the main looper.
        results.scrollBy(0, 5000);
        h.settle();
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals(List.of("bye"), column(results, R.id.message, 1));
    }
}
