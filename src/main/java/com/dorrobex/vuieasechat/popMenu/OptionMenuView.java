/*
 * Builds a horizontal strip of TextViews, one per OptionMenu, on the em_pop_bg background, and
 * PopupMenuView uses it as its content. Each item captures its own index and menu, and a tap
 * forwards them to whatever listener is current. The listener's boolean result is not used here.
 */
package com.dorrobex.vuieasechat.popMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;

import java.util.List;

/**
 * A row of OptionMenu titles. A tap on a title reports its position and menu to the listener.
 */
public class OptionMenuView extends LinearLayout {

	public interface OnOptionMenuClickListener {
		boolean onOptionMenuClick(int position, OptionMenu menu);
	}

	private OnOptionMenuClickListener listener;

	public OptionMenuView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setBackgroundResource(R.drawable.em_pop_bg);
	}

	public void setOptionMenus(List<OptionMenu> menus) {
		// Removing the old views first makes repeated calls replace the items rather than append
		// to them, and an empty list leaves the strip empty.
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < menus.size(); i++) {
			final int position = i;
			final OptionMenu menu = menus.get(i);
			// The item is inflated with this as parent but not attached, so the layout's own
			// params apply, and addView attaches it below.
			TextView item = (TextView) inflater.inflate(R.layout.em_pop_item, this, false);
			item.setText(menu.getTitle());
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at tap time, so one set after setOptionMenus still
					// takes effect, and with none a tap does nothing.
					if (listener != null) {
						listener.onOptionMenuClick(position, menu);
					}
				}
			});
			addView(item);
		}
	}

	public void setOnOptionMenuClickListener(OnOptionMenuClickListener listener) {
		this.listener = listener;
	}
}
