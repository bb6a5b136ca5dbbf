/*
 * A subclass passes its default title, empty text and row layout to the constructor and supplies
 * bindRow and onItemClicked. initView looks up the views and setUpView styles the title bar and
 * installs an adapter over items; setUpView relies on initView having run, since it uses titleBar
 * and listView. Subclasses push new rows through show() from any thread; the adapter then binds
 * each visible row through bindRow, and a tap passes the item at that position to onItemClicked.
 */
package com.hyphenate.easeui.ui;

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
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * What the conversation and contact lists share: a title bar styled from the arguments "title",
 * "titleColor", "bgColor" whose Back button leaves the screen, over a list of rows (or a text
 * while it is empty) whose tap goes to onItemClicked.
 */
abstract class EaseListFragment<T> extends EaseBaseFragment {

    /**
     * Lets show() be called from worker threads by reposting to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Changed only in show() on the main thread, and read by the adapter.
     */
    private final List<T> items = new ArrayList<>();

    private final int defaultTitle;

    private final int emptyText;

    private final int rowLayout;

    private EaseTitleBar titleBar;

    private ListView listView;

    private BaseAdapter adapter;

    EaseListFragment(int defaultTitle, int emptyText, int rowLayout) {
        this.defaultTitle = defaultTitle;
        this.emptyText = emptyText;
        this.rowLayout = rowLayout;
    }

    abstract void bindRow(View row, T item);

    abstract void onItemClicked(T item);

    @Override
    protected int getLayoutId() {
        return R.layout.ease_list_fragment;
    }

    @Override
    protected void initView() {
        titleBar = (EaseTitleBar) getView().findViewById(R.id.ease_list_title_bar);
        listView = (ListView) getView().findViewById(R.id.ease_list_view);
        TextView emptyView = (TextView) getView().findViewById(R.id.ease_list_empty);
        // The ListView shows this view while the adapter reports zero items.
        emptyView.setText(emptyText);
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void setUpView() {
        Bundle args = getArguments();
        String title = args != null ? args.getString("title") : null;
        // A missing or empty "title" falls back to the default title resource.
        titleBar.setTitle(TextUtils.isEmpty(title) ? getString(defaultTitle) : title);
        if (args != null) {
            // The title bar keeps its own background when "bgColor" is missing or empty.
            if (!TextUtils.isEmpty(args.getString("bgColor"))) {
                titleBar.setBackgroundColor(UZUtility.parseCssColor(args.getString("bgColor")));
            }
            titleBar.setTitleColor(args.getString("titleColor"));
        }
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public T getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position serves as the id.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused, so bindRow must set every view it uses or old values remain.
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
                }
                bindRow(convertView, items.get(position));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the same items list the adapter shows.
                onItemClicked(items.get(position));
            }
        });
    }

    /**
     * Shows these rows instead of the current ones, on the main thread (at once when already
     * there); nothing before the view is set up or once the fragment has gone.
     */
    void show(final List<T> rows) {
        // Off the main thread the call reposts itself; on the main thread the check passes and the
        // body runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(rows);
                }
            });
            return;
        }
        // Before setUpView has run, or after the fragment is detached, rows are dropped, not
        // queued.
        if (adapter == null || !isAdded()) {
            return;
        }
        // Copies the elements, so later changes to the caller's list do not reach the adapter.
        items.clear();
        items.addAll(rows);
        adapter.notifyDataSetChanged();
    }
}
