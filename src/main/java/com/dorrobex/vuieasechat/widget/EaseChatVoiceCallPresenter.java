package com.dorrobex.vuieasechat.widget;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;

/**
 * Row of a call record (a text message with is_voice_call, is_video_call, is_group_voice_call or
 * is_group_video_call): the default row, in the call colour, its text led by the kind of call.
 */
public class EaseChatVoiceCallPresenter extends EaseChatRowPresenter {

    @Override
    public void onBindChatRow(View row, EMMessage message, int position, BaseAdapter adapter) {
        super.onBindChatRow(row, message, position, adapter);
        EaseChatRow chatRow = (EaseChatRow) row;
        boolean voice = message.getBooleanAttribute("is_voice_call", false)
                || message.getBooleanAttribute("is_group_voice_call", false);
        TextView text = chatRow.getTextView();
        text.setText(row.getContext().getString(voice ? R.string.ease_row_voice_call : R.string.ease_row_video_call,
                text.getText()));
        chatRow.getBubble().setBackgroundResource(R.drawable.ease_row_bubble_call);
    }
}
