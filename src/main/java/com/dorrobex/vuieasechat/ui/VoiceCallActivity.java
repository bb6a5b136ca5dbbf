package com.dorrobex.vuieasechat.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dorrobex.vuieasechat.domain.IntentData;
import com.dorrobex.vuieasechat.ui.dialog.VoiceCallDialog;
import com.hyphenate.easeui.EaseUI;

import org.json.JSONObject;

/**
 * The one-to-one voice call screen that the intents start. The screen itself is
 * {@link VoiceCallDialog}: this activity hands it the intent extras as an {@link IntentData},
 * shows it, and finishes when it is dismissed. While open it is on EaseUI's activity stack, so
 * the module's "call screen on top" checks see it (they compare the simple name
 * "VoiceCallActivity").
 */
public class VoiceCallActivity extends Activity {
	private VoiceCallDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// As VideoCallActivity: a recreated instance closes instead of placing the call again.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		EaseUI.getInstance().pushActivity(this);
		Intent intent = getIntent();
		IntentData data = new IntentData();
		data.setUsername(intent.getStringExtra("username"));
		data.setComingCall(intent.getBooleanExtra("isComingCall", false));
		data.setPic(intent.getBooleanExtra("isPic", false));
		data.setBg(intent.getStringExtra("bg"));
		data.setAvatar(intent.getStringExtra("avatar"));
		data.setInvitee(intent.getStringExtra("invitee"));
		data.setCreaterNickname(intent.getStringExtra("createrNickname"));
		data.setPic_in(intent.getBooleanExtra("isPic_in", false));
		data.setBg_in(intent.getStringExtra("bg_in"));
		data.setAvatar_in(avatarIn(intent.getStringExtra("avatar_in")));
		dialog = new VoiceCallDialog(this, data);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * VoiceCallDialog reads "remote" from a non-empty avatar_in with getString, which throws when
	 * the key is missing (the module sends "{}" for a caller without avatar) and skips the
	 * ringtone and the timeout. Such a value is passed on as null, which the dialog takes as "no
	 * avatar".
	 */
	private static String avatarIn(String avatarIn) {
		try {
			return new JSONObject(avatarIn).has("remote") ? avatarIn : null;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// Closing the activity another way closes the call screen with it (the dialog ends the
		// call and saves the record as it does on dismiss).
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		EaseUI.getInstance().popActivity(this);
		super.onDestroy();
	}
}
