/*
 * Clips an ImageView's drawing to a rounded rectangle. init turns the corner size into pixels
 * once, onSizeChanged rebuilds the clip path on each resize, and onDraw draws the image inside
 * that path.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content is drawn with round corners (used for avatars).
 */
public class EaseImageView extends ImageView {

    /**
     * In dp; on a density-2 screen the radius becomes 12 px.
     */
    private static final float CORNER_DP = 6f;

    private final Path clipPath = new Path();

    private final RectF bounds = new RectF();

    private float radius;

    public EaseImageView(Context context) {
        super(context);
        init(context);
    }

    public EaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EaseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        radius = CORNER_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        bounds.set(0, 0, w, h);
        // Caps the radius at half the shorter side so opposite corners never overlap: a 20×16 px
        // view with a 12 px radius gets r = 8.
        float r = Math.min(radius, Math.min(w, h) / 2f);
        clipPath.addRoundRect(bounds, r, r, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first size change the path is empty, and clipping to it would hide the image,
        // so it draws unclipped.
        if (clipPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // save and restoreToCount keep the clip from reaching whatever is drawn on this canvas
        // after the view.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
