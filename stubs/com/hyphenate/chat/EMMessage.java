// Stand-in for the Hyphenate SDK's EMMessage: one message as the current user's client sees it.
// Create methods build a message from the logged-in user; sending gives each recipient a copy that
// remembers its original, so receipts and recalls reach the sender's message.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EMMessage implements Cloneable {
    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    private final Type type;
    private String msgId = Server.newId();
    private String from;
    private String to;
    private ChatType chatType = ChatType.Chat;
    private Direct direct;
    private Status status = Status.CREATE;
    private final long localTime = System.currentTimeMillis();
    long msgTime = localTime;
    private EMMessageBody body;
    private Map<String, Object> ext = new LinkedHashMap<>();
    boolean acked;
    boolean delivered;
    boolean unread;
    private EMCallBack callback;
    private Integer pendingCode;
    private String pendingError;
    /** On a recipient's copy: the sender's message. */
    EMMessage original;
    /** On a sent message: each recipient's copy, by user. */
    Map<String, EMMessage> copies;

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.from = EMClient.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.RECEIVE);
        message.to = EMClient.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        return createSendMessage(Type.TXT, to, new EMTextMessageBody(content));
    }

    /** The stand-in always sends the original image. */
    public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String to) {
        return createSendMessage(Type.IMAGE, to, new EMImageMessageBody(new File(filePath)));
    }

    public static EMMessage createLocationSendMessage(double latitude, double longitude, String address, String to) {
        return createSendMessage(Type.LOCATION, to, new EMLocationMessageBody(address, latitude, longitude));
    }

    public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String to) {
        return createSendMessage(Type.VOICE, to, new EMVoiceMessageBody(new File(filePath), timeLength));
    }

    public static EMMessage createVideoSendMessage(String videoPath, String thumbPath, int timeLength, String to) {
        return createSendMessage(Type.VIDEO, to, new EMVideoMessageBody(videoPath, thumbPath, timeLength));
    }

    public static EMMessage createFileSendMessage(String filePath, String to) {
        return createSendMessage(Type.FILE, to, new EMFileMessageBody(new File(filePath)));
    }

    private static EMMessage createSendMessage(Type type, String to, EMMessageBody body) {
        EMMessage message = createSendMessage(type);
        message.to = to;
        message.body = body;
        return message;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Direct direct() {
        return direct;
    }

    public Status status() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /** The server's time for a sent or received message; the creation time before that. */
    public long getMsgTime() {
        return msgTime;
    }

    public long localTime() {
        return localTime;
    }

    /** The peer of a one-to-one chat, else the group or chat room id. */
    public String conversationId() {
        return chatType == ChatType.Chat && direct == Direct.RECEIVE ? from : to;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public boolean isAcked() {
        return acked;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setAttribute(String key, boolean value) {
        ext.put(key, value);
    }

    public void setAttribute(String key, int value) {
        ext.put(key, value);
    }

    public void setAttribute(String key, long value) {
        ext.put(key, value);
    }

    public void setAttribute(String key, String value) {
        ext.put(key, value);
    }

    public void setAttribute(String key, JSONObject value) {
        ext.put(key, value);
    }

    public void setAttribute(String key, JSONArray value) {
        ext.put(key, value);
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object value = ext.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** A string attribute, or the JSON text of a JSON attribute. */
    public String getStringAttribute(String key, String defaultValue) {
        Object value = ext.get(key);
        return value instanceof String || value instanceof JSONObject || value instanceof JSONArray
                ? value.toString() : defaultValue;
    }

    public Map<String, Object> ext() {
        return ext;
    }

    /**
     * A send that finished before any callback was set is reported to the callback set next: the
     * module sets it right after sendMessage returns.
     */
    public void setMessageStatusCallback(EMCallBack callback) {
        this.callback = callback;
        if (callback != null && pendingCode != null) {
            int code = pendingCode;
            pendingCode = null;
            report(code, pendingError);
        }
    }

    /** The end of a send: code 0 for success, else an error code. */
    void sent(int code, String error) {
        if (callback == null) {
            pendingCode = code;
            pendingError = error;
        } else {
            report(code, error);
        }
    }

    /** The end of a send or download: code 0 for success, else an error code. */
    void report(int code, String error) {
        EMCallBack callback = this.callback;
        if (callback == null) {
            return;
        }
        if (code == 0) {
            callback.onSuccess();
        } else {
            callback.onError(code, error);
        }
    }

    /** The copy user receives: unread, with its own attachment paths, linked to this message. */
    EMMessage copyFor(String user) {
        EMMessage copy;
        try {
            copy = (EMMessage) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        copy.direct = Direct.RECEIVE;
        copy.unread = true;
        copy.acked = false;
        copy.delivered = false;
        copy.callback = null;
        copy.pendingCode = null;
        copy.ext = new LinkedHashMap<>(ext);
        copy.body = body == null ? null : body.copyFor(user, msgId);
        copy.original = this;
        copy.copies = null;
        if (copies == null) {
            copies = new ConcurrentHashMap<>();
        }
        copies.put(user, copy);
        return copy;
    }
}
