package com.hyphenate.easeui.widget.chatrow;

import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;

/**
 * Lets the chat screen's helper show some messages with its own rows.
 */
public interface EaseCustomChatRowProvider {

    /** How many custom row types there are; custom types run from 1 to this number. */
    int getCustomChatRowTypeCount();

    /** The custom row type of the message, or 0 for a default row. */
    int getCustomChatRowType(EMMessage message);

    /** The presenter that builds the message's row, or null for a default row. */
    EaseChatRowPresenter getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);
}
