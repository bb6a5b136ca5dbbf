package com.dorrobex.vuieasechat.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out its children in rows, left to right, each at its own LayoutParams size, and starts a
 * new row when the next child would pass the group's width. The conference screens give every
 * tile width/2, /3 or /4 of a square group, so the tiles form a grid whose child order is the
 * stream order.
 */
public class EaseViewGroup extends ViewGroup {

	public EaseViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An exact LayoutParams width/height gives a child exactly that size.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		Point used = arrange(maxWidth, false);
		setMeasuredDimension(
				resolveSize(used.x + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(used.y + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		arrange(r - l - getPaddingLeft() - getPaddingRight(), true);
	}

	/**
	 * Places the visible children at their measured sizes, left to right in rows no wider than
	 * maxWidth, laying them out when layout is true; returns the width and height they take.
	 */
	private Point arrange(int maxWidth, boolean layout) {
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				y += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			if (layout) {
				child.layout(getPaddingLeft() + x, getPaddingTop() + y,
						getPaddingLeft() + x + w, getPaddingTop() + y + h);
			}
			x += w;
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, h);
		}
		return new Point(width, y + rowHeight);
	}
}
