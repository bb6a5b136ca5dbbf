/*
 * Lists the messages found by a history search, one row per EMMessage. The sender's avatar and
 * nickname come from group-wide JSON strings, and the current search word is passed to each holder
 * so that matching text can be coloured.
 */
package com.dorrobex.vuieasechat.rvadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryHolder> {

    private Context context;
    private List<EMMessage> data;
    private String groupAvatar;
    private String nickArray;
    /**
     * Starts empty, so no text is coloured until setSearchWord is called.
     */
    private String searchWord = "";

    /**
     * A new word affects only rows bound afterwards; rows already on screen keep their old
     * colouring until the adapter is notified.
     */
    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public HistoryAdapter(Context context, List<EMMessage> data, String groupAvatar, String nickArray) {
        this.context = context;
        this.data = data;
        this.groupAvatar = groupAvatar;
        this.nickArray = nickArray;
    }

    @Override
    public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryHolder(parent);
    }

    @Override
    public void onBindViewHolder(HistoryHolder holder, int position) {
        holder.setData(context, data.get(position), groupAvatar, searchWord,nickArray);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
