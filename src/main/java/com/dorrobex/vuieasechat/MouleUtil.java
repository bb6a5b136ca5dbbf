/*
 * Builds the module's uniform answers and hands them to the given context with true as the last
 * argument. succes sends {"status":true}. The error overloads send {"status":false} plus a
 * separate err object holding code and msg.
 */
package com.dorrobex.vuieasechat;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一回调: {"status":true} 或 {"status":false} 加 {"code","msg"}
 */
public class MouleUtil {

    public static void succes(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Without an explicit code, the error is reported with code -1.
     */
    public static void error(UZModuleContext moduleContext, String msg) {
        error(moduleContext, -1, msg);
    }

    public static void error(UZModuleContext moduleContext, int code, String msg) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("code", code);
            err.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // ret carries only the status flag; code and msg travel in the second object.
        moduleContext.error(ret, err, true);
    }
}
