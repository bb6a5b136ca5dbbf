/*
 * Supplies the chat-list row for a recall notice. onCreateChatRow inflates a plain layout for it,
 * and onBindChatRow writes the notice text into that layout, using a stock string when the message
 * has no usable text.
 */
package com.dorrobex.vuieasechat.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;

/**
 * Row of a recall notice (a text message with message_recall): a centred line with the notice.
 */
public class EaseChatRecallPresenter extends EaseChatRowPresenter {

    @Override
    public View onCreateChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        // The layout is inflated without a parent, so the root's layout params only take effect
        // once the list attaches the row.
        return LayoutInflater.from(context).inflate(R.layout.ease_row_recall, null);
    }

    @Override
    public void onBindChatRow(View row, EMMessage message, int position, BaseAdapter adapter) {
        // Only a text body can carry the notice. Any other body type, or empty text, shows the
        // built-in recalled string instead.
        String text = message.getBody() instanceof EMTextMessageBody
                ? ((EMTextMessageBody) message.getBody()).getMessage() : null;
        ((TextView) row.findViewById(R.id.ease_row_recall_text)).setText(
                TextUtils.isEmpty(text) ? row.getContext().getString(R.string.ease_row_recalled) : text);
    }
}
