/*
 * Builds the chat input bar by inflating its layout into a horizontal, vertically centred row and
 * keeping the six child views it finds. The fields are package-private, so other code in this
 * package can attach listeners to them directly; only the text field has a public getter.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;

/**
 * The input bar of the chat screen: voice/keyboard switch, text field or hold-to-talk button,
 * emoji, more and send buttons. EaseChatInputMenu wires the buttons.
 */
public class EaseChatPrimaryMenu extends LinearLayout {

    /**
     * Each is set once in the constructor; findViewById returns null for an id the inflated layout
     * lacks.
     */
    final TextView voiceToggle;
    final EditText editText;
    final TextView speakButton;
    final TextView emojiButton;
    final TextView moreButton;
    final TextView sendButton;

    public EaseChatPrimaryMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Inflating with this as root attaches the layout's views to this row, so every lookup
        // below must come after it.
        LayoutInflater.from(context).inflate(R.layout.ease_chat_primary_menu, this);
        voiceToggle = (TextView) findViewById(R.id.ease_chat_voice_toggle);
        editText = (EditText) findViewById(R.id.ease_chat_edit);
        speakButton = (TextView) findViewById(R.id.ease_chat_speak);
        emojiButton = (TextView) findViewById(R.id.ease_chat_emoji);
        moreButton = (TextView) findViewById(R.id.ease_chat_more);
        sendButton = (TextView) findViewById(R.id.ease_chat_send);
    }

    public EditText getEditText() {
        return editText;
    }
}
