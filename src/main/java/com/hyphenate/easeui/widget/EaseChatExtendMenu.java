/*
 * registerMenuItem appends an Item and notifies the adapter, so the grid shows items in
 * registration order. A tap looks up the Item at the tapped position in the same list and calls
 * that item's own listener with its id. Items are only ever added.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen's "more" panel: a grid of items (icon and name), each with its own click
 * listener. The adapter's getItemId(position) is the item's id and getItem(position) its name.
 */
public class EaseChatExtendMenu extends GridView {

    public interface EaseChatExtendMenuItemClickListener {
        void onClick(int itemId, View view);
    }

    /**
     * One registered entry, holding the caller's id and listener.
     */
    private static class Item {
        String name;
        Drawable icon;
        int id;
        EaseChatExtendMenuItemClickListener listener;
    }

    private final List<Item> items = new ArrayList<>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // The name is what getItem returns.
            return items.get(position).name;
        }

        @Override
        public long getItemId(int position) {
            // Returns the caller's id rather than the position; ids are not checked for
            // duplicates.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when given one; icon and name are both reset below.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.ease_chat_extend_item, parent, false);
            Item item = items.get(position);
            ((ImageView) view.findViewById(R.id.ease_chat_extend_icon)).setImageDrawable(item.icon);
            ((TextView) view.findViewById(R.id.ease_chat_extend_name)).setText(item.name);
            return view;
        }
    };

    public EaseChatExtendMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = items.get(position);
                // An item registered with a null listener ignores taps.
                if (item.listener != null) {
                    item.listener.onClick(item.id, view);
                }
            }
        });
    }

    public void registerMenuItem(String name, Drawable icon, int itemId, EaseChatExtendMenuItemClickListener listener) {
        Item item = new Item();
        item.name = name;
        item.icon = icon;
        item.id = itemId;
        item.listener = listener;
        // Appends at the end; the new item is the last cell of the grid.
        items.add(item);
        adapter.notifyDataSetChanged();
    }

    /** Tall enough for every row, since the panel does not scroll. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size
        // that fits; with AT_MOST the GridView measures every row instead of a scrolled window.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
