/*
 * A tile for one group call member that inflates its layout into itself and caches the surface
 * view, avatar image and loading indicator at construction. It exposes the surface view and the
 * indicator to callers. The published-or-subscribed flag only records state and changes no view.
 * The avatar is set from the user name alone through the UI utility.
 */
package com.dorrobex.vuieasechat.conference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrobex.vuieasechat.view.AVLoadingIndicatorView;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.media.EMCallSurfaceView;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

public class GroupMemberView extends RelativeLayout {
	private boolean isPubOrSub = false;
	private ImageView avatarView;
	private EMCallSurfaceView surfaceView;
	private AVLoadingIndicatorView mAvi;

	private Context context;
	
	public GroupMemberView(Context context) {
		this(context, null);
	}

	public GroupMemberView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Both shorter constructors chain here, so inflation and view lookup happen once, however the
	 * view is created.
	 */
	public GroupMemberView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(UZResourcesIDFinder.getResLayoutID("em_group_view"), this);
		init();
	}
	
	private void init() {
		surfaceView = (EMCallSurfaceView) findViewById(UZResourcesIDFinder.getResIdID("item_surface_view"));
		avatarView = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("img_call_avatar"));
		mAvi = (AVLoadingIndicatorView) findViewById(UZResourcesIDFinder.getResIdID("avi"));
	}
	
	/**
	 * When isOn is false, GONE removes the avatar and its space from the layout rather than just
	 * hiding it. Passing true shows the avatar again.
	 */
	public void updateVideoState(boolean isOn) {
		if (isOn) {
			avatarView.setVisibility(View.VISIBLE);
		} else {
			avatarView.setVisibility(View.GONE);
		}
		
	}
	
	public void setUser(String username) {
		EaseUserUtils.setUserAvatar(context, username, avatarView);
	}
	
	public boolean isPubOrSub(){
		return isPubOrSub;
	}

	public EMCallSurfaceView getSurfaceView() {
		return surfaceView;
	}

	public void setPubOrSub(boolean isPubOrSub){
		this.isPubOrSub = isPubOrSub;
	}

	public AVLoadingIndicatorView getLoadingView() {
		return mAvi;
	}

}
