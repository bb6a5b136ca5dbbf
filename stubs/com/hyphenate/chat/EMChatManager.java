// Stand-in for the Hyphenate SDK's chat manager: sends messages through the in-memory server,
// keeps the current user's local conversations, downloads attachments, and tells the message and
// conversation listeners what arrives for the current user.
package com.hyphenate.chat;

import android.text.TextUtils;

import com.hyphenate.EMConversationListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final CopyOnWriteArrayList<EMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<EMConversationListener> conversationListeners = new CopyOnWriteArrayList<>();

    EMChatManager() {
    }

    public void addMessageListener(EMMessageListener listener) {
        messageListeners.addIfAbsent(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        messageListeners.remove(listener);
    }

    public void addConversationListener(EMConversationListener listener) {
        conversationListeners.addIfAbsent(listener);
    }

    /** Conversations live in memory for the whole process: there is nothing to load. */
    public void loadAllConversations() {
    }

    /** The current user's conversations, by id; empty when nobody is logged in. */
    public Map<String, EMConversation> getAllConversations() {
        String me = EMClient.getInstance().getCurrentUser();
        return me == null ? new HashMap<String, EMConversation>() : new HashMap<>(Server.conversations(me));
    }

    public EMConversation getConversation(String id) {
        return getAllConversations().get(id);
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type) {
        return getConversation(id, type, false);
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        EMConversation conversation = getConversation(id);
        if (conversation == null && createIfNotExists && EMClient.getInstance().getCurrentUser() != null) {
            conversation = conversation(id, type);
            conversationsChanged();
        }
        return conversation;
    }

    /** The local messages go with the conversation either way; the server's copy stays. */
    public boolean deleteConversation(String id, boolean deleteMessages) {
        String me = EMClient.getInstance().getCurrentUser();
        if (me == null || id == null || Server.conversations(me).remove(id) == null) {
            return false;
        }
        conversationsChanged();
        return true;
    }

    /** A message of the current user's local conversations. */
    public EMMessage getMessage(String msgId) {
        for (EMConversation conversation : getAllConversations().values()) {
            EMMessage message = conversation.getMessage(msgId, false);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** Stores a message in the current user's local conversations without sending it. */
    public void saveMessage(EMMessage message) {
        if (EMClient.getInstance().getCurrentUser() != null) {
            keep(message);
        }
    }

    /**
     * Gives the message the server's time, uploads its attachment, keeps it in the sender's
     * conversation and in the server's copy, reports the outcome to its status callback and the
     * message listeners (onMessageChanged with the new status), and queues
     * a copy for each recipient: the peer of a chat, the other members of a group or chat room.
     * Command messages are delivered but not stored.
     */
    public void sendMessage(EMMessage message) {
        String me = EMClient.getInstance().getCurrentUser();
        boolean stored = message.getType() != EMMessage.Type.CMD;
        List<String> recipients;
        try {
            recipients = recipients(me, message);
        } catch (HyphenateException e) {
            message.setStatus(EMMessage.Status.FAIL);
            if (stored && me != null) {
                keep(message);
            }
            message.sent(e.getErrorCode(), e.getMessage());
            changed(message, message.status());
            return;
        }
        message.msgTime = System.currentTimeMillis();
        if (message.getBody() instanceof EMFileMessageBody) {
            ((EMFileMessageBody) message.getBody()).upload();
        }
        message.setStatus(EMMessage.Status.SUCCESS);
        if (stored) {
            keep(message);
            Server.archive(me, message.conversationId()).add(message);
        }
        message.sent(0, null);
        changed(message, message.status());
        String ackTo = stored && EMClient.getInstance().options.requireDeliveryAck
                && message.getChatType() == EMMessage.ChatType.Chat ? me : null;
        for (String user : recipients) {
            EMMessage copy = message.copyFor(user);
            if (stored) {
                Server.archive(user, copy.conversationId()).add(copy);
            }
            Server.post(user, () -> received(copy, ackTo));
        }
    }

    private static List<String> recipients(String me, EMMessage message) throws HyphenateException {
        if (me == null) {
            throw new HyphenateException(201, "not logged in");
        }
        String to = message.getTo();
        if (TextUtils.isEmpty(to)) {
            throw new HyphenateException(500, "the message has no recipient");
        }
        List<String> users;
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            EMGroup group = EMGroupManager.group(to);
            if (!group.has(me)) {
                throw new HyphenateException(602, "not a member of group " + to);
            }
            if (group.isMuted(me)) {
                throw new HyphenateException(603, "muted in group " + to);
            }
            users = group.everyone();
        } else if (message.getChatType() == EMMessage.ChatType.ChatRoom) {
            EMChatRoom room = Server.rooms.get(to);
            if (room == null) {
                throw new HyphenateException(700, "no chat room " + to);
            }
            if (!room.members.contains(me)) {
                throw new HyphenateException(702, "not in chat room " + to);
            }
            users = new ArrayList<>(room.members);
        } else {
            return Collections.singletonList(to);
        }
        users.remove(me);
        return users;
    }

    /** On the recipient's client: stores the copy, tells the listeners, acks the delivery. */
    private void received(EMMessage copy, String ackTo) {
        List<EMMessage> list = Collections.singletonList(copy);
        if (copy.getType() == EMMessage.Type.CMD) {
            for (EMMessageListener listener : messageListeners) {
                listener.onCmdMessageReceived(list);
            }
        } else {
            keep(copy);
            for (EMMessageListener listener : messageListeners) {
                listener.onMessageReceived(list);
            }
        }
        if (ackTo != null) {
            EMMessage original = copy.original;
            Server.post(ackTo, () -> {
                original.delivered = true;
                for (EMMessageListener listener : messageListeners) {
                    listener.onMessageDelivered(Collections.singletonList(original));
                }
            });
        }
    }

    /** Tells user (the sender of msgId, as a received message of the current user) it was read. */
    public void ackMessageRead(String to, String msgId) throws HyphenateException {
        Server.me();
        EMMessage message = getMessage(msgId);
        if (message == null || message.original == null) {
            throw new HyphenateException(500, "no received message " + msgId);
        }
        message.acked = true;
        EMMessage original = message.original;
        Server.post(to, () -> {
            original.acked = true;
            for (EMMessageListener listener : messageListeners) {
                listener.onMessageRead(Collections.singletonList(original));
            }
        });
    }

    /** Takes a sent message back from both sides' conversations and the server's copy. */
    public void recallMessage(EMMessage message) throws HyphenateException {
        String me = Server.me();
        if (message.direct() != EMMessage.Direct.SEND || message.copies == null) {
            throw new HyphenateException(500, "only a sent message can be recalled");
        }
        EMConversation conversation = getConversation(message.conversationId());
        if (conversation != null) {
            conversation.removeMessage(message.getMsgId());
        }
        Server.archive(me, message.conversationId()).remove(message);
        for (Map.Entry<String, EMMessage> entry : message.copies.entrySet()) {
            EMMessage copy = entry.getValue();
            Server.archive(entry.getKey(), copy.conversationId()).remove(copy);
            Server.post(entry.getKey(), () -> {
                EMConversation theirs = getConversation(copy.conversationId());
                if (theirs != null) {
                    theirs.removeMessage(copy.getMsgId());
                }
                for (EMMessageListener listener : messageListeners) {
                    listener.onMessageRecalled(Collections.singletonList(copy));
                }
            });
        }
    }

    /**
     * Pages the server's copy of a conversation: up to pageSize messages older than startMsgId (the
     * newest without it), oldest first. The cursor is the oldest message's id while older ones
     * remain, else "".
     */
    public EMCursorResult<EMMessage> fetchHistoryMessages(String conversationId, EMConversation.EMConversationType type,
                                                          int pageSize, String startMsgId) throws HyphenateException {
        List<EMMessage> all = Server.archive(Server.me(), conversationId);
        int end = TextUtils.isEmpty(startMsgId) ? all.size() : EMConversation.indexOf(all, startMsgId);
        if (end < 0) {
            throw new HyphenateException(500, "no message " + startMsgId);
        }
        int from = pageSize > 0 ? Math.max(0, end - pageSize) : 0;
        return new EMCursorResult<>(from > 0 ? all.get(from).getMsgId() : "", new ArrayList<>(all.subList(from, end)));
    }

    /**
     * Copies the attachment from the server to the message's local path; the status callback and
     * onMessageChanged (with the new download status) hear the outcome.
     */
    public void downloadAttachment(EMMessage message) {
        if (message == null || !(message.getBody() instanceof EMFileMessageBody)) {
            return;
        }
        EMFileMessageBody body = (EMFileMessageBody) message.getBody();
        body.downloadStatus = Server.download(body.remoteUrl, body.localUrl)
                ? EMFileMessageBody.EMDownloadStatus.SUCCESSED : EMFileMessageBody.EMDownloadStatus.FAILED;
        reportDownload(message, body.downloadStatus);
    }

    /** Copies the thumbnail of an image or video from the server to its local path. */
    public void downloadThumbnail(EMMessage message) {
        if (message == null || !(message.getBody() instanceof EMFileMessageBody)
                || ((EMFileMessageBody) message.getBody()).thumbnailLocal == null) {
            return;
        }
        EMFileMessageBody body = (EMFileMessageBody) message.getBody();
        body.thumbnailStatus = Server.download(body.thumbnailUrl, body.thumbnailLocal)
                ? EMFileMessageBody.EMDownloadStatus.SUCCESSED : EMFileMessageBody.EMDownloadStatus.FAILED;
        reportDownload(message, body.thumbnailStatus);
    }

    private void reportDownload(EMMessage message, EMFileMessageBody.EMDownloadStatus status) {
        if (status == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
            message.report(0, null);
        } else {
            message.report(500, "the server has no such attachment");
        }
        changed(message, status);
    }

    /** Adds a message to its conversation of the current user, making the conversation if needed. */
    private void keep(EMMessage message) {
        conversation(message.conversationId(),
                EMConversation.EMConversationType.valueOf(message.getChatType().name())).add(message);
        conversationsChanged();
    }

    private static EMConversation conversation(String id, EMConversation.EMConversationType type) {
        return Server.conversations(EMClient.getInstance().getCurrentUser())
                .computeIfAbsent(id, key -> new EMConversation(key, type));
    }

    /** Tells the message listeners of a new send or download status of one of the user's messages. */
    private void changed(EMMessage message, Object change) {
        for (EMMessageListener listener : messageListeners) {
            listener.onMessageChanged(message, change);
        }
    }

    private void conversationsChanged() {
        for (EMConversationListener listener : conversationListeners) {
            listener.onCoversationUpdate();
        }
    }
}
