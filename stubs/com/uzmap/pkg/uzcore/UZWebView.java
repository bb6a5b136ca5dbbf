// Stand-in for the APICloud engine's web view (com.uzmap.pkg.uzcore.UZWebView): the page a module
// lives on. It holds the Activity it was created on, the app's feature settings, and the host's
// listener that receives every answer the module gives.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class UZWebView {

    /** The host's side of the bridge: gets each success/error answer of a module call. */
    public interface AnswerListener {
        void onAnswer(UZModuleContext context, JSONObject ret, JSONObject err, boolean delete);
    }

    private final Activity activity;
    private final AppInfo appInfo;
    private AnswerListener answerListener;

    public UZWebView(Activity activity, AppInfo appInfo) {
        this.activity = activity;
        this.appInfo = appInfo;
    }

    public Activity getActivity() {
        return activity;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAnswerListener(AnswerListener answerListener) {
        this.answerListener = answerListener;
    }

    public void answer(UZModuleContext context, JSONObject ret, JSONObject err, boolean delete) {
        if (answerListener != null) {
            answerListener.onAnswer(context, ret, err, delete);
        }
    }

    /** fs://x and widget://x map to folders under the app's files dir; other paths pass unchanged. */
    public String makeRealPath(String path) {
        if (path == null) {
            return null;
        }
        for (String scheme : new String[]{"fs", "widget"}) {
            String prefix = scheme + "://";
            if (path.startsWith(prefix)) {
                return activity.getFilesDir().getAbsolutePath() + "/" + scheme + "/" + path.substring(prefix.length());
            }
        }
        return path;
    }
}
