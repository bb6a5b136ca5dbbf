/*
 * Shows each GroupMember as a row with its name and avatar. It reads straight from the list given
 * to the constructor, which is kept as the same reference rather than copied. The list must
 * therefore be non-null, and changes the caller makes to it appear in rows drawn afterwards.
 */
package com.dorrobex.vuieasechat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrobex.vuieasechat.domain.GroupMember;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
    private Context mContext;
    private List<GroupMember> mList;

    public GroupMemberAdapter(Context context, List<GroupMember> groupMemberList) {
        mContext = context;
        this.mList = groupMemberList;
    }


    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated, and its avatar and name views are cached in a holder stored as
        // the tag. Recycled rows reuse that holder, so both views are set again on every call,
        // which replaces data left over from the previous position.
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(UZResourcesIDFinder.getResLayoutID("em_mo_group_member_item"), null);
            viewHolder.vAvatar = convertView.findViewById(UZResourcesIDFinder.getResIdID("iv_avater"));
            viewHolder.vName = convertView.findViewById(UZResourcesIDFinder.getResIdID("tv_nickname"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GroupMember groupMember = mList.get(position);
        viewHolder.vName.setText(groupMember.getName());
        // If loading the member's avatar fails, Glide shows the default avatar drawable instead.
        Glide.with(mContext).load(groupMember.getAvatar()).error(UZResourcesIDFinder.getResDrawableID("ease_default_avatar")).into(viewHolder.vAvatar);

        return convertView;
    }

    class ViewHolder {
        ImageView vAvatar;
        TextView vName;
    }
}
