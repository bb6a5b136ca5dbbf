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
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.hyphenate.exceptions.HyphenateException;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The current user's contacts from getAllContactsFromServer (read on a worker thread), sorted by
 * shown name. Names come from Configs.contactsListNicknameJson and avatars from
 * Configs.contactJson. Arguments "title", "titleColor", "bgColor" style the title bar. A tap gives
 * the contact to the listener; refresh() reads the list again.
 */
public class EaseContactListFragment extends EaseBaseFragment {

    public interface EaseContactListItemClickListener {
        void onListItemClicked(EaseUser user);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<EaseUser> contactList = new ArrayList<>();

    private ExecutorService loader;

    private EaseContactListItemClickListener listItemClickListener;

    private EaseTitleBar titleBar;

    private ListView listView;

    private TextView emptyView;

    private ContactAdapter adapter;

    public EaseContactListFragment() {
    }

    public void setContactListItemClickListener(EaseContactListItemClickListener listener) {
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
        emptyView.setText(R.string.ease_list_no_contact);
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void setUpView() {
        Bundle args = getArguments();
        String title = args != null ? args.getString("title") : null;
        titleBar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.ease_list_contacts_title) : title);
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
        adapter = new ContactAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listItemClickListener != null && position < contactList.size()) {
                    listItemClickListener.onListItemClicked(contactList.get(position));
                }
            }
        });
        refresh();
    }

    /**
     * Reads the contacts again on the worker thread and shows them on the main thread. Does
     * nothing before the view is set up.
     */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        synchronized (this) {
            if (loader == null) {
                loader = Executors.newSingleThreadExecutor();
            }
            loader.execute(new Runnable() {
                @Override
                public void run() {
                    final List<EaseUser> users = loadContacts();
                    if (users == null) {
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            contactList.clear();
                            contactList.addAll(users);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * The contacts sorted by shown name (case-insensitive, then by user name), or null when the
     * SDK refuses (the list shown stays as it was).
     */
    private static List<EaseUser> loadContacts() {
        List<String> names;
        try {
            names = EMClient.getInstance().contactManager().getAllContactsFromServer();
        } catch (HyphenateException e) {
            e.printStackTrace();
            return null;
        }
        List<EaseUser> users = new ArrayList<>();
        if (names == null) {
            return users;
        }
        JSONObject nickJson = Configs.contactsListNicknameJson;
        for (String name : names) {
            EaseUser user = new EaseUser(name);
            if (nickJson != null) {
                user.setNickname(nickJson.optString(name, ""));
            }
            users.add(user);
        }
        Collections.sort(users, new Comparator<EaseUser>() {
            @Override
            public int compare(EaseUser a, EaseUser b) {
                int c = a.getNickname().compareToIgnoreCase(b.getNickname());
                return c != 0 ? c : a.getUsername().compareTo(b.getUsername());
            }
        });
        return users;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (loader != null) {
                loader.shutdown();
                loader = null;
            }
        }
        super.onDestroy();
    }

    private class ContactAdapter extends BaseAdapter {

        private final Context context;

        ContactAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return contactList.size();
        }

        @Override
        public EaseUser getItem(int position) {
            return contactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ease_list_row_contact, parent, false);
                holder = new RowHolder();
                holder.avatar = (EaseImageView) convertView.findViewById(R.id.ease_list_avatar);
                holder.name = (TextView) convertView.findViewById(R.id.ease_list_name);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }
            EaseUser user = getItem(position);
            EaseUserUtils.setUserAvatar(context, user.getUsername(), Configs.contactJson, holder.avatar);
            holder.name.setText(user.getNickname());
            return convertView;
        }
    }

    private static class RowHolder {
        EaseImageView avatar;
        TextView name;
    }
}
