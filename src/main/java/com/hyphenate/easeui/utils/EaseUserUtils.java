package com.hyphenate.easeui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrobex.uieasechat.R;
import com.hyphenate.easeui.Configs;

import org.json.JSONObject;

import java.io.File;

/**
 * Shows a user's nickname and avatar. Nicknames and avatars come from JSON maps keyed by user
 * name (the module's nickname / avatar arguments); a missing entry falls back to the user name
 * and to the default avatar.
 */
public class EaseUserUtils {

    /**
     * Sets the nickname nickJson holds for username, else the user name itself. nickJson may be
     * null.
     */
    public static void setUserNick(String username, TextView textView, JSONObject nickJson) {
        String nick = nickJson != null ? nickJson.optString(username, "") : "";
        textView.setText(TextUtils.isEmpty(nick) ? username : nick);
    }

    /**
     * Sets the avatar avatarJson holds for username (a local path or a URL), else the default
     * avatar. avatarJson may be null.
     */
    public static void setUserAvatar(Context context, String username, JSONObject avatarJson, ImageView imageView) {
        String avatar = avatarJson != null ? avatarJson.optString(username, "") : "";
        setUserAvatar(context, username, avatar, imageView);
    }

    /**
     * Sets the avatar of username from the current chat's avatar map (Configs.avatarJson), else
     * the default avatar.
     */
    public static void setUserAvatar(Context context, String username, ImageView imageView) {
        setUserAvatar(context, username, Configs.avatarJson, imageView);
    }

    /**
     * Sets the avatar from a path or URL: an http(s) URL loads through Glide (the default avatar
     * while loading and on failure); a local file (a plain path or file://) is decoded at once;
     * anything else, or a file that cannot be read, shows the default avatar.
     */
    public static void setUserAvatar(Context context, String username, String avatar, ImageView imageView) {
        // A recycled row may still wait for an earlier Glide load; drop it so it cannot overwrite
        // what is set now.
        Glide.clear(imageView);
        if (!TextUtils.isEmpty(avatar)) {
            String lower = avatar.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                Glide.with(context).load(avatar)
                        .placeholder(R.drawable.ease_default_avatar)
                        .error(R.drawable.ease_default_avatar)
                        .into(imageView);
                return;
            }
            String path = lower.startsWith("file://") ? avatar.substring("file://".length()) : avatar;
            Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return;
            }
        }
        imageView.setImageResource(R.drawable.ease_default_avatar);
    }
}
