// Stand-in for the Hyphenate SDK's EMPushConfig: which push services the app enables. The
// stand-in has no push service; the options only keep it.
package com.hyphenate.push;

import android.content.Context;

public class EMPushConfig {
    private final boolean hwPush;

    private EMPushConfig(boolean hwPush) {
        this.hwPush = hwPush;
    }

    public static class Builder {
        private boolean hwPush;

        public Builder(Context context) {
        }

        public Builder enableHWPush() {
            hwPush = true;
            return this;
        }

        public EMPushConfig build() {
            return new EMPushConfig(hwPush);
        }
    }
}
