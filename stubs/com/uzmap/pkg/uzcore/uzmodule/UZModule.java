// Stand-in for the APICloud engine's module base class (com.uzmap.pkg.uzcore.uzmodule.UZModule): the
// host creates a module on a UZWebView and calls its jsmethod_NAME(UZModuleContext) methods by name.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /** The Activity the web view was created on. */
    public Context context() {
        return webView.getActivity();
    }

    public String getFeatureValue(String module, String key) {
        return webView.getAppInfo().getFeatureValue(module, key);
    }

    public String makeRealPath(String path) {
        return webView.makeRealPath(path);
    }

    public void startActivity(Intent intent) {
        context().startActivity(intent);
    }

    protected void onClean() {
    }
}
