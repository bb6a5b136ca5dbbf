/*
 * Binds one search-result row: the sender's nickname and avatar from group-wide JSON, the message
 * time as a timestamp string, and the text body with each occurrence of the search word coloured.
 * The colouring uses spans placed where a quoted, case-insensitive pattern matches.
 */
package com.dorrobex.vuieasechat.rvadapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.util.DateUtils;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryHolder extends RecyclerView.ViewHolder {

    private EaseImageView avar;
    private TextView name, message, time;

    public HistoryHolder(View itemView) {
        super(itemView);
        avar = itemView.findViewById(R.id.avatar);
        name = itemView.findViewById(R.id.name);
        message = itemView.findViewById(R.id.message);
        time = itemView.findViewById(R.id.time);
    }

    public HistoryHolder(ViewGroup viewGroup) {
        this(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_history_search_message, viewGroup, false));
    }

    public void setData(Context context, EMMessage emMessage, String avatar_group, String searchWord,String nickName_group) {
        JSONObject avatarObject = null;
        JSONObject nickObject = null;
        try {
            // A null string leaves its object null. Both parses share one try, so a failed avatar
            // parse also skips the nickname parse, and the lookups below then get null.
            if(avatar_group!=null) {
                avatarObject = new JSONObject(avatar_group);
            }
            if(nickName_group!=null) {
                nickObject = new JSONObject(nickName_group);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EaseUserUtils.setUserNick(emMessage.getFrom(), name,nickObject);
        EaseUserUtils.setUserAvatar(context, emMessage.getFrom(), avatarObject, avar);
        time.setText(DateUtils.getTimestampString(new Date(emMessage.getMsgTime())));
        // The body is cast to a text body, so every message given here must be a text message.
        String messageStr = ((EMTextMessageBody) emMessage.getBody()).getMessage();
        // The contains check is case-sensitive, but the pattern below is not. With search word
        // "hi", the text "Hi hi" passes and both "Hi" and "hi" are coloured. The text "Hi there"
        // fails the check, so nothing in it is coloured.
        if (!TextUtils.isEmpty(messageStr)&&!TextUtils.isEmpty(searchWord)&& messageStr.contains(searchWord)) {
            SpannableStringBuilder style = new SpannableStringBuilder(messageStr);
            // Pattern.quote makes regex characters in the search word match literally, so "a.b"
            // matches only "a.b" and not "axb".
            Pattern pattern = Pattern.compile(Pattern.quote(searchWord), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(messageStr);
            while (matcher.find()) {
                // SPAN_EXCLUSIVE_EXCLUSIVE stops the colour from spreading to text later inserted
                // at either edge of a match.
                style.setSpan(new ForegroundColorSpan(Color.parseColor("#0084FE")), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            message.setText(style);
        } else {
            message.setText(messageStr);
        }
    }
}
