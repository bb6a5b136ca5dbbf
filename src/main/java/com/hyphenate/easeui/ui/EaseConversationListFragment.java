package com.hyphenate.easeui.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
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
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.hyphenate.util.DateUtils;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The current user's conversations, pinned ones (ext "isTop") first, then newest first. Each row
 * shows the avatar (Configs.chatJson), the name (Configs.chatListNicknameJson, the group name, or
 * the id), the last message, its time and the unread count, on the ext "bg" colour. Arguments:
 * "title", "titleColor", "bgColor" style the title bar. Reloads on refresh(), on resume and on
 * every new message while shown.
 */
public class EaseConversationListFragment extends EaseBaseFragment {

    public interface EaseConversationListItemClickListener {
        void onListItemClicked(EMConversation conversation);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<EMConversation> conversationList = new ArrayList<>();

    private EaseConversationListItemClickListener listItemClickListener;

    private EaseTitleBar titleBar;

    private ListView listView;

    private TextView emptyView;

    private ConversationAdapter adapter;

    private final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            refresh();
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
            refresh();
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
            refresh();
        }
    };

    public EaseConversationListFragment() {
    }

    public void setConversationListItemClickListener(EaseConversationListItemClickListener listener) {
        listItemClickListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ease_list_fragment;
    }

    @Override
    protected void initView() {
        titleBar = (EaseTitleBar) getView().findViewById(R.id.ease_list_title_bar);
        listView = (ListView) getView().findViewById(R.id.ease_list_view);
        emptyView = (TextView) getView().findViewById(R.id.ease_list_empty);
        emptyView.setText(R.string.ease_list_no_conversation);
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void setUpView() {
        Bundle args = getArguments();
        String title = args != null ? args.getString("title") : null;
        titleBar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.ease_list_conversations_title) : title);
        if (args != null) {
            if (!TextUtils.isEmpty(args.getString("bgColor"))) {
                titleBar.setBackgroundColor(UZUtility.parseCssColor(args.getString("bgColor")));
            }
            titleBar.setTitleColor(args.getString("titleColor"));
        }
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        adapter = new ConversationAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listItemClickListener != null && position < conversationList.size()) {
                    listItemClickListener.onListItemClicked(conversationList.get(position));
                }
            }
        });
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        refresh();
    }

    @Override
    public void onPause() {
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        super.onPause();
    }

    /**
     * Reloads the list from the SDK. May be called from any thread; the work runs on the main
     * thread (at once when already there).
     */
    public void refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            reload();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    }

    private void reload() {
        if (adapter == null || !isAdded()) {
            return;
        }
        conversationList.clear();
        conversationList.addAll(loadConversations());
        adapter.notifyDataSetChanged();
    }

    /**
     * Conversations with messages, plus pinned ones even when empty; pinned first, then by the
     * time of the last message, newest first.
     */
    private List<EMConversation> loadConversations() {
        List<EMConversation> list = new ArrayList<>();
        Map<String, EMConversation> all = EMClient.getInstance().chatManager().getAllConversations();
        if (all == null) {
            return list;
        }
        for (EMConversation conversation : all.values()) {
            if (conversation.getLastMessage() != null || isTop(conversation)) {
                list.add(conversation);
            }
        }
        Collections.sort(list, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                boolean topA = isTop(a);
                boolean topB = isTop(b);
                if (topA != topB) {
                    return topA ? -1 : 1;
                }
                long timeA = lastTime(a);
                long timeB = lastTime(b);
                return timeA == timeB ? 0 : (timeA > timeB ? -1 : 1);
            }
        });
        return list;
    }

    private static long lastTime(EMConversation conversation) {
        EMMessage last = conversation.getLastMessage();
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
        try {
            return new JSONObject(ext);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isTop(EMConversation conversation) {
        JSONObject ext = ext(conversation);
        return ext != null && ext.optBoolean("isTop", false);
    }

    private String displayName(EMConversation conversation) {
        String id = conversation.conversationId();
        JSONObject nickJson = Configs.chatListNicknameJson;
        String nick = nickJson != null ? nickJson.optString(id, "") : "";
        if (!TextUtils.isEmpty(nick)) {
            return nick;
        }
        if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
            EMGroup group = EMClient.getInstance().groupManager().getGroup(id);
            if (group != null && !TextUtils.isEmpty(group.getGroupName())) {
                return group.getGroupName();
            }
        }
        return id;
    }

    private static String messageText(Context context, EMMessage message) {
        if (message == null) {
            return "";
        }
        switch (message.getType()) {
            case TXT:
                String text = ((EMTextMessageBody) message.getBody()).getMessage();
                return text == null ? "" : text;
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

    private class ConversationAdapter extends BaseAdapter {

        private final Context context;

        ConversationAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return conversationList.size();
        }

        @Override
        public EMConversation getItem(int position) {
            return conversationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ease_list_row_conversation, parent, false);
                holder = new RowHolder();
                holder.avatar = (EaseImageView) convertView.findViewById(R.id.ease_list_avatar);
                holder.name = (TextView) convertView.findViewById(R.id.ease_list_name);
                holder.message = (TextView) convertView.findViewById(R.id.ease_list_message);
                holder.time = (TextView) convertView.findViewById(R.id.ease_list_time);
                holder.unread = (TextView) convertView.findViewById(R.id.ease_list_unread);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }
            EMConversation conversation = getItem(position);
            String id = conversation.conversationId();
            EaseUserUtils.setUserAvatar(context, id, Configs.chatJson, holder.avatar);
            holder.name.setText(displayName(conversation));
            EMMessage last = conversation.getLastMessage();
            holder.message.setText(messageText(context, last));
            holder.time.setText(last != null ? DateUtils.getTimestampString(new Date(last.getMsgTime())) : "");
            int unread = conversation.getUnreadMsgCount();
            if (unread > 0) {
                holder.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
                holder.unread.setVisibility(View.VISIBLE);
            } else {
                holder.unread.setVisibility(View.INVISIBLE);
            }
            JSONObject ext = ext(conversation);
            String bg = ext != null ? ext.optString("bg", "") : "";
            if (!TextUtils.isEmpty(bg)) {
                convertView.setBackgroundColor(UZUtility.parseCssColor(bg));
            } else {
                convertView.setBackgroundColor(0xFFFFFFFF);
            }
            return convertView;
        }
    }

    private static class RowHolder {
        EaseImageView avatar;
        TextView name;
        TextView message;
        TextView time;
        TextView unread;
    }
}
