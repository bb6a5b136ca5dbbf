// Stand-in for the Hyphenate SDK's EMGroupManager: groups on the in-memory server. The current user
// creates, joins, applies to, invites to, leaves and (as owner) runs groups; each change is queued
// as an EMGroupChangeListener event for the other users it concerns. A user is not told of their
// own actions.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EMGroupManager {
    public enum EMGroupStyle {
        EMGroupStylePrivateOnlyOwnerInvite,
        EMGroupStylePrivateMemberCanInvite,
        EMGroupStylePublicJoinNeedApproval,
        EMGroupStylePublicOpenJoin
    }

    private final CopyOnWriteArrayList<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<>();

    EMGroupManager() {
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    /** Groups live in memory for the whole process: there is nothing to load. */
    public void loadAllGroups() {
    }

    /** A group the current user is in, else null. */
    public EMGroup getGroup(String groupId) {
        String me = EMClient.getInstance().getCurrentUser();
        EMGroup group = groupId == null ? null : Server.groups.get(groupId);
        return me != null && group != null && group.has(me) ? group : null;
    }

    public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
        Server.me();
        return group(groupId);
    }

    /** The members always come with the group. */
    public EMGroup getGroupFromServer(String groupId, boolean fetchMembers) throws HyphenateException {
        return getGroupFromServer(groupId);
    }

    /** The members without the owner, pageSize at a time; the first cursor is "". */
    public EMCursorResult<String> fetchGroupMembers(String groupId, String cursor, int pageSize) throws HyphenateException {
        Server.me();
        return EMCursorResult.page(group(groupId).getMembers(), cursor, pageSize);
    }

    /** The stand-in has no call that blocks a user, so the list is empty. */
    public List<String> getBlockedUsers(String groupId) throws HyphenateException {
        Server.me();
        group(groupId);
        return new ArrayList<>();
    }

    /** The current user becomes the owner; the members are added or invited as invite() says. */
    public EMGroup createGroup(String groupName, String desc, String[] allMembers, String reason,
                               EMGroupOptions option) throws HyphenateException {
        String me = Server.me();
        List<String> invitees = allMembers == null ? new ArrayList<String>() : Arrays.asList(allMembers);
        checkAccounts(invitees);
        EMGroup group = new EMGroup(Server.newId(), groupName, desc, me, option);
        Server.groups.put(group.getGroupId(), group);
        invite(group, me, invitees, reason);
        return group;
    }

    public void asyncAddUsersToGroup(String groupId, String[] newmembers, EMCallBack callback) {
        asyncInviteUser(groupId, newmembers, "", callback);
    }

    /** The owner may invite; so may the members of a group whose style lets members invite. */
    public void asyncInviteUser(String groupId, String[] beInvitedUsernames, String reason, EMCallBack callback) {
        Server.call(callback, () -> {
            String me = Server.me();
            EMGroup group = group(groupId);
            if (!group.has(me)) {
                throw new HyphenateException(602, "not a member of group " + groupId);
            }
            if (!me.equals(group.owner) && group.style != EMGroupStyle.EMGroupStylePrivateMemberCanInvite) {
                throw new HyphenateException(603, "only the owner can invite to group " + groupId);
            }
            List<String> users = Arrays.asList(beInvitedUsernames);
            checkAccounts(users);
            invite(group, me, users, reason);
        });
    }

    public void asyncAcceptInvitation(String groupId, String inviter, EMValueCallBack<EMGroup> callback) {
        Server.call(callback, () -> {
            String me = Server.me();
            EMGroup group = group(groupId);
            if (!group.invitations.containsKey(me)) {
                throw new HyphenateException(603, "no invitation to group " + groupId);
            }
            acceptInvitation(group, me);
            return group;
        });
    }

    public void asyncDeclineInvitation(String groupId, String inviter, String reason, EMCallBack callback) {
        Server.call(callback, () -> {
            String me = Server.me();
            EMGroup group = group(groupId);
            String invitedBy = group.invitations.remove(me);
            if (invitedBy == null) {
                throw new HyphenateException(603, "no invitation to group " + groupId);
            }
            tell(Collections.singletonList(invitedBy), l -> l.onInvitationDeclined(groupId, me, reason));
        });
    }

    public void asyncJoinGroup(String groupId, EMCallBack callback) {
        Server.call(callback, () -> {
            String me = Server.me();
            EMGroup group = group(groupId);
            if (group.has(me)) {
                throw new HyphenateException(601, "already in group " + groupId);
            }
            if (group.style != EMGroupStyle.EMGroupStylePublicOpenJoin) {
                throw new HyphenateException(603, "group " + groupId + " is not open to join");
            }
            join(group, me);
        });
    }

    /** Asks the owner of a public group to let the current user in. */
    public void asyncApplyJoinToGroup(String groupId, String reason, EMCallBack callback) {
        Server.call(callback, () -> {
            String me = Server.me();
            EMGroup group = group(groupId);
            if (group.has(me)) {
                throw new HyphenateException(601, "already in group " + groupId);
            }
            if (!group.isPublic()) {
                throw new HyphenateException(603, "group " + groupId + " is private");
            }
            tell(Collections.singletonList(group.owner),
                    l -> l.onRequestToJoinReceived(groupId, group.name, me, reason));
        });
    }

    public void asyncAcceptApplication(String username, String groupId, EMCallBack callback) {
        Server.call(callback, () -> {
            EMGroup group = owned(groupId);
            if (group.has(username)) {
                throw new HyphenateException(601, username + " is already in group " + groupId);
            }
            join(group, username);
            String me = Server.me();
            tell(Collections.singletonList(username), l -> l.onRequestToJoinAccepted(groupId, group.name, me));
        });
    }

    public void asyncDeclineApplication(String username, String groupId, String reason, EMCallBack callback) {
        Server.call(callback, () -> {
            EMGroup group = owned(groupId);
            String me = Server.me();
            tell(Collections.singletonList(username), l -> l.onRequestToJoinDeclined(groupId, group.name, me, reason));
        });
    }

    /** The owner cannot leave: they destroy the group or hand it over first. */
    public void asyncLeaveGroup(String groupId, EMCallBack callback) {
        Server.call(callback, () -> {
            String me = Server.me();
            EMGroup group = group(groupId);
            if (me.equals(group.owner)) {
                throw new HyphenateException(603, "the owner cannot leave group " + groupId);
            }
            if (!group.members.remove(me)) {
                throw new HyphenateException(602, "not a member of group " + groupId);
            }
            group.muted.remove(me);
            tell(group.everyone(), l -> l.onMemberExited(groupId, me));
        });
    }

    /** Removes every one of usernames, or none of them (602) when one is not a member. */
    public void asyncRemoveUsersFromGroup(String groupId, List<String> usernames, EMCallBack callback) {
        Server.call(callback, () -> {
            EMGroup group = owned(groupId);
            for (String username : usernames) {
                if (!group.members.contains(username)) {
                    throw new HyphenateException(602, username + " is not a member of group " + groupId);
                }
            }
            for (String username : usernames) {
                group.members.remove(username);
                group.muted.remove(username);
                tell(Collections.singletonList(username), l -> l.onUserRemoved(groupId, group.name));
                tell(group.everyone(), l -> l.onMemberExited(groupId, username));
            }
        });
    }

    /** The new owner must be a member; the old owner becomes one. */
    public void asyncChangeOwner(String groupId, String newOwner, EMValueCallBack<EMGroup> callback) {
        Server.call(callback, () -> {
            EMGroup group = owned(groupId);
            if (!group.members.remove(newOwner)) {
                throw new HyphenateException(602, newOwner + " is not a member of group " + groupId);
            }
            String oldOwner = group.owner;
            group.members.add(oldOwner);
            group.owner = newOwner;
            tell(group.everyone(), l -> l.onOwnerChanged(groupId, newOwner, oldOwner));
            return group;
        });
    }

    public void asyncDestroyGroup(String groupId, EMCallBack callback) {
        Server.call(callback, () -> {
            EMGroup group = owned(groupId);
            Server.groups.remove(groupId);
            tell(group.everyone(), l -> l.onGroupDestroyed(groupId, group.name));
        });
    }

    /** Mutes members for durationMs: until then their group messages fail with 603. */
    public void aysncMuteGroupMembers(String groupId, List<String> members, long durationMs,
                                      EMValueCallBack<EMGroup> callback) {
        Server.call(callback, () -> {
            EMGroup group = owned(groupId);
            for (String member : members) {
                if (!group.members.contains(member)) {
                    throw new HyphenateException(602, member + " is not a member of group " + groupId);
                }
            }
            long until = System.currentTimeMillis() + durationMs;
            for (String member : members) {
                group.muted.put(member, until);
            }
            List<String> mutes = new ArrayList<>(members);
            tell(group.everyone(), l -> l.onMuteListAdded(groupId, mutes, until));
            return group;
        });
    }

    public void asyncUnMuteGroupMembers(String groupId, List<String> members, EMValueCallBack<EMGroup> callback) {
        Server.call(callback, () -> {
            EMGroup group = owned(groupId);
            for (String member : members) {
                group.muted.remove(member);
            }
            List<String> unmutes = new ArrayList<>(members);
            tell(group.everyone(), l -> l.onMuteListRemoved(groupId, unmutes));
            return group;
        });
    }

    public void asyncChangeGroupName(String groupId, String name, EMCallBack callback) {
        Server.call(callback, () -> {
            owned(groupId).name = name;
        });
    }

    public void changeGroupDescription(String groupId, String desc) throws HyphenateException {
        owned(groupId).description = desc;
    }

    /** The groups the current user owns or is a member of; pageIndex counts from 1. */
    public void asyncGetJoinedGroupsFromServer(int pageIndex, int pageSize, EMValueCallBack<List<EMGroup>> callback) {
        Server.call(callback, () -> {
            String me = Server.me();
            List<EMGroup> joined = new ArrayList<>();
            for (EMGroup group : Server.groups.values()) {
                if (group.has(me)) {
                    joined.add(group);
                }
            }
            String cursor = String.valueOf(Math.max(pageIndex - 1, 0) * Math.max(pageSize, 0));
            return EMCursorResult.page(joined, cursor, pageSize).getData();
        });
    }

    /** The public groups, pageSize at a time from cursor ("" or "0" for the first page). */
    public void asyncGetPublicGroupsFromServer(int pageSize, String cursor,
                                               EMValueCallBack<EMCursorResult<EMGroupInfo>> callback) {
        Server.call(callback, () -> {
            Server.me();
            List<EMGroupInfo> open = new ArrayList<>();
            for (EMGroup group : Server.groups.values()) {
                if (group.isPublic()) {
                    open.add(new EMGroupInfo(group.getGroupId(), group.name));
                }
            }
            return EMCursorResult.page(open, cursor, pageSize);
        });
    }

    static EMGroup group(String groupId) throws HyphenateException {
        EMGroup group = groupId == null ? null : Server.groups.get(groupId);
        if (group == null) {
            throw new HyphenateException(600, "no group " + groupId);
        }
        return group;
    }

    /** The group, if the current user owns it. */
    private static EMGroup owned(String groupId) throws HyphenateException {
        String me = Server.me();
        EMGroup group = group(groupId);
        if (!me.equals(group.owner)) {
            throw new HyphenateException(603, "only the owner of group " + groupId + " can do this");
        }
        return group;
    }

    private static void checkAccounts(Collection<String> users) throws HyphenateException {
        for (String user : users) {
            if (user == null || !Server.accounts.containsKey(user)) {
                throw new HyphenateException(204, "user not found: " + user);
            }
        }
    }

    /**
     * Adds the users at once (they hear onAutoAcceptInvitationFromGroup) unless the group needs
     * invitations confirmed; then each gets an invitation to accept or decline, which a client set
     * to auto-accept group invitations accepts as it arrives.
     */
    private void invite(EMGroup group, String inviter, Collection<String> users, String reason) throws HyphenateException {
        String groupId = group.getGroupId();
        for (String user : users) {
            if (group.has(user)) {
                continue;
            }
            if (group.inviteNeedConfirm) {
                group.invitations.put(user, inviter);
                Server.post(user, () -> invited(group, user, inviter, reason));
            } else {
                join(group, user);
                tell(Collections.singletonList(user), l -> l.onAutoAcceptInvitationFromGroup(groupId, inviter, reason));
            }
        }
    }

    /** On the invitee's client, unless the group is gone or the invitation was answered. */
    private void invited(EMGroup group, String user, String inviter, String reason) {
        String groupId = group.getGroupId();
        if (Server.groups.get(groupId) != group || !group.invitations.containsKey(user)) {
            return;
        }
        if (EMClient.getInstance().options.autoAcceptGroupInvitation) {
            try {
                acceptInvitation(group, user);
                fire(l -> l.onAutoAcceptInvitationFromGroup(groupId, inviter, reason));
                return;
            } catch (HyphenateException full) {
                // the group is full: the invitation waits for the user
            }
        }
        fire(l -> l.onInvitationReceived(groupId, group.name, inviter, reason));
    }

    private void acceptInvitation(EMGroup group, String user) throws HyphenateException {
        join(group, user);
        String inviter = group.invitations.remove(user);
        tell(Collections.singletonList(inviter), l -> l.onInvitationAccepted(group.getGroupId(), user, ""));
    }

    /** Adds a member (604 when the group is full) and tells the others. */
    private void join(EMGroup group, String user) throws HyphenateException {
        if (group.getMemberCount() >= group.maxUsers) {
            throw new HyphenateException(604, "group " + group.getGroupId() + " is full");
        }
        group.members.add(user);
        List<String> others = group.everyone();
        others.remove(user);
        tell(others, l -> l.onMemberJoined(group.getGroupId(), user));
    }

    /** Queues the event for each of the users but the current one. */
    private void tell(Collection<String> users, Consumer<EMGroupChangeListener> event) {
        String me = EMClient.getInstance().getCurrentUser();
        for (String user : users) {
            if (!user.equals(me)) {
                Server.post(user, () -> fire(event));
            }
        }
    }

    private void fire(Consumer<EMGroupChangeListener> event) {
        for (EMGroupChangeListener listener : listeners) {
            event.accept(listener);
        }
    }
}
