/*
 * Drives module methods by name through ModuleHarness and checks the JSON each one answers with,
 * one test per area: accounts, auto-accept, sending, receiving and recall, receipts,
 * conversations, contacts, groups, chat rooms and notifications. Each test logs users in with
 * h.login, makes calls as the logged-in user, and then logs in as another user so that the
 * listener contexts registered earlier collect that user's events. Listener contexts are kept
 * across these switches, so later asserts read every answer they have had through rets, heard and
 * messages. Order matters throughout: listeners are added before the actions they must hear, and
 * the recipient logs in after the sender acts.
 */
package com.dorrobex.vuieasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.hyphenate.chat.EMClient;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** One test per group of module methods, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own harness and
     * its own user names.
     */
    private final ModuleHarness h = new ModuleHarness();
    /**
     * Names come from ModuleHarness.user, so asserts compare against these fields and never
     * against the literal words.
     */
    private final String ann = ModuleHarness.user("ann");
    private final String bob = ModuleHarness.user("bob");
    private final String cat = ModuleHarness.user("cat");

    /** Registers and logs in each user in turn; the last stays logged in. */
    void logins(String... users) {
        // Order matters: logins(bob, ann) leaves ann logged in to act, while bob already exists to
        // receive what she sends.
        for (String user : users) {
            h.login(user);
        }
    }

    /** Calls method with JSON written with single quotes. */
    UZModuleContext call(String method, String json) {
        // Every single quote becomes a double quote, so values passed this way must not contain an
        // apostrophe.
        return h.call(method, json.replace('\'', '"'));
    }

    JSONObject ret(UZModuleContext context) {
        // The tests read index 1 as the first answer and index 2 as the next, so this ignores any
        // later answers.
        return h.ret(context, 1);
    }

    void ok(UZModuleContext context) {
        // The whole ret is the failure message, so a false status shows what the module answered.
        assertTrue(ret(context).toString(), ret(context).optBoolean("status"));
    }

    /** The rets of every answer the context has had. */
    static List<JSONObject> rets(UZModuleContext context) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject answer : context.getAnswers()) {
            // Answers keep their arrival order, so the list can be matched against the order of
            // actions.
            list.add(answer.optJSONObject("ret"));
        }
        return list;
    }

    /** Whether a listener heard state with key = value. */
    static boolean heard(UZModuleContext listener, String state, String key, String value) {
        for (JSONObject ret : rets(listener)) {
            // Both the state and the named field must match exactly; a listener hearing the same
            // state for another id does not count.
            if (state.equals(ret.optString("state")) && value.equals(ret.optString(key))) {
                return true;
            }
        }
        return false;
    }

    /** The messages a message listener heard, one list per answer, flattened. */
    static List<JSONObject> messages(UZModuleContext listener) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ret : rets(listener)) {
            JSONArray array = ret.optJSONArray("messages");
            // Answers without a messages array add nothing, and the result keeps arrival order, so
            // index 0 is the first message heard.
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(array.optJSONObject(i));
            }
        }
        return list;
    }

    static String id(JSONObject sendAnswer) {
        // Reads the id from the message object carried by a send answer, for later lookups, acks
        // and recalls.
        return sendAnswer.optJSONObject("message").optString("messageId");
    }

    JSONObject body(UZModuleContext send) {
        JSONObject ret = ret(send);
        // Checking status first makes a failed send fail here with its full ret, not later as a
        // null body.
        assertTrue(ret.toString(), ret.optBoolean("status"));
        return ret.optJSONObject("message").optJSONObject("body");
    }

    static File file(String path, String text) throws Exception {
        File file = new File(path);
        // Creates the missing parent folders, such as fs/m under the files dir, before the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void accountsConnectAndDisconnect() {
        // The logout runs only when the client already has a current user, so the login below
        // starts from a logged-out client.
        h.call("test", "{}");
        if (EMClient.getInstance().getCurrentUser() != null) {
            ret(h.call("logout", "{}"));
        }
        ok(call("easeRegister", "{'username':'" + ann + "','password':'pw'}"));
        ok(call("login", "{'username':'" + ann + "','password':'pw'}"));
        // Both listeners are added after the first login, so their first answers come from the
        // logout and login that follow.
        UZModuleContext connection = h.call("addConnectionListener", "{}");
        UZModuleContext account = h.call("addAccountListener", "{}");

        ok(h.call("logout", "{}"));
        ok(call("login", "{'username':'" + ann + "','password':'pw'}"));

        // Answer 1 is the logout's disconnected state and answer 2 the next login's connected
        // state.
        assertEquals("disconnected", h.ret(connection, 1).optString("state"));
        assertEquals("connected", h.ret(connection, 2).optString("state"));
        assertEquals("a plain logout is no account event", 0, account.getAnswers().size());
    }

    @Test
    public void autoAcceptSettingsTakeFriendAndGroupInvitationsOnArrival() {
        // Bob is registered first; ann stays logged in and sends both invitations to him.
        logins(bob, ann);
        UZModuleContext contacts = h.call("addContactListener", "{}");
        UZModuleContext groups = h.call("addGroupListener", "{}");
        // The settings are made before the invitations go out, and no accept call follows
        // anywhere, so the asserts after bob logs in rely on these settings alone.
        call("setAutoAcceptFriendInvitation", "{'isAutoAcceptFriendInvitation':true}");
        ok(call("setAutoAcceptGroupInvitation", "{'isAutoAcceptGroupInvitation':true}"));
        ret(call("addContact", "{'name':'" + bob + "'}"));
        // ownerInvite with IsInviteNeedConfirm set asks bob to confirm, so didJoinGroup can only
        // come from the auto-accept setting.
        String group = ret(call("createGroup", "{'name':'g','style':'ownerInvite','IsInviteNeedConfirm':true,'invitees':['" + bob + "']}"))
                .optJSONObject("group").optString("groupId");

        // Listeners registered while ann was logged in still collect answers once bob logs in.
        h.login(bob);

        assertTrue(heard(contacts, "friendshipDidAddByUser", "username", ann));
        assertTrue(heard(groups, "didJoinGroup", "groupId", group));
        // Run as bob, the contact list holds ann alone.
        assertEquals("[\"" + ann + "\"]", ret(h.call("getContacts", "{}")).optJSONArray("list").toString());
    }

    @Test
    public void sentMessagesAnswerAndReachTheRecipient() throws Exception {
        logins(bob, ann);
        // The chat listener answers once per send, which is why seven sends give seven answers
        // below.
        UZModuleContext status = h.call("addChatListener", "{}");
        // Separate listeners by name: cmd messages reach cmdReceive, the other six reach receive.
        UZModuleContext receive = call("addMessageListener", "{'name':'receive'}");
        UZModuleContext cmd = call("addMessageListener", "{'name':'cmdReceive'}");
        String files = h.host.getFilesDir().getAbsolutePath();
        file(files + "/fs/m/p.png", "png");
        file(files + "/widget/res/doc.txt", "doc");
        String voice = file(files + "/v.amr", "amr").getPath();
        String to = "'conversationId':'" + bob + "'";

        // The ext mixes a boolean, a number, an object and an array so that each JSON type is
        // checked on the way back.
        JSONObject text = ret(call("sendText", "{" + to + ",'text':'hi','ext':{'flag':true,'n':3,'o':{'k':'v'},'a':[1]}}"));
        JSONObject ext = text.optJSONObject("message").optJSONObject("ext");
        assertEquals(Boolean.TRUE, ext.opt("flag"));
        assertEquals(3, ext.optInt("n"));
        assertEquals("v", ext.optJSONObject("o").optString("k"));
        assertEquals(1, ext.optJSONArray("a").length());
        assertEquals("hi", text.optJSONObject("message").optJSONObject("body").optString("text"));
        JSONObject image = body(call("sendImage", "{" + to + ",'path':'fs://m/p.png'}"));
        assertEquals(files + "/fs/m/p.png", image.optString("localPath"));
        assertFalse(image.optString("remotePath").isEmpty());
        JSONObject location = body(call("sendLocation", "{" + to + ",'address':'Main St','latitude':52.5,'longitude':13.4}"));
        // A delta of 0 demands the exact latitude sent.
        assertEquals(52.5, location.optDouble("latitude"), 0);
        assertEquals("Main St", location.optString("address"));
        JSONObject sound = body(call("sendVoice", "{" + to + ",'path':'" + voice + "','length':7}"));
        assertEquals(voice, sound.optString("localPath"));
        assertEquals(7, sound.optInt("duration"));
        JSONObject video = body(call("sendVideo", "{" + to + ",'path':'" + voice + "','thumbPath':'fs://m/p.png','length':12}"));
        assertEquals(12, video.optInt("duration"));
        assertEquals(files + "/fs/m/p.png", video.optString("thumbnailLocalPath"));
        JSONObject doc = body(call("sendFile", "{" + to + ",'path':'widget://res/doc.txt'}"));
        assertEquals(files + "/widget/res/doc.txt", doc.optString("localPath"));
        assertEquals("doc.txt", doc.optString("displayName"));
        assertEquals("poke", body(call("sendCmd", "{" + to + ",'action':'poke'}")).optString("action"));
        // Seven sends: text, image, location, voice, video, file and cmd.
        assertEquals(7, status.getAnswers().size());
        for (JSONObject ret : rets(status)) {
            assertTrue(ret.toString(), ret.optBoolean("state"));
        }

        // Logging in as bob is what delivers ann's messages to the listeners.
        h.login(bob);

        List<JSONObject> received = messages(receive);
        // Six, not seven, because the cmd message reaches only the cmdReceive listener.
        assertEquals(6, received.size());
        // Types are listed in send order, so this also checks that delivery keeps that order.
        String[] types = {"text", "image", "location", "voice", "video", "file"};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], received.get(i).optJSONObject("body").optString("type"));
            assertEquals("receive", received.get(i).optString("direction"));
            // On bob's side the conversation is named after the sender, ann.
            assertEquals(ann, received.get(i).optString("conversationId"));
        }
        assertEquals(Boolean.TRUE, received.get(0).optJSONObject("ext").opt("flag"));
        assertEquals("poke", messages(cmd).get(0).optJSONObject("body").optString("action"));
    }

    @Test
    public void receivedMessagesLoadDownloadAndRecall() throws Exception {
        logins(bob, ann);
        // The file holds the text png, which the attachment download must bring back unchanged.
        String picture = file(h.host.getFilesDir() + "/p.png", "png").getPath();
        String image = id(ret(call("sendImage", "{'conversationId':'" + bob + "','path':'" + picture + "'}")));
        String text = id(ret(call("sendText", "{'conversationId':'" + bob + "','text':'oops'}")));
        h.login(bob);

        JSONObject loaded = ret(call("loadMessageWithId", "{'conversationId':'" + ann + "','messageId':'" + image + "'}"));
        // Looked up in cat's conversation, where it is not held, the message comes back as an
        // empty object rather than missing.
        assertEquals("{}", ret(call("loadMessageWithId", "{'conversationId':'" + cat + "','messageId':'" + image + "'}")).optJSONObject("message").toString());
        // An image attachment stays pending until downloadMessageAttachments runs.
        assertEquals("pending", loaded.optJSONObject("message").optJSONObject("body").optString("downloadStatus"));
        JSONObject thumb = body(call("downloadMessageThumbnail", "{'messageId':'" + image + "'}"));
        assertEquals("successed", thumb.optString("thumbnailDownloadStatus"));
        assertTrue(new File(thumb.optString("thumbnailLocalPath")).isFile());
        JSONObject attachment = body(call("downloadMessageAttachments", "{'messageId':'" + image + "'}"));
        assertEquals("successed", attachment.optString("downloadStatus"));
        // The downloaded bytes match the png text written above.
        assertEquals("png", new String(Files.readAllBytes(new File(attachment.optString("localPath")).toPath())));

        h.login(ann);
        // Only the sender, ann, recalls, so the login switches back to her first.
        ok(call("recallMessage", "{'conversationId':'" + bob + "','messageId':'" + text + "'}"));
        h.login(bob);
        // Of the two messages ann sent, the recalled text is gone: 2 - 1 = 1.
        assertEquals(1, ret(call("getConversationsById", "{'conversationId':'" + ann + "'}")).optJSONArray("messages").length());
    }

    @Test
    public void listenersHearReceiptsChangesAndStopWhenRemoved() {
        logins(bob, ann);
        UZModuleContext read = call("addMessageListener", "{'name':'read'}");
        UZModuleContext deliver = call("addMessageListener", "{'name':'deliver'}");
        UZModuleContext change = call("addMessageListener", "{'name':'msgChange'}");
        UZModuleContext conversations = call("addMessageListener", "{'name':'conversationListDidUpdate'}");
        String id = id(ret(call("sendText", "{'conversationId':'" + bob + "','text':'hi'}")));
        // msgChange answers during the send itself, before any login switch.
        assertEquals(id, messages(change).get(0).optString("messageId"));
        assertEquals("successed", messages(change).get(0).optString("status"));
        // The count is taken before removal; the equal count at the end proves the removed
        // listener heard nothing after it.
        int updates = conversations.getAnswers().size();
        assertTrue(updates > 0);
        call("removeMessageListener", "{'name':'conversationListDidUpdate'}");

        h.login(bob);
        // The read ack is sent by bob, the recipient, for the message ann sent.
        JSONObject ack = ret(call("sendMessageReadAck", "{'conversationId':'" + ann + "','messageId':'" + id + "'}"));
        assertTrue(ack.optJSONObject("message").optBoolean("isReadAcked"));
        // Switching back to ann delivers the deliver and read acks to her listeners.
        h.login(ann);

        assertTrue(messages(deliver).get(0).optBoolean("isDeliverAcked"));
        assertEquals(id, messages(read).get(0).optString("messageId"));
        assertTrue(messages(read).get(0).optBoolean("isReadAcked"));
        assertEquals(updates, conversations.getAnswers().size());
    }

    @Test
    public void conversationsPageMarkAndDelete() {
        logins(bob, ann);
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            // Messages t0, t1, t2 are sent in order, so ids[2] is the latest.
            ids[i] = id(ret(call("sendText", "{'conversationId':'" + bob + "','text':'t" + i + "'}")));
        }
        h.login(bob);
        String conv = "'conversationId':'" + ann + "'";

        JSONObject conversation = ret(call("getConversation", "{" + conv + "}")).optJSONObject("conversation");
        assertEquals(3, conversation.optInt("unreadMessagesCount"));
        assertEquals(ids[2], conversation.optJSONObject("latestMessage").optString("messageId"));
        // Extra keys besides conversationId and isTop go into ext along with isTop.
        ok(call("setConversationToTop", "{" + conv + ",'isTop':true,'bg':'#fff'}"));
        // The ext string keeps isTop then bg and holds no conversationId.
        assertEquals("{\"isTop\":true,\"bg\":\"#fff\"}",
                ret(call("getConversation", "{" + conv + "}")).optJSONObject("conversation").optString("ext"));
        assertEquals(3, ret(call("getConversationsById", "{" + conv + "}")).optJSONArray("messages").length());
        // Starting from ids[2] with page size 1 gives the one message before it, ids[1]; the start
        // message is not included.
        JSONArray older = ret(call("loadMessageFromDB", "{" + conv + ",'startMsgId':'" + ids[2] + "','pagesize':1}")).optJSONArray("messages");
        assertEquals(1, older.length());
        assertEquals(ids[1], older.optJSONObject(0).optString("messageId"));
        // With 3 messages and page size 2, the first page holds 2 and its cursor starts the next
        // page.
        JSONObject page = ret(call("fetchHistoryMessagesFromServer", "{" + conv + ",'pagesize':2}"));
        assertEquals(2, page.optJSONArray("messages").length());
        page = ret(call("fetchHistoryMessagesFromServer", "{" + conv + ",'pagesize':2,'startMsgId':'" + page.optString("cursor") + "'}"));
        // The second page holds the remaining message, ids[0], and its empty cursor marks the end.
        assertEquals(ids[0], page.optJSONArray("messages").optJSONObject(0).optString("messageId"));
        assertEquals("", page.optString("cursor"));

        // Marking ids[2] read drops the unread count from 3 to 2.
        ret(call("markMessageAsRead", "{" + conv + ",'type':'chat','messageId':'" + ids[2] + "'}"));
        assertEquals(2, ret(call("getConversation", "{" + conv + "}")).optJSONObject("conversation").optInt("unreadMessagesCount"));
        ret(call("markAllMessagesAsRead", "{" + conv + ",'type':'chat'}"));
        JSONArray all = ret(h.call("getAllConversations", "{}")).optJSONArray("conversations");
        assertEquals(1, all.length());
        assertEquals(0, all.optJSONObject(0).optInt("unreadMessagesCount"));
        assertEquals("chat", all.optJSONObject(0).optString("type"));

        // Asks for a chatRoom conversation named room, whose id deleteConversations lists below;
        // the final count of 0 is taken after both deletions.
        ret(call("getConversation", "{'conversationId':'room','type':'chatRoom'}"));
        ok(call("deleteConversation", "{" + conv + "}"));
        ok(call("deleteConversations", "{'conversationIds':['room']}"));
        assertEquals(0, ret(h.call("getAllConversations", "{}")).optJSONArray("conversations").length());
    }

    @Test
    public void contactRequestsAreAnsweredAndHeard() {
        logins(bob, cat, ann);
        UZModuleContext listener = h.call("addContactListener", "{}");
        // The answer echoes the name that was asked for.
        assertEquals(bob, ret(call("addContact", "{'name':'" + bob + "','message':'hello'}")).optString("name"));
        ret(call("addContact", "{'name':'" + cat + "'}"));
        h.login(bob);
        assertTrue(heard(listener, "friendRequestDidReceiveFromUser", "message", "hello"));
        // Bob approves while cat declines below, so ann's listener hears one of each.
        ok(call("approveFriendRequest", "{'name':'" + ann + "'}"));
        h.login(cat);
        ok(call("declineFriendRequest", "{'name':'" + ann + "'}"));
        h.login(ann);

        assertTrue(heard(listener, "friendRequestDidApproveByUser", "username", bob));
        assertTrue(heard(listener, "friendRequestDidDeclineByUser", "username", cat));
        // Only bob is a contact, since cat declined.
        assertEquals("[\"" + bob + "\"]", ret(h.call("getContacts", "{}")).optJSONArray("list").toString());
        ok(call("deleteContact", "{'name':'" + bob + "'}"));
        assertEquals(0, ret(h.call("getContacts", "{}")).optJSONArray("list").length());
        // Bob's login delivers ann's deletion to the listener.
        h.login(bob);
        assertTrue(heard(listener, "friendshipDidRemoveByUser", "username", ann));
    }

    @Test
    public void ownerRunsAGroupAndMembersHearIt() {
        String dan = ModuleHarness.user("dan");
        logins(dan, bob, cat, ann);
        UZModuleContext events = h.call("addGroupListener", "{}");
        // No style is given, so the asserts below expect openJoin, a public group, maxUserCount 50
        // from userCount and ann as owner.
        JSONObject group = ret(call("createGroup", "{'name':'G','description':'d','invitees':['" + bob + "'],'message':'hi','userCount':50}"))
                .optJSONObject("group");
        String id = group.optString("groupId");
        String gid = "'groupId':'" + id + "'";
        assertEquals(ann, group.optString("owner"));
        // Members lists only bob; the owner is not in it.
        assertEquals("[\"" + bob + "\"]", group.optJSONArray("members").toString());
        assertEquals("openJoin", group.optJSONObject("rules").optString("style"));
        assertEquals(50, group.optJSONObject("rules").optInt("maxUserCount"));
        assertTrue(group.optBoolean("isPublic"));

        ok(call("changeGroupSubject", "{" + gid + ",'groupName':'G2'}"));
        // Its answer is not awaited; the loop below waits for the description instead.
        call("changeGroupDescription", "{" + gid + ",'description':'d2'}");
        // Up to 100 settle rounds until the client's group holds d2, so getGroupInfo sees it; if
        // it never does, the assert on description fails.
        for (int i = 0; i < 100 && !"d2".equals(EMClient.getInstance().groupManager().getGroup(id).getDescription()); i++) {
            h.settle();
        }
        ok(call("addMembersToGroup", "{" + gid + ",'names':['" + cat + "','" + dan + "']}"));
        ok(call("muteMembers", "{" + gid + ",'muteMembers':['" + bob + "'],'muteMilliseconds':60}"));
        ok(call("unmuteMembers", "{" + gid + ",'muteMembers':['" + bob + "']}"));
        ok(call("removeMembersFromGroup", "{" + gid + ",'names':['" + cat + "','" + dan + "']}"));
        JSONObject info = ret(call("getGroupInfo", "{'id':'" + id + "'}")).optJSONObject("group");
        assertEquals("G2", info.optString("subject"));
        assertEquals("d2", info.optString("description"));
        // Ann, bob, cat and dan make 4; removing cat and dan leaves 2, so memberCount counts the
        // owner.
        assertEquals(2, info.optInt("memberCount"));
        assertTrue(ret(h.call("getGroupsListFromServer", "{}")).optJSONArray("groups").toString().contains(id));
        assertTrue(ret(h.call("getAllPublicGroups", "{}")).optJSONArray("groups").toString().contains(id));
        ok(call("changeOwner", "{" + gid + ",'newOwner':'" + bob + "'}"));
        assertEquals(bob, ret(call("getGroupInfo", "{'id':'" + id + "'}")).optJSONObject("group").optString("owner"));

        h.login(bob);
        assertTrue(heard(events, "didJoinGroup", "groupId", id));
        assertTrue(heard(events, "muteMember", "groupId", id));
        assertTrue(heard(events, "unmuteMember", "groupId", id));
        // Bob can destroy the group because changeOwner made him owner.
        ok(call("destroyGroup", "{'id':'" + id + "'}"));
        h.login(cat);
        // Cat hears receiveLeavedGroup because he was removed earlier.
        assertTrue(heard(events, "receiveLeavedGroup", "groupId", id));
        h.login(ann);
        assertTrue(heard(events, "groupDestruction", "groupId", id));
    }

    @Test
    public void usersJoinApplyAnswerInvitationsAndLeave() {
        // Cat stays logged in and creates all three groups, naming ann as the invitee of the
        // third.
        logins(ann, bob, cat);
        UZModuleContext events = h.call("addGroupListener", "{}");
        // open uses the default openJoin style; asks uses public, which needs approval; invites is
        // ownerInvite with confirmation.
        String open = ret(call("createGroup", "{'name':'open'}")).optJSONObject("group").optString("groupId");
        String asks = ret(call("createGroup", "{'name':'asks','style':'public'}")).optJSONObject("group").optString("groupId");
        String invites = ret(call("createGroup", "{'name':'inv','style':'ownerInvite','IsInviteNeedConfirm':true,'invitees':['" + ann + "']}"))
                .optJSONObject("group").optString("groupId");
        ok(call("inviteUser", "{'groupId':'" + invites + "','names':['" + bob + "'],'message':'come'}"));

        h.login(ann);
        assertTrue(heard(events, "groupInvitationDidReceive", "groupId", invites));
        // Joining and then leaving open gives cat's listener userJoin and userLeave for ann.
        ok(call("joinPublicGroup", "{'groupId':'" + open + "'}"));
        ok(call("leaveGroup", "{'groupId':'" + open + "'}"));
        // The reason me reaches the owner as receiveReason.
        ok(call("requestToJoinPublicGroup", "{'groupId':'" + asks + "','aMessage':'me'}"));
        ok(call("acceptInvitationFromGroup", "{'groupId':'" + invites + "','username':'" + cat + "'}"));
        h.login(bob);
        assertTrue(heard(events, "groupInvitationDidReceive", "receiveReason", "come"));
        // Bob's request carries no message, and its answer is not checked.
        ret(call("requestToJoinPublicGroup", "{'groupId':'" + asks + "'}"));
        ok(call("declineGroupInvitation", "{'groupId':'" + invites + "','username':'" + cat + "'}"));

        h.login(cat);
        assertTrue(heard(events, "userJoin", "user", ann));
        assertTrue(heard(events, "userLeave", "user", ann));
        assertTrue(heard(events, "joinGroupReceive", "receiveReason", "me"));
        assertTrue(heard(events, "groupInvitationDidAccept", "user", ann));
        assertTrue(heard(events, "groupInvitationDidDecline", "user", bob));
        ok(call("approveJoinGroupRequest", "{'groupId':'" + asks + "','username':'" + ann + "'}"));
        ok(call("declineJoinGroupRequest", "{'groupId':'" + asks + "','username':'" + bob + "'}"));
        h.login(ann);
        assertTrue(heard(events, "joinGroupApprove", "groupId", asks));
        // Ann ends in asks, approved, and invites, accepted; she left open, so 2.
        assertEquals(2, ret(h.call("getGroupsListFromServer", "{}")).optJSONArray("groups").length());
        h.login(bob);
        assertTrue(heard(events, "joinGroupDecline", "groupId", asks));
    }

    @Test
    public void chatRoomsJoinCarryMessagesAndCloseThroughMouleUtil() {
        // The room id also comes from ModuleHarness.user.
        String room = "'conversationId':'" + ModuleHarness.user("room") + "'";
        h.login(bob);
        assertEquals("{\"status\":true}", ret(call("joinChatroom", "{" + room + "}")).toString());
        h.login(ann);
        // Added while ann is logged in, the listener still collects what bob's login delivers.
        UZModuleContext receive = call("addMessageListener", "{'name':'receive'}");
        ret(call("joinChatroom", "{" + room + "}"));
        // chatType chatRoom marks the message for the room, and the asserts expect it to come back
        // on the received message.
        ret(call("sendText", "{" + room + ",'chatType':'chatRoom','text':'hi room'}"));
        assertEquals("{\"status\":true}", ret(call("leaveChatroom", "{" + room + "}")).toString());
        h.login(bob);
        assertEquals("chatRoom", messages(receive).get(0).optString("chatType"));
        assertEquals("{\"status\":true}", ret(call("destroyChatroom", "{" + room + "}")).toString());
    }

    @Test
    public void receivedMessageIsNotifiedOnTheConfiguredChannel() {
        Context app = RuntimeEnvironment.getApplication();
        // These features are read by onApplicationCreate, so they are set before it runs; light
        // and vibration use 1 as on.
        h.features.put("UIEaseChat.androidChannelId", "chats");
        h.features.put("UIEaseChat.androidChannel", "Chats");
        h.features.put("UIEaseChat.androidChannelDes", "New messages");
        h.features.put("UIEaseChat.androidChannelLight", "1");
        h.features.put("UIEaseChat.androidChannelVibration", "1");
        new MyApplication().onApplicationCreate(app, h.webView.getAppInfo());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel("chats");
        assertEquals("Chats", channel.getName().toString());
        assertEquals("New messages", channel.getDescription());
        // High importance is expected even though no feature sets it.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldShowLights());
        assertEquals(9, channel.getVibrationPattern().length);

        logins(bob, ann);
        // msgNotify turns on notifications for received messages; the answer is not checked.
        call("configureChat", "{'msgNotify':true}");
        ret(call("sendLocation", "{'conversationId':'" + bob + "','address':'here','latitude':1,'longitude':2}"));
        h.login(bob);

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("chats", notification.getChannelId());
        // A location message is shown with the text [Location].
        assertEquals("[Location]", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens EntranceActivity with the sender as userId and chatType
        // 1.
        assertEquals(EntranceActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(ann, launch.getStringExtra("userId"));
        assertEquals(1, launch.getIntExtra("chatType", 0));
        assertNotNull(launch.getStringExtra("api_arguments"));
    }
}
