package com.dorrobex.vuieasechat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain loading indicator: three dots in a row, centred, fading from left to right. Member tiles
 * show it until their stream is published or subscribed.
 */
public class AVLoadingIndicatorView extends View {

	private static final int DOTS = 3;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Wrap content: 48 x 16 dp.
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
				resolveSize((int) (16 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float step = getWidth() / (float) DOTS;
		float radius = Math.min(step, getHeight()) / 4f;
		for (int i = 0; i < DOTS; i++) {
			paint.setAlpha(255 - i * 80);
			canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, radius, paint);
		}
	}
}
