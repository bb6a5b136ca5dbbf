/*
 * Sets up a title-less window that resizes for the soft keyboard, then adds the chat fragment only
 * on a fresh start; onDestroy clears the static slot only if it still holds this instance.
 */
package com.dorrobex.vuieasechat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.UzUIEaseChat;
import com.dorrobex.vuieasechat.fragment.ChatFragment;

/**
 * Hosts ChatFragment in "container", with the launch extras as its arguments. While it lives,
 * UzUIEaseChat.mChatActivity points at it, so closeConversation can finish it.
 */
public class ChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_chat);
        UzUIEaseChat.mChatActivity = this;
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            ChatFragment chatFragment = new ChatFragment();
            chatFragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer ChatActivity may already hold the slot, and clearing it regardless would drop
        // that one.
        if (UzUIEaseChat.mChatActivity == this) {
            UzUIEaseChat.mChatActivity = null;
        }
    }
}
