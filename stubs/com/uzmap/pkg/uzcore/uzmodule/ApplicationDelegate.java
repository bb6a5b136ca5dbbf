// Stand-in for the APICloud engine's application hook (com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate):
// the host calls onApplicationCreate once at app start.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

public class ApplicationDelegate {

    public void onApplicationCreate(Context context, AppInfo appInfo) {
    }
}
