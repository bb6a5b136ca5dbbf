package com.dorrobex.vuieasechat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.MyConfig;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Creates UzUIEaseChat as the host does (as examples/HostExample does) and drives it as the engine would. */
public class ModuleHarness {
    private static final AtomicInteger names = new AtomicInteger();
    private static final Map<Field, Object> firstSettings = new HashMap<>();
    public final Map<String, String> features = new HashMap<>();
    public final Activity host;
    public final UZWebView webView;
    public final UzUIEaseChat module;

    public ModuleHarness() {
        restoreSettings();
        host = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        AppInfo appInfo = new AppInfo(features);
        new MyApplication().onApplicationCreate(RuntimeEnvironment.getApplication(), appInfo);
        webView = new UZWebView(host, appInfo);
        module = new UzUIEaseChat(webView);
    }

    /**
     * The module keeps its settings in statics (Configs, ChatConfig, MyConfig), which live as long as the
     * JVM: each harness puts back the values they had when the first harness was made.
     */
    private static void restoreSettings() {
        try {
            for (Object holder : new Object[]{Configs.class, ChatConfig.class, MyConfig.getInstance()}) {
                Class<?> cls = holder instanceof Class ? (Class<?>) holder : holder.getClass();
                for (Field field : cls.getDeclaredFields()) {
                    if (Modifier.isFinal(field.getModifiers()) || Modifier.isStatic(field.getModifiers()) == (holder == MyConfig.getInstance())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object target = holder instanceof Class ? null : holder;
                    if (!firstSettings.containsKey(field)) {
                        firstSettings.put(field, field.get(target));
                    }
                    field.set(target, firstSettings.get(field));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user name no other test has used (the SDK stand-in's server lives as long as the JVM). */
    public static String user(String name) {
        return name + names.incrementAndGet();
    }

    public UZModuleContext ctx(String json) {
        try {
            return new UZModuleContext(new JSONObject(json), webView);
        } catch (Exception e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    /** Calls jsmethod_method with the JSON arguments, as the engine does, and settles. */
    public UZModuleContext call(String method, String json) {
        UZModuleContext context = ctx(json);
        try {
            UzUIEaseChat.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(method, e);
        }
        settle();
        return context;
    }

    /** The ret of the context's n-th answer (1-based), waiting for the module's threads. */
    public JSONObject ret(UZModuleContext context, int n) {
        return answer(context, n).optJSONObject("ret");
    }

    /** The err of the context's n-th answer (1-based), or null. */
    public JSONObject err(UZModuleContext context, int n) {
        return answer(context, n).optJSONObject("err");
    }

    public JSONObject answer(UZModuleContext context, int n) {
        long end = System.currentTimeMillis() + 5000;
        while (context.getAnswers().size() < n && System.currentTimeMillis() < end) {
            settle();
        }
        assertTrue("expected " + n + " answers, got " + context.getAnswers(), context.getAnswers().size() >= n);
        return context.getAnswers().get(n - 1);
    }

    /** Registers name (password "pw-" + name) and logs it in, logging out whoever was logged in. */
    public void login(String name) {
        if (EMClient.getInstance().getCurrentUser() != null) {
            ret(call("logout", "{}"), 1);
        }
        ret(call("easeRegister", "{\"username\":\"" + name + "\",\"password\":\"pw-" + name + "\"}"), 1);
        assertTrue(ret(call("login", "{\"username\":\"" + name + "\",\"password\":\"pw-" + name + "\"}"), 1).optBoolean("status"));
    }

    /** Lets the main looper, the clock and the module's background work move on a little. */
    public void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts the next Activity the module asked for, as Android would (Robolectric only records it). */
    public <T extends Activity> ActivityController<T> startNext(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no Activity was started", intent);
        assertTrue(intent.toString(), intent.getComponent().getClassName().equals(cls.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }
}
