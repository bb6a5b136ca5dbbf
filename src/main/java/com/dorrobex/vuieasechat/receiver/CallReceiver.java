/*
 * Turns an incoming-call broadcast into the matching call screen. onReceive reads the caller from
 * the "from" extra and the call kind from "type", pulls display options out of the current call
 * session's JSON ext string, and starts VideoCallActivity or VoiceCallActivity with the same set
 * of extras, each marked as an incoming call.
 */
package com.dorrobex.vuieasechat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorrobex.vuieasechat.ui.VideoCallActivity;
import com.dorrobex.vuieasechat.ui.VoiceCallActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.util.EMLog;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class CallReceiver extends BroadcastReceiver {

    private UZModuleContext moduleContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, for example an ext string that is not valid JSON, is caught and printed,
        // so no call screen starts for that broadcast.
        try {
            String username = intent.getStringExtra("from");
            String type = intent.getStringExtra("type");
            // The current call session's ext string is read as JSON (an empty one as {}). Missing
            // "bg" and "avatar" become empty strings, and a missing "isPic" becomes false.
            String ext = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
            JSONObject jsonObject = new JSONObject(TextUtils.isEmpty(ext) ? "{}" : ext);
            String bg_in = jsonObject.optString("bg");
            String avatar_in = jsonObject.optString("avatar");
            boolean isPic_in = jsonObject.optBoolean("isPic",false);

            // Only the exact string "video" opens the video screen; null or any other value falls
            // through to the voice screen.
            if ("video".equals(type)) {
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity, and starting an activity from it without this flag fails.
                context.startActivity(new Intent(context, VideoCallActivity.class).putExtra("username", username).
                        putExtra("isComingCall", true)
                        .putExtra("isPic_in", isPic_in)
                        .putExtra("bg_in", bg_in)
                        .putExtra("avatar_in", avatar_in)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                context.startActivity(new Intent(context, VoiceCallActivity.class).putExtra("username", username).
                        putExtra("isComingCall", true)
                        .putExtra("isPic_in", isPic_in)
                        .putExtra("bg_in", bg_in)
                        .putExtra("avatar_in", avatar_in)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            EMLog.d("CallReceiver", "app received a incoming call");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setModuleContext(UZModuleContext moduleContext) {
        this.moduleContext = moduleContext;
    }
}
