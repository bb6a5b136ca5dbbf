/*
 * Supplies a list view with one avatar image per member. The constructor resolves each member name
 * to an avatar value through a JSON object keyed by member name, and getView loads each resolved
 * entry with Glide into a recycled item view. A member missing from the JSON, or mapped to an
 * empty string, gets the name of the default avatar drawable instead, so the built list keeps one
 * entry per member, in member order.
 */
package com.dorrobex.vuieasechat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AvatarAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mList;
    private List<String> memberList;

    public AvatarAdapter(Context context, String inviterAvatar, String avatars, List<String> memberList) {
        mContext = context;
        this.memberList = memberList;
        mList = getInviteMember(inviterAvatar, avatars, memberList);
    }

    /**
     * Order and length follow memberList: members [a, b] with avatars {"a":"u1"} yield [u1,
     * ease_default_avatar]. If avatars is not valid JSON, the parse throws before any entry is
     * added, so the result is empty and getCount returns zero.
     */
    private List<String> getInviteMember(String inviterAvatar, String avatars, List<String> memberList) {
        List<String> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(avatars);
            for (int i = 0; i < memberList.size(); i++) {
                String avatar = jsonObject.optString(memberList.get(i), "");
                if (TextUtils.isEmpty(avatar)) {
                    list.add("ease_default_avatar");
                } else {
                    list.add(avatar);
                }

            }
        } catch (Exception e) {

        }
        return list;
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
        ViewHolder viewHolder;
        // Only a new row is inflated and given a holder. A recycled row carries its holder in the
        // tag, so findViewById runs once per row view.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(UZResourcesIDFinder.getResLayoutID("em_mo_avatar_item"), null);
            viewHolder.vAvatar = convertView.findViewById(UZResourcesIDFinder.getResIdID("iv_avater"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // An empty entry loads the default drawable directly. Any other entry is loaded as a
        // source, with the default drawable shown if loading fails.
        if (TextUtils.isEmpty(mList.get(position))) {
            Glide.with(mContext).load(UZResourcesIDFinder.getResDrawableID("ease_default_avatar")).into(viewHolder.vAvatar);
        } else {
            Glide.with(mContext).load(mList.get(position)).error(UZResourcesIDFinder.getResDrawableID("ease_default_avatar")).into(viewHolder.vAvatar);
        }

        return convertView;
    }

    class ViewHolder {
        ImageView vAvatar;
    }
}
