// Stand-in for the APICloud engine's call context (com.uzmap.pkg.uzcore.uzmodule.UZModuleContext): one
// JavaScript call's JSON arguments; each success/error answer is kept and handed to the host.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Both success and error end in answer, which records a JSON pair before telling the web view;
 * success leaves out the err key, since putOpt skips null, and a later answer never replaces an
 * earlier one.
 */
public class UZModuleContext {
    private final JSONObject args;
    private final UZWebView webView;
    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();

    public UZModuleContext(JSONObject args, UZWebView webView) {
        this.args = args;
        this.webView = webView;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String defaultValue) {
        return args.optString(name, defaultValue);
    }

    public boolean optBoolean(String name) {
        return args.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean defaultValue) {
        return args.optBoolean(name, defaultValue);
    }

    public int optInt(String name) {
        return args.optInt(name);
    }

    public int optInt(String name, int defaultValue) {
        return args.optInt(name, defaultValue);
    }

    public double optDouble(String name) {
        return args.optDouble(name);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return args.optJSONArray(name);
    }

    public boolean isNull(String name) {
        return args.isNull(name);
    }

    public String makeRealPath(String path) {
        return webView.makeRealPath(path);
    }

    public void success(JSONObject ret, boolean delete) {
        answer(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        answer(ret, err, delete);
    }

    /** Every answer so far, oldest first, each {"ret":..., "err":...}. */
    public List<JSONObject> getAnswers() {
        return answers;
    }

    private void answer(JSONObject ret, JSONObject err, boolean delete) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("ret", ret);
            answer.putOpt("err", err);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answers.add(answer);
        webView.answer(this, ret, err, delete);
    }
}
