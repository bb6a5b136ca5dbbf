// Stand-in for the Hyphenate SDK's EMConversation: one of the current user's local conversations,
// its messages oldest first, their unread state and the conversation's ext field.
package com.hyphenate.chat;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMConversation {
    public enum EMConversationType {
        Chat, GroupChat, ChatRoom
    }

    public enum EMSearchDirection {
        UP
    }

    private final String id;
    private final EMConversationType type;
    private String extField = "";
    private final List<EMMessage> messages = new CopyOnWriteArrayList<>();

    EMConversation(String id, EMConversationType type) {
        this.id = id;
        this.type = type;
    }

    public String conversationId() {
        return id;
    }

    public EMConversationType getType() {
        return type;
    }

    public String getExtField() {
        return extField;
    }

    public void setExtField(String ext) {
        extField = ext;
    }

    public int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.unread) {
                count++;
            }
        }
        return count;
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    /** Up to pageSize messages just older than startMsgId, or the newest ones without it. */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = TextUtils.isEmpty(startMsgId) ? messages.size() : indexOf(messages, startMsgId);
        if (end < 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(messages.subList(Math.max(0, end - pageSize), end));
    }

    /**
     * Up to maxCount text messages containing keywords, sent at or before timeStamp (searching UP,
     * the only direction) and from the given user if one is given; oldest first.
     */
    public List<EMMessage> searchMsgFromDB(String keywords, long timeStamp, int maxCount, String from,
                                           EMSearchDirection direction) {
        List<EMMessage> found = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && found.size() < maxCount; i--) {
            EMMessage message = messages.get(i);
            if (message.getMsgTime() <= timeStamp && (from == null || from.equals(message.getFrom()))
                    && message.getBody() instanceof EMTextMessageBody
                    && ((EMTextMessageBody) message.getBody()).getMessage().contains(keywords)) {
                found.add(0, message);
            }
        }
        return found;
    }

    public EMMessage getMessage(String msgId, boolean markAsRead) {
        int index = indexOf(messages, msgId);
        if (index < 0) {
            return null;
        }
        EMMessage message = messages.get(index);
        if (markAsRead) {
            message.unread = false;
        }
        return message;
    }

    public void markMessageAsRead(String msgId) {
        getMessage(msgId, true);
    }

    public void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
    }

    public void removeMessage(String msgId) {
        int index = indexOf(messages, msgId);
        if (index >= 0) {
            messages.remove(index);
        }
    }

    /** Adds a message, or replaces the one with the same id. */
    void add(EMMessage message) {
        int index = indexOf(messages, message.getMsgId());
        if (index >= 0) {
            messages.set(index, message);
        } else {
            messages.add(message);
        }
    }

    static int indexOf(List<EMMessage> list, String msgId) {
        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(list.get(i).getMsgId(), msgId)) {
                return i;
            }
        }
        return -1;
    }
}
