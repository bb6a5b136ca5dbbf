package com.dorrobex.vuieasechat.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap: {@code EasyBlur.with(context).bitmap(b).radius(r).blur()}.
 * The source is scaled down, box-blurred in Java (a horizontal and a vertical pass, edges
 * clamped) and scaled back to the source size. The source is left unchanged.
 */
public class EasyBlur {
	/** The source is blurred at 1/SCALE of its size, which is faster and softens it further. */
	private static final int SCALE = 4;

	private Bitmap bitmap;
	private int radius = 10;

	/** The context is not needed by the Java blur; it is taken for the callers' fluent form. */
	public static EasyBlur with(Context context) {
		return new EasyBlur();
	}

	public EasyBlur bitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		return this;
	}

	public EasyBlur radius(int radius) {
		this.radius = radius;
		return this;
	}

	/**
	 * Returns a blurred copy the size of the source, or null when no bitmap was given.
	 */
	public Bitmap blur() {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int w = Math.max(1, width / SCALE);
		int h = Math.max(1, height / SCALE);
		Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
		Bitmap out = small.copy(Bitmap.Config.ARGB_8888, true);
		if (small != bitmap) {
			small.recycle();
		}
		int r = Math.min(radius, Math.max(w, h));
		if (r > 0) {
			int[] pixels = new int[w * h];
			out.getPixels(pixels, 0, w, 0, 0, w, h);
			int[] tmp = new int[w * h];
			boxBlur(pixels, tmp, w, h, r, true);
			boxBlur(tmp, pixels, w, h, r, false);
			out.setPixels(pixels, 0, w, 0, 0, w, h);
		}
		if (w == width && h == height) {
			return out;
		}
		Bitmap result = Bitmap.createScaledBitmap(out, width, height, true);
		if (result != out) {
			out.recycle();
		}
		return result;
	}

	/**
	 * One box-blur pass along rows (horizontal) or columns: each output pixel is the mean of the
	 * 2r+1 pixels around it on that line, the edge pixel standing in for those past the edge.
	 */
	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		int div = 2 * r + 1;
		for (int line = 0; line < lines; line++) {
			int a = 0, red = 0, g = 0, b = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[index(line, clamp(i, length), w, horizontal)];
				a += p >>> 24;
				red += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				out[index(line, i, w, horizontal)] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
				int pOut = in[index(line, clamp(i - r, length), w, horizontal)];
				int pIn = in[index(line, clamp(i + r + 1, length), w, horizontal)];
				a += (pIn >>> 24) - (pOut >>> 24);
				red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int length) {
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}

	private static int index(int line, int i, int w, boolean horizontal) {
		return horizontal ? line * w + i : i * w + line;
	}
}
