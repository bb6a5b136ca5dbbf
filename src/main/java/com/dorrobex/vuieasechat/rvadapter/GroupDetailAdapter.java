/*
 * Shows one RecyclerView row per group member name. Every row gets the same group-wide avatar and
 * nickname JSON strings, and each holder parses them again on every bind. The list is kept by
 * reference, so changes to it show only after the adapter is notified.
 */
package com.dorrobex.vuieasechat.rvadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public class GroupDetailAdapter extends RecyclerView.Adapter<GroupDetailHolder> {

    private Context context;
    private List<String> data;
    private String groupAvatar;
    private String nickArray;

    public GroupDetailAdapter(Context context, List<String> data, String groupAvatar,String nickArray) {
        this.context = context;
        this.data = data;
        this.groupAvatar = groupAvatar;
        this.nickArray = nickArray;
    }

    @Override
    public GroupDetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupDetailHolder(parent);
    }

    @Override
    public void onBindViewHolder(GroupDetailHolder holder, int position) {
        holder.setData(context, data.get(position), groupAvatar, nickArray);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
