/*
 * Shows a group's name, member count and member grid. The group id and the nickname, avatar and
 * colour JSON come from the launch intent. initData sends the group id to a handler on a private
 * background thread, which fetches the group from the server. The result goes back through
 * mUIHandler to the main thread, where the owner is put in front of the member list and the grid
 * is filled. The background thread is stopped in onDestroy.
 */
package com.dorrobex.vuieasechat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrobex.vuieasechat.adapter.GroupMemberAdapter;
import com.dorrobex.vuieasechat.domain.GroupMember;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.hyphenate.exceptions.HyphenateException;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupDetailsActivity extends Activity{
    
    private TextView mTvGroupMemberCount,mTvSendMsg;
    private GridView mGridView;
    private EaseTitleBar mTitlebar;
    private Handler mUIHandler;
    
    private String nickname;
    private String groupAvatar;
    private String titleColor;
    private String bgColor;
    
    /**
     * Started by the instance initializer below, so it runs from construction until onDestroy
     * quits it.
     */
    HandlerThread handlerThread = new HandlerThread("groupHandlerThread");
    Handler childHandler;

    {
	handlerThread.start();
	// Runs on handlerThread, so the blocking server call stays off the UI thread. It reads
	// mUIHandler only when a message arrives; the second initializer has set it before onCreate
	// sends anything.
	childHandler = new Handler(handlerThread.getLooper()) {
	    @Override
	    public void handleMessage(Message msg) {
		String toChatUsername = (String) msg.obj;
		try {
		    EMGroup group = EMClient.getInstance().groupManager().getGroupFromServer(toChatUsername, true);
		    // 从服务器获取群组的具体信息，包括群成员列表和群公告（群的详情）
		    // mUIHandler was created during construction on the main thread, so the result is
		    // handled on the UI thread.
		    Message uiMsg = mUIHandler.obtainMessage();
		    uiMsg.obj = group;
		    mUIHandler.sendMessage(uiMsg);

		} catch (final HyphenateException e) {
		    // On failure the grid stays empty, under the default title, and the error is shown.
		    e.printStackTrace();
		    mUIHandler.post(new Runnable() {
			@Override
			public void run() {
			    mTitlebar.setTitle(UZResourcesIDFinder.getString("mo_group_member"));
			    Toast.makeText(GroupDetailsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		    });
		}

	    }
	};
    }

    {
	// Each message must carry an EMGroup object.
	mUIHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		EMGroup group = (EMGroup) msg.obj;
		ArrayList<String> members = (ArrayList<String>) group.getMembers(); // 获取群组的成员列表
		String owner = group.getOwner();
		String groupName = group.getGroupName();
		// The owner goes in front. Example: members [b, c] with owner a gives [a, b, c], so the
		// count shows 3.
		members.add(0, owner);
		loadData(members,groupName);
	    }
	};
    }
    
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(UZResourcesIDFinder.getResLayoutID("em_activity_group_details"));
	
	initView();
	initData();
    }
    
    private void initView(){
	// title bar
	mTitlebar = (EaseTitleBar) findViewById(UZResourcesIDFinder.getResIdID("title_bar"));
	mTitlebar.setLeftLayoutClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		finish();
	    }
	});
	//group member count
	mTvGroupMemberCount = (TextView) findViewById(UZResourcesIDFinder.getResIdID("tv_group_member_count"));
	
	//grid view
	mGridView=(GridView) findViewById(UZResourcesIDFinder.getResIdID("gv_group_member"));
	// Spacing values are in pixels.
	mGridView.setHorizontalSpacing(30);
	mGridView.setVerticalSpacing(48);
	
	//send message
	mTvSendMsg = (TextView) findViewById(UZResourcesIDFinder.getResIdID("tv_send_msg"));
	mTvSendMsg.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		// Like the title bar's back action, "send message" just closes this screen.
		finish();
	    }
	});
    }
    
    private void initData(){
	Intent intent = getIntent();
	// Without an intent nothing is fetched and the views keep their layout defaults.
	if(intent!=null){
	    String toChatUsername = intent.getStringExtra("groupId");
	    nickname = intent.getStringExtra("nickname");
	    groupAvatar = intent.getStringExtra("groupAvatar");
	    titleColor = intent.getStringExtra("titleColor");
	    bgColor = intent.getStringExtra("bgColor");
	    mTitlebar.setTitleColor(titleColor);
	    // bgColor is parsed as a CSS colour string.
	    mTitlebar.setBackgroundColor(UZUtility.parseCssColor(bgColor));
    	    Message m = childHandler.obtainMessage();
    	    m.obj = toChatUsername;
    	    // Handed to the background thread; the reply arrives later in mUIHandler.
    	    childHandler.sendMessage(m);
	}
	    
    }
    
    private void loadData(ArrayList<String> members,String groupName){
	// The count includes the owner added at the front.
	mTvGroupMemberCount.setText(UZResourcesIDFinder.getString("mo_group_member")+"("+members.size()+")");
	// An empty group name falls back to the generic "group members" string.
	mTitlebar.setTitle(TextUtils.isEmpty(groupName)?UZResourcesIDFinder.getString("mo_group_member"):groupName);
	List<GroupMember> groupMembers = getMemberList(members);
	GroupMemberAdapter adapter = new GroupMemberAdapter(this, groupMembers);
	mGridView.setAdapter(adapter);
    }
 
    private List<GroupMember> getMemberList(ArrayList<String> members) {
	try {
	    List<GroupMember> sList = new ArrayList<GroupMember>();
	    // An empty nickname extra is treated as an empty object; groupAvatar is parsed as given.
	    JSONObject nicknameJson = new JSONObject(TextUtils.isEmpty(nickname) ? "{}" : nickname);
	    JSONObject avatar = new JSONObject(groupAvatar);
	    for (int i = 0; i < members.size(); i++) {
		String memberId = members.get(i);
		// Unknown ids show the raw id. Example: {"u1":"Ann"} shows u1 as Ann and u2 as u2. A
		// missing avatar becomes "".
		String nickName = nicknameJson.optString(memberId, memberId);
		String avatarUrl = avatar.optString(memberId);
		sList.add(new GroupMember(nickName, avatarUrl));
	    }
	    return sList;
	} catch (Exception e) {
	}
	return null;
    }
    
    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Ends the background looper, so a pending fetch message is dropped.
	handlerThread.quit();
    }
}
