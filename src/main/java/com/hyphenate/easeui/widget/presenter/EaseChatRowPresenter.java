package com.hyphenate.easeui.widget.presenter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatMessageAdapter;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

/**
 * Builds and fills the view of one message row. This base class gives the default row (avatar
 * and bubble); subclasses change what the row shows by overriding either step.
 */
public class EaseChatRowPresenter {

    /** Makes a new row view for the message; the adapter reuses it for rows of the same type. */
    public View onCreateChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        return new EaseChatRow(context, message.direct() == EMMessage.Direct.SEND);
    }

    /** Shows the message in a view made by {@link #onCreateChatRow}. */
    public void onBindChatRow(View row, EMMessage message, int position, BaseAdapter adapter) {
        ((EaseChatRow) row).setUpView(message, (EaseChatMessageAdapter) adapter);
    }
}
