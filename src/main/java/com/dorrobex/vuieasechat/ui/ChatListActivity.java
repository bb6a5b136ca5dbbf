/*
 * Shows the current user's conversation list and opens ChatActivity for whichever conversation is
 * tapped. onCreate builds an EaseConversationListFragment from the launch extras and keeps the
 * styling, nickname and avatar extras. It installs a click listener that copies these extras, the
 * conversation id and a numeric chat type into the chat intent. While the screen is alive it can
 * be reached through two static handles, through which other code can call refresh.
 */
package com.dorrobex.vuieasechat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.ui.EaseBaseActivity;
import com.hyphenate.easeui.ui.EaseConversationListFragment;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import org.json.JSONObject;

public class ChatListActivity extends EaseBaseActivity {
	
	private EaseConversationListFragment chatListFragment;
    String toChatUsername;
    public static ChatListActivity activityInstance;
    
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Layouts and view ids are resolved by name at runtime through UZResourcesIDFinder instead
		// of R constants.
		setContentView(UZResourcesIDFinder.getResLayoutID("activity_chat"));
        // Static handles let other code reach the running screen. Both are cleared in onDestroy,
        // and Configs.ChatListActivity is also cleared in onBackPressed.
        activityInstance = this;
        Configs.ChatListActivity = this;
		//conversation list fragment
	    chatListFragment = new EaseConversationListFragment();
	    // The fragment gets every extra this screen was launched with as its arguments.
	    chatListFragment.setArguments(getIntent().getExtras());
	    // These are read once and kept as final locals, so each click reuses the values from
	    // launch time; isPic defaults to false.
	    final boolean isPic = getIntent().getBooleanExtra("isPic", false);
	    final String callBg = getIntent().getStringExtra("bg");
	    final String avatar = getIntent().getStringExtra("avatar");
	    final String nickname = getIntent().getStringExtra("nickname");
	    chatListFragment.setConversationListItemClickListener(new EaseConversationListFragment.EaseConversationListItemClickListener(){

			@Override
			public void onListItemClicked(EMConversation conversation) {
				try {
					Intent intent = new Intent(ChatListActivity.this, ChatActivity.class);
					intent.putExtra("userId", conversation.conversationId());
					// 1 = single chat, 2 = group chat, 3 = chat room
					EMConversation.EMConversationType type = conversation.getType();
					if(type == EMConversation.EMConversationType.Chat){
					    intent.putExtra("chatType", 1);
						
					}else if(type == EMConversation.EMConversationType.GroupChat){
						 intent.putExtra("chatType", 2);
					}else if(type == EMConversation.EMConversationType.ChatRoom){
					    intent.putExtra("chatType", 3);
					}else{
					    // Any other conversation type falls back to 1, single chat.
					    intent.putExtra("chatType", 1);
					}
					// Title and colours are read again from this screen's intent on every click.
					intent.putExtra("title", getIntent().getStringExtra("title"));
					intent.putExtra("titleColor", getIntent().getStringExtra("titleColor"));
					intent.putExtra("bgColor", getIntent().getStringExtra("bgColor"));
					intent.putExtra("isPic", isPic);
					intent.putExtra("bg", callBg);
					intent.putExtra("nickname", nickname);
					// The avatar extra is a JSON object keyed by user id; only the current user's
					// entry and the peer's entry are kept. Example:
					// {"me":"a.png","bob":"b.png","eve":"e.png"} with bob tapped gives
					// {"me":"a.png","bob":"b.png"}, and an absent key becomes "". The result is
					// also kept in Configs.avatarJson.
					if (!TextUtils.isEmpty(avatar)) {
						JSONObject o = new JSONObject(avatar);
						String toChatAvatar = o.optString(conversation.conversationId());
						String myAvatar = o.optString(EMClient.getInstance().getCurrentUser());
						JSONObject json = new JSONObject();
						json.put(EMClient.getInstance().getCurrentUser(), myAvatar);
						json.put(conversation.conversationId(), toChatAvatar);
						Configs.avatarJson = json;
						intent.putExtra("avatar", json.toString());
					}
					// Any exception, such as malformed avatar JSON, is swallowed, and then no chat
					// opens for that tap.
					startActivity(intent);
				} catch (Exception e) {
				}
				
			}
	    	
	    });
	    
	    
	    // The fragment goes into the layout's "container" view; the commit runs asynchronously.
	    getFragmentManager().beginTransaction().add(UZResourcesIDFinder.getResIdID("container"), chatListFragment).commit();
	}
	
	public void refresh(){
		chatListFragment.refresh();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen relaunched from onNewIntent may already have taken both handles.
        if (activityInstance == this) {
            activityInstance = null;
        }
        if (Configs.ChatListActivity == this) {
            Configs.ChatListActivity = null;
        }
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
	    // If the incoming userId equals toChatUsername (both null counts as equal), the base class
	    // handles the intent; otherwise this screen closes and the intent is started as a fresh
	    // launch.
	    String username = intent.getStringExtra("userId");
	    if (TextUtils.equals(toChatUsername, username))
	        super.onNewIntent(intent);
	    else {
	        finish();
	        startActivity(intent);
	    }
	    
	}
	
	@Override
	public void onBackPressed() {
		// Only the Configs handle is cleared here; activityInstance keeps pointing at this screen
		// until onDestroy.
		Configs.ChatListActivity = null;
	    finish();
	}
	
	public String getToChatUsername(){
	    return toChatUsername;
	}

}
