/*
 * A tile for one conference member that inflates its layout into itself and caches its child views
 * once, at construction. Every getter and setter therefore relies on those IDs existing in the
 * layout. setUser picks the avatar from a JSON map of user names to avatar values. setPubOrSub
 * stores a flag and switches between the activate icon and the loading indicator. The surface view
 * and the loading container are handed out to callers to manage.
 */
package com.dorrobex.vuieasechat.conference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.dorrobex.vuieasechat.view.AVLoadingIndicatorView;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.media.EMCallSurfaceView;
import com.superrtc.sdk.VideoView;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import org.json.JSONObject;

public class ConferenceVoiceMemberView extends RelativeLayout {

	private boolean isPubOrSub = false;
	private ImageView avatarView;
	private ImageView activateView;
	private EMCallSurfaceView surfaceView;
	private ImageView muteIcon;
	private ImageView videoIcon;
	private AVLoadingIndicatorView loading;
	private RelativeLayout rl_loading;

	private Context context;

	public ConferenceVoiceMemberView(Context context) {
		this(context, null);
	}

	public ConferenceVoiceMemberView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors delegate here, so inflation and init run exactly once per
	 * instance, whichever constructor is used.
	 */
	public ConferenceVoiceMemberView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(UZResourcesIDFinder.getResLayoutID("em_widget_conference_voice_view"), this);
		init();
	}

	private void init() {
		surfaceView = (EMCallSurfaceView) findViewById(UZResourcesIDFinder.getResIdID("item_surface_view"));
		avatarView = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("img_call_avatar"));
		muteIcon = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("icon_mute"));
		videoIcon = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("icon_video"));
		activateView = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("icon_activate"));
		// Aspect-fill scaling fills the whole tile with the video, cropping it rather than leaving
		// bars.
		surfaceView.setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill);
		loading = (AVLoadingIndicatorView) findViewById(UZResourcesIDFinder.getResIdID("avi"));
		rl_loading = (RelativeLayout) findViewById(UZResourcesIDFinder.getResIdID("rl_loading"));
	}

	public RelativeLayout getRlLoading() {
		return rl_loading;
	}

	public EMCallSurfaceView getSurfaceView() {
		return surfaceView;
	}

	public void updateMuteState(boolean isMute) {
	}
	
	public void updateVideoState(boolean isVideoOff) {
	}
	
	public void setUser(String username, String avatars) {
		try {
			JSONObject jsonObject = new JSONObject(avatars);
			// getString throws when the user has no entry or avatars is not valid JSON, and either
			// case sends control to the default avatar below.
			String avatar = jsonObject.getString(username);
			EaseUserUtils.setUserAvatar(context, username, avatar, avatarView);
		} catch (Exception e) {
			Glide.with(context).load(UZResourcesIDFinder.getResDrawableID("ease_default_avatar")).into(avatarView);
		}
	}
	
	public AVLoadingIndicatorView getLoadingIndicatorView(){
		return loading;
	}
	
	public boolean isPubOrSub(){
		return isPubOrSub;
	}
	
	public void setPubOrSub(boolean isPubOrSub){
		this.isPubOrSub = isPubOrSub;
		// After each call exactly one of the two views is visible. INVISIBLE keeps the hidden
		// view's space in the layout, so the tile does not reflow when the state changes.
		if (isPubOrSub) {
			activateView.setVisibility(View.VISIBLE);
			loading.setVisibility(View.INVISIBLE);
		} else {
			activateView.setVisibility(View.INVISIBLE);
			loading.setVisibility(View.VISIBLE);
		}
	}

}
