package com.dorrobex.vuieasechat.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.hyphenate.easeui.Configs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drop-down menu of the chat title bar's right button (rightButtonInfo with a style other than 0).
 * It lists the titles of rightButtonInfo's array "menu" (strings, or objects with "title"); a tap
 * answers Configs.rightButtonListener with {"reason": index} and closes the menu.
 */
public class MorePopWindow extends PopupWindow {

	private final View content;

	public MorePopWindow(Activity activity, JSONObject rightButtonInfo) {
		super(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		content = inflater.inflate(R.layout.em_pop_more, null);
		LinearLayout container = (LinearLayout) content.findViewById(R.id.em_pop_more_container);
		JSONArray menu = rightButtonInfo == null ? null : rightButtonInfo.optJSONArray("menu");
		for (int i = 0; menu != null && i < menu.length(); i++) {
			Object entry = menu.opt(i);
			String title = entry instanceof JSONObject ? ((JSONObject) entry).optString("title") : menu.optString(i);
			TextView item = (TextView) inflater.inflate(R.layout.em_pop_item, container, false);
			item.setText(title);
			final int index = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer(index);
					dismiss();
				}
			});
			container.addView(item);
		}
		setContentView(content);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		showAsDropDown(anchor, anchor.getWidth() - content.getMeasuredWidth(), 0);
	}
}
