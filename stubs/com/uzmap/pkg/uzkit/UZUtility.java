// Stand-in for the APICloud engine's helpers (com.uzmap.pkg.uzkit.UZUtility): CSS colours, local images
// and density-independent sizes.
package com.uzmap.pkg.uzkit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

/**
 * Unreadable colours, such as five-digit hex or rgb() without numbers, give 0, transparent black;
 * "#abc" widens to aabbcc with alpha ff, and an rgba alpha of 0.5 becomes round(127.5), which is
 * 128.
 */
public class UZUtility {

    /** #rgb, #rrggbb, #aarrggbb, rgb(r,g,b) and rgba(r,g,b,a) with a from 0 to 1; 0 when unreadable. */
    public static int parseCssColor(String css) {
        if (TextUtils.isEmpty(css)) {
            return 0;
        }
        String c = css.trim().toLowerCase();
        try {
            if (c.startsWith("#")) {
                String hex = c.substring(1);
                if (hex.length() == 3) {
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                if (hex.length() == 6) {
                    return (int) (0xFF000000L | Long.parseLong(hex, 16));
                }
                if (hex.length() == 8) {
                    return (int) Long.parseLong(hex, 16);
                }
            } else if (c.startsWith("rgb")) {
                String[] parts = c.substring(c.indexOf('(') + 1, c.indexOf(')')).split(",");
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
        } catch (RuntimeException e) {
            return 0;
        }
        return 0;
    }

    /** The decoded image file, or null when there is none. */
    public static Bitmap getLocalImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    public static int dipToPix(int dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
