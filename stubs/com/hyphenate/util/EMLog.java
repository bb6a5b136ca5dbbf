// Stand-in for the Hyphenate SDK's EMLog: writes to android.util.Log; debug and info lines only
// while debugMode is on.
package com.hyphenate.util;

import android.util.Log;

public class EMLog {
    public static boolean debugMode = true;

    public static void d(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debugMode) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
