/*
 * Shows an OptionMenuView in a focusable, outside-touchable PopupWindow with a transparent
 * background, placed beside an anchor view. show measures the menu and asks position for each
 * configured site in turn. It checks each candidate against the display along that site's axis,
 * then clamps the chosen point into the display. The inner listener wraps the caller's listener,
 * so setOnMenuClickListener may be called before or after setMenuItems.
 */
package com.dorrobex.vuieasechat.popMenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A popup listing OptionMenu items next to an anchor view. The sites give the preferred sides, in
 * order (SITE_TOP, SITE_LEFT, SITE_RIGHT, SITE_BOTTOM); the first side with room on the screen is
 * used. A click the listener handles (returns true) closes the popup.
 */
public class PopupMenuView extends PopupWindow {

	public static final int SITE_TOP = 0;
	public static final int SITE_LEFT = 1;
	public static final int SITE_RIGHT = 2;
	public static final int SITE_BOTTOM = 3;

	private final Context context;
	private final OptionMenuView menuView;
	/**
	 * The default tries above the anchor, then below. setSites replaces this order, and with an
	 * empty array show falls back to SITE_TOP.
	 */
	private int[] sites = {SITE_TOP, SITE_BOTTOM};
	private OptionMenuView.OnOptionMenuClickListener listener;

	public PopupMenuView(Context context) {
		super(context);
		this.context = context;
		menuView = new OptionMenuView(context);
		menuView.setOnOptionMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
			@Override
			public boolean onOptionMenuClick(int position, OptionMenu menu) {
				// The caller's listener decides; without one nothing is handled and the popup
				// stays open.
				boolean handled = listener != null && listener.onOptionMenuClick(position, menu);
				if (handled) {
					dismiss();
				}
				return handled;
			}
		});
		setContentView(menuView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setSites(int... sites) {
		this.sites = sites;
	}

	public void setMenuItems(List<OptionMenu> items) {
		menuView.setOptionMenus(items);
	}

	public void setOnMenuClickListener(OptionMenuView.OnOptionMenuClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		// Measuring unconstrained gives the strip its natural size before it is shown, so w and h
		// are known for placement.
		menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int w = menuView.getMeasuredWidth();
		int h = menuView.getMeasuredHeight();
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int[] pos = null;
		for (int site : sites) {
			int[] p = position(site, loc[0], loc[1], anchor.getWidth(), anchor.getHeight(), w, h);
			// Only the axis a site moves along is tested, and the other axis is left to the clamp
			// below. For example, with the anchor at y 100 and a menu h of 150, SITE_TOP gives y
			// -50 and fails, so SITE_BOTTOM is tried next.
			boolean fits = (site == SITE_TOP || site == SITE_BOTTOM)
					? p[1] >= 0 && p[1] + h <= dm.heightPixels
					: p[0] >= 0 && p[0] + w <= dm.widthPixels;
			if (fits) {
				pos = p;
				break;
			}
		}
		// When no site fits, the first site's position is used anyway.
		if (pos == null) {
			pos = position(sites.length > 0 ? sites[0] : SITE_TOP, loc[0], loc[1],
					anchor.getWidth(), anchor.getHeight(), w, h);
		}
		// The clamp keeps the popup on screen. With a display width of 1080 and w 300, an x of -40
		// becomes 0 and an x of 900 becomes 780.
		int x = Math.max(0, Math.min(pos[0], dm.widthPixels - w));
		int y = Math.max(0, Math.min(pos[1], dm.heightPixels - h));
		showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Returns the top-left {x, y}: left and right centre the menu vertically on the anchor, top
	 * and bottom centre it horizontally. For example, with anchor x 100, width 200 and menu width
	 * 120, SITE_BOTTOM gives x 140 and y ay+ah. Any unknown site value takes the top branch.
	 */
	private static int[] position(int site, int ax, int ay, int aw, int ah, int w, int h) {
		switch (site) {
		case SITE_LEFT:
			return new int[] {ax - w, ay + (ah - h) / 2};
		case SITE_RIGHT:
			return new int[] {ax + aw, ay + (ah - h) / 2};
		case SITE_BOTTOM:
			return new int[] {ax + (aw - w) / 2, ay + ah};
		default:
			return new int[] {ax + (aw - w) / 2, ay - h};
		}
	}
}
