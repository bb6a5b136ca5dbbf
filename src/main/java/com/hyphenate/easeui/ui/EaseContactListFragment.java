package com.hyphenate.easeui.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.exceptions.HyphenateException;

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
public class EaseContactListFragment extends EaseListFragment<EaseUser> {

    public interface EaseContactListItemClickListener {
        void onListItemClicked(EaseUser user);
    }

    private ExecutorService loader;

    private EaseContactListItemClickListener listItemClickListener;

    public EaseContactListFragment() {
        super(R.string.ease_list_contacts_title, R.string.ease_list_no_contact, R.layout.ease_list_row_contact);
    }

    public void setContactListItemClickListener(EaseContactListItemClickListener listener) {
        listItemClickListener = listener;
    }

    @Override
    void onItemClicked(EaseUser user) {
        if (listItemClickListener != null) {
            listItemClickListener.onListItemClicked(user);
        }
    }

    @Override
    protected void setUpView() {
        super.setUpView();
        refresh();
    }

    /**
     * Reads the contacts again on the worker thread and shows them on the main thread.
     */
    public void refresh() {
        synchronized (this) {
            if (loader == null) {
                loader = Executors.newSingleThreadExecutor();
            }
            loader.execute(new Runnable() {
                @Override
                public void run() {
                    List<EaseUser> users = loadContacts();
                    if (users != null) {
                        show(users);
                    }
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

    @Override
    void bindRow(View row, EaseUser user) {
        EaseUserUtils.setUserAvatar(row.getContext(), user.getUsername(), Configs.contactJson, (ImageView) row.findViewById(R.id.ease_list_avatar));
        ((TextView) row.findViewById(R.id.ease_list_name)).setText(user.getNickname());
    }
}
