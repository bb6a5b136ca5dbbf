package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;

import org.json.JSONObject;

import java.util.List;

/**
 * The chat screen's message list, oldest first. Sent and received messages get the default rows;
 * the custom row provider may take some messages over. The list belongs to the chat screen, which
 * changes it on the main thread and then calls notifyDataSetChanged().
 */
public class EaseChatMessageAdapter extends BaseAdapter {

    /** What a tap or long press on a row asks of the chat screen. */
    public interface MessageListItemClickListener {
        void onBubbleClick(EMMessage message);

        void onBubbleLongClick(EMMessage message, View view);

        void onResendClick(EMMessage message);

        void onAvatarClick(String username);

        void onAvatarLongClick(String username);
    }

    private static final int TYPE_SENT = 0;
    private static final int TYPE_RECEIVED = 1;

    private final Context context;
    private final List<EMMessage> messages;
    private final boolean group;
    private final JSONObject avatar;
    private final JSONObject groupAvatar;
    private final JSONObject nickname;
    private final EaseCustomChatRowProvider provider;
    private final MessageListItemClickListener listener;
    private final EaseChatRowPresenter defaultPresenter = new EaseChatRowPresenter();
    private String playingMsgId;

    /**
     * chatType: 1 chat, 2 group, 3 chat room. avatar, groupAvatar and nickname are the chat's JSON
     * texts ({local, remote} or user → path; user → path; user → nickname), each may be empty.
     */
    public EaseChatMessageAdapter(Context context, List<EMMessage> messages, int chatType, String avatar,
                                  String groupAvatar, String nickname, EaseCustomChatRowProvider provider,
                                  MessageListItemClickListener listener) {
        this.context = context;
        this.messages = messages;
        this.group = chatType == 2 || chatType == 3;
        this.avatar = parse(avatar);
        this.groupAvatar = parse(groupAvatar);
        this.nickname = parse(nickname);
        this.provider = provider;
        this.listener = listener;
    }

    private static JSONObject parse(String json) {
        try {
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public EMMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2 + (provider != null ? provider.getCustomChatRowTypeCount() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        EMMessage message = messages.get(position);
        int custom = provider != null ? provider.getCustomChatRowType(message) : 0;
        if (custom > 0) {
            return TYPE_RECEIVED + custom;
        }
        return message.direct() == EMMessage.Direct.SEND ? TYPE_SENT : TYPE_RECEIVED;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EMMessage message = messages.get(position);
        EaseChatRowPresenter presenter = null;
        if (provider != null && provider.getCustomChatRowType(message) > 0) {
            presenter = provider.getCustomChatRow(message, position, this);
        }
        if (presenter == null) {
            presenter = defaultPresenter;
        }
        View row = convertView != null ? convertView : presenter.onCreateChatRow(context, message, position, this);
        presenter.onBindChatRow(row, message, position, this);
        return row;
    }

    public MessageListItemClickListener getListener() {
        return listener;
    }

    /** Group and chat-room rows show the sender's nickname. */
    public boolean isGroup() {
        return group;
    }

    /** The nickname the chat's nickname map gives the user, else the user name. */
    public String getNickname(String username) {
        String nick = nickname != null && username != null ? nickname.optString(username, "") : "";
        return TextUtils.isEmpty(nick) ? username : nick;
    }

    /**
     * The avatar path or URL of the message's sender: a group row takes groupAvatar by sender; a
     * sent row the avatar argument's "local" or the sender's entry, a received row its "remote" or
     * the sender's entry; then Configs.avatarJson (sent) or Configs.revealAvatarJson (received) by
     * sender. "" when none gives one (the row then shows the default avatar).
     */
    public String getAvatar(EMMessage message) {
        String user = message.getFrom();
        boolean sent = message.direct() == EMMessage.Direct.SEND;
        String path = "";
        if (group) {
            path = opt(groupAvatar, user);
        }
        if (TextUtils.isEmpty(path) && (!group || sent)) {
            path = opt(avatar, sent ? "local" : "remote");
            if (TextUtils.isEmpty(path)) {
                path = opt(avatar, user);
            }
        }
        if (TextUtils.isEmpty(path)) {
            path = opt(sent ? Configs.avatarJson : Configs.revealAvatarJson, user);
        }
        return path;
    }

    private static String opt(JSONObject json, String key) {
        return json != null && key != null ? json.optString(key, "") : "";
    }

    /** The id of the voice message that is playing, or null. */
    public String getPlayingMsgId() {
        return playingMsgId;
    }

    public void setPlayingMsgId(String msgId) {
        playingMsgId = msgId;
        notifyDataSetChanged();
    }
}
