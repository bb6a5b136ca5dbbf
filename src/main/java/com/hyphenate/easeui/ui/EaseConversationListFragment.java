/*
 * Conversation rows are built from the SDK's conversation map and handed to the base class's
 * show(), which swaps them in on the main thread; the base adapter then calls bindRow for each
 * visible row. The message listener is registered only from onResume to onPause, so reloads come
 * from resume, an explicit refresh() or a message event while the screen is in front. Pinning and
 * row colour are read by parsing each conversation's ext field on demand, both in the sort
 * comparator and in bindRow, so a changed ext shows up on the next reload.
 */
package com.hyphenate.easeui.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.util.DateUtils;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The current user's conversations, pinned ones (ext "isTop") first, then newest first. Each row
 * shows the avatar (Configs.chatJson), the name (Configs.chatListNicknameJson, the group name, or
 * the id), the last message, its time and the unread count, on the ext "bg" colour. Arguments:
 * "title", "titleColor", "bgColor" style the title bar. Reloads on refresh(), on resume and on
 * every new message while shown.
 */
public class EaseConversationListFragment extends EaseListFragment<EMConversation> {

    /**
     * Gets the conversation behind the tapped row.
     */
    public interface EaseConversationListItemClickListener {
        void onListItemClicked(EMConversation conversation);
    }

    /**
     * Stays null until set, and while it is null taps do nothing.
     */
    private EaseConversationListItemClickListener listItemClickListener;

    /**
     * Registered in onResume and removed in onPause; messages arriving while the screen is hidden
     * are picked up by the refresh() in onResume instead.
     */
    private final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            // May run on an SDK thread; refresh() builds the list here and show() moves the swap
            // to the main thread.
            refresh();
        }

        // Command, read and delivered events leave the list as it is.
        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {
        }

        // An edited or recalled message can change the last-message text, so both reload.
        @Override
        public void onMessageChanged(EMMessage message, Object change) {
            refresh();
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
            refresh();
        }
    };

    /**
     * Default title, empty-list text and row layout for the base class.
     */
    public EaseConversationListFragment() {
        super(R.string.ease_list_conversations_title, R.string.ease_list_no_conversation, R.layout.ease_list_row_conversation);
    }

    public void setConversationListItemClickListener(EaseConversationListItemClickListener listener) {
        listItemClickListener = listener;
    }

    /**
     * Called by the base class with the item at the tapped position.
     */
    @Override
    void onItemClicked(EMConversation conversation) {
        if (listItemClickListener != null) {
            listItemClickListener.onListItemClicked(conversation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added before the reload, so a message arriving while the list loads triggers another
        // reload.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        refresh();
    }

    @Override
    public void onPause() {
        // Removed before super.onPause(), mirroring the order in onResume.
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        super.onPause();
    }

    /**
     * Reloads the list from the SDK. May be called from any thread.
     */
    public void refresh() {
        // The list is built on the calling thread; only the replacement of the shown rows happens
        // on the main thread.
        show(loadConversations());
    }

    /**
     * Conversations with messages, plus pinned ones even when empty; pinned first, then by the
     * time of the last message, newest first.
     */
    private List<EMConversation> loadConversations() {
        List<EMConversation> list = new ArrayList<>();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            // An unpinned conversation with no last message is left out.
            if (conversation.getLastMessage() != null || isTop(conversation)) {
                list.add(conversation);
            }
        }
        // Example: pinned A at time 100 and unpinned B at 500 give A, B; two unpinned at 500 and
        // 100 give 500 first.
        Collections.sort(list, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                boolean topA = isTop(a);
                boolean topB = isTop(b);
                if (topA != topB) {
                    return topA ? -1 : 1;
                }
                // The arguments are swapped, so larger (newer) times sort first.
                return Long.compare(lastTime(b), lastTime(a));
            }
        });
        return list;
    }

    private static long lastTime(EMConversation conversation) {
        EMMessage last = conversation.getLastMessage();
        // 0 puts an empty pinned conversation after the pinned ones that have messages.
        return last == null ? 0 : last.getMsgTime();
    }

    /**
     * The conversation's ext as written by setConversationToTop ({"isTop":..,"bg":..}), or null.
     */
    private static JSONObject ext(EMConversation conversation) {
        String ext = conversation.getExtField();
        if (TextUtils.isEmpty(ext)) {
            return null;
        }
        // Malformed ext is treated as none: not pinned, white background.
        try {
            return new JSONObject(ext);
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean isTop(EMConversation conversation) {
        JSONObject ext = ext(conversation);
        // A missing "isTop" key counts as not pinned.
        return ext != null && ext.optBoolean("isTop", false);
    }

    private String displayName(EMConversation conversation) {
        String id = conversation.conversationId();
        JSONObject nickJson = Configs.chatListNicknameJson;
        // An empty nickname entry falls through to the group name or the id.
        String nick = nickJson != null ? nickJson.optString(id, "") : "";
        if (!TextUtils.isEmpty(nick)) {
            return nick;
        }
        if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
            // Null when the SDK has no such group locally; the id is then shown.
            EMGroup group = EMClient.getInstance().groupManager().getGroup(id);
            if (group != null && !TextUtils.isEmpty(group.getGroupName())) {
                return group.getGroupName();
            }
        }
        return id;
    }

    /**
     * A null message and types not listed below give an empty line.
     */
    private static String messageText(Context context, EMMessage message) {
        if (message == null) {
            return "";
        }
        switch (message.getType()) {
            case TXT:
                // TXT messages are cast to EMTextMessageBody to read their text.
                return ((EMTextMessageBody) message.getBody()).getMessage();
            case IMAGE:
                return context.getString(R.string.ease_list_msg_image);
            case VOICE:
                return context.getString(R.string.ease_list_msg_voice);
            case VIDEO:
                return context.getString(R.string.ease_list_msg_video);
            case LOCATION:
                return context.getString(R.string.ease_list_msg_location);
            case FILE:
                return context.getString(R.string.ease_list_msg_file);
            default:
                return "";
        }
    }

    @Override
    void bindRow(View row, EMConversation conversation) {
        Context context = row.getContext();
        // The avatar is looked up by conversation id, not by the sender.
        EaseUserUtils.setUserAvatar(context, conversation.conversationId(), Configs.chatJson, (ImageView) row.findViewById(R.id.ease_list_avatar));
        ((TextView) row.findViewById(R.id.ease_list_name)).setText(displayName(conversation));
        EMMessage last = conversation.getLastMessage();
        ((TextView) row.findViewById(R.id.ease_list_message)).setText(messageText(context, last));
        ((TextView) row.findViewById(R.id.ease_list_time)).setText(last != null ? DateUtils.getTimestampString(new Date(last.getMsgTime())) : "");
        int unread = conversation.getUnreadMsgCount();
        TextView unreadView = (TextView) row.findViewById(R.id.ease_list_unread);
        unreadView.setText(String.valueOf(unread));
        // INVISIBLE rather than GONE keeps the badge's space in the row.
        unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
        JSONObject ext = ext(conversation);
        String bg = ext != null ? ext.optString("bg", "") : "";
        // Set on every bind because rows are recycled; without the white default a reused row
        // would keep the previous conversation's colour.
        row.setBackgroundColor(TextUtils.isEmpty(bg) ? 0xFFFFFFFF : UZUtility.parseCssColor(bg));
    }
}
