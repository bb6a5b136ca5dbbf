/*
 * Binds one group member row by looking up the member's nickname and avatar by name in JSON
 * objects parsed from the group-wide strings. The ViewGroup constructor inflates the row layout,
 * and the View constructor finds the avatar and name views in it.
 */
package com.dorrobex.vuieasechat.rvadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailHolder extends RecyclerView.ViewHolder {

    private EaseImageView avar;
    private TextView name;

    public GroupDetailHolder(View itemView) {
        super(itemView);
        avar = itemView.findViewById(R.id.iv_avatar);
        name = itemView.findViewById(R.id.tv_name);
    }

    public GroupDetailHolder(ViewGroup viewGroup) {
        // The false argument leaves the row unattached, because RecyclerView attaches item views
        // itself.
        this(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_group_detail, viewGroup, false));
    }

    public void setData(Context context, String memberName, String avatar_group, String nickName_group) {

        JSONObject avatarObject = null;
        JSONObject nickObject = null;
        try {
            // A null string leaves its object null. Both parses share one try, so if the avatar
            // text fails to parse, the nickname text is never parsed. EaseUserUtils is then still
            // called, with null objects.
            if(avatar_group!=null) {
                avatarObject = new JSONObject(avatar_group);
            }
            if(nickName_group!=null) {
                nickObject = new JSONObject(nickName_group);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EaseUserUtils.setUserNick(memberName, name,nickObject);
        EaseUserUtils.setUserAvatar(context, memberName, avatarObject, avar);
    }
}
