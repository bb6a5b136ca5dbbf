/*
 * Shows the contact list and opens ChatActivity with the tapped contact. onCreate builds an
 * EaseContactListFragment from the launch extras. Its click listener forwards the styling,
 * nickname and a reduced avatar map to the chat screen. As in the conversation list, two static
 * handles expose the running screen until it is destroyed.
 */
package com.dorrobex.vuieasechat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseBaseActivity;
import com.hyphenate.easeui.ui.EaseContactListFragment;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import org.json.JSONObject;

public class ContactsActivity extends EaseBaseActivity {
	
	private EaseContactListFragment contactListFragment;
    String toChatUsername;
    public static ContactsActivity activityInstance;
    
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
        // Must precede setContentView, otherwise requesting the feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Shares the "activity_chat" layout, which has to supply a view named "container".
		setContentView(UZResourcesIDFinder.getResLayoutID("activity_chat"));
        // Static handles for other code. onDestroy clears both, and onBackPressed also clears the
        // Configs reference.
        activityInstance = this;
        Configs.ContactsActivity = this;
		//contact list fragment
	    contactListFragment = new EaseContactListFragment();
	    // All launch extras are passed straight through as the fragment's arguments.
	    contactListFragment.setArguments(getIntent().getExtras());
	    // Captured once at creation for use inside the listener; isPic is false when absent.
	    final boolean isPic = getIntent().getBooleanExtra("isPic", false);
	    final String callBg = getIntent().getStringExtra("bg");
	    final String avatar = getIntent().getStringExtra("avatar");
	    final String nickname = getIntent().getStringExtra("nickname");
	    contactListFragment.setContactListItemClickListener(new EaseContactListFragment.EaseContactListItemClickListener(){

			@Override
			public void onListItemClicked(EaseUser user) {
				try {
					Intent intent = new Intent(ContactsActivity.this, ChatActivity.class);
					// The contact's username becomes the chat's userId; no chatType extra is set
					// here.
					intent.putExtra("userId", user.getUsername());
					intent.putExtra("title", getIntent().getStringExtra("title"));
					intent.putExtra("titleColor", getIntent().getStringExtra("titleColor"));
					intent.putExtra("bgColor", getIntent().getStringExtra("bgColor"));
					intent.putExtra("isPic", isPic);
					intent.putExtra("bg", callBg);
					intent.putExtra("nickname", nickname);
					// Narrows the avatar JSON to two keys, the current user and the tapped
					// contact. Example: {"me":"a.png","ann":"n.png"} with ann tapped keeps both
					// entries, and an id missing from the input maps to "". The result is stored
					// in Configs.avatarJson and also passed along as a string.
					if (!TextUtils.isEmpty(avatar)) {
						JSONObject o = new JSONObject(avatar);
						String toChatAvatar = o.optString(user.getUsername());
						String myAvatar = o.optString(EMClient.getInstance().getCurrentUser());
						JSONObject json = new JSONObject();
						json.put(EMClient.getInstance().getCurrentUser(), myAvatar);
						json.put(user.getUsername(), toChatAvatar);
						Configs.avatarJson = json;
						intent.putExtra("avatar", json.toString());
					}
					// A JSON error or any other exception skips this call silently.
					startActivity(intent);    
				} catch (Exception e) {
				}
				
			}
	    	
	    });
	    
	    getFragmentManager().beginTransaction().add(UZResourcesIDFinder.getResIdID("container"), contactListFragment).commit();
	}
	
	public void refresh(){
		contactListFragment.refresh();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen relaunched from onNewIntent may already have taken both handles.
        if (activityInstance == this) {
            activityInstance = null;
        }
        if (Configs.ContactsActivity == this) {
            Configs.ContactsActivity = null;
        }
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
	    // Matching userId values, including two nulls, go to the base class; any other value
	    // finishes this screen and relaunches it with the new intent.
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
		// activityInstance is left set here and is cleared only in onDestroy.
		Configs.ContactsActivity = null;
	    finish();
	}
	
	public String getToChatUsername(){
	    return toChatUsername;
	}

}
