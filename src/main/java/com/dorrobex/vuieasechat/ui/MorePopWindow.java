package com.dorrobex.vuieasechat.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrobex.vuieasechat.popMenu.OptionMenu;
import com.dorrobex.vuieasechat.popMenu.OptionMenuView;
import com.dorrobex.vuieasechat.popMenu.PopupMenuView;
import com.hyphenate.easeui.Configs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down menu of the chat title bar's right button (rightButtonInfo with a style other than 0).
 * It lists the titles of rightButtonInfo's array "menu" (strings, or objects with "title"), one
 * under another; a tap answers Configs.rightButtonListener with {"reason": index} and closes the
 * menu.
 */
public class MorePopWindow extends PopupMenuView {

	public MorePopWindow(Activity activity, JSONObject rightButtonInfo) {
		super(activity);
		List<OptionMenu> items = new ArrayList<>();
		JSONArray menu = rightButtonInfo == null ? null : rightButtonInfo.optJSONArray("menu");
		for (int i = 0; menu != null && i < menu.length(); i++) {
			Object entry = menu.opt(i);
			items.add(new OptionMenu(entry instanceof JSONObject ? ((JSONObject) entry).optString("title") : menu.optString(i)));
		}
		((LinearLayout) getContentView()).setOrientation(LinearLayout.VERTICAL);
		setMenuItems(items);
		setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
			@Override
			public boolean onOptionMenuClick(int position, OptionMenu menu) {
				answer(position);
				return true;
			}
		});
	}

	private void answer(int index) {
		try {
			if (Configs.rightButtonListener != null) {
				JSONObject obj = new JSONObject();
				obj.put("reason", index);
				Configs.rightButtonListener.success(obj, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the menu below the anchor, right edges aligned. A tap outside closes it.
	 */
	public void showPopupWindow(View anchor) {
		getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		showAsDropDown(anchor, anchor.getWidth() - getContentView().getMeasuredWidth(), 0);
	}
}
