// Stand-in for the Hyphenate SDK's EMGroup: a group as the in-memory server keeps it. The owner is
// not among the members; the member count includes them. Pending invitations and mutes live here
// too, for the group manager.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroup {
    private final String groupId;
    final EMGroupManager.EMGroupStyle style;
    final int maxUsers;
    final boolean inviteNeedConfirm;
    String name;
    String description;
    String owner;
    final List<String> members = new CopyOnWriteArrayList<>();
    /** invitee -> inviter, while the invitation waits for an answer */
    final Map<String, String> invitations = new ConcurrentHashMap<>();
    /** member -> end of the mute, in milliseconds since the epoch */
    final Map<String, Long> muted = new ConcurrentHashMap<>();

    EMGroup(String groupId, String name, String description, String owner, EMGroupOptions options) {
        this.groupId = groupId;
        this.name = name;
        this.description = description;
        this.owner = owner;
        style = options.style;
        maxUsers = options.maxUsers;
        inviteNeedConfirm = options.inviteNeedConfirm;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return name;
    }

    public String groupSubject() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    /** A new list of the members without the owner; callers may change it. */
    public List<String> getMembers() {
        return new ArrayList<>(members);
    }

    public int getMemberCount() {
        return members.size() + 1;
    }

    public boolean isPublic() {
        return style == EMGroupManager.EMGroupStyle.EMGroupStylePublicOpenJoin
                || style == EMGroupManager.EMGroupStyle.EMGroupStylePublicJoinNeedApproval;
    }

    /** The stand-in has no call that blocks a group's messages. */
    public boolean isMsgBlocked() {
        return false;
    }

    boolean has(String user) {
        return owner.equals(user) || members.contains(user);
    }

    /** The owner and the members, in a new list. */
    List<String> everyone() {
        List<String> all = new ArrayList<>(members);
        all.add(0, owner);
        return all;
    }

    boolean isMuted(String user) {
        Long until = muted.get(user);
        return until != null && until > System.currentTimeMillis();
    }
}
